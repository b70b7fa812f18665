/*
 * Lazily created single instance, kept in the static manager field inherited from the base
 * manager. Its first construction also fills the shared policy map. Its cluster broker info is
 * always null.
 */
package com.talrero.jms.loadbalance.policy;

public class WmClusterJNDIPolicyManager extends WmClusterPolicyManager {

	private WmClusterJNDIPolicyManager() {
	}
	
	public static WmClusterJNDIPolicyManager getPolicyManager() {
		if (manager == null) {
			manager = new WmClusterJNDIPolicyManager();
		}
		return manager;
	}

	@Override
	public WmClusterBrokerInfo[] getClusterBrokerInfo() {
		return null;
	}
	
}
