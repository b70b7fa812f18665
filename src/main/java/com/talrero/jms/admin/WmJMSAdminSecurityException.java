package com.talrero.jms.admin;

import javax.jms.JMSSecurityException;

/**
 * The user is not authenticated or does not have permission.
 */
public class WmJMSAdminSecurityException extends WmJMSAdminException {


	/**
	 * Keep this value fixed so instances serialized by one build still deserialize in another;
	 * changing it makes those reads fail.
	 */
	private static final long serialVersionUID = 2627857160325304217L;

	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param reason a description of the exception.
	 * @param errorCode ErrorCode to be returned.
	 */
	public WmJMSAdminSecurityException(String reason, String errorCode) {
		super(reason, errorCode);
	}

	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param reason a description of the exception.
	 */
	public WmJMSAdminSecurityException(String reason) {
		super(reason);
	}
	
	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param cause JMS Security Exception.
	 */
	public WmJMSAdminSecurityException(JMSSecurityException cause) {
		// Only a JMSSecurityException is accepted here. Its message, error code and the exception
		// itself are carried over; a null cause throws NullPointerException.
		super(cause);
	}
		
}
