package com.talrero.jms.marshal;

import com.talrero.jms.WmMessage;

/**
 * Defines behaviour required to marshal from a broker event to a 
 * JMS message.
 * 
 */
public interface WmMarshalIn {

	/**
	 * Map a broker event to a JMS message.
	 * 
	 * @param brokerEvent The broker event.
	 * @param sessionImpl The current session implementation.
	 * @param msgFactory The message factory.
	 * @return WmMessage The message.
	 * @throws Exception Generic Exception.
	 */
	public WmMessage mapMessageFromEvent(
	Object brokerEvent, 
	Object sessionImpl, 
	WmMessageFactory msgFactory)
	throws Exception;
	
}
