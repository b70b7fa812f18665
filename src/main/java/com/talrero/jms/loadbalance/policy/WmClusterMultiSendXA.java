package com.talrero.jms.loadbalance.policy;

import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Policy registered under MULTISEND_GUARANTEED. Both selectors always return index 0.
 */
public class WmClusterMultiSendXA extends WmClusterPolicy {

	public WmClusterMultiSendXA() {
		super(WmClusterPolicyManager.MULTISEND_GUARANTEED_POLICY_NAME);
	}
	
	@Override
	public int getNextPublishBroker(WmClusterConnectionImpl clusterConn) {
		return 0;
	}

	@Override
	public int getNextPublishCluster(WmCompositeClusterConnectionImpl clusterConn) {
		return 0;
	}
	 
	/**
	* <p>getSubsets
	* @param 	brokers The array of values of input set S
	* @param	n The number of elements in set S
	* @param	k The size of each subset
	* @param	entries The list the subsets are added to, or null for a new one
	* @return 	<code>java.util.List</code> of <code>String[]</code>
	* Generate all the subsets of input set S, whose size is K
	*/
	public static List<String[]> getSubsets(String[] brokers, int n, int k, List<String[]> entries){

		// Results are appended, so passing the same list again accumulates subsets across calls.
		if (entries == null){
			entries = new ArrayList<String[]>();
		}
		
		List<List<String>> returnVal = getGroups(brokers, n, k, null);
		for (List<String> val:returnVal){
			entries.add(val.toArray(new String[val.size()]));
		}
		return entries;
	}

	/**
	* <p>getGroups
	* @param 	brokers The array of values of input set S
	* @param	n The number of elements in set S
	* @param	k The size of each subset
	* @param	groupsFromSmallerSet The list the groups are added to, or null for a new one
	* @return 	<code>java.util.List</code> of <code>List</code> of <code>String</code>
	* Generate all the subsets of input set S, whose size is K
	*/
	public static List<List<String>> getGroups(String[] brokers, int n, int k, List<List<String>> groupsFromSmallerSet){

		if (groupsFromSmallerSet == null){
			groupsFromSmallerSet = new ArrayList<List<String>>();
		}
		
		if (k == 1){
			// Each single broker forms a group of its own.
			for(int i=n-1;i>=0;i--){
				List<String> groupsFromSingleEntries = new ArrayList<String>();
				groupsFromSingleEntries.add(brokers[i]);
				groupsFromSmallerSet.add(groupsFromSingleEntries);
			}
			return groupsFromSmallerSet;
		}
		// For k > 1: every group is a (k-1)-subset of the first i brokers
		// with brokers[i] appended, for i from n-1 down to k-1.
		for(int i=n-1;i>=k-1;i--){
			// Each recursive call returns fresh lists, so appending brokerName changes no group
			// already collected.
			List<List<String>> newLst = getGroups(brokers, i, k-1, null);
			String brokerName = brokers[i];
			for (List<String> lstStr:newLst){
				lstStr.add(brokerName);
			}
			groupsFromSmallerSet.addAll(newLst); 
		}
		return groupsFromSmallerSet;
	}
}
