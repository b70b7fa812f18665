package com.talrero.jms.protocol;

/**
 * Interface to identify the Protocol Request.
 *
 */
public interface Request {

/**
 * Method to return the Request as a byte array.
 *
 * @return the Request as a byte array.
 */
public byte[] getBytes();
}
