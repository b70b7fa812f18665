package com.talrero.jms;

import com.talrero.jms.marshal.WmMarshalIn;
import com.talrero.jms.marshal.WmMarshalOut;
import com.talrero.jms.util.DocumentSize;
import com.talrero.jms.util.WeightedRoundRobin;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * A ConnectionFactory establishes a connection
 * with a specific blackbird data source.
 *
 */
public interface WmConnectionFactory
	extends ConnectionFactory {
	/** Default client group. */
	public final String DEFAULT_CLIENT_GROUP = "JMSClient";
	/**
	 * Interface fields are implicitly public static final. These string constants are inlined into
	 * the classes that read them, so changing a value requires recompiling those classes.
	 */
	public final String DEFAULT_APPLICATION_NAME = "JMS";
	/**
	 * Default for setBrokerListOrder, as its documentation states.
	 */
	public final String DEFAULT_BROKER_LIST_ORDER = "RANDOM";

	/**
	 * Standard Java keystore type name, used as the default for setSSLKeystoreType. The keystore
	 * and truststore defaults differ, so a file in the other format also needs its type set
	 * explicitly.
	 */
	public final String DEFAULT_KEYSTORE_TYPE = "PKCS12";

	/**
	 * Default for setSSLTruststoreType; see the keystore default above.
	 */
	public final String DEFAULT_TRUSTSTORE_TYPE = "JKS";

	/**
	 * Set the client ID on this ConnectionFactory.
	 * The client ID must be unique within the scope of the data source.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setClientID(String clientID)
		throws JMSException;

	/**
	 * Get the client ID associated with this ConnectionFactory.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getClientID()
		throws JMSException;

	/**
	 * Set the client group for this ConnectionFactory.
	 * The client group may affect the level of security enabled for a connection.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setClientGroup(String clientGroup)
		throws JMSException;

	/**
	 * Get the client group for this ConnectionFactory.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getClientGroup()
		throws JMSException;

	/**
	 * Set the data source name for this ConnectionFactory.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setBrokerName(String broker)
		throws JMSException;

	/**
	 * Get the data source name for this ConnectionFactory.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getBrokerName()
		throws JMSException;

	/**
	 * Set the list of net names and ports for this ConnectionFactory.
	 * Syntax type is "syntax=host:port" where "syntax" is RPC, NIO, etc and the
	 * net names and ports are separated by commas.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setBrokerHost(String host)
		throws JMSException;

	/**
	 * Get the list of net names and ports for this ConnectionFactory.
	 * Syntax type is "syntax=host:port" 
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getBrokerHost()
		throws JMSException;

	/**
	 * Set the list of net names and ports for this ConnectionFactory.
	 * Syntax type is "syntax=host:port" where "syntax" is RPC, NIO, etc and the
	 * net names and ports are separated by commas.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setBrokerList(String brokerList)
		throws JMSException;

	/**
	 * Set the list order for this ConnectionFactory.
	 * The default order is RANDOM.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setBrokerListOrder(String brokerListOrder)
		throws JMSException;

	/**
	 * Get the list of net names and ports for this ConnectionFactory.
	 * Syntax type is "syntax=host:port" 
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getBrokerList()
		throws JMSException;


	/**
	 * Get the list order for this ConnectionFactory.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getBrokerListOrder()
		throws JMSException;

	/**
	 * Set the application name that will appear in a Document source field.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setApplication(String app)
		throws JMSException;

	/**
	 * Get the application name that will appear in a Document source field.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getApplication()
		throws JMSException;

	/**
	 * Set the file containing the private key
	 */
	public void setSSLKeystore(String path)
		throws JMSException;

	/**
	 * Set the keystore type.
	 * The default keystore type is PKCS12.
	 */
	public void setSSLKeystoreType(String type)
		throws JMSException;

	/**
	 * Set the file containing trusted certificates
	 */
	public void setSSLTruststore(String path)
		throws JMSException;

	/**
	 * Set the truststore type.
	 * The default truststore type is JKS.
	 */
	public void setSSLTruststoreType(String type)
		throws JMSException;

	/**
	 * Return the path to the file containing the SSL private key used to create
	 * connections using this factory
	 */
	public String getSSLKeystore()
		throws JMSException;

	/**
	 * Return the keystore type.
	 */
	public String getSSLKeystoreType()
		throws JMSException;

	/**
	 * Return the path to the file containing the trusted certificates used to create
	 * connections using this factory
	 */
	public String getSSLTruststore()
		throws JMSException;

	/**
	 * Return the truststore type.
	 */
	public String getSSLTruststoreType()
		throws JMSException;

	/**
	 * Set the encryption state for this ConnectionFactory.
	 * A setting of "true" enables SSL encryption.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setSSLEncrypted(boolean encrypt)
		throws JMSException;

	/**
	 * Get the encryption state for this ConnectionFactory.
	 * A setting of "true" indicates that SSL encryption is enabled.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public boolean getSSLEncrypted()
		throws JMSException;

	/**
	 * Provide the marshaller for outgoing messages when used by a client.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setMarshalOut(WmMarshalOut o, Object context)
		throws JMSException;

	/**
	 * Get the marshaller for outgoing messages when used by a client.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public WmMarshalOut getMarshalOut()
		throws JMSException;

	/**
	 * Set the class name for marshaller for outgoing messages
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setMarshalOutClassName(String className)
		throws JMSException;

	/**
	 * Get the class name for marshaller for outgoing messages
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getMarshalOutClassName()
		throws JMSException;

	/**
	 * Set the class name for marshaller for incoming messages
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setMarshalInClassName(String className)
		throws JMSException;

	/**
	 * Get the class name for marshaller for incoming messages
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getMarshalInClassName()
		throws JMSException;

	/**
	 * Provide the unmarshaller for incoming messages when used by a client.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setMarshalIn(WmMarshalIn in, Object context)
		throws JMSException;

	/**
	 * Get the unmarshaller for incoming messages when used by a client.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public WmMarshalIn getMarshalIn()
		throws JMSException;

	/**
	 * Set the read-only property for this ConnectionFactory.
	 * Once the read-only property is set, it cannot be reset.  The only
	 * allowed piece of information that can be set on this object is its
	 * client ID, and then only once.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setReadOnly()
		throws JMSException;

	/**
	 * Get the read-only property for this ConnectionFactory.
	 * Once the read-only property is set, it cannot be reset, and the only 
	 * allowed piece of information that can be set on this object is its
	 * client ID, and then only once.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public boolean getReadOnly()
		throws JMSException;

	/**
	 * automaticControlLabel - if set to true will automatically
	 *  tag all sent Messages using the labels from the connection.
	 */
	public void setAutomaticControlLabel(boolean automaticControlLabel)
		throws JMSException;

	/**
	 * Create a new connection with the specified userID,
	 * password and clientID.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public Connection createConnection(String userName, String password,
	                                   String clientID)
		throws JMSException;

	/**
	 * Set the cluster URLs for this ConnectionFactory.
	 * The cluster URL contains the servers list in the cluster.
	 *
	 * @param clusterList
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setBrokerCluster(String[] clusterList)
		throws JMSException;

	/**
	 * Get the cluster URLs for this ConnectionFactory.
	 * The cluster URL contains the servers list in the cluster.
	 */
	public CopyOnWriteArrayList<String> getBrokerCluster();

	/**
	 * Return whether this ConnectionFactory is a cluster factory.
	 */
	public boolean isClusterFactory();

	/**
	 * Set the cluster policy to be used for this ConnectionFactory.
	 *
	 * @param clusterPolicy
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setClusterPolicy( int clusterPolicy )
		throws JMSException;

	/**
	 * Set the cluster policy to be used for this ConnectionFactory.
	 *
	 * @param clusterPolicyName
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void setClusterPolicyName( String clusterPolicyName )
		throws JMSException;

	/**
	 * Get the cluster policy to be used for this ConnectionFactory.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getClusterPolicyName()
		throws JMSException;

	/**
	 * Get the cluster policy to be used for this ConnectionFactory.
	 */
	public int getClusterPolicy();

	/**
	 * Get the cluster name.
	 */
	public String getClusterName();

	/**
	 * Set the cluster name.
	 *
	 */
	public void setClusterName( String name );

	/**
	 * Set the cluster refresh interval.
	 *
	 */
	public void setClusterRefreshInterval( long interval );

	/**
	 * Get the cluster refresh interval.
	 *
	 */
	public long getClusterRefreshInterval();

	/**
	 * Set the cluster creation time.
	 *
	 */
	public void setClusterCreationTime( long creationTime );

	/**
	 * Get the cluster creation time.
	 *
	 */
	public long getClusterCreationTime();

	/**
	 * getIncludeAllBrokers
	 */
	public boolean getIncludeAllBrokers();

	/**
	 * setIncludeAllBrokers
	 *
	 * @param includeAllBrokers
	 */
	public void setIncludeAllBrokers( boolean includeAllBrokers );

	/**
	 * getWeightedRoundRobinList
	 */
	public CopyOnWriteArrayList<WeightedRoundRobin> getWeightedRoundRobinList();

	/**
	 * Set the Weighted Round Robin Weight List
	 * @param list
	 */
	public void setWeightedRoundRobinList(
		CopyOnWriteArrayList<WeightedRoundRobin> list );

	/**
	 * The client (Composite)Weighted Round Robin List from cmd.args
	 * @param multiDataList
	 */
	public void setWeightedRoundRobinDataMap(
		HashMap<String,List<String>> multiDataList );

	/**
	 * getWeightedRoundRobinDataMap
	 */
	public HashMap<String,List<String>> getWeightedRoundRobinDataMap();

	/**
	 * Declared to throw JMSException, unlike the getter, so an implementation may reject a count
	 * here.
	 */
	public void setMultiSendCount( int count )
		throws JMSException;

	/**
	 * Has no throws clause, so an implementation cannot raise the checked JMSException from this
	 * getter.
	 */
	public int getMultiSendCount();

	/**
	 * getDocSizeList
	 */
	public CopyOnWriteArrayList<DocumentSize> getDocSizeList();

	/**
	 * Set the max size documents that the client uses
	 * @param maxDocSizeList
	 */
	public void setDocSizeList(
		CopyOnWriteArrayList<DocumentSize> maxDocSizeList );

	/**
	 * The client max doc size list from cmd.args
	 * @param dataMap
	 */
	public void setDocSizeDataMap(
		HashMap<String,List<String>> dataMap );

	/**
	 * getDocSizeDataMap
	 */
	public HashMap<String,List<String>> getDocSizeDataMap();

	/**
	 * Set from an array but read back as a CopyOnWriteArrayList, so the getter never returns the
	 * array passed here. Callers must not rely on changes to the array being seen later.
	 */
	public void setCompositeClusterCF( String[] clusterCFList );

	/**
	 * A CopyOnWriteArrayList lets callers iterate a snapshot without locking while another thread
	 * replaces entries. Each mutation copies the whole backing array, so this type suits lists
	 * that are read often and changed rarely.
	 */
	public CopyOnWriteArrayList<String> getCompositeClusterCF();

	/**
	 * Takes no arguments and declares no exception, so it can be queried at any time, including on
	 * a read-only factory.
	 */
	public boolean isCompositeClusterFactory();

	/**
	 * Takes Object rather than WmConnectionFactory, so an implementation must handle arguments of
	 * any type, including null.
	 */
	public boolean compareConnectionFactory( Object connectionFactory );

	/**
	 * Set the child connection factories of a composite connection factory.
	 *
	 */
	public void setCompositeChildConnFactories(
	 CopyOnWriteArrayList<WmConnectionFactory> compositeChildCFList )
	 throws JMSException;

	/**
	 * Get the composite Connection Factory with child CF list.
	 *
	 */
	public CopyOnWriteArrayList<WmConnectionFactory> getCompositeChildConnFactories()
	 throws JMSException;

	/**
	 * getClusterPolicyOverride
	 */
	public boolean getClusterPolicyOverride();

	/**
	 * setClusterPolicyOverride
	 *
	 * @param clusterPolicyOverride
	 */
	public void setClusterPolicyOverride( boolean clusterPolicyOverride );
};
