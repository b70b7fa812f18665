/*
 * Keeps publishing to one broker for as long as it stays in the connection's broker list. The
 * cluster's broker order is recorded on the first call. When the chosen broker disappears, the
 * policy falls back to the first broker in that recorded order that is still listed. The chosen
 * broker is moved to the front of the connection's live list, so index 0 is returned.
 */
package com.talrero.jms.loadbalance.policy;

import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class WmClusterStickyPolicy extends WmClusterPolicy {
	
	String currentBroker = null;
	ArrayList<String> brokerOrder = null;

	public WmClusterStickyPolicy() {
		super(WmClusterPolicyManager.STICKY_POLICY_NAME);
	}
	
	@Override
	public int getNextPublishBroker(WmClusterConnectionImpl clusterConn) {
		// The order is copied only once, so brokers that join the cluster later never enter
		// brokerOrder.
		if (brokerOrder == null) {
			CopyOnWriteArrayList<String> brokerUrls = clusterConn.getAllBrokersInCluster();
			brokerOrder = new ArrayList<String>();
			Iterator<String> iterator = brokerUrls.iterator();
			while(iterator.hasNext()) {
				brokerOrder.add(iterator.next());
			}
			if(brokerOrder.size() > 0) { 
				currentBroker = brokerOrder.get(0);
			}
		}
		
		if(currentBroker == null && brokerOrder.size() > 0) {
			currentBroker = brokerOrder.get(0);
		}

		int current = 0;
		if (currentBroker != null)
			current = clusterConn.getBrokerCluster().indexOf(currentBroker);
		
		// Example: brokerOrder [A,B,C], live list [C,B], current A. A is missing, so B at index 1
		// is chosen. If none match, current stays -1.
		if (current < 0) {
			CopyOnWriteArrayList<String> bl = clusterConn.getBrokerCluster();
			Iterator<String> iterator = brokerOrder.iterator();
			while(iterator.hasNext()) {
				currentBroker = iterator.next();
				current = bl.indexOf(currentBroker);
				if(current != -1) {
					break;
				}
			}
		}
		
		if(current > 0) {
			// This mutates the connection's list. For example, [C,B] becomes [B,C], so the sticky
			// broker is now at index 0.
			currentBroker = clusterConn.getBrokerCluster().remove(current);
			clusterConn.getBrokerCluster().add(0, currentBroker);
			return 0;
		} else if(current == -1) {
			return 0;
		}
		return current;
	}

	@Override
	public int getNextPublishCluster(WmCompositeClusterConnectionImpl clusterConn) {
		// Composite factories stay on the current index, or index 0 when none has been chosen yet.
		int current = clusterConn.getCurrentCompositeCFIndex();

		if (current == -1) {
			return 0;
		}

		return current;
	}

}
