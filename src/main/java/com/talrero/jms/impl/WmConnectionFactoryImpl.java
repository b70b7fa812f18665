/*
 * Holds the settings of a JMS connection factory and turns them into connections. Each create
 * method checks isCompositeClusterFactory first and isClusterFactory second to choose between
 * composite-cluster, cluster and single-broker connection classes, and hands this factory to the
 * new connection. Setters refuse changes once the read-only flag is set, and a blank string either
 * clears a field or restores its default. The same settings travel as Java externalization
 * name/value pairs and as an XML property string built through XmlUtils; both inbound paths pass
 * each pair to setAttribute. The broker cluster list is guarded by _brokerClusterLock, and
 * compareConnectionFactory checks two factories field by field.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmQueueConnectionFactory;
import com.talrero.jms.WmTopicConnectionFactory;
import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterQueueConnectionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterTopicConnectionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterXAConnectionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterXAQueueConnectionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterXATopicConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterQueueConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterTopicConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterXAConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterXAQueueConnectionImpl;
import com.talrero.jms.loadbalance.connection.composite.WmCompositeClusterXATopicConnectionImpl;
import com.talrero.jms.loadbalance.policy.WmClusterJNDIPolicyManager;
import com.talrero.jms.loadbalance.policy.WmClusterPolicy;
import com.talrero.jms.log.Log;
import com.talrero.jms.marshal.WmMarshalIn;
import com.talrero.jms.marshal.WmMarshalOut;
import com.talrero.jms.marshal.WmMessageFactory;
import com.talrero.jms.marshal.impl.WmMessageFactoryImpl;
import com.talrero.jms.protocol.BrokerURL;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.util.BrokerFullNameComparable;
import com.talrero.jms.util.DocumentSize;
import com.talrero.jms.util.WeightedRoundRobin;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

public class WmConnectionFactoryImpl implements WmConnectionFactory, Referenceable, Externalizable
{
    /**
     * Java serialization still checks this value for stream compatibility, even though
     * writeExternal and readExternal decide which fields are written.
     */
    static final long serialVersionUID = 4027159343564035905L;

    /**
     * Null means no client ID. setClientID turns a blank argument into null, here and in every
     * composite child.
     */
    String _clientID;

    /**
     * Default group. setClientGroup restores it for blank input, and getDefaultClientGroup returns
     * the same literal, so the two must stay in step.
     */
    String _clientGroup = "JMSClient";

    String _brokerName;

    /**
     * Stored in the form BrokerURL produces. When null, getBrokerHost returns BrokerURL's default
     * URL instead of null.
     */
    String _brokerHost;

    /**
     * Comma-separated broker URLs that getBrokerURLs splits. When null, getBrokerList builds a
     * single URL from _brokerName and _brokerHost.
     */
    String _brokerList;

    /**
     * Starts as "RANDOM", but setBrokerListOrder stores null for blank input rather than restoring
     * this default.
     */
    String _brokerListOrder = "RANDOM";

    String _application = "JMS";

    String _sslKeystore;

    /**
     * Default keystore type. A blank argument to setSSLKeystoreType sets null instead of bringing
     * this value back.
     */
    String _sslKeystoreType = "PKCS12";

    String _sslTruststore;

    /**
     * Default truststore type. Blank input to the setter likewise gives null, not this default.
     */
    String _sslTruststoreType = "JKS";

    String[] _sslCipherSuites;

    protected boolean _logApi = Log.isApiLoggable();

    /**
     * Encryption is on by default. writeExternal and makePropertyString write it as the string
     * "true" or "false", and setAttribute parses that string back.
     */
    boolean _sslEncrypted = true;

    /**
     * The class name is the lasting form of the outbound marshaller: it is serialized, while the
     * instance in _marshalOut is not and gets rebuilt on demand.
     */
    String _marshalOutClassName;

    WmMarshalOut _marshalOut;

    /**
     * Set only through setMarshalOut. It is cleared whenever the marshaller class name changes and
     * is never serialized.
     */
    Object _marshalOutUserData;

    /**
     * The lasting form of the inbound marshaller. getMarshalIn rebuilds _marshalIn from it when
     * the instance is missing.
     */
    String _marshalInClassName;

    WmMarshalIn _marshalIn;

    Object _marshalInUserData;

    /**
     * One message factory per connection-factory instance. writeExternal does not write it, so a
     * deserialized factory gets a fresh one from this initializer.
     */
    WmMessageFactory _messageFactory = new WmMessageFactoryImpl();

    /**
     * Once true, checkReadOnly makes the guarded setters throw. No method here sets it back to
     * false except setAttribute when it reads a stored value.
     */
    private boolean _readOnly;

    /**
     * Its setter skips checkReadOnly and the value is not serialized, yet compareConnectionFactory
     * includes it.
     */
    private boolean _autoControlLabel;

    // Cluster implementation
    private CopyOnWriteArrayList<String> _brokerCluster = null;

    /**
     * The monitor that serializes access to the _brokerCluster reference across toString,
     * writeExternal, makePropertyString, setAttribute and the cluster getters.
     */
    private Object _brokerClusterLock = new Object();

    /**
     * Policy kept as a name. getClusterPolicy maps it to a number and setClusterPolicy maps a
     * number to it through getPolicyName.
     */
    protected String _clusterPolicyName;

    private String _clusterName;

    /**
     * Default refresh interval, written as a decimal string by writeExternal and parsed back with
     * Long.parseLong in setAttribute.
     */
    private long _clusterRefreshInterval = 86400000;

    /**
     * Taken when the factory object is constructed, then overwritten by any stored value during
     * deserialization or makeFactoryFromMap.
     */
    private long _clusterCreationTime = System.currentTimeMillis();

    private boolean _includeAllBrokers;

    /**
     * Per-broker weights. Their toString form goes into the XML string, and constructWeightedList
     * parses it back.
     */
    private CopyOnWriteArrayList<WeightedRoundRobin> _clusterWeightedRoundRobinData = null;

    /**
     * A cache that getWeightedRoundRobinDataMap rebuilds from _clusterWeightedRoundRobinData
     * whenever that list is non-empty.
     */
    private HashMap<String, List<String>> _clusterWeightedRoundRobinDataMap;

    /**
     * -1 marks no count configured. setMultiSendCount rejects values of zero or below only while
     * the policy resolves to number 4.
     */
    private int _clusterMultiSendCount = -1;

    /**
     * Per-broker document-size ranges, written and parsed the same way as the weighted data.
     */
    private CopyOnWriteArrayList<DocumentSize> _clusterDocData;

    private HashMap<String, List<String>> _clusterDocDataMap;

    /**
     * A plain flag set and read through its own accessors. The create methods decide composite
     * behaviour from isCompositeClusterFactory instead.
     */
    private boolean _isCompositeFactory = false;

    private String clusterConnectionId;

    /**
     * Names of the cluster factories that make up a composite factory. A non-empty list is enough
     * for isCompositeClusterFactory to return true.
     */
    private CopyOnWriteArrayList<String> _compositeClusterCF;

    /**
     * The child factory objects of a composite. setClientID pushes client IDs into them, and
     * serialization writes them out recursively.
     */
    protected CopyOnWriteArrayList<WmConnectionFactory> _compositeChildConnFactories;

    /**
     * Platform alerts ClusterPolicyOverride
     */
    private boolean _clusterPolicyOverride = false;

    // serialized attribute names
    protected static final String CLIENT_ID = "clientId";

    /**
     * These key strings name every attribute in both the externalized stream and the XML property
     * string. Renaming one stops factories stored earlier from restoring that attribute, because
     * setAttribute would log it as unknown.
     */
    protected static final String BROKER_HOST = "brokerHost";

    protected static final String BROKER_NAME = "brokerName";

    protected static final String BROKER_LIST = "brokerList";

    protected static final String BROKER_LIST_ORDER = "brokerListOrder";

    protected static final String SSL_ENCRYPTED = "sslEncrypted";

    protected static final String SSL_KEYSTORE = "sslKeystore";

    protected static final String SSL_TRUSTSTORE = "sslTruststore";

    protected static final String SSL_KEYSTORETYPE = "sslKeystoreType";

    protected static final String SSL_TRUSTSTORETYPE = "sslTruststoreType";

    protected static final String SSL_CIPHERSUITES = "sslCiphersuites";

    protected static final String CLIENT_GROUP = "clientGroup";

    protected static final String READ_ONLY = "readOnly";

    protected static final String APPLICATION = "application";

    protected static final String MARSHAL_IN = "marshalIn";

    protected static final String MARSHAL_OUT = "marshalOut";

    protected static final String BROKER_CLUSTER = "brokerCluster";

    protected static final String CLUSTER_POLICY = "clusterPolicyName";

    protected static final String CLUSTER_NAME = "clusterName";

    protected static final String CLUSTER_REFRESH_INTERVAL = "clusterRefreshInterval";

    protected static final String CLUSTER_CREATED_TIME = "clusterCreatedTime";

    protected static final String CLUSTER_INCLUDE_ALL = "includeAllBrokers";

    protected static final String CLUSTER_WEIGHTED_ROUNDROBIN_DATA = "weightedData";

    protected static final String CLUSTER_MULTISEND_COUNT = "multisendcount";

    // Adding for backward compatibility
    @Deprecated
    protected static final String CLUSTER_MULTISEND_BROKERCOUNT = "multisendbrokercount";

    /**
     * Key for the document-size list. setAttribute matches it case-sensitively, unlike most other
     * keys.
     */
    protected static final String CLUSTER_DOCSIZE_DATA = "docSizeData";

    protected static final String COMPOSITE_CLUSTER_FACTORIES = "compositeClusterFactories";

    protected static final String COMPOSITE_CHILD_CLUSTER_FACTORY_OBJECTS = "compositeClusterFactoryObjects";

    protected static final String CLUSTER_POLICY_OVERRIDE = "clusterPolicyOverride";

    /*
     * implementation of the ConnectionFactory interface
     */
    public Connection createConnection() throws JMSException
    {
        // Null credentials are passed on to the two-argument form, which picks the connection
        // class.
        return createConnection(null, null);
    }

    public Connection createConnection(String userName, String password) throws JMSException
    {
        if (Log.isLoggable(Log.Level.DEBUG))
            Log.logApi("---> ConnectionFactory.createConnection(): userName=" + userName + ", broker=" + _brokerName +
                       "@" + _brokerHost);

        // The composite test runs before the cluster test. A factory that has both child factories
        // and a broker cluster therefore gets a composite connection.
        Connection connection = null;
        if (isCompositeClusterFactory()) {
            connection = new WmCompositeClusterConnectionImpl(this, userName, password, false);
        } else if (isClusterFactory())
            connection = new WmClusterConnectionImpl(this, userName, password, false);
        else
            connection = new WmConnectionImpl(this, userName, password);

        if (Log.isLoggable(Log.Level.DEBUG))
            Log.logApi("<--- ConnectionFactory.createConnection()");

        return connection;
    }

    @Override
    public Connection createConnection(String userName, String password, String accessLabelHint) throws JMSException
    {
        if (Log.isLoggable(Log.Level.DEBUG))
            Log.logApi("---> ConnectionFactory.createConnection(): userName=" + userName + ", broker=" + _brokerName +
                       "@" + _brokerHost);

        Connection connection = null;

        if (isCompositeClusterFactory()) {
            connection = new WmCompositeClusterConnectionImpl(this, userName, password, accessLabelHint, false);
        } else if (isClusterFactory())
            connection = new WmClusterConnectionImpl(this, userName, password, accessLabelHint, false);
        else
            connection = new WmConnectionImpl(this, userName, password, accessLabelHint);

        if (Log.isLoggable(Log.Level.DEBUG))
            Log.logApi("<--- ConnectionFactory.createConnection()");

        return connection;
    }

    /*
     * implementation of the TopicConnectionFactory interface
     */

    public TopicConnection createTopicConnection() throws JMSException
    {
        // Delegates with null credentials.
        return createTopicConnection(null, null);
    }

    public TopicConnection createTopicConnection(String userName, String password) throws JMSException
    {
        if (isCompositeClusterFactory())
            return new WmCompositeClusterTopicConnectionImpl(this, userName, password, false);
        if (isClusterFactory())
            return new WmClusterTopicConnectionImpl(this, userName, password, false);
        else
            return new WmTopicConnectionImpl(this, userName, password);
    }

    public TopicConnection createTopicConnection(String userName, String password, String accessLabelHint)
            throws JMSException
    {
        if (isCompositeClusterFactory())
            return new WmCompositeClusterTopicConnectionImpl(this, userName, password, accessLabelHint, false);
        if (isClusterFactory())
            return new WmClusterTopicConnectionImpl(this, userName, password, accessLabelHint, false);
        else
            return new WmTopicConnectionImpl(this, userName, password, accessLabelHint);
    }

    /*
     * implementation of the QueueConnectionFactory interface
     */
    public QueueConnection createQueueConnection() throws JMSException
    {
        // Delegates with null credentials.
        return createQueueConnection(null, null);
    }

    public QueueConnection createQueueConnection(String userName, String password) throws JMSException
    {
        if (isCompositeClusterFactory())
            return new WmCompositeClusterQueueConnectionImpl(this, userName, password, false);
        if (isClusterFactory())
            return new WmClusterQueueConnectionImpl(this, userName, password, false);
        else
            return new WmQueueConnectionImpl(this, userName, password);
    }

    public QueueConnection createQueueConnection(String userName, String password, String accessLabelHint)
            throws JMSException
    {
        if (isCompositeClusterFactory())
            return new WmCompositeClusterQueueConnectionImpl(this, userName, password, accessLabelHint, false);
        if (isClusterFactory())
            return new WmClusterQueueConnectionImpl(this, userName, password, accessLabelHint, false);
        else
            return new WmQueueConnectionImpl(this, userName, password, accessLabelHint);
    }

    /*
     * implementation of XAConnectionFactory interface
     */
    public XAConnection createXAConnection() throws JMSException
    {
        // Delegates with null credentials to the XA form, which logs and selects.
        return createXAConnection(null, null);
    }

    public XAConnection createXAConnection(String userName, String password) throws JMSException
    {
        if (Log.isLoggable(Log.Level.DEBUG))
            Log.logApi("---> ConnectionFactory.createXAConnection(): userName=" + userName + ", broker=" + _brokerName +
                       "@" + _brokerHost);

        XAConnection connection = null;

        if (isCompositeClusterFactory()) {
            connection = new WmCompositeClusterXAConnectionImpl(this, userName, password);
        } else if (isClusterFactory())
            connection = new WmClusterXAConnectionImpl(this, userName, password);
        else
            connection = new WmXAConnectionImpl(this, userName, password);

        if (Log.isLoggable(Log.Level.DEBUG))
            Log.logApi("<--- ConnectionFactory.createXAConnection()");

        return connection;
    }

    public XAConnection createXAConnection(String userName, String password, String accessLabelHint)
            throws JMSException
    {
        if (Log.isLoggable(Log.Level.DEBUG))
            Log.logApi("---> ConnectionFactory.createXAConnection(): userName=" + userName + ", broker=" + _brokerName +
                       "@" + _brokerHost);

        XAConnection connection = null;

        if (isCompositeClusterFactory()) {
            connection = new WmCompositeClusterXAConnectionImpl(this, userName, password, accessLabelHint);
        } else if (isClusterFactory())
            connection = new WmClusterXAConnectionImpl(this, userName, password, accessLabelHint);
        else
            connection = new WmXAConnectionImpl(this, userName, password, accessLabelHint);

        if (Log.isLoggable(Log.Level.DEBUG))
            Log.logApi("<--- ConnectionFactory.createXAConnection()");

        return connection;
    }

    /*
     * implementation of the XATopicConnectionFactory interface
     */
    public XATopicConnection createXATopicConnection() throws JMSException
    {
        // Delegates with null credentials.
        return createXATopicConnection(null, null);
    }

    public XATopicConnection createXATopicConnection(String userName, String password) throws JMSException
    {
        if (isCompositeClusterFactory())
            return new WmCompositeClusterXATopicConnectionImpl(this, userName, password);
        if (isClusterFactory())
            return new WmClusterXATopicConnectionImpl(this, userName, password);
        else
            return new WmXATopicConnectionImpl(this, userName, password);
    }

    public XATopicConnection createXATopicConnection(String userName, String password, String accessLabelHint)
            throws JMSException
    {
        if (isCompositeClusterFactory())
            return new WmCompositeClusterXATopicConnectionImpl(this, userName, password, accessLabelHint);
        if (isClusterFactory())
            return new WmClusterXATopicConnectionImpl(this, userName, password, accessLabelHint);
        else
            return new WmXATopicConnectionImpl(this, userName, password, accessLabelHint);
    }

    /*
     * implementation of the XAQueueConnectionFactory interface
     */
    public XAQueueConnection createXAQueueConnection() throws JMSException
    {
        // Delegates with null credentials.
        return createXAQueueConnection(null, null);
    }

    public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException
    {
        if (isCompositeClusterFactory())
            return new WmCompositeClusterXAQueueConnectionImpl(this, userName, password);
        if (isClusterFactory())
            return new WmClusterXAQueueConnectionImpl(this, userName, password);
        else
            return new WmXAQueueConnectionImpl(this, userName, password);
    }

    public XAQueueConnection createXAQueueConnection(String userName, String password, String accessLabelHint)
            throws JMSException
    {
        if (isCompositeClusterFactory())
            return new WmCompositeClusterXAQueueConnectionImpl(this, userName, password, accessLabelHint);
        if (isClusterFactory())
            return new WmClusterXAQueueConnectionImpl(this, userName, password, accessLabelHint);
        else
            return new WmXAQueueConnectionImpl(this, userName, password, accessLabelHint);
    }

    /*
     * implementation of the WmConnectionFactory interface
     */
    @Override
    public String toString()
    {
        // Builds a bracketed list of settings. Cluster details appear only when the broker cluster
        // is non-empty, and composite details only when isCompositeClusterFactory is true.
        StringBuffer buf = new StringBuffer(getClass().getName());
        buf.append('[');
        buf.append("clientID=");
        buf.append(_clientID);

        buf.append(" clientGroup=");
        buf.append(_clientGroup);

        buf.append(" brokerHost=");
        buf.append(_brokerHost);

        buf.append(" brokerName=");
        buf.append(_brokerName);

        buf.append(" brokerList=");
        buf.append(_brokerList);

        buf.append(" keystore=");
        buf.append(_sslKeystore);

        buf.append(" truststore=");
        buf.append(_sslTruststore);

        buf.append(" readOnly=");
        buf.append(_readOnly);

        // Holding the lock keeps the list reference from being replaced by setBrokerCluster or
        // setAttribute while its contents are appended.
        synchronized (_brokerClusterLock) {
            if (_brokerCluster != null && !_brokerCluster.isEmpty()) {
                buf.append(" brokerCluster=");
                buf.append(_brokerCluster.toString());

                if (_clusterPolicyName != null) {
                    buf.append(" clusterPolicyName=");
                    buf.append(_clusterPolicyName);
                }

                if (_clusterName != null) {
                    buf.append(" clusterName=");
                    buf.append(_clusterName);
                }

                buf.append(" clusterRefreshInterval=");
                buf.append(_clusterRefreshInterval);

                buf.append(" clusterCreatedTime=");
                buf.append(_clusterCreationTime);

                buf.append(" includeAllBrokers=");
                buf.append(_includeAllBrokers);

                buf.append(" clusterPolicyOverride=");
                buf.append(_clusterPolicyOverride);
            }
        }

        // A factory that is both a cluster and a composite prints clusterPolicyName and
        // clusterPolicyOverride twice, once in each section.
        if (isCompositeClusterFactory()) {

            if (_clusterPolicyName != null) {
                buf.append(" clusterPolicyName=");
                buf.append(_clusterPolicyName);
            }
            buf.append(" compositeClusterFactories=");
            buf.append(_compositeClusterCF.toString());
            buf.append(" compositeClusterFactoryObjects=");
            buf.append(_compositeChildConnFactories.toString());

            buf.append(" clusterPolicyOverride=");
            buf.append(_clusterPolicyOverride);
        }
        buf.append(']');
        return buf.toString();
    }

    @Override
    public void setClientID(String clientID) throws JMSException
    {
        // The read-only check comes first, so a read-only parent throws before any child factory
        // is touched.
        checkReadOnly();

        // Blank input still goes to each child, whose own blank check stores null there too. Every
        // child is cast to WmConnectionFactoryImpl.
        if (clientID == null || clientID.trim().length() == 0) {
            if (isCompositeClusterFactory()) {
                CopyOnWriteArrayList<WmConnectionFactory> connFactoryList = getCompositeChildConnFactories();
                Iterator<WmConnectionFactory> clusterConnFactories = connFactoryList.iterator();
                while (clusterConnFactories.hasNext()) {
                    WmConnectionFactoryImpl childClusterConnFactory =
                        (WmConnectionFactoryImpl) clusterConnFactories.next();
                    // If a child is read-only, its exception ends the loop. Children already
                    // visited keep the new value, and this factory's own field stays unchanged.
                    childClusterConnFactory.setClientID(clientID);
                }
            }
            _clientID = null;
        } else {
            if (isCompositeClusterFactory()) {
                CopyOnWriteArrayList<WmConnectionFactory> connFactoryList = getCompositeChildConnFactories();
                Iterator<WmConnectionFactory> clusterConnFactories = connFactoryList.iterator();
                while (clusterConnFactories.hasNext()) {
                    WmConnectionFactoryImpl childClusterConnFactory =
                        (WmConnectionFactoryImpl) clusterConnFactories.next();
                    // Children receive the ID before this factory stores it, so an exception from
                    // a child leaves _clientID as it was.
                    childClusterConnFactory.setClientID(clientID);
                }
            }
            _clientID = clientID;
        }
    }

    @Override
    public String getClientID() throws JMSException
    {
        return _clientID;
    }

    @Override
    public void setClientGroup(String clientGroup) throws JMSException
    {
        checkReadOnly();
        // Blank or null input restores the default group instead of clearing the field.
        if (clientGroup == null || clientGroup.trim().length() == 0)
            _clientGroup = "JMSClient";
        else
            _clientGroup = clientGroup;
    }

    @Override
    public String getClientGroup() throws JMSException
    {
        return _clientGroup;
    }

    @Override
    public void setBrokerName(String brokerName) throws JMSException
    {
        checkReadOnly();
        // Blank names become null, which changes what getBrokerList derives.
        if (brokerName == null || brokerName.trim().length() == 0)
            _brokerName = null;
        else
            _brokerName = brokerName;
    }

    @Override
    public String getBrokerName() throws JMSException
    {
        return _brokerName;
    }

    @Override
    public void setBrokerHost(String brokerHost) throws JMSException
    {
        checkReadOnly();
        // A non-blank host is normalised by passing it through BrokerURL and keeping its URL form.
        if (brokerHost == null || brokerHost.trim().length() == 0)
            _brokerHost = null;
        else
            _brokerHost = new BrokerURL(null, brokerHost).getURL();
    }

    @Override
    public String getBrokerHost() throws JMSException
    {
        // A null host yields the URL of a BrokerURL built with no host, so callers never receive
        // null here.
        if (_brokerHost == null)
            return new BrokerURL(null).getURL();
        else
            return _brokerHost;
    }

    @Override
    public void setBrokerList(String brokerList) throws JMSException
    {
        checkReadOnly();
        if (brokerList == null || brokerList.trim().length() == 0)
            _brokerList = null;
        else
            _brokerList = brokerList;
    }

    @Override
    public String getBrokerList() throws JMSException
    {
        // Without an explicit list, a single URL is derived from the broker name and host; either
        // of them may be null.
        if (_brokerList == null)
            return new BrokerURL(_brokerName, _brokerHost).getURL();
        else
            return _brokerList;
    }

    @Override
    public void setBrokerListOrder(String brokerListOrder) throws JMSException
    {
        checkReadOnly();
        // Blank input gives null, not the "RANDOM" default from the field initializer.
        if (brokerListOrder == null || brokerListOrder.trim().length() == 0)
            _brokerListOrder = null;
        else
            _brokerListOrder = brokerListOrder;
    }

    @Override
    public String getBrokerListOrder() throws JMSException
    {
        return _brokerListOrder;
    }

    @Override
    public void setApplication(String application) throws JMSException
    {
        checkReadOnly();
        // Blank input restores the "JMS" default.
        if (application == null || application.trim().length() == 0)
            _application = "JMS";
        else
            _application = application;
    }

    @Override
    public String getApplication() throws JMSException
    {
        return _application;
    }

    @Override
    public void setSSLKeystore(String sslKeystore) throws JMSException
    {
        checkReadOnly();
        // Blank input clears the keystore path to null.
        if (sslKeystore == null || sslKeystore.trim().length() == 0) {
            _sslKeystore = null;
        } else {
            _sslKeystore = sslKeystore;
        }
    }

    @Override
    public String getSSLKeystore() throws JMSException
    {
        return _sslKeystore;
    }

    @Override
    public void setSSLTruststore(String sslTruststore) throws JMSException
    {
        checkReadOnly();
        // Blank input clears the truststore path to null.
        if (sslTruststore == null || sslTruststore.trim().length() == 0) {
            _sslTruststore = null;
        } else {
            _sslTruststore = sslTruststore;
        }
    }

    @Override
    public String getSSLTruststore() throws JMSException
    {
        return _sslTruststore;
    }

    @Override
    public void setSSLEncrypted(boolean sslEncrypted) throws JMSException
    {
        checkReadOnly();
        _sslEncrypted = sslEncrypted;
    }

    @Override
    public boolean getSSLEncrypted() throws JMSException
    {
        return _sslEncrypted;
    }

    @Override
    public void setSSLTruststoreType(String sslTruststoretype) throws JMSException
    {
        checkReadOnly();
        // Blank input gives null rather than restoring "JKS".
        if (sslTruststoretype == null || sslTruststoretype.trim().length() == 0) {
            _sslTruststoreType = null;
        } else {
            _sslTruststoreType = sslTruststoretype;
        }
    }

    @Override
    public String getSSLTruststoreType() throws JMSException
    {
        return _sslTruststoreType;
    }

    @Override
    public String getSSLKeystoreType() throws JMSException
    {
        return _sslKeystoreType;
    }

    @Override
    public void setSSLKeystoreType(String sslKeystoretype) throws JMSException
    {
        checkReadOnly();
        // Blank input gives null rather than restoring "PKCS12".
        if (sslKeystoretype == null || sslKeystoretype.trim().length() == 0) {
            _sslKeystoreType = null;
        } else {
            _sslKeystoreType = sslKeystoretype;
        }
    }

    @Override
    public void setMarshalOut(WmMarshalOut marshaller, Object userData) throws JMSException
    {
        checkReadOnly();
        // The class name is taken from the instance so that it survives serialization, which does
        // not carry the instance itself.
        _marshalOutClassName = marshaller != null ? marshaller.getClass().getName() : null;
        _marshalOut = marshaller;
        _marshalOutUserData = userData;
    }

    @Override
    public WmMarshalOut getMarshalOut() throws JMSException
    {
        // A class name without an instance appears after deserialization or
        // setMarshalOutClassName. In that case instantiateMarshallers builds the outbound and
        // inbound marshallers again and replaces the current _marshalIn as well.
        if (_marshalOutClassName != null && _marshalOut == null) {
            instantiateMarshallers();
        }
        return _marshalOut;
    }

    @Override
    public void setMarshalOutClassName(String newClassName) throws JMSException
    {
        checkReadOnly();
        // Null is allowed and clears the name. "com.example.Out" passes the check, while
        // "com..Out" and "1com.Out" fail and throw.
        if (newClassName != null && !isJavaClassName(newClassName)) {
            throw new JMSException(JMSResources.getMessage("10", "1231", newClassName), "1231");
        }

        // Dropping the instance makes the next getMarshalOut load the new class. User data from
        // setMarshalOut is lost at the same time.
        if (_marshalOut != null) {
            _marshalOut = null;
            _marshalOutUserData = null;
        }
        _marshalOutClassName = newClassName;
    }

    @Override
    public String getMarshalOutClassName()
    {
        return _marshalOutClassName;
    }

    @Override
    public void setMarshalIn(WmMarshalIn marshaller, Object userData) throws JMSException
    {
        checkReadOnly();
        // The inbound counterpart of setMarshalOut: the class name is recorded for serialization
        // next to the live instance.
        _marshalInClassName = marshaller != null ? marshaller.getClass().getName() : null;
        _marshalIn = marshaller;
        _marshalInUserData = userData;
    }

    @Override
    public WmMarshalIn getMarshalIn() throws JMSException
    {
        // Rebuilds from class names when only the name is known, which replaces _marshalOut too if
        // an outbound class is named.
        if (_marshalInClassName != null && _marshalIn == null) {
            instantiateMarshallers();
        }
        return _marshalIn;
    }

    @Override
    public void setMarshalInClassName(String newClassName) throws JMSException
    {
        checkReadOnly();
        // Same identifier check as for the outbound class name.
        if (newClassName != null && !isJavaClassName(newClassName)) {
            throw new JMSException(JMSResources.getMessage("10", "1231", newClassName), "1231");
        }

        // Clearing the instance forces the next getMarshalIn to load the newly named class.
        if (_marshalIn != null) {
            _marshalIn = null;
            _marshalInUserData = null;
        }
        _marshalInClassName = newClassName;
    }

    @Override
    public String getMarshalInClassName()
    {
        return _marshalInClassName;
    }

    @Override
    public void setReadOnly() throws JMSException
    {
        // A one-way switch: no public method here sets the flag back to false.
        _readOnly = true;
    }

    @Override
    public boolean getReadOnly() throws JMSException
    {
        return _readOnly;
    }

    public static String getDefaultClientGroup()
    {
        return "JMSClient";
    }

    @Override
    public void setAutomaticControlLabel(boolean enable) throws JMSException
    {
        // Not guarded by checkReadOnly, so it can still change on a read-only factory.
        _autoControlLabel = enable;
    }

    public boolean getAutomaticControlLabel() throws JMSException
    {
        return _autoControlLabel;
    }

    @Override
    public Reference getReference() throws NamingException
    {
        // JNDI binding of this factory is left to ObjectFactory.getReference.
        return ObjectFactory.getReference(this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        if (Log.isLoggable(Log.Level.DEBUG))
            Log.debug("WmConnectionFactoryImpl.writeExternal(): " + this);

        // The 26 fixed pairs are 14 connection and SSL settings plus 12 cluster and composite
        // settings. Each optional marshaller name adds one more pair, so a factory with both names
        // writes 28. readExternal reads exactly this many pairs, so the count must match the
        // writes below.
        int numberOfAttributes = 26; // keep in sync with serialized attributes

        if (_marshalInClassName != null) {
            numberOfAttributes++;
        }

        if (_marshalOutClassName != null) {
            numberOfAttributes++;
        }

        // write version number + attributes
        out.writeObject("version");
        // Version 2 is written, but readExternal skips it and trusts the attribute names alone.
        out.writeInt(2);
        out.writeObject("numberOfAttributes");
        out.writeInt(numberOfAttributes);
        out.writeObject(CLIENT_ID);
        out.writeObject(_clientID);
        out.writeObject(BROKER_NAME);
        out.writeObject(_brokerName);
        out.writeObject(BROKER_HOST);
        out.writeObject(_brokerHost);
        out.writeObject(BROKER_LIST);
        out.writeObject(_brokerList);
        out.writeObject(BROKER_LIST_ORDER);
        out.writeObject(_brokerListOrder);
        out.writeObject(SSL_ENCRYPTED);
        // Booleans and numbers go out as strings because the matching setAttribute branches cast
        // or parse string values.
        out.writeObject(String.valueOf(_sslEncrypted));
        out.writeObject(SSL_KEYSTORE);
        out.writeObject(_sslKeystore);
        out.writeObject(SSL_KEYSTORETYPE);
        out.writeObject(_sslKeystoreType);
        out.writeObject(SSL_TRUSTSTORE);
        out.writeObject(_sslTruststore);
        out.writeObject(SSL_TRUSTSTORETYPE);
        out.writeObject(_sslTruststoreType);
        out.writeObject(SSL_CIPHERSUITES);
        // Written as an array object, while the other SSL settings are strings.
        out.writeObject(_sslCipherSuites);
        out.writeObject(CLIENT_GROUP);
        out.writeObject(_clientGroup);
        out.writeObject(READ_ONLY);
        out.writeObject(String.valueOf(_readOnly));
        out.writeObject(APPLICATION);
        out.writeObject(_application);
        // Marshaller pairs are written only when a name exists, which is why they are counted
        // separately above.
        if (_marshalInClassName != null) {
            out.writeObject(MARSHAL_IN);
            out.writeObject(_marshalInClassName);
        }
        if (_marshalOutClassName != null) {
            out.writeObject(MARSHAL_OUT);
            out.writeObject(_marshalOutClassName);
        }
        // for cluster support
        out.writeObject(BROKER_CLUSTER);
        // The lock makes sure the list reference written is the one in place at that moment.
        synchronized (_brokerClusterLock) {
            out.writeObject(_brokerCluster);
        }
        out.writeObject(CLUSTER_POLICY);
        out.writeObject(_clusterPolicyName);
        out.writeObject(CLUSTER_NAME);
        out.writeObject(_clusterName);
        out.writeObject(CLUSTER_REFRESH_INTERVAL);
        out.writeObject(String.valueOf(_clusterRefreshInterval));
        out.writeObject(CLUSTER_CREATED_TIME);
        out.writeObject(String.valueOf(_clusterCreationTime));
        out.writeObject(CLUSTER_INCLUDE_ALL);
        out.writeObject(String.valueOf(_includeAllBrokers));
        out.writeObject(CLUSTER_WEIGHTED_ROUNDROBIN_DATA);
        // The weighted list goes out as a list object here, while makePropertyString uses its
        // toString form. setAttribute accepts both shapes.
        out.writeObject(_clusterWeightedRoundRobinData);
        out.writeObject(CLUSTER_MULTISEND_COUNT);
        // Written as a string, so setAttribute takes its Integer.valueOf path when reading it
        // back.
        out.writeObject(String.valueOf(_clusterMultiSendCount));
        out.writeObject(CLUSTER_DOCSIZE_DATA);
        out.writeObject(_clusterDocData);
        out.writeObject(COMPOSITE_CLUSTER_FACTORIES);
        out.writeObject(_compositeClusterCF);
        out.writeObject(COMPOSITE_CHILD_CLUSTER_FACTORY_OBJECTS);
        // Child factories are written as objects, so each one's writeExternal runs in turn,
        // nesting the same layout.
        out.writeObject(_compositeChildConnFactories);
        out.writeObject(CLUSTER_POLICY_OVERRIDE);
        out.writeObject(String.valueOf(_clusterPolicyOverride));
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        if (Log.isLoggable(Log.Level.DEBUG))
            Log.debug("WmConnectionFactoryImpl.readExternal()");

        // read version + attributes
        in.readObject(); // skip "version" keyword
        // The version number is read and discarded. Only the attribute count and the names decide
        // how the stream is read.
        in.readInt(); // ignore version number
        in.readObject(); // skip "numberOfAttributes" keyword
        int nAttributes = in.readInt();
        // Each name/value pair goes to setAttribute, so an unknown name from a newer writer is
        // logged and skipped instead of breaking the read. setAttribute assigns fields directly,
        // so checkReadOnly does not block pairs that arrive after readOnly=true.
        for (int i = 0; i < nAttributes; i++) {
            String attributeName = (String) in.readObject();
            Object attributeValue = in.readObject();
            setAttribute(attributeName, attributeValue);
        }
    }

    // Generates a string out of this object suitable for JNDI naming / proprietary naming schemes
    protected String makePropertyString()
    {
        if (Log.isLoggable(Log.Level.DEBUG))
            Log.debug("WmConnectionFactoryImpl.makePropertyString: " + this);

        // Null values are left out, so a missing key later reads back as null. All values are
        // strings except the list of child maps.
        HashMap<String, Object> properties = new HashMap<String, Object>();
        putPropertyIfNotNull(properties, CLIENT_ID, _clientID);
        putPropertyIfNotNull(properties, BROKER_HOST, _brokerHost);
        putPropertyIfNotNull(properties, BROKER_NAME, _brokerName);
        putPropertyIfNotNull(properties, BROKER_LIST, _brokerList);
        putPropertyIfNotNull(properties, BROKER_LIST_ORDER, _brokerListOrder);
        putPropertyIfNotNull(properties, SSL_ENCRYPTED, String.valueOf(_sslEncrypted));
        putPropertyIfNotNull(properties, SSL_KEYSTORE, _sslKeystore);
        putPropertyIfNotNull(properties, SSL_KEYSTORETYPE, _sslKeystoreType);
        putPropertyIfNotNull(properties, SSL_TRUSTSTORE, _sslTruststore);
        putPropertyIfNotNull(properties, SSL_TRUSTSTORETYPE, _sslTruststoreType);
        putPropertyIfNotNull(properties, CLIENT_GROUP, _clientGroup);
        putPropertyIfNotNull(properties, APPLICATION, _application);
        putPropertyIfNotNull(properties, READ_ONLY, String.valueOf(_readOnly));
        putPropertyIfNotNull(properties, MARSHAL_IN, _marshalInClassName);
        putPropertyIfNotNull(properties, MARSHAL_OUT, _marshalOutClassName);

        // Serializing cluster attributes
        synchronized (_brokerClusterLock) {
            // Cluster keys are written only for a non-empty broker cluster, so a plain factory's
            // XML carries none of them.
            if (_brokerCluster != null && !_brokerCluster.isEmpty()) {
                // A list's toString form looks like "[b1@h1, b2@h2]". constructList strips the
                // brackets and trims each comma-separated token to read it back.
                putPropertyIfNotNull(properties, BROKER_CLUSTER, _brokerCluster.toString());
                putPropertyIfNotNull(properties, CLUSTER_POLICY, _clusterPolicyName);
                putPropertyIfNotNull(properties, CLUSTER_NAME, _clusterName);
                putPropertyIfNotNull(properties, CLUSTER_REFRESH_INTERVAL, String.valueOf(_clusterRefreshInterval));
                putPropertyIfNotNull(properties, CLUSTER_CREATED_TIME, String.valueOf(_clusterCreationTime));
                putPropertyIfNotNull(properties, CLUSTER_INCLUDE_ALL, String.valueOf(_includeAllBrokers));

                // Platform alert
                putPropertyIfNotNull(properties, CLUSTER_POLICY_OVERRIDE, String.valueOf(_clusterPolicyOverride));
                putPropertyIfNotNull(properties, CLUSTER_MULTISEND_COUNT, String.valueOf(_clusterMultiSendCount));

                // constructWeightedList reads this back and expects a bracketed list of
                // comma-separated name=weight tokens.
                if (_clusterWeightedRoundRobinData != null) {
                    putPropertyIfNotNull(properties,
                                         CLUSTER_WEIGHTED_ROUNDROBIN_DATA,
                                         _clusterWeightedRoundRobinData.toString());
                }

                if (_clusterDocData != null) {
                    // constructDocSizeList expects comma-separated name=lower-upper-default tokens
                    // inside brackets.
                    putPropertyIfNotNull(properties, CLUSTER_DOCSIZE_DATA, _clusterDocData.toString());
                }
            }
        }

        // The composite section writes the policy settings again plus one property map per child,
        // so the children are rebuilt by makeFactoryFromMap instead of through Java serialization.
        if (_compositeClusterCF != null && _compositeClusterCF.size() > 0) {
            putPropertyIfNotNull(properties, CLUSTER_POLICY, _clusterPolicyName);
            putPropertyIfNotNull(properties, CLUSTER_REFRESH_INTERVAL, String.valueOf(_clusterRefreshInterval));

            // Platform alert
            putPropertyIfNotNull(properties, CLUSTER_MULTISEND_COUNT, String.valueOf(_clusterMultiSendCount));
            putPropertyIfNotNull(properties, CLUSTER_POLICY_OVERRIDE, String.valueOf(_clusterPolicyOverride));
            putPropertyIfNotNull(properties, COMPOSITE_CLUSTER_FACTORIES, String.valueOf(_compositeClusterCF));

            List<HashMap<String, Object>> childClusterCFMap = new ArrayList<HashMap<String, Object>>();
            Iterator<WmConnectionFactory> itrList = _compositeChildConnFactories.iterator();

            while (itrList.hasNext()) {
                // Every child is cast to WmConnectionFactoryImpl so that makePropertyMap can read
                // its fields directly.
                childClusterCFMap.add(makePropertyMap((WmConnectionFactoryImpl) itrList.next()));
            }

            putPropertyIfNotNull(properties, COMPOSITE_CHILD_CLUSTER_FACTORY_OBJECTS, childClusterCFMap);
        }

        // generate output string
        String factoryType = null;
        // When a class passes several of these tests, the first one wins. That is why each XA
        // check comes before the plain topic or queue check it could also pass.
        if (this instanceof WmXATopicConnectionFactoryImpl) {
            factoryType = "xa-topic-connection-factory";
        } else if (this instanceof WmTopicConnectionFactory) {
            factoryType = "topic-connection-factory";
        } else if (this instanceof WmXAQueueConnectionFactoryImpl) {
            factoryType = "xa-queue-connection-factory";
        } else if (this instanceof WmQueueConnectionFactory) {
            factoryType = "queue-connection-factory";
        } else if (this instanceof WmXAConnectionFactoryImpl) {
            factoryType = "xa-connection-factory";
        } else {
            factoryType = "connection-factory";
        }
        StringWriter buffer = new StringWriter();
        // The "3.0" format string must match the one passed to XmlUtils.load in
        // fromPropertyString.
        XmlUtils.store(factoryType, "3.0", properties, buffer);
        return buffer.getBuffer().toString();
    }

    private HashMap<String, Object> makePropertyMap(WmConnectionFactoryImpl factory)
    {
        if (Log.isLoggable(Log.Level.DEBUG))
            Log.debug("WmConnectionFactoryImpl.makePropertyString: " + this);

        // Builds the same keys as makePropertyString for a child factory, except for the read-only
        // flag and any composite data. makeFactoryFromMap therefore finds no READ_ONLY key, and
        // parseBoolean(null) gives false.
        HashMap<String, Object> properties = new HashMap<String, Object>();
        putPropertyIfNotNull(properties, CLIENT_ID, factory._clientID);
        putPropertyIfNotNull(properties, BROKER_HOST, factory._brokerHost);
        putPropertyIfNotNull(properties, BROKER_NAME, factory._brokerName);
        putPropertyIfNotNull(properties, BROKER_LIST, factory._brokerList);
        putPropertyIfNotNull(properties, BROKER_LIST_ORDER, factory._brokerListOrder);
        putPropertyIfNotNull(properties, SSL_ENCRYPTED, String.valueOf(factory._sslEncrypted));
        putPropertyIfNotNull(properties, SSL_KEYSTORE, factory._sslKeystore);
        putPropertyIfNotNull(properties, SSL_KEYSTORETYPE, factory._sslKeystoreType);
        putPropertyIfNotNull(properties, SSL_TRUSTSTORE, factory._sslTruststore);
        putPropertyIfNotNull(properties, SSL_TRUSTSTORETYPE, factory._sslTruststoreType);
        putPropertyIfNotNull(properties, CLIENT_GROUP, factory._clientGroup);
        putPropertyIfNotNull(properties, APPLICATION, factory._application);
        putPropertyIfNotNull(properties, MARSHAL_IN, factory._marshalInClassName);
        putPropertyIfNotNull(properties, MARSHAL_OUT, factory._marshalOutClassName);

        // Serializing cluster attributes
        synchronized (_brokerClusterLock) {
            // Cluster keys are added only when the child has a non-empty broker cluster. The
            // monitor held is this factory's lock, not the child's.
            if (factory._brokerCluster != null && !factory._brokerCluster.isEmpty()) {
                putPropertyIfNotNull(properties, BROKER_CLUSTER, factory._brokerCluster.toString());
                putPropertyIfNotNull(properties, CLUSTER_POLICY, factory._clusterPolicyName);
                putPropertyIfNotNull(properties, CLUSTER_NAME, factory._clusterName);
                putPropertyIfNotNull(properties,
                                     CLUSTER_REFRESH_INTERVAL,
                                     String.valueOf(factory._clusterRefreshInterval));
                putPropertyIfNotNull(properties, CLUSTER_CREATED_TIME, String.valueOf(factory._clusterCreationTime));
                putPropertyIfNotNull(properties, CLUSTER_INCLUDE_ALL, String.valueOf(factory._includeAllBrokers));
                putPropertyIfNotNull(properties,
                                     CLUSTER_POLICY_OVERRIDE,
                                     String.valueOf(factory._clusterPolicyOverride));

                if (factory._clusterWeightedRoundRobinData != null) {
                    putPropertyIfNotNull(properties,
                                         CLUSTER_WEIGHTED_ROUNDROBIN_DATA,
                                         factory._clusterWeightedRoundRobinData.toString());
                }

                // Unlike in makePropertyString, the multisend count here sits inside the cluster
                // branch, so a child without a broker cluster has no count key.
                putPropertyIfNotNull(properties, CLUSTER_MULTISEND_COUNT, String.valueOf(factory._clusterMultiSendCount));

                if (factory._clusterDocData != null) {
                    putPropertyIfNotNull(properties, CLUSTER_DOCSIZE_DATA, factory._clusterDocData.toString());
                }
            }
        }

        return properties;
    }

    // helper method to avoid null values in Properties
    private void putPropertyIfNotNull(HashMap<String, Object> properties, String name, Object value)
    {
        // Keeps nulls out of the map, so the XML holds only settings that have a value.
        if (value != null)
            properties.put(name, value);
    }

    // Generates a WmCF(TCF,QCF or XA...) implementation object from a proprietary naming string
    public static WmConnectionFactoryImpl fromPropertyString(String propString)
    {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        StringReader in = new StringReader(propString);
        // XmlUtils fills the map and returns the factory type. An unrecognised type, or a string
        // that cannot be parsed, yields null, not an exception.
        String factoryType = XmlUtils.load(in, "3.0", properties);

        // The factory type returned by XmlUtils decides which concrete subclass is created; any
        // other value returns null before an object is built.
        WmConnectionFactoryImpl factory = null;
        if ("connection-factory".equals(factoryType)) {
            factory = new WmConnectionFactoryImpl();
        } else if ("xa-connection-factory".equals(factoryType)) {
            factory = new WmXAConnectionFactoryImpl();
        } else if ("topic-connection-factory".equals(factoryType)) {
            factory = new WmTopicConnectionFactoryImpl();
        } else if ("xa-topic-connection-factory".equals(factoryType)) {
            factory = new WmXATopicConnectionFactoryImpl();
        } else if ("queue-connection-factory".equals(factoryType)) {
            factory = new WmQueueConnectionFactoryImpl();
        } else if ("xa-queue-connection-factory".equals(factoryType)) {
            factory = new WmXAQueueConnectionFactoryImpl();
        } else {
            return null;
        }

        // set properties found in property string
        Set<String> props = properties.keySet();
        // HashMap order is arbitrary. That does no harm, because setAttribute assigns each field
        // directly and no branch depends on another field having been set first.
        for (String prop : props) {
            Object value = properties.get(prop);
            factory.setAttribute(prop, value);
        }
        return factory;
    }

    /**
     * Uses getBrokerList, so a factory with no explicit list still yields one URL built from its
     * name and host. Tokens are split on commas without trimming.
     */
    public List<BrokerURL> getBrokerURLs() throws JMSException
    {
        ArrayList<BrokerURL> list = new ArrayList<BrokerURL>();
        StringTokenizer st = new StringTokenizer(getBrokerList(), ",");
        int index = 0;
        while (st.hasMoreTokens()) {
            String url = st.nextToken();
            list.add(index++, new BrokerURL(url));
        }
        return list;
    }

    // helper method to set the attribute /property fields
    protected void setAttribute(String name, Object value)
    {
        if (Log.isLoggable(Log.Level.DEBUG))
            Log.debug("WmConnectionFactoryImpl.setAttribute: " + name + " = " + value);

        // Most keys are matched case-insensitively. The weighted-data, both multisend and doc-size
        // keys use equals, so "WEIGHTEDDATA" would reach the ignore branch.
        if (name.equalsIgnoreCase(CLIENT_ID))
            _clientID = (String) value;
        else if (name.equalsIgnoreCase(BROKER_HOST))
            _brokerHost = (String) value;
        else if (name.equalsIgnoreCase(BROKER_NAME))
            _brokerName = (String) value;
        else if (name.equalsIgnoreCase(BROKER_LIST))
            _brokerList = (String) value;
        else if (name.equalsIgnoreCase(BROKER_LIST_ORDER))
            _brokerListOrder = (String) value;
        else if (name.equalsIgnoreCase(SSL_ENCRYPTED))
            _sslEncrypted = ((String) value).equalsIgnoreCase("true");
        else if (name.equalsIgnoreCase(SSL_KEYSTORE))
            _sslKeystore = (String) value;
        else if (name.equalsIgnoreCase(SSL_KEYSTORETYPE))
            _sslKeystoreType = (String) value;
        else if (name.equalsIgnoreCase(SSL_TRUSTSTORE))
            _sslTruststore = (String) value;
        else if (name.equalsIgnoreCase(SSL_TRUSTSTORETYPE))
            _sslTruststoreType = (String) value;
        else if (name.equalsIgnoreCase(CLIENT_GROUP))
            _clientGroup = (String) value;
        else if (name.equalsIgnoreCase(READ_ONLY))
            _readOnly = Boolean.valueOf((String) value);
        else if (name.equalsIgnoreCase(APPLICATION))
            _application = (String) value;
        else if (name.equalsIgnoreCase(MARSHAL_IN))
            _marshalInClassName = (String) value;
        else if (name.equalsIgnoreCase(MARSHAL_OUT))
            _marshalOutClassName = (String) value;
        else if (name.equalsIgnoreCase(CLUSTER_POLICY)) {
            _clusterPolicyName = (String) value;
        } else if (name.equalsIgnoreCase(CLUSTER_NAME))
            setClusterName((String) value);
        else if (name.equalsIgnoreCase(BROKER_CLUSTER)) {
            synchronized (_brokerClusterLock) {
                // Externalization supplies the list object itself, and the XML path supplies its
                // toString form. Any other value, null included, leaves the current list in place.
                if (value instanceof CopyOnWriteArrayList<?>) {
                    _brokerCluster = (CopyOnWriteArrayList<String>) value;
                } else if (value instanceof String) {
                    _brokerCluster = constructList((String) value);
                }

            }
        } else if (name.equalsIgnoreCase(CLUSTER_REFRESH_INTERVAL)) {
            if (value instanceof String) {
                // A non-numeric string throws NumberFormatException, which ends the whole
                // readExternal or fromPropertyString call.
                _clusterRefreshInterval = Long.parseLong((String) value);
            } else {
                _clusterRefreshInterval = (Long) value;
            }
        } else if (name.equalsIgnoreCase(CLUSTER_CREATED_TIME)) {
            if (value instanceof String) {
                _clusterCreationTime = Long.parseLong((String) value);
            } else {
                _clusterCreationTime = (Long) value;
            }
        } else if (name.equalsIgnoreCase(CLUSTER_INCLUDE_ALL)) {
            if (value instanceof String) {
                _includeAllBrokers = Boolean.valueOf((String) value);
            } else {
                _includeAllBrokers = (Boolean) value;
            }
        } else if (name.equalsIgnoreCase(CLUSTER_POLICY_OVERRIDE)) {
            if (value instanceof String) {
                _clusterPolicyOverride = Boolean.valueOf((String) value);
            } else {
                _clusterPolicyOverride = (Boolean) value;
            }
        } else if (name.equals(CLUSTER_WEIGHTED_ROUNDROBIN_DATA)) {
            // A null value matches neither branch and leaves the weighted data unchanged.
            if (value instanceof String) {
                _clusterWeightedRoundRobinData = constructWeightedList((String) value);
            } else if (value instanceof CopyOnWriteArrayList<?>) {
                _clusterWeightedRoundRobinData = (CopyOnWriteArrayList<WeightedRoundRobin>) value;
            }
        } else if (name.equals(CLUSTER_MULTISEND_BROKERCOUNT)) {
            if (value instanceof String) {
                _clusterMultiSendCount = Integer.valueOf((String) value);
            } else {
                _clusterMultiSendCount = (Integer) value;
            }
        } else if (name.equals(CLUSTER_MULTISEND_COUNT)) {
            if (value instanceof String) {
                _clusterMultiSendCount = Integer.valueOf((String) value);
            } else {
                _clusterMultiSendCount = (Integer) value;
            }
        } else if (name.equals(CLUSTER_DOCSIZE_DATA)) {
            if (value instanceof String) {
                _clusterDocData = constructDocSizeList((String) value);
            } else if (value instanceof CopyOnWriteArrayList<?>) {
                _clusterDocData = (CopyOnWriteArrayList<DocumentSize>) value;
            }
        } else if (name.equalsIgnoreCase(COMPOSITE_CLUSTER_FACTORIES)) {
            // Composite factory names accept either the bracketed string form or a list object.
            if (value instanceof String) {
                _compositeClusterCF = constructList((String) value);
            } else if (value instanceof CopyOnWriteArrayList<?>) {
                _compositeClusterCF = (CopyOnWriteArrayList<String>) value;
            }
        } else if (name.equalsIgnoreCase(COMPOSITE_CHILD_CLUSTER_FACTORY_OBJECTS)) {

            // Java serialization gives the factories themselves; the XML form gives a list of maps.
            if (value instanceof CopyOnWriteArrayList<?>) {
                _compositeChildConnFactories = (CopyOnWriteArrayList<WmConnectionFactory>) value;
            } else if (value instanceof List) {
                _compositeChildConnFactories = constructChildClusterCF((List<HashMap<String, Object>>) value);
            }
        } else
            // It might be an attribute we don't know, so don't complain about it
            Log.debug("WmConnectionFactoryImpl: ignoring attribute " + name + "=" + value);
    }

    private CopyOnWriteArrayList<WmConnectionFactory> constructChildClusterCF(List<HashMap<String, Object>> value)
    {
        // Null input gives null. Maps that makeFactoryFromMap cannot turn into a factory are
        // dropped, so the result may be shorter than the input.
        CopyOnWriteArrayList<WmConnectionFactory> childClusterCF = null;
        if (value != null) {
            childClusterCF = new CopyOnWriteArrayList<WmConnectionFactory>();
            WmConnectionFactory factory = null;
            Iterator<HashMap<String, Object>> itrList = value.iterator();

            while (itrList.hasNext()) {
                factory = makeFactoryFromMap(itrList.next());
                if (factory != null)
                    childClusterCF.add(factory);
            }
        }
        return childClusterCF;
    }

    private WmConnectionFactory makeFactoryFromMap(HashMap<String, Object> propertyMap)
    {
        if (Log.isLoggable(Log.Level.DEBUG)) {
            Log.debug("WmConnectionFactoryImpl.makeFactoryFromMap: " + this);
        }

        WmConnectionFactory factory = null;

        if (propertyMap == null)
            return factory;

        // Each child gets the same concrete type as this parent, with XA types checked before
        // their plain counterparts. The last test always passes, because this is a
        // WmConnectionFactoryImpl.
        if (this instanceof WmXATopicConnectionFactoryImpl) {
            factory = new WmXATopicConnectionFactoryImpl();
        } else if (this instanceof WmXAQueueConnectionFactoryImpl) {
            factory = new WmXAQueueConnectionFactoryImpl();
        } else if (this instanceof WmXAConnectionFactoryImpl) {
            factory = new WmXAConnectionFactoryImpl();
        } else if (this instanceof WmQueueConnectionFactoryImpl) {
            factory = new WmQueueConnectionFactoryImpl();
        } else if (this instanceof WmTopicConnectionFactoryImpl) {
            factory = new WmTopicConnectionFactoryImpl();
        } else if (this instanceof WmConnectionFactoryImpl) {
            factory = new WmConnectionFactoryImpl();
        } else
            return null;

        try {
            // Public setters are used instead of setAttribute, so blank strings are normalised and
            // host values go through BrokerURL as they do for user input.
            factory.setClientID((String) propertyMap.get(CLIENT_ID));

            factory.setBrokerHost((String) propertyMap.get(BROKER_HOST));

            factory.setBrokerName((String) propertyMap.get(BROKER_NAME));

            factory.setBrokerList((String) propertyMap.get(BROKER_LIST));

            factory.setBrokerListOrder((String) propertyMap.get(BROKER_LIST_ORDER));

            factory.setSSLEncrypted(((String) propertyMap.get(SSL_ENCRYPTED)).equalsIgnoreCase("true"));

            factory.setSSLKeystore((String) propertyMap.get(SSL_KEYSTORE));

            factory.setSSLKeystoreType((String) propertyMap.get(SSL_KEYSTORETYPE));

            factory.setSSLTruststore((String) propertyMap.get(SSL_TRUSTSTORE));

            factory.setSSLTruststoreType((String) propertyMap.get(SSL_TRUSTSTORETYPE));

            factory.setClientGroup((String) propertyMap.get(CLIENT_GROUP));

            // The flag is applied in the middle of the setter sequence. Setters called after it
            // run checkReadOnly.
            if (Boolean.parseBoolean((String) propertyMap.get(READ_ONLY))) {
                factory.setReadOnly();
            }

            factory.setApplication((String) propertyMap.get(APPLICATION));

            factory.setMarshalInClassName((String) propertyMap.get(MARSHAL_IN));

            factory.setMarshalOutClassName((String) propertyMap.get(MARSHAL_OUT));

            // setBrokerCluster also derives the broker name and host from the first cluster entry,
            // overwriting the values set a few calls earlier.
            factory.setBrokerCluster(constructList((String) propertyMap.get(BROKER_CLUSTER)).toArray(new String[0]));

            factory.setClusterPolicyName((String) propertyMap.get(CLUSTER_POLICY));

            factory.setClusterName((String) propertyMap.get(CLUSTER_NAME));

            factory.setClusterRefreshInterval(Long.parseLong((String) propertyMap.get(CLUSTER_REFRESH_INTERVAL)));

            factory.setClusterCreationTime(Long.parseLong((String) propertyMap.get(CLUSTER_CREATED_TIME)));

            factory.setIncludeAllBrokers(Boolean.parseBoolean((String) propertyMap.get(CLUSTER_INCLUDE_ALL)));

            factory.setClusterPolicyOverride(Boolean.parseBoolean((String) propertyMap.get(CLUSTER_POLICY_OVERRIDE)));

            factory.setWeightedRoundRobinList(constructWeightedList((String) propertyMap.get(CLUSTER_WEIGHTED_ROUNDROBIN_DATA)));

            // Maps that carry only the deprecated key still supply a count. Calling
            // setMultiSendCount here applies the policy check, which depends on the policy name
            // set just above.
            if (propertyMap.containsKey(CLUSTER_MULTISEND_COUNT)) {
                factory.setMultiSendCount(Integer.parseInt((String) propertyMap.get(CLUSTER_MULTISEND_COUNT)));
            } else {
                factory.setMultiSendCount(Integer.parseInt((String) propertyMap.get(CLUSTER_MULTISEND_BROKERCOUNT)));
            }

            factory.setDocSizeList(constructDocSizeList((String) propertyMap.get(CLUSTER_DOCSIZE_DATA)));

        } catch (JMSException e) {
            if (Log.isLoggable(Log.Level.DEBUG)) {
                Log.debug(" WmConnectionFactoryImpl.makeFactoryFromMap Unable to set factory attributes " +
                          e.getMessage());
            }
            factory = null;
        }

        return factory;
    }

    /**
     * Checks if object is initialized as read only
     * 
     * @throws JMSException
     *             iff an instance is read only
     */
    private void checkReadOnly() throws JMSException
    {
        // Every user-facing setter that calls this throws once setReadOnly has run. The cluster
        // setters do not call it.
        if (_readOnly)
            throw new JMSException(JMSResources.getMessage("10", "1223"), "1223");
    }

    /**
     * Instantiate marshallers from class names
     * <p>
     * <b>Optimization</b>: only one instance is created when marshalIn and marshalOut name the same class.
     * 
     * @exception JMSException
     *                iff instantiation failed.
     */
    private void instantiateMarshallers() throws JMSException
    {
        Class marshalInClass = loadMarshallingClass(_marshalInClassName, WmMarshalIn.class);
        Class marshalOutClass = loadMarshallingClass(_marshalOutClassName, WmMarshalOut.class);
        // When both names resolve to the same Class object, one instance serves both roles. For
        // example, a class implementing WmMarshalIn and WmMarshalOut is constructed once and
        // stored in both fields.
        if (marshalInClass != null && marshalOutClass != null && marshalInClass == marshalOutClass) {
            // Marshaller implements both marshalIn and marshalOut
            Object marshaller = instantiateMarshallingClass(marshalInClass);
            _marshalIn = (WmMarshalIn) marshaller;
            _marshalOut = (WmMarshalOut) marshaller;
        } else {
            // Two marshallers or only one
            if (marshalInClass != null) {
                // Separate classes, or only one configured name, each get their own instance. A
                // null name leaves its field unchanged.
                _marshalIn = (WmMarshalIn) instantiateMarshallingClass(marshalInClass);
            }
            if (marshalOutClass != null) {
                _marshalOut = (WmMarshalOut) instantiateMarshallingClass(marshalOutClass);
            }
        }
    }

    /**
     * Load a marshalling class
     * 
     * @param className
     *            is the class name to load.
     * @param marshallingInterface
     *            is the interface assignable from the class. <i>Example</i>: WmMarshalIn.class
     * @exception JMSException
     *                iff failed to load or class is not assignable from marshallingInterface
     */
    private Class loadMarshallingClass(String className,
                                       Class marshallingInterface) throws JMSException
    {
        if (className == null) {
            return null;
        }

        Class marshalClass;
        try {
            // The thread's context class loader is used, and static initialization runs at load
            // time. A class visible only to that loader can therefore be found.
            marshalClass = Class.forName(className,
                                         true,
                                         Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException exc) {
            JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1228", className));
            jmsExc.setLinkedException(exc);
            throw jmsExc;
        }

        // A class that loads but does not implement the required interface is rejected, so the
        // casts in instantiateMarshallers cannot fail.
        if (!marshallingInterface.isAssignableFrom(marshalClass)) {
            JMSException jmsExc = new JMSException(JMSResources.getMessage("10", "1227", className));
            jmsExc.setLinkedException(new ClassCastException());
            throw jmsExc;
        }
        return marshalClass;
    }

    /**
     * Instantiate a marshalling class
     * 
     * @param marshalClass
     *            is the class to instantiate.
     * @exception JMSException
     *                iff failed to instantiate.
     */
    private Object instantiateMarshallingClass(Class marshalClass) throws JMSException
    {
        try {
            // newInstance needs an accessible no-argument constructor. Anything thrown by the
            // constructor itself is not wrapped by the two catch blocks.
            return marshalClass.newInstance();
        } catch (InstantiationException exc) {
            JMSException jmsExc = new JMSException(
                                                   JMSResources.getMessage("10",
                                                                           "1229",
                                                                           marshalClass.getName()));
            jmsExc.setLinkedException(exc);
            throw jmsExc;
        } catch (IllegalAccessException exc) {
            JMSException jmsExc = new JMSException(
                                                   JMSResources.getMessage("10",
                                                                           "1230",
                                                                           marshalClass.getName()));
            jmsExc.setLinkedException(exc);
            throw jmsExc;
        }
    }

    /**
     * Check if a name is a java class name.
     * <p>
     * A Java class name is <i>package</i>.<i>class</i> where package and class names are a sequence of single dots
     * separated java identifiers.
     * 
     * @param id
     *            is the name to check.
     * @return true if id is a java class name.
     */
    private static boolean isJavaClassName(String id)
    {
        // The limit of -1 keeps empty trailing parts, so "com.example." has an empty last part
        // that fails the identifier check.
        String[] componentIds = id.split("\\.", -1); // Keep all components
        if (componentIds.length == 0) {
            return isJavaIdentifier(id); // should never happen
        }
        // "com.example.Marshal" splits into three parts, and each passes isJavaIdentifier, so the
        // name is accepted.
        for (int i = 0; i < componentIds.length; i++) {
            if (!isJavaIdentifier(componentIds[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if a name is a java identifier.
     * 
     * @param id
     *            is the name to check.
     * @return true if id is a java identifier.
     */
    private static boolean isJavaIdentifier(String id)
    {
        // Empty parts fail immediately. Only the character rules are checked here, so a keyword
        // such as "class" is accepted.
        if (id.length() == 0 || !Character.isJavaIdentifierStart(id.charAt(0))) {
            return false;
        }
        int idLength = id.length();
        for (int i = 1; i < idLength; i++) {
            if (!Character.isJavaIdentifierPart(id.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * set the cluster broker names
     */
    @Override
    public void setBrokerCluster(String[] brokers) throws JMSException
    {
        // Null or empty input throws. A non-empty array replaces the list with nulls and
        // duplicates removed: {"b1@h1", "b1@h1", "b2@h2"} gives two entries.
        if (brokers != null && brokers.length > 0) {
            synchronized (_brokerClusterLock) {
                _brokerCluster = new CopyOnWriteArrayList<String>();
                for (int i = 0; i < brokers.length; i++) {
                    if (brokers[i] != null && !_brokerCluster.contains(brokers[i])) {
                        _brokerCluster.add(brokers[i]);
                    }
                }

            }

            // The first array element sets the broker name and host. Any JMSException here,
            // including a read-only rejection from those setters, is swallowed, and the cluster
            // list has already been replaced by then.
            try {
                // setting the broker name and host based on the first broker in the array
                BrokerURL url = new BrokerURL(brokers[0]);
                setBrokerName(url.getBroker());
                setBrokerHost(new BrokerURL(null, url.getHost(), String.valueOf(url.getPort())).getBrokerHost());
            } catch (JMSException e) {
                // ignoring exception
                // exception may occur if the first broker name is in incorrect format
            }
        } else {
            throw new JMSException(JMSResources.getMessage("10", "9021"));
        }
    }

    /**
     * get the broker cluster
     */
    @Override
    public CopyOnWriteArrayList<String> getBrokerCluster()
    {
        // Returns the live list, not a copy. The lock covers only the read of the reference.
        synchronized (_brokerClusterLock) {
            return _brokerCluster;
        }
    }

    /**
     * Checks is the connection factory is a cluster connection factory
     */
    @Override
    public boolean isClusterFactory()
    {
        synchronized (_brokerClusterLock) {
            // Both this test and isCompositeClusterFactory decide which connection class the
            // create methods build.
            return ((_brokerCluster != null) && (!_brokerCluster.isEmpty()));
        }
    }

    @Override
    public void setClusterPolicy(int policy) throws JMSException
    {
        // An unknown number throws from getPolicyName, and the stored name stays as it was.
        _clusterPolicyName = getPolicyName(policy);

    }

    @Override
    public int getClusterPolicy()
    {
        // Names map to numbers, with MULTISEND_GUARANTEED giving 4 and MULTISEND_BEST_EFFORT
        // giving 5. Any other name, including null and DOCUMENT_SIZE, gives 0, so
        // setClusterPolicy(6) followed by getClusterPolicy() returns 0.
        if ("ROUND_ROBIN".equals(_clusterPolicyName)) {
            return 0;
        } else if ("STICKY".equals(_clusterPolicyName)) {
            return 1;
        } else if ("RANDOM".equals(_clusterPolicyName)) {
            return 2;
        } else if ("WEIGHTED_ROUND_ROBIN".equals(_clusterPolicyName)) {
            return 3;
        } else if ("MULTISEND_BEST_EFFORT".equals(_clusterPolicyName)) {
            return 5;
        } else if ("MULTISEND_GUARANTEED".equals(_clusterPolicyName)) {
            return 4;
        } else {
            return 0;
        }
    }

    @Override
    public String getClusterName()
    {
        return _clusterName;
    }

    @Override
    public void setClusterPolicyName(String policyName) throws JMSException
    {
        // Stores the name with no validation. Names that getClusterPolicy does not recognise read
        // back as policy number 0.
        _clusterPolicyName = policyName;
    }

    @Override
    public String getClusterPolicyName()
    {
        return _clusterPolicyName;
    }

    @Override
    public void setClusterName(String name)
    {
        _clusterName = name;
    }

    /**
     * Returns the policy name for the policy number
     */
    protected String getPolicyName(int policy) throws JMSException
    {
        // Accepts 0 through 6. Any other number throws JMSException with its own message code.
        if (policy == 0) {
            return "ROUND_ROBIN";
        } else if (policy == 1) {
            return "STICKY";
        } else if (policy == 2) {
            return "RANDOM";
        } else if (policy == 3) {
            return "WEIGHTED_ROUND_ROBIN";
        } else if (policy == 4) {
            return "MULTISEND_GUARANTEED";
        } else if (policy == 5) {
            return "MULTISEND_BEST_EFFORT";
        } else if (policy == 6) {
            return "DOCUMENT_SIZE";
        } else {
            throw new JMSException(JMSResources.getMessage("10", "9001", Integer.valueOf(policy)), "9001");
        }
    }

    /**
     * Sets Cluster Node Refresh Interval
     */
    @Override
    public void setClusterRefreshInterval(long time)
    {
        // Not guarded by checkReadOnly. Stored as given, with no range check.
        _clusterRefreshInterval = time;
    }

    /**
     * Gets Cluster Node Refresh Interval
     */
    @Override
    public long getClusterRefreshInterval()
    {
        return _clusterRefreshInterval;
    }

    /**
     * Get the cluster creation time in milliseconds
     */
    @Override
    public long getClusterCreationTime()
    {
        return _clusterCreationTime;
    }

    /**
     * Sets the cluster creation time
     */
    @Override
    public void setClusterCreationTime(long creationTime)
    {
        _clusterCreationTime = creationTime;
    }

    /**
     * Get the flag which determines whether to include all brokers in the cluster
     */
    @Override
    public boolean getIncludeAllBrokers()
    {
        return _includeAllBrokers;
    }

    /**
     * Sets the flag which determines whether to include all brokers in the cluster
     */
    @Override
    public void setIncludeAllBrokers(boolean includeAll)
    {
        _includeAllBrokers = includeAll;
    }

    @Override
    public CopyOnWriteArrayList<WeightedRoundRobin> getWeightedRoundRobinList()
    {
        return _clusterWeightedRoundRobinData;
    }

    @Override
    public void setWeightedRoundRobinList(CopyOnWriteArrayList<WeightedRoundRobin> weightedData)
    {
        // Replaces the list reference directly, so later changes to the caller's list show through
        // this factory.
        _clusterWeightedRoundRobinData = weightedData;
    }

    /**
     * Gets the multi send count
     */
    @Override
    public int getMultiSendCount()
    {
        return _clusterMultiSendCount;
    }

    @Override
    public void setMultiSendCount(int count) throws JMSException
    {
        // a positive count is required for the guaranteed multisend policy
        if (count <= 0 && getClusterPolicy() == 4) {
            // The check uses the policy in force when this runs, so call order matters. Under
            // ROUND_ROBIN, setMultiSendCount(0) succeeds, and switching to policy 4 afterwards
            // leaves the count at 0.
            throw new JMSException(JMSResources.getMessage("10", "9045"), "9045");
        }
        _clusterMultiSendCount = count;
    }

    @Override
    public CopyOnWriteArrayList<DocumentSize> getDocSizeList()
    {
        return _clusterDocData;
    }

    @Override
    public void setDocSizeList(CopyOnWriteArrayList<DocumentSize> list)
    {
        _clusterDocData = list;
    }

    @Override
    public CopyOnWriteArrayList<String> getCompositeClusterCF()
    {
        return _compositeClusterCF;
    }

    /**
     * Sets a list of connection factories for constructing composite cluster connection factory
     */
    @Override
    public void setCompositeClusterCF(String[] connectionFactories)
    {
        // Null clears the list. Null elements and duplicates are dropped, and an empty array gives
        // an empty list, which does not by itself make this a composite factory.
        if (connectionFactories != null) {
            _compositeClusterCF = new CopyOnWriteArrayList<String>();
            for (int i = 0; i < connectionFactories.length; i++) {
                if (connectionFactories[i] != null && !_compositeClusterCF.contains(connectionFactories[i])) {
                    _compositeClusterCF.add(connectionFactories[i]);
                }
            }
        } else {
            _compositeClusterCF = null;
        }
    }

    /**
     * Method which judges whether composite cluster connection factory or not
     */
    @Override
    public boolean isCompositeClusterFactory()
    {
        // Either a list of factory names or a list of child factory objects is enough. A
        // deserialized composite may have the child objects without the names.
        return (_compositeClusterCF != null && !_compositeClusterCF.isEmpty())
               || (_compositeChildConnFactories != null && !_compositeChildConnFactories.isEmpty());
    }

    private CopyOnWriteArrayList<WeightedRoundRobin> constructWeightedList(String str)
    {

        String subString;
        CopyOnWriteArrayList<WeightedRoundRobin> weightedList = null;
        if (str != null && str.length() > 0) {
            // The first and last characters are removed as brackets without being checked. For
            // "[b1=3, b2=1]", the tokens "b1=3" and " b2=1" are trimmed and give b1 with weight 3
            // and b2 with weight 1.
            subString = str.substring(1, str.length() - 1);
            String[] tokens = subString.split(",");
            weightedList = new CopyOnWriteArrayList<WeightedRoundRobin>();
            for (String token : tokens) {
                WeightedRoundRobin weightedData = new WeightedRoundRobin();
                String[] values = token.trim().split("=");
                weightedData.setBrokerName(values[0]);
                // A token without "=" or with a non-numeric weight throws a runtime exception
                // here.
                weightedData.setWeight(Integer.parseInt(values[1]));
                weightedList.add(weightedData);
            }
        }
        return weightedList;
    }

    private CopyOnWriteArrayList<DocumentSize> constructDocSizeList(String str)
    {
        String subString;
        CopyOnWriteArrayList<DocumentSize> docList = null;
        if (str != null && str.length() > 0) {
            docList = new CopyOnWriteArrayList<DocumentSize>();
            // Brackets are stripped as in constructWeightedList. "[b1=0-1024-true]" gives broker
            // b1 with lower limit 0, upper limit 1024 and the default marker "true".
            subString = str.substring(1, str.length() - 1);
            String[] tokens = subString.split(",");
            for (String token : tokens) {
                DocumentSize docData = new DocumentSize();
                String[] params = token.trim().split("=");
                docData.setBrokerName(params[0]);
                // The part after "=" is split on "-", so a negative limit would split into extra
                // parts and shift the fields.
                params = params[1].split("-");
                docData.setLowerLimit(Integer.parseInt(params[0]));
                docData.setUpperLimit(Integer.parseInt(params[1]));
                docData.setIsDefault(params[2]);
                docList.add(docData);
            }
        }

        return docList;
    }

    private CopyOnWriteArrayList<String> constructList(String str)
    {
        // The input must be non-null and bracketed. "[a, b]" gives "a" and "b", and "[]" gives an
        // empty list.
        String subString = str.substring(1, str.length() - 1);
        StringTokenizer st = new StringTokenizer(subString, ",");
        CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<String>();
        while (st.hasMoreTokens()) {
            list.add(st.nextToken().trim()); // Need to trim since token has a space
        }
        return list;
    }

    @Override
    public HashMap<String, List<String>> getWeightedRoundRobinDataMap()
    {
        CopyOnWriteArrayList<WeightedRoundRobin> weightedList = getWeightedRoundRobinList();
        // The cache is rebuilt only when the list has entries. Otherwise the previously built map,
        // or null, is returned. If two entries share a broker name, the later one wins.
        if (weightedList != null && weightedList.size() > 0) {
            _clusterWeightedRoundRobinDataMap = new HashMap<String, List<String>>();
            for (int i = 0; i < weightedList.size(); i++) {
                WeightedRoundRobin weightObj = weightedList.get(i);
                List<String> params = new ArrayList<String>();
                params.add("" + weightObj.getWeight());
                _clusterWeightedRoundRobinDataMap.put(weightObj.getBrokerName(), params);
            }
        }
        return _clusterWeightedRoundRobinDataMap;
    }

    @Override
    public void setWeightedRoundRobinDataMap(HashMap<String, List<String>> map)
    {
        // Each key becomes one entry weighted by the first string in its list. Entry order follows
        // the HashMap's key order.
        CopyOnWriteArrayList<WeightedRoundRobin> weightList = new CopyOnWriteArrayList<WeightedRoundRobin>();
        Set<String> set = map.keySet();
        Iterator<String> itr = set.iterator();

        while (itr.hasNext()) {
            WeightedRoundRobin weight = new WeightedRoundRobin();
            String brokerName = itr.next();
            weight.setBrokerName(brokerName);
            List<String> list = map.get(brokerName);
            // A value list that is empty or non-numeric throws a runtime exception, leaving the
            // previous weights in place.
            weight.setWeight(Integer.parseInt(list.get(0)));
            weightList.add(weight);
        }

        setWeightedRoundRobinList(weightList);

    }

    @Override
    public HashMap<String, List<String>> getDocSizeDataMap()
    {
        // Each broker maps to [lower, upper, isDefault] as strings. As with the weighted map, an
        // empty list returns the earlier cache.
        CopyOnWriteArrayList<DocumentSize> docList = getDocSizeList();
        if (docList != null && docList.size() > 0) {
            _clusterDocDataMap = new HashMap<String, List<String>>();
            for (int i = 0; i < docList.size(); i++) {
                DocumentSize docObj = docList.get(i);
                List<String> params = new ArrayList<String>();
                params.add("" + docObj.getLowerLimit());
                params.add("" + docObj.getUpperLimit());
                params.add(docObj.getIsDefault());
                _clusterDocDataMap.put(docObj.getBrokerName(), params);
            }
        }
        return _clusterDocDataMap;
    }

    @Override
    public void setDocSizeDataMap(HashMap<String, List<String>> map)
    {
        CopyOnWriteArrayList<DocumentSize> docList = new CopyOnWriteArrayList<DocumentSize>();
        Set<String> set = map.keySet();
        Iterator<String> itr = set.iterator();

        while (itr.hasNext()) {
            DocumentSize docSize = new DocumentSize();
            String brokerName = itr.next();
            docSize.setBrokerName(brokerName);
            List<String> list = map.get(brokerName);
            // Every pass reads indices 0 to 2, so each value list needs at least three elements.
            for (int i = 0; i < list.size(); i++) {
                docSize.setLowerLimit(Integer.parseInt(list.get(0)));
                docSize.setUpperLimit(Integer.parseInt(list.get(1)));
                docSize.setIsDefault(list.get(2));
            }
            docList.add(docSize);
        }

        setDocSizeList(docList);
    }

    @Override
    public CopyOnWriteArrayList<WmConnectionFactory> getCompositeChildConnFactories()
    {
        // Returns the live child list that setClientID walks and that isCompositeClusterFactory
        // inspects.
        return _compositeChildConnFactories;
    }

    @Override
    public void setCompositeChildConnFactories(CopyOnWriteArrayList<WmConnectionFactory> childConnFactories)
            throws JMSException
    {
        // Stores the caller's list as is. A non-empty list makes this factory a composite for
        // connection creation.
        _compositeChildConnFactories = childConnFactories;

    }

    public boolean getIsCompositeFactory()
    {
        return _isCompositeFactory;
    }

    public void setIsCompositeFactory(boolean compositeFactory)
    {
        _isCompositeFactory = compositeFactory;
    }

    /*
     * Compares the incoming connection factory attributes with this connection factory attributes
     */

    @Override
    public boolean compareConnectionFactory(Object connFactory)
    {
        try {
            if (connFactory == null) {
                return false;
            }
            if (this == connFactory) {
                return true;
            }
            if (!(connFactory instanceof WmConnectionFactoryImpl)) {
                return false;
            }

            WmConnectionFactoryImpl factory = (WmConnectionFactoryImpl) connFactory;

            // Uses && so the first difference returns false. Cluster broker lists are compared
            // without regard to order, while weights and child factories are compared position by
            // position. Creation time, document-size data and the composite name list are not
            // compared.
            return areObjectsEqual(_clientID, factory._clientID) &&
                   areObjectsEqual(_clientGroup, factory._clientGroup) &&
                   areBrokersEqual(_brokerName, _brokerHost, factory._brokerName, factory._brokerHost) &&
                   areObjectsEqual(_brokerList, factory._brokerList) &&
                   areObjectsEqual(_brokerListOrder, factory._brokerListOrder) &&
                   areObjectsEqual(_application, factory._application) &&
                   areObjectsEqual(_sslKeystore, factory._sslKeystore) &&
                   areObjectsEqual(_sslKeystoreType, factory._sslKeystoreType) &&
                   areObjectsEqual(_sslTruststore, factory._sslTruststore) &&
                   areObjectsEqual(_sslTruststoreType, factory._sslTruststoreType) &&
                   areObjectsEqual(_sslEncrypted, factory._sslEncrypted) &&
                   areObjectsEqual(_marshalOutClassName, factory._marshalOutClassName) &&
                   areObjectsEqual(_marshalInClassName, factory._marshalInClassName) &&
                   areObjectsEqual(_autoControlLabel, factory._autoControlLabel) &&
                   areObjectsEqual(_readOnly, factory._readOnly) &&
                   areObjectsEqual(_sslCipherSuites, factory._sslCipherSuites) &&
                   areObjectsEqual(_clusterName, factory._clusterName) &&
                   areBrokerListsEqual(_brokerCluster, factory._brokerCluster) &&
                   areObjectsEqual(_clusterPolicyName, factory._clusterPolicyName) &&
                   areObjectsEqual(_includeAllBrokers, factory._includeAllBrokers) &&
                   areObjectsEqual(_clusterPolicyOverride, factory._clusterPolicyOverride) &&
                   areObjectsEqual(_clusterMultiSendCount, factory._clusterMultiSendCount) && compareWeigths(factory) &&
                   compareChildCFs(factory) &&
                   areObjectsEqual(_clusterRefreshInterval, factory._clusterRefreshInterval);
        } catch (Exception e) {
            // Any exception raised while comparing, such as a failed cast on a child factory, is
            // logged and reported as not equal.
            Log.error("Error while comparing connection factories. Message:" +
                      e.getLocalizedMessage());
            return false;
        }
    }

    // Returns true if the brokers are same, else returns false
    private boolean areBrokersEqual(String broker1, String host1, String broker2, String host2)
    {
        // Exact equality of both parts wins first. If any part is null at that point, the pair
        // differs. Otherwise "name@host" strings are compared through BrokerFullNameComparable.
        if (areObjectsEqual(broker1, broker2) && areObjectsEqual(host1, host2)) {
            return true;
        } else if (broker1 == null || broker2 == null || host1 == null || host2 == null) {
            return false;
        }

        return (new BrokerFullNameComparable(broker1 + "@" + host1)).equals(new BrokerFullNameComparable(broker2 + "@" +
                                                                                                         host2));
    }

    // Returns true if the list of brokers are equal(without caring about order),
    // else false
    private boolean areBrokerListsEqual(List<String> list1, List<String> list2)
    {
        // Handles identical lists and the case where both are null before any element conversion.
        if (areObjectsEqual(list1, list2)) {
            return true;
        }

        if (list1 == null) {
            if (list2 == null) {
                return true;
            }

            return false;
        }

        // Different sizes cannot match, so the sorting work is skipped.
        if (list1.size() != list2.size())
            return false;

        List<BrokerFullNameComparable> listFN1 = new ArrayList<BrokerFullNameComparable>(list1.size());
        List<BrokerFullNameComparable> listFN2 = new ArrayList<BrokerFullNameComparable>(list2.size());

        for (String brokerFullName : list1) {
            listFN1.add(new BrokerFullNameComparable(brokerFullName));
        }

        for (String brokerFullName : list2) {
            listFN2.add(new BrokerFullNameComparable(brokerFullName));
        }

        // Sorting both lists makes order irrelevant, so [b2@h, b1@h] matches [b1@h, b2@h]. This
        // needs BrokerFullNameComparable to be Comparable.
        Collections.sort(listFN1);
        Collections.sort(listFN2);

        return listFN1.equals(listFN2);
    }

    private boolean areObjectsEqual(Object o1, Object o2)
    {
        if (o1 == null)
            return o2 == null;

        return o1.equals(o2);
    }

    private boolean compareChildCFs(WmConnectionFactoryImpl factory)
    {
        WmConnectionFactory childCF1 = null, childCF2 = null;

        // Two null child lists are equal, and exactly one null list is not.
        if (_compositeChildConnFactories == null && factory._compositeChildConnFactories == null)
            return true;
        else if (_compositeChildConnFactories != null && factory._compositeChildConnFactories == null)
            return false;
        else if (_compositeChildConnFactories == null && factory._compositeChildConnFactories != null)
            return false;

        if (_compositeChildConnFactories.size() != factory._compositeChildConnFactories.size())
            return false;

        Iterator<WmConnectionFactory> it1 = factory._compositeChildConnFactories.iterator();
        Iterator<WmConnectionFactory> it2 = _compositeChildConnFactories.iterator();

        // The parameter is declared as WmConnectionFactoryImpl, so this test passes for any
        // non-null argument.
        if (factory instanceof WmConnectionFactoryImpl) {
            // Children are paired in iteration order and compared recursively, so the same
            // children in a different order do not match.
            while (it1.hasNext() && it2.hasNext()) {
                childCF1 = (WmConnectionFactoryImpl) it1.next();
                childCF2 = (WmConnectionFactoryImpl) it2.next();
                if (childCF1 == null) {
                    if (childCF2 != null) {
                        return false;
                    }
                } else if (!childCF1.compareConnectionFactory(childCF2))
                    return false;
            }

            if (it1.hasNext() || it2.hasNext())
                return false;
        } else
            return false;
        return true;
    }

    private boolean compareWeigths(WmConnectionFactoryImpl factory)
    {
        boolean result = true;
        WeightedRoundRobin weightCF1 = null, weightCF2 = null;
        // Null handling mirrors compareChildCFs: two null lists are equal, and exactly one null
        // list is not.
        if (_clusterWeightedRoundRobinData == null && factory._clusterWeightedRoundRobinData == null)
            return true;
        else if (_clusterWeightedRoundRobinData != null && factory._clusterWeightedRoundRobinData == null)
            return false;
        else if (_clusterWeightedRoundRobinData == null && factory._clusterWeightedRoundRobinData != null)
            return false;

        if (_clusterWeightedRoundRobinData.size() != factory._clusterWeightedRoundRobinData.size())
            return false;

        Iterator<WeightedRoundRobin> it1 = factory._clusterWeightedRoundRobinData.iterator();
        Iterator<WeightedRoundRobin> it2 = _clusterWeightedRoundRobinData.iterator();
        // Entries are compared in order, weight first and then broker name. [b1=3, b2=1] does not
        // match [b2=1, b1=3], and a null entry on either side fails.
        while (it1.hasNext() && it2.hasNext()) {
            weightCF1 = it1.next();
            weightCF2 = it2.next();
            if (weightCF1 == null || weightCF2 == null)
                return false;
            String brokerName1 = weightCF1.getBrokerName();
            String brokerName2 = weightCF2.getBrokerName();
            if (weightCF1.getWeight() != weightCF2.getWeight())
                return false;
            if (brokerName1 == null) {
                if (brokerName2 != null)
                    return false;
            } else if (!brokerName1.equals(brokerName2))
                return false;

        }

        return result;
    }

    /**
     * Filled on the first getPolicy call and not serialized.
     */
    WmClusterPolicy policy = null;

    public WmClusterPolicy getPolicy() throws JMSException
    {
        // Fetched once from the policy manager and cached. Later changes to the policy name do not
        // reset this cached policy.
        if (policy == null) {
            WmClusterJNDIPolicyManager manager = WmClusterJNDIPolicyManager.getPolicyManager();
            policy = manager.getPolicy(this);
        }
        return policy;
    }

    public void setClusterConnectionId(String clusterConnectionId)
    {
        // Stored as given and not serialized.
        this.clusterConnectionId = clusterConnectionId;
    }

    public String getClusterConnectionId()
    {
        return clusterConnectionId;
    }

    /*
     * get the flag which determines whether a cluster connection's policy, if overridden by platform alerts, takes
     * precedence over the configured one
     */
    @Override
    public boolean getClusterPolicyOverride()
    {
        return _clusterPolicyOverride;
    }

    /*
     * sets the flag which determines whether a cluster connection's policy, if overridden by platform alerts, takes
     * precedence over the configured one
     */
    @Override
    public void setClusterPolicyOverride(boolean clusterPolicyOverride)
    {
        _clusterPolicyOverride = clusterPolicyOverride;
    }

}
