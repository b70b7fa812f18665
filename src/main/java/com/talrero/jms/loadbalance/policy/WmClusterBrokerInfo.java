/*
 * Holds one broker URL, set in the constructor and exposed only through a getter.
 */
package com.talrero.jms.loadbalance.policy;

public class WmClusterBrokerInfo {

	private String brokerURL;
	
	public WmClusterBrokerInfo(String broker) {
		brokerURL = broker;
	}
	
	public String getBrokerURL() {
		return brokerURL;
	}
}
