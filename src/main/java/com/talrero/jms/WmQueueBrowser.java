package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.QueueBrowser;

/**
 * Browse the messages on a Queue (but does not remove the messages).
 * A message enters the browsable list only after getNextMessage is
 * called for that message.  The browse lifespan is limited to the
 * scope of the Session that created it.
 *
 */
public interface WmQueueBrowser
	extends QueueBrowser {
	/**
	 * Get the number of bytes of data available for this browser.
	 * This value includes the number of bytes that are available without
	 * blocking and the number or bytes that may be available if the 
	 * sender transfers more data.
	 *
	 * @throws  JMSException if an internal error occurs, or if 
	 *  JMS_WmFileMessage property is not available.
	 */
	public long available()
		throws JMSException;
};
