package com.talrero.jms.notification;

/**
 * This notification indicates that the JMS connection has been disconnected.
 * It is sent to a {@link WmNotificationListener}.
 */
public class WmDisconnectNotification implements WmNotification {
	// Instance variables
	private Object _userData = null;

	/**
	 * Get user data set into the disconnect notification
	 * 
	 * @return user data
	 */
	public Object getUserData() {
		// Returns whatever was last set, or null if setUserData was never called.
		return _userData;
	}

	/**
	 * Set user data into the disconnect notification
	 * 
	 * @param userData
	 */
	public void setUserData(Object userData) {
		_userData = userData;
	}

}
