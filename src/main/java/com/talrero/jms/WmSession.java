package com.talrero.jms;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * The Session interface is a single-threaded context for producing
 * and consuming messages.
 * This class provides standard JMS Session methods, and a few
 * non-standard methods.
 *
 */
public interface WmSession
	extends Session {
	/**
	 * Return the exception listener that will receive asynchronous error
	 * notices for the Session associated with this Connection, or null
	 * if there is no such listener.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public ExceptionListener getExceptionListener()
		throws JMSException;

	/**
	 * Set the exception listener that will receive notices of
	 * asynchronous errors for the Session associated with
	 * this Connection.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setExceptionListener( ExceptionListener listener )
		throws JMSException;

	/**
	 * Create a file message for transferring a file.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public WmFileMessage createFileMessage()
		throws JMSException;
};
