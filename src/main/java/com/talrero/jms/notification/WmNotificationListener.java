package com.talrero.jms.notification;

/**
 * Listener interface for receiving notifications, such as
 * reconnect or disconnect notifications.
 */
public interface WmNotificationListener {

	/**
	 * Notification handler.
	 * 
	 * @param notification
	 * 		the notification instance
	 */
	public void onNotification(WmNotification notification);

}
