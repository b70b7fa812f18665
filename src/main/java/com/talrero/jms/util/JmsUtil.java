/*
 * Splits and joins "broker@server" names, and finds every broker in a cluster by connecting to one
 * listed broker and asking it for its territory. The public getAllBrokers overloads fill in an
 * SSLInfo and optional basic-auth credentials, then delegate to the private overload.
 */
package com.talrero.jms.util;

import com.talrero.jms.admin.WmJMSAdmin;
import com.talrero.jms.admin.WmJMSAdminFactory;
import com.talrero.jms.log.Log;
import com.talrero.jms.protocol.BrokerURL;
import com.talrero.jms.resources.JMSResources;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;

public class JmsUtil {
	
	public static final String DEFAULT_PORT = "6849";

	/**
	 * Returns the text after the first '@', or "" when there is none; for example, "b1@host:6849"
	 * gives "host:6849".
	 */
	public static final String getServerFullName(String brokerFullName) {
		int index = brokerFullName.indexOf('@');
		if (index >= 0) {
			return brokerFullName.substring(index + 1);
		}
		return "";
	}

	/**
	 * Returns the text before the first '@', or the whole string when there is none.
	 */
	public static final String getBrokerName(String brokerFullName) {
		int index = brokerFullName.indexOf('@');
		if (index >= 0) {
			return brokerFullName.substring(0, index);
		}
		return brokerFullName;
	}

	/**
	 * Builds the form that getBrokerName and getServerFullName split apart again.
	 */
	public static final String makeBrokerFullName(String serverName, String brokerName) {
		return brokerName + "@" + serverName;
	}

	/**
	 * Gets all the brokerFullNames in this cluster.
	 */
	public static final String[] getAllBrokers(String clusterName,String clientGroupName, CopyOnWriteArrayList<String> brokerFullNames,
			                                      boolean _logApi) throws JMSException {
		// Uses a fresh SSLInfo and no basic auth.
		return getAllBrokers(clusterName,clientGroupName,brokerFullNames,_logApi,new SSLInfo(),null,null);
	}
	
	public static final String[] getAllBrokers(String clusterName,String clientGroupName, CopyOnWriteArrayList<String> brokerFullNames,
                boolean _logApi,SSLInfo sslInfo) throws JMSException {
          return getAllBrokers(clusterName,clientGroupName,brokerFullNames,_logApi,sslInfo,null,null);
}

	public static final String[] getAllBrokers(String clusterName, String clientGroupName, CopyOnWriteArrayList<String> brokerFullNames, 
			boolean _logApi,String basicAuthUserName,String basicAuthPassword) throws JMSException {
		return getAllBrokers(clusterName,clientGroupName,brokerFullNames,_logApi,new SSLInfo(),basicAuthUserName,basicAuthPassword);
	}
	
	public static final String[] getAllBrokers(String clusterName, String clientGroupName, CopyOnWriteArrayList<String> brokerFullNames, 
			boolean _logApi,String basicAuthUserName,String basicAuthPassword,String truststore,boolean encryption) throws JMSException {
		// The truststore and the encryption flag go into a new SSLInfo for the private overload.
		SSLInfo sslInfo = new SSLInfo();
		sslInfo.setSSLTruststore(truststore);
		sslInfo.setSSLEncrypted(encryption);
		return getAllBrokers(clusterName, clientGroupName, brokerFullNames, _logApi, sslInfo, basicAuthUserName, basicAuthPassword);
	}
	
	/**
	 * Tries the listed brokers in order and keeps the first client that connects. Each failure is
	 * logged only when _logApi is set, and only the last error message is kept. clientGroupName is
	 * passed to the factory, while clusterName appears only in error messages. A null or empty
	 * list throws "Unable to find the brokers in cluster".
	 */
	private static final String[] getAllBrokers(String clusterName,String clientGroupName, CopyOnWriteArrayList<String> brokerFullNames,
                boolean _logApi,SSLInfo sslInfo,String basicAuthUserName,String basicAuthPassword) throws JMSException {
		WmJMSAdmin brokerClient = null;
		String exceptionMessage = null;
		try {
			if ((brokerFullNames!=null) && (brokerFullNames.size()!=0)) {
				Iterator<String> iter = brokerFullNames.iterator();

				// connect to the first broker that accepts the connection
				while (iter.hasNext()) {
					try {
						String broker = iter.next();
						String serverFullName = JmsUtil.getServerFullName(broker);
						String brokerNameOnly = JmsUtil.getBrokerName(broker);
						// With a basic-auth user, a non-empty truststore selects the variant that
						// takes the truststore and encryption flag; without a user, the whole
						// SSLInfo is passed.
						if (basicAuthUserName!=null && basicAuthUserName.length()!=0) {
							String truststore = sslInfo.getSSLTruststore();
							if (truststore!=null && truststore.length() > 0) {
								brokerClient = WmJMSAdminFactory.create(serverFullName, brokerNameOnly, null, clientGroupName, 
										basicAuthUserName, basicAuthPassword, truststore, sslInfo.getSSLEncrypted());
							} else {
								brokerClient = WmJMSAdminFactory.create(serverFullName, brokerNameOnly, null, clientGroupName, 
										basicAuthUserName, basicAuthPassword);
							}
						} else {
							brokerClient = WmJMSAdminFactory.create(serverFullName, brokerNameOnly, null, clientGroupName, sslInfo);
						}
						
						// Stops at the first success, so later brokers are never contacted.
						break;
					} catch (Exception e) {
						brokerClient = null;
						exceptionMessage= e.getMessage();
						if (_logApi) Log.logApi("---> JmsUtil getAllBrokers: " + exceptionMessage);
					}
				}
				if (brokerClient == null) {
					StringBuffer brokerBuff=new StringBuffer();
					Iterator<String> iterator=brokerFullNames.iterator();
					   while (iterator.hasNext()) {
					    String broker = iterator.next();
					    brokerBuff.append(broker);
					    brokerBuff.append(";");
					   }
					   // The list is non-empty here, so there is always a trailing ';' to remove;
					   // for example, "a@h1;b@h2".
					   brokerBuff.deleteCharAt(brokerBuff.length()-1);
					throw new JMSException("Unable to connect to any of the brokers "+brokerBuff+"\n"+exceptionMessage);
				}
				String[] brokers = null;
				try {
					brokers = brokerClient.getTerritoryBrokerFullNames();
					for (int i=0; i<brokers.length; i++) {
				      // Each territory name is rewritten in BrokerURL's string form; any failure
				      // throws message 9024 naming the connected broker and the cluster.
				      brokers[i] = new BrokerURL(brokers[i]).toString();
				    }
				} catch (Exception e) {
                  throw new JMSException(JMSResources.getMessage("10", "9024",
                      new Object[] { brokerClient.getBroker(), clusterName }));
			   }
				return (brokers);
			}
			throw new JMSException("Unable to find the brokers in cluster");
		} catch (JMSException e) {
			throw e;
		} finally {
			// The admin client is closed whether the call succeeds or throws.
			if (brokerClient != null) {
				brokerClient.close();
			}
		}
  }
}
