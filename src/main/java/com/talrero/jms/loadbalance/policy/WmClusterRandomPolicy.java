/*
 * Picks a uniformly random index into the broker list or the composite factory list on every call,
 * ignoring the current index. An empty list makes Random.nextInt throw IllegalArgumentException.
 */
package com.talrero.jms.loadbalance.policy;

import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl;

public class WmClusterRandomPolicy extends WmClusterPolicy {

	public WmClusterRandomPolicy() {
		super(WmClusterPolicyManager.RANDOM_POLICY_NAME);
	}

	@Override
	public int getNextPublishBroker(WmClusterConnectionImpl clusterConn) {
		return random.nextInt(clusterConn.getBrokerCluster().size());
	}

	@Override
	public int getNextPublishCluster(WmCompositeClusterConnectionImpl clusterConn) {
		return random.nextInt(clusterConn.getCompositeCFs().size());
	}
}
