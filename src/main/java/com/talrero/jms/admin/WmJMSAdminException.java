package com.talrero.jms.admin;

import javax.jms.JMSException;

/**
 * webMethods JMS Administration specific exception. All entry points
 * throw this exception.
 */

public class WmJMSAdminException extends JMSException {

	/**
	 * All the admin exception subclasses pass through here. Keep this value fixed so previously
	 * serialized instances still deserialize.
	 */
	private static final long serialVersionUID = -2890861245489219622L;

	/**
	 * Create a new instance of this class and initialize it with arguments.
	 * @param reason a description of the exception.
	 * @param errorCode ErrorCode to be returned.
	 */
	public WmJMSAdminException(String reason, String errorCode) {
		super(reason, errorCode);
	}

	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param reason a description of the exception.
	 */
	public WmJMSAdminException(String reason) {
		super(reason);
	}
	
	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param cause JMSException which was thrown.
	 */
	public WmJMSAdminException(JMSException cause) {
		// The cause is read before the superclass is built, so a null cause throws
		// NullPointerException.
		super(cause.getMessage(),cause.getErrorCode());
		// This keeps the original exception reachable through getLinkedException.
		this.setLinkedException(cause);
	}
}
