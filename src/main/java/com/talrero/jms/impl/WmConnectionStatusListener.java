/*
 * Callbacks through which a connection status reports each broker URL it marks active or inactive.
 */
package com.talrero.jms.impl;

public interface WmConnectionStatusListener {
	void addBroker(String brokerURL);
	
	void removeBroker(String brokerURL);
	

}
