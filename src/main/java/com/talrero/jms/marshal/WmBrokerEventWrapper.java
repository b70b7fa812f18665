package com.talrero.jms.marshal;

import com.talrero.jms.marshal.impl.WmBrokerEventWrapperImpl;

/**
 * This class is used to wrap a broker event.
 *
 */
public abstract class WmBrokerEventWrapper {
	
	/**
	 * Create a wrapper.
	 * 
	 * @param brokerEvent The broker event.
	 * @return WmBrokerEventWrapper The wrapper.
	 * @exception Exception Generic Exception.
	 */
	public static WmBrokerEventWrapper create(
	Object brokerEvent) throws Exception {
		// Always builds a WmBrokerEventWrapperImpl. Any exception from its constructor propagates
		// unchanged to the caller.
		return new WmBrokerEventWrapperImpl(brokerEvent);
	}
	
	/**
	 * Set the destination id.
	 * 
	 * @param destinationId The id.
	 */
	public abstract void setDestinationId(
	String destinationId);

	/**
	 * Get the destination id.
	 * 
	 * @return String The destination id.
	 */
	public abstract String getDestinationId();
}
