package com.talrero.jms.admin;

import javax.jms.JMSException;

/**
 * JMS Administered Object does not exist.
 */
public class WmJMSAdminDoesNotExistException extends WmJMSAdminException {


	/**
	 * Keep this value fixed so instances serialized by one build still deserialize in another;
	 * changing it makes those reads fail.
	 */
	private static final long serialVersionUID = 8489716675550721943L;

	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param reason a description of the exception.
	 */
	public WmJMSAdminDoesNotExistException(String reason) {
		super(reason);
	}

	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param reason a description of the exception.
	 * @param errorcode ErrorCode to be returned.
	 */
	public WmJMSAdminDoesNotExistException(String reason, String errorcode) {
		super(reason, errorcode);
	}
	
	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param cause JMS Exception.
	 */
	public WmJMSAdminDoesNotExistException(JMSException cause) {
		// Message and error code are copied from the cause and the cause is kept as the linked
		// exception. A null cause throws NullPointerException.
		super(cause);
	}
}
