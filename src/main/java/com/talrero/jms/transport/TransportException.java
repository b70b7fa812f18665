package com.talrero.jms.transport;

/**
 * The base class for all exceptions during marshalling and unmarshalling.
 * 
 */
public class TransportException extends Exception {
    /**
     * It holds no state of its own. Callers tell failures apart by subclass.
     */
    private static final long serialVersionUID = 4176560923753480078L;
}
