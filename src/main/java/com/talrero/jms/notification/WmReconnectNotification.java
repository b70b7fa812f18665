package com.talrero.jms.notification;

/**
 * This notification indicates that the client library has re-established
 * the JMS connection. It is sent to a {@link WmNotificationListener}.
 */
public class WmReconnectNotification implements WmNotification {
	// Instance variables
	private Object _userData = null;

	/**
	 * Get user data set into the reconnect notification
	 * 
	 * @return user data
	 */
	public Object getUserData() {
		// Returns whatever was last set, or null if setUserData was never called.
		return _userData;
	}

	/**
	 * Set user data into the reconnect notification
	 * 
	 * @param userData
	 */
	public void setUserData(Object userData) {
		_userData = userData;
	}
	
}
