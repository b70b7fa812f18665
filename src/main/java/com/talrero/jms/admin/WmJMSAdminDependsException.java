package com.talrero.jms.admin;

import javax.jms.JMSException;

/**
 * Resources Depends on other resources.  The other resources have to
 * be dropped first.
 */
public class WmJMSAdminDependsException extends WmJMSAdminException {


	/**
	 * Keep this value fixed so instances serialized by one build still deserialize in another;
	 * changing it makes those reads fail.
	 */
	private static final long serialVersionUID = -6682818078178523120L;

	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param reason a description of the exception.
	 */
	public WmJMSAdminDependsException(String reason) {
		super(reason);
	}

	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param reason a description of the exception.
	 * @param errorcode ErrorCode to be returned.
	 */
	public WmJMSAdminDependsException(String reason, String errorcode) {
		super(reason, errorcode);
	}
	
	/**
	 * Create a new instance of this class and initialize it with argument.
	 * @param cause JMS Exception.
	 */
	public WmJMSAdminDependsException(JMSException cause) {
		// Message and error code are copied from the cause and the cause is kept as the linked
		// exception. A null cause throws NullPointerException.
		super(cause);
	}
}
