package com.talrero.jms.protocol;

import com.talrero.jms.impl.WmMessageImpl;

/**
 * Interface for all reply classes.
 *
 */
public interface Reply {
/**
 * Defines value for command.
 */
public static final int REPLY_RESULT = 2;
/**
 * Defines value for command.
 */
public static final int REPLY_ERROR = 3;
/**
 * Defines value for command.
 */
public static final int REPLY_EVENT = 5;
/**
 * Defines value for command.
 */
public static final int REPLY_KEEP_ALIVE = 6;

/**
 * Method to return the SessionID.
 *
 * @return The SessionID.
 */
public int getSessionID();

/**
 * Method to return the RequestID.
 *
 * @return The RequestID.
 */
public int getRequestID();

/**
 * Method to return the type of Request.
 *
 * @return The type of request.
 */
public int getType();

/**
 * Method to return the Error.
 *
 * @return the Error.
 */
public int getError();

/**
 * Method to return the MessageCount.
 *
 * @return the MessageCount
 */
public int getMessageCount();

/**
 * Method to return Message.
 *
 * @return Message.
 */
public WmMessageImpl getMessage();
}
