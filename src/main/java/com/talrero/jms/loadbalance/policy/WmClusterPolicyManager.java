/*
 * Resolves a connection factory's integer policy id to a policy name, looks up that name's class
 * name in the static policyMap, and creates the class reflectively through its no-argument
 * constructor. The first manager construction fills policyMap, and later constructions leave it
 * untouched. The flow is getPolicy, then getPolicyName, then policyMap.get, then
 * createPolicyFromClassName. Each successful getPolicy call yields a new instance, so state kept
 * inside a policy is not shared between calls.
 */
package com.talrero.jms.loadbalance.policy;

import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.resources.JMSResources;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;

public abstract class WmClusterPolicyManager {
	public static final String DEFAULT_POLICY = "ROUND_ROBIN";
	/**
	 * Integer ids as returned by the factory's getClusterPolicy; getPolicyName maps each one to a
	 * name.
	 */
	public static final int ROUND_ROBIN = 0;
	public static final int STICKY = 1;
	public static final int RANDOM = 2;
	public static final int WEIGHTED_ROUND_ROBIN = 3;
	public static final int MULTISEND_GUARANTEED =4;
	public static final int MULTISEND_BEST_EFFORT = 5;
	public static final int DOCUMENT_SIZE = 6;

	public static final String MULTISEND_GUARANTEED_POLICY_NAME = "MULTISEND_GUARANTEED";
	public static final String RANDOM_POLICY_NAME               = "RANDOM";
	public static final String ROUND_ROBIN_POLICY_NAME          = "ROUND_ROBIN";
	public static final String STICKY_POLICY_NAME               = "STICKY";
	public static final String WEIGHTED_ROUND_ROBIN_POLICY_NAME = "WEIGHTED_ROUND_ROBIN";
	public static final String MULTISEND_BEST_EFFORT_POLICY_NAME        = "MULTISEND_BEST_EFFORT"; 
	
	/**
	 * Fully qualified names of the same five classes that appear as values in policyMap.
	 */
	protected final static String[] SUPPORTED_POLICIES = {"com.talrero.jms.loadbalance.policy.WmClusterRoundRobinPolicy",
		                                                   "com.talrero.jms.loadbalance.policy.WmClusterStickyPolicy",
		                                                   "com.talrero.jms.loadbalance.policy.WmClusterRandomPolicy",
		                                                   "com.talrero.jms.loadbalance.policy.WmClusterWeightedRoundRobinPolicy",
		                                                   "com.talrero.jms.loadbalance.policy.WmClusterMultiSendXA"};

	/**
	 * Maps policy name to class name. It is static, so every manager instance shares it.
	 */
	private static Map<String, String> policyMap = null;
	
	protected static WmClusterJNDIPolicyManager manager;

	protected HashMap<String,WmClusterPolicy> policies;	
	
	protected WmClusterPolicyManager() {
		if (policyMap == null ){
			policyMap = new HashMap<String, String>();
			// Best-effort multisend resolves to the round-robin class, whose getName then reports
			// ROUND_ROBIN.
			policyMap.put(MULTISEND_BEST_EFFORT_POLICY_NAME, "com.talrero.jms.loadbalance.policy.WmClusterRoundRobinPolicy" );
			policyMap.put(RANDOM_POLICY_NAME,                "com.talrero.jms.loadbalance.policy.WmClusterRandomPolicy" ); 
			policyMap.put(ROUND_ROBIN_POLICY_NAME,           "com.talrero.jms.loadbalance.policy.WmClusterRoundRobinPolicy");
			policyMap.put(STICKY_POLICY_NAME,                "com.talrero.jms.loadbalance.policy.WmClusterStickyPolicy");
			policyMap.put(WEIGHTED_ROUND_ROBIN_POLICY_NAME,  "com.talrero.jms.loadbalance.policy.WmClusterWeightedRoundRobinPolicy");
			policyMap.put(MULTISEND_GUARANTEED_POLICY_NAME,  "com.talrero.jms.loadbalance.policy.WmClusterMultiSendXA");
		 }	
	}
	
	public abstract WmClusterBrokerInfo[] getClusterBrokerInfo();

	/**
	 * Copies the keys of policies into an array in HashMap iteration order, which is not defined.
	 */
	public String[] getAvailablePolicyNames() {
		Set<String> nameSet = policies.keySet();
		String[] names = new String[nameSet.size()];
		int index = 0;
		Iterator<String> nameList = nameSet.iterator();
		while (nameList.hasNext()) {
			names[index] = nameList.next();
			index++;
		}
		
		return names;
	}

	/**
	 * Example: an id of 3 becomes WEIGHTED_ROUND_ROBIN, which becomes a new
	 * WmClusterWeightedRoundRobinPolicy.
	 */
	public WmClusterPolicy getPolicy(WmConnectionFactoryImpl factory) throws JMSException{
		
		//Get the Policy id from the connection factory
		int policyId = factory.getClusterPolicy();

		//getPolicyName also validates the policy id
		String policyName = null;
		try {
			policyName = getPolicyName(policyId);
			return createPolicyFromClassName(policyMap.get(policyName));
		} catch (JMSException jmse)	{
			// A JMSException from an invalid id is printed and rethrown unchanged.
			jmse.printStackTrace();
			throw jmse;
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, such as a reflection error, is printed and wrapped in a new
			// JMSException that carries only its localized message.
			throw new JMSException(e.getLocalizedMessage());
		}	
	}
	
    /**
     * Each reflection step prints the stack trace and rethrows the same exception. A class without
     * a no-argument constructor fails with NoSuchMethodException, and a constructor that throws
     * surfaces as InvocationTargetException.
     */
    private WmClusterPolicy createPolicyFromClassName(String className) throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Class pClass = null;
		try {
			pClass = Class.forName(className);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			throw e1;
		} 
		
		Class[] parameterClasses = new Class[0];
		Constructor constructor = null;
		try {
			constructor = pClass.getDeclaredConstructor(parameterClasses);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw e;
		} catch (SecurityException e1) {
			e1.printStackTrace();
			throw e1;
		}
		
		Object[] params = new Object[0];
		WmClusterPolicy policy = null;
		try {
			policy = (WmClusterPolicy) constructor.newInstance(params);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw e;
		} catch (InstantiationException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (IllegalAccessException e2) {
			e2.printStackTrace();
			throw e2;
		} catch (InvocationTargetException e3) {
			e3.printStackTrace();
			throw e3;
		}
		return policy;
	}
	
	public String getPolicyName(int policy) throws JMSException{
		//If the policy id is not valid, then a JMSException must be thrown.
		if(policy == ROUND_ROBIN)
			return ROUND_ROBIN_POLICY_NAME;

		if(policy == STICKY)
			return STICKY_POLICY_NAME;

		if(policy == RANDOM)
			return RANDOM_POLICY_NAME;
		
		if(policy == WEIGHTED_ROUND_ROBIN)
			return WEIGHTED_ROUND_ROBIN_POLICY_NAME;
		
		if(policy == MULTISEND_GUARANTEED)
			return MULTISEND_GUARANTEED_POLICY_NAME;

		if(policy == MULTISEND_BEST_EFFORT)
			return MULTISEND_BEST_EFFORT_POLICY_NAME;
		
		// This name has no key in policyMap.
		if(policy == DOCUMENT_SIZE)
			return "DOCUMENT_SIZE";
		
		// Every id outside 0 to 6 reaches here; for example, 7 throws this exception.
		JMSException jmsEx = new JMSException(JMSResources.getMessage("10", "9001"));
		
		throw jmsEx;
	}
}
