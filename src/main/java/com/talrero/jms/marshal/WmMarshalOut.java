package com.talrero.jms.marshal;

import javax.jms.Message;

/**
 * Defines behaviour required to marshal from a JMS
 * message to a broker event.
 *
 */
public interface WmMarshalOut {

	/**
	 * Map a JMS message to a broker event.
	 * 
	 * @param msg The message.
	 * @param sessionImpl The current session implementation.
	 * @return WmBrokerEventWrapper The wrapper containing the built event.
	 * @throws Exception Generic Exception.
	 */
	public WmBrokerEventWrapper mapMessageToEvent(
	Message msg, 
	Object sessionImpl) 
	throws Exception;
	
}
