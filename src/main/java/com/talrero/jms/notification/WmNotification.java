package com.talrero.jms.notification;

/**
 * Base interface for all notifications sent to
 * a {@link WmNotificationListener} 
 */
public interface WmNotification {

}
