/*
 * Moves one step forward from the current index and wraps at the end of the list. A current index
 * of -1 means no choice has been made yet, so the start is random.
 */
package com.talrero.jms.loadbalance.policy;

import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl;

import java.util.concurrent.CopyOnWriteArrayList;

public class WmClusterRoundRobinPolicy extends WmClusterPolicy {
	
	public WmClusterRoundRobinPolicy() {
		super(WmClusterPolicyManager.ROUND_ROBIN_POLICY_NAME);
	}

	@Override
	public int getNextPublishBroker(WmClusterConnectionImpl clusterConn) {
		int current = clusterConn.getCurrentBrokerIndex();
		CopyOnWriteArrayList<String> brokerList = clusterConn.getBrokerCluster();

		if (current == -1) {
			return random.nextInt(brokerList.size());
		}
		
		// Example: with three brokers and current 2, (2+1)%3 gives 0.
		return (current+1)%(brokerList.size());
	}

	@Override
	public int getNextPublishCluster(WmCompositeClusterConnectionImpl clusterConn) {
		int current = clusterConn.getCurrentCompositeCFIndex();
		CopyOnWriteArrayList<String> cfList = clusterConn.getCompositeCFs();

		if (current == -1) {
			return random.nextInt(cfList.size());
		}
		
		return (current+1)%(cfList.size());
	}
	
}
