/*
 * Stays on the current broker for as many consecutive calls as its weight in the connection's
 * weighted map, then advances one place and wraps. noOfPublishes counts the calls made on the
 * current broker. The map is fetched on the first call and cached for later calls.
 */
package com.talrero.jms.loadbalance.policy;

import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WmClusterWeightedRoundRobinPolicy extends WmClusterPolicy {

	private volatile int noOfPublishes=0;
	
	ConcurrentHashMap<String,Integer> weightedMap = null;
	
	public WmClusterWeightedRoundRobinPolicy() {
		super(WmClusterPolicyManager.WEIGHTED_ROUND_ROBIN_POLICY_NAME);
	}

	@Override
	public int getNextPublishBroker(WmClusterConnectionImpl clusterConn) {
		if(null==weightedMap){
			weightedMap = clusterConn.getWeightedMap();
		}
		CopyOnWriteArrayList<String> brokerList = clusterConn.getBrokerCluster();
		int current = clusterConn.getCurrentBrokerIndex();
		if (current == -1) {
			noOfPublishes = 1;
			return random.nextInt(brokerList.size());
		}
		// If current is past the list's end, get throws and is caught, and bWeight stays 0, so the
		// branch at 672 resets to index 0. A broker with no map entry yields null, which leaves
		// both current and the count unchanged.
		Integer bWeight= 0;
		try{
			String brokerName = brokerList.get(current);
			bWeight= weightedMap.get(brokerName); 
		}catch (IndexOutOfBoundsException e){}
		if(bWeight!=null){
			if(current < brokerList.size()){
				// Example: weight 2 at index 0 with the count at 1. The next call raises the count
				// to 2 and returns 0; the call after that returns 1 and resets the count to 1.
				if(noOfPublishes >= bWeight.intValue()){
					current = (current+1)%(brokerList.size());
					noOfPublishes = 1;
				}else{
					noOfPublishes++;
				}
			}else{
				current= 0;
				noOfPublishes = 1;
			}
		}
		return current;
	}

	@Override
	public int getNextPublishCluster(WmCompositeClusterConnectionImpl clusterConn) {
		return 0;
	}
}
