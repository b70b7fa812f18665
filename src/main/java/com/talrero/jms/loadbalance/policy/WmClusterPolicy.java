/*
 * Base for the policies that choose where to publish. Each subclass returns an index into a
 * connection's broker list or composite factory list. Each instance carries its policy name and
 * its own Random seeded from the clock at construction.
 */
package com.talrero.jms.loadbalance.policy;

import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl;

import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class WmClusterPolicy {

	private String name;
	protected Random random;
	
	protected WmClusterPolicy(String name) {
		this.name = name;
		random = new Random(System.currentTimeMillis());
	}
	
	public String getName() {
		return name;
	}

	public abstract int getNextPublishBroker(WmClusterConnectionImpl clusterConn);
	public abstract int getNextPublishCluster(WmCompositeClusterConnectionImpl clusterConn);
	 
	/**
	 * Wraps each broker URL in a WmClusterBrokerInfo, keeping the list's order; for example, [b1,
	 * b2] becomes two entries, b1 first.
	 */
	public WmClusterBrokerInfo[] getAllBrokers(WmClusterConnectionImpl clusterConn) {
		CopyOnWriteArrayList<String> brokerList = clusterConn.getBrokerCluster();
		WmClusterBrokerInfo[] info = new WmClusterBrokerInfo[brokerList.size()];
		int index = 0;
		Iterator<String> brokers = brokerList.iterator();
		while (brokers.hasNext()) {
			info[index++] = new WmClusterBrokerInfo(brokers.next());
		} 
		
		return info;
	}
	public CopyOnWriteArrayList<String> getAllBrokerURLs(WmClusterConnectionImpl clusterConn) {
		// Returns the connection's own list object, so changes made through it affect the
		// connection.
		return clusterConn.getBrokerCluster();
	}
}
