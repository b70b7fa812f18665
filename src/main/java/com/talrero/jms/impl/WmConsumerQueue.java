/*
 * Session queue extended with timed blocking removal, start/stop pausing, and purging or
 * extraction of one consumer's queued messages.
 */
package com.talrero.jms.impl;

import java.util.List;

public interface WmConsumerQueue extends WmSessionQueue
{
	boolean waitForMessages (long timeout);
	WmMessageImpl removeWait (long timeout);
	void start ();
	void stop ();
	void setTimeOut (long time);
	void clearMessages(WmMessageConsumerImpl consumer);
	List<WmMessageImpl> removeConsumerQueueMessages(WmMessageConsumerImpl consumer);
}
