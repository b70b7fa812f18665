/*
 * Stores a JNDI naming context in a message broker as the Context infoset of one event type, named
 * Broker::JmsNaming:: followed by the context store name. loadBindings reads the Entries sequence
 * and rebuilds each binding from whichever value field is set: a sub-context reference, a
 * connection factory, a topic, a queue or Java-serialized bytes. It then links composite cluster
 * factories to their child factories. storeBindings writes a whole table back under a broker lock,
 * and refuses to overwrite when the stored Timestamp has changed since this instance last saw it.
 * destroyBindings removes the event type and every subscribe permission for it. Each public
 * operation calls connectToBroker at its start and disconnectFromBroker in a finally block.
 */
package com.talrero.jms.naming;

import COM.velderia.api.client.BrokerAdminClient;
import COM.velderia.api.client.BrokerAdminTypeDef;
import COM.velderia.api.client.BrokerClient;
import COM.velderia.api.client.BrokerDate;
import COM.velderia.api.client.BrokerEvent;
import COM.velderia.api.client.BrokerException;
import COM.velderia.api.client.BrokerFieldNotFoundException;
import COM.velderia.api.client.BrokerPacked;
import COM.velderia.api.client.BrokerUnknownClientGroupException;
import COM.velderia.api.client.BrokerUnknownEventTypeException;
import COM.velderia.api.client.BrokerUnknownInfosetException;

import com.talrero.jms.Version;
import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmQueueConnectionFactory;
import com.talrero.jms.WmTopic;
import com.talrero.jms.WmTopicConnectionFactory;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.util.DocumentSize;
import com.talrero.jms.util.WeightedRoundRobin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.XAConnectionFactory;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

/**
 * Holds one broker connection and the event type name derived for a single context store.
 * storeBindings compares the broker's Timestamp with the value that this instance's most recent
 * loadBindings or storeBindings recorded, so load and store on the same instance share that state.
 */
public class BrokerContextStore
{
    /**
     * Prefix of every context store event type. makeEventTypeName appends "::" and the store name,
     * and loadBindings removes the same prefix plus the two separator characters from sub-context
     * references.
     */
    protected static final String BASE_EVENT_TYPE = "Broker::JmsNaming";
    /**
     * The whole context lives in one infoset named Context. Its Entries field is a sequence of
     * Entry structs, each holding a Name and one value field chosen by the kind of object bound.
     */
    private static final String INFOSET_NAME = "Context";
    private static final String ENTRIES_FIELD_NAME = "Entries";
    private static final String NAME_FIELD_NAME = "Name";
    /**
     * Value holds Java-serialized bytes. It is used for arbitrary serializable objects and also
     * for the serialized cluster factory events that setupClusterConnectionFactory builds.
     */
    private static final String VALUE_FIELD_NAME = "Value";
    
    /**
     * ConnectionFactory, Topic, Queue and SubContext are struct or string fields of an Entry.
     * ClusterConnectionFactory is not an Entry field; it is the type name of the serialized
     * BrokerEvent that is stored in Value.
     */
    private static final String CF_VALUE_FIELD_NAME = "ConnectionFactory";
    private static final String CLUSTER_CF_VALUE_FIELD_NAME = "ClusterConnectionFactory";
    private static final String TOPIC_VALUE_FIELD_NAME = "Topic";
    private static final String QUEUE_VALUE_FIELD_NAME = "Queue";
    private static final String SUB_CONTEXT_FIELD_NAME = "SubContext";

    /**
     * Timestamp is rewritten on every store and acts as the conflict check between writers. The
     * two version fields are written on every store.
     */
    private static final String TIMESTAMP_FIELD = "Timestamp";
    private static final String MAJOR_VERSION_FIELD = "MajorVersionNumber";
    private static final String MINOR_VERSION_FIELD = "MinorVersionNumber"; //ConnectionFactory Inner Struct Fields
    /**
     * Fields of the ConnectionFactory struct and of the serialized cluster event. String
     * attributes are written only when the factory value is non-null, so a field missing on load
     * leaves that factory setting at its default.
     */
    private static final String FIELD_SSL_KEYSTORE_TYPE = "SSLKeystoreType";
    private static final String FIELD_SSL_TRUSTSTORE_TYPE = "SSLTruststoreType";
    private static final String FIELD_SSL_TRUSTSTORE = "SSLTruststore";
    private static final String FIELD_BROKER_LIST_ORDER = "BrokerListOrder";    
    private static final String FIELD_PRIORITY_ORDERING = "PriorityOrdering"; // also in TopicField
    private static final String FIELD_LOCAL_ONLY = "LocalOnly"; // also in TopicField
    private static final String FIELD_DEAD_LETTER_ONLY = "DeadLetterOnly"; // also in TopicField
    /**
     * A missing UseXA field is read as true, so such entries produce XA factories.
     */
    private static final String FIELD_USE_XA = "UseXA";
    /**
     * Type selects a topic, queue or generic factory. Any value other than the specific topic and
     * queue names yields a generic factory.
     */
    private static final String FIELD_CF_TYPE = "Type";
    private static final String FIELD_CLIENT_ID = "ConnectionClientId";
    private static final String FIELD_BROKER_NAME = "BrokerName";
    private static final String FIELD_BROKER_HOST = "BrokerHost";
    private static final String FIELD_APPLICATION = "Application";
    /**
     * SessionClientGroup is only ever read. When both it and ClientGroup are present, ClientGroup
     * wins because it is applied second.
     */
    private static final String FIELD_SESSION_CLIENT_GROUP = "SessionClientGroup";
    private static final String FIELD_CLIENT_GROUP = "ClientGroup";
    private static final String FIELD_SSL_ENCRYPTED = "SSLEncrypted";
    private static final String FIELD_SSL_CERTIFICATE = "SSLCertificateFilename";
    private static final String FIELD_MARSHAL_IN_CLASSNAME = "MarshalInClassName";
    private static final String FIELD_MARSHAL_OUT_CLASSNAME = "MarshalOutClassName";
  
    private static final String FIELD_TOPIC_NAME = "TopicName";
    private static final String FIELD_QUEUE_NAME = "QueueName";
    /**
     * SharedStateOrdering is stored as the string publisher or none. It is read back, ignoring
     * case, as 1 for publisher and 0 for any other string.
     */
    private static final String FIELD_SHARED_STATE = "SharedState";
    private static final String FIELD_SHARED_STATE_ORDERING = "SharedStateOrdering";
    private static final String FIELD_EVENT_TYPE = "EventType";
    
    // Inner Field names for Cluster Connection Factory Object
    private static final String FIELD_CLUSTER_POLICY = "ClusterPolicy";
    /**
     * These cluster fields exist only inside the serialized cluster event.
     * ClusterIncludeAllBrokers and ClusterPolicyOverride default to false when absent; the other
     * cluster settings are simply skipped when absent.
     */
    private static final String FIELD_CLUSTER_NAME = "ClusterName";
    private static final String FIELD_CLUSTER_BROKERS = "ClusterBrokers";
    private static final String FIELD_CLUSTER_REFRESHINTERVAL = "ClusterRefreshInterval";
    private static final String FIELD_CLUSTER_CREATIONTIME = "ClusterCreationTime";
    private static final String FIELD_CLUSTER_INCLUDEALLBROKERS = "ClusterIncludeAllBrokers";
    private static final String FIELD_CLUSTER_MULTISENDCNT = "ClusterMultiSendCount";
    private static final String FIELD_CLUSTER_WEIGHTEDDATA = "ClusterWeightedData";
    private static final String FIELD_CLUSTER_DOCDATA = "ClusterDocData";
    private static final String FIELD_CLUSTER_POLICY_OVERRIDE ="ClusterPolicyOverride";
    
    // Inner Field names inside the Cluster Connection Factory 
    private static final String FIELD_WEIGHTEDDATA_WEIGHT = "Weight";
    /**
     * Each ClusterDocData element is a Brokers struct with BrokerName, LowerLimit, UpperLimit and
     * a Default string. Each ClusterWeightedData element holds BrokerName and Weight.
     */
    private static final String FIELD_DOCDATA_LOWERLIMIT = "LowerLimit";
    private static final String FIELD_DOCDATA_UPPERLIMIT = "UpperLimit";
    private static final String FIELD_DOCDATA_DEFAULT = "Default";
    
    // Inner Field names for Composite Cluster Factory Object
    private static final String FIELD_COMPOSITE_CLUSTER = "CompositeCluster";
    private static final String FIELD_COMPOSITE_PROVIDER_ENV ="CompositeCFProviderEnvironment";
    private static final String FIELD_PROVIDER_ENV_PROPERTY ="ProviderEnvProperty";
    private static final String FIELD_PROVIDER_ENV_VALUE    ="ProviderEnvValue";
    
    /**
     * Client group that createEventType grants subscribe permission to for each context event type
     * it creates. The group itself is created on first use.
     */
    public static final String JNDI_CLIENT_GROUP = "WmJmsNamingReader";
    public static final String JNDI_BROKER_CLIENT_ID = "WmJndiClient#";
    
    /**
     * Written into every stored infoset as MajorVersionNumber and MinorVersionNumber.
     */
    private static final int MAJOR_VERSION = 2;
    private static final int MINOR_VERSION = 0;

    /**
     * _eventTypeName is derived once in the constructor from the store name and is used by every
     * broker call.
     */
    private String _contextStoreName = null;
    private String _eventTypeName = null;
    /**
     * One connection reused by all operations. Each operation calls connectToBroker first and
     * disconnectFromBroker in its finally block.
     */
    private BrokerConnection _brokerConnection = null;
    /**
     * The infoset Timestamp last read by loadBindings or last written by storeBindings; it stays
     * null until one of them records a value. storeBindings refuses to write when the broker's
     * current Timestamp differs from it.
     */
    private BrokerDate _storeTimestamp = null;

    /**
     * Derives the event type name from contextStoreName and passes the broker, SSL and credential
     * settings to a new BrokerConnection. Example: store name jms::sub gives event type
     * Broker::JmsNaming::jms::sub.
     */
    public BrokerContextStore(String brokerName, String brokerHost, String clientGroup, 
                            String contextStoreName, String sslCertificate, String user, String password, boolean sslEncrypted,
                            String trustStore, String keystoreType, String truststoreType)
    {
        _contextStoreName = contextStoreName;
        _brokerConnection = new BrokerConnection(brokerName, brokerHost, clientGroup, sslCertificate, trustStore, user, password, sslEncrypted,
                keystoreType, truststoreType);
        _eventTypeName = makeEventTypeName(_contextStoreName);
    }

    /**
     * Delegates to BrokerConnection.close for the connection owned by this store.
     */
    public void close()
    {
        _brokerConnection.close();
    }

    /**
     * Returns a new table mapping each stored name to a rebuilt object. A store whose event type,
     * infoset, Entries field or Timestamp does not exist yields an empty table rather than an
     * error. The connection is disconnected on every exit path, including the empty returns.
     */
    public Hashtable loadBindings() throws NamingException
    {
        if (Log.isLoggable(10, Log.Level.DEBUG))
            Log.debug(10, "BrokerContextStore.loadBindings: " + _eventTypeName);
        
        // Major version of the client library. Serialized cluster factory events found in Value
        // are rebuilt as factories only when it is 8 or more.
        int version = Version.getMajor();
        
        if (Log.isLoggable(10, Log.Level.DEBUG))
        {
            Log.debug(10, "JMSClient Jar version:" +  version);
        }
            
        // The store name is checked against the broker's event type name rules before any
        // connection is made. An invalid name fails at once with a NamingException.
        if(!validateEventTypeName(_contextStoreName))
        {
            throw new NamingException(WmJmsNamingException.lookupMessage(
                118, 1028,
                    new String [] {_contextStoreName, _eventTypeName}));
        }

        // name tracks the entry being rebuilt so that error messages can cite it. entriesRead
        // separates a missing infoset field, meaning nothing was stored, from a missing field
        // inside an entry, which fails the load.
        String name = null;
        boolean entriesRead = false;

        try
        {
            _brokerConnection.connectToBroker();
            BrokerClient brokerClient = _brokerConnection.getBrokerClient();

            // Throws when the event type or its Context infoset has never been created. The catch
            // blocks below turn both cases into an empty table.
            BrokerEvent infoset = brokerClient.getEventTypeInfoset(_eventTypeName, INFOSET_NAME);
            BrokerEvent[] entries = infoset.getStructSeqFieldAsEvents(ENTRIES_FIELD_NAME, 0, -1);
            // Timestamp is read before entriesRead is set, so an infoset that lacks it also yields
            // an empty table. The value is kept for the conflict check in storeBindings.
            _storeTimestamp = infoset.getDateField(TIMESTAMP_FIELD);
            entriesRead = true;
            Hashtable bindings = new Hashtable();

            // The kind of binding is decided by field presence, tested in a fixed order:
            // SubContext, ConnectionFactory, Topic, Queue, then the serialized Value. The first
            // field that is set decides.
            for (BrokerEvent entry : entries)
            {
                // Name is required here. Because entriesRead is already true, a missing Name fails
                // the whole load with a NamingException.
                name = entry.getUCStringField(NAME_FIELD_NAME);
                Object value;

                if (entry.isFieldSet(SUB_CONTEXT_FIELD_NAME))
                {
                    String subContextName = entry.getUCStringField(SUB_CONTEXT_FIELD_NAME);
                    // A reference must carry the Broker::JmsNaming prefix, and the bound
                    // SubcontextRef keeps only the store name. Example:
                    // Broker::JmsNaming::jms::sub loses 19 leading characters (17 for the prefix
                    // plus 2 for the "::"), leaving jms::sub.
                    if (!subContextName.startsWith(BASE_EVENT_TYPE))
                    {
                        throw new NamingException(WmJmsNamingException.lookupMessage(
                            118, 1018,
                                new String [] {_contextStoreName, _eventTypeName, subContextName}));
                    }
                    value = new SubcontextRef(subContextName.substring(BASE_EVENT_TYPE.length() + 2));
                }
                else if (entry.isFieldSet(CF_VALUE_FIELD_NAME))
                {
                    try
                    {
                        BrokerEvent cfAttrs = entry.getStructFieldAsEvent(CF_VALUE_FIELD_NAME);
                        Boolean boolValue = getBooleanField(cfAttrs, FIELD_USE_XA);
                        boolean useXA = (boolValue != null) ? boolValue.booleanValue() : true;
                        WmConnectionFactory cf =  null;

                        // A missing Type field throws and, since entries were read, fails the
                        // load. TopicConnectionFactory and QueueConnectionFactory pick those
                        // kinds; ConnectionFactory or any other string picks a generic factory.
                        if (cfAttrs.getUCStringField(FIELD_CF_TYPE).equals("TopicConnectionFactory"))
                        {
                            if (useXA)
                            {
                                cf = WmJMSFactory.getXATopicConnectionFactory();
                            }
                            else
                            {
                                cf = WmJMSFactory.getTopicConnectionFactory();
                            }
                        }
                        else if (cfAttrs.getUCStringField(FIELD_CF_TYPE).equals("QueueConnectionFactory"))
                        {
                            if (useXA)
                            {
                                cf = WmJMSFactory.getXAQueueConnectionFactory();
                            }
                            else
                            {
                                cf = WmJMSFactory.getQueueConnectionFactory();
                            }
                        }
                        else
                        {
                            if (useXA)
                            {
                                cf = WmJMSFactory.getXAConnectionFactory();
                            }
                            else
                            {
                                cf = WmJMSFactory.getConnectionFactory();
                            }
                        }

                        // Copies each attribute present in the struct onto the fresh factory.
                        // Absent attributes leave the factory's defaults in place.
                        getConnectionFactoryfromBrokerEvent(cfAttrs, cf);
                        // All the parameters are set
                        value = cf;
                    }
                    catch (JMSException exc)
                    { 
                        // A JMSException from a factory setter becomes a NamingException that
                        // names the store, the event type and the entry, with the JMS error as its
                        // root cause.
                        NamingException namingExc = new NamingException(WmJmsNamingException.lookupMessage(
                            118, 1019,
                                new String [] {_contextStoreName, _eventTypeName, name, exc.getMessage()}));
                        namingExc.setRootCause(exc);
                        throw namingExc;
                    }
                }
                else if (entry.isFieldSet(TOPIC_VALUE_FIELD_NAME))
                {
                    try
                    {
                        // TopicName is required. The other topic attributes are optional and are
                        // applied only when present.
                        WmTopic topic = WmJMSFactory.getTopic();
                        BrokerEvent topicAttrs = entry.getStructFieldAsEvent(TOPIC_VALUE_FIELD_NAME);
                        topic.setName(topicAttrs.getUCStringField(FIELD_TOPIC_NAME));
                        value = topic;

                        Boolean boolValue = getBooleanField(topicAttrs, FIELD_SHARED_STATE);
                        
                        if (boolValue != null) topic.setSharedState(boolValue);
                        
                        String strValue = getStringField(topicAttrs, FIELD_SHARED_STATE_ORDERING);
                        
                        if (strValue != null)
                        {
                            // Stored ordering strings are compared ignoring case: publisher
                            // becomes 1 and any other value 0. storeBindings writes either
                            // publisher or none, so the value survives a round trip.
                            if (strValue.equalsIgnoreCase("publisher"))
                            {
                                topic.setSharedStateOrdering(1);
                            }
                            else
                            {
                                topic.setSharedStateOrdering(0);
                            }
                        }
                        
                        strValue = getStringField(topicAttrs, FIELD_EVENT_TYPE);
                        
                        if (strValue != null)
                        {
                            topic.setEventType(strValue);
                        }
                        
                        // PriorityOrdering, LocalOnly and DeadLetterOnly are each applied only
                        // when the field is present.
                        boolValue = getBooleanField(topicAttrs, FIELD_PRIORITY_ORDERING);
                        
                        if (boolValue != null)
                        {
                            topic.setPriorityOrdering(boolValue);
                        }
                                                                 
                        boolValue = getBooleanField(topicAttrs, FIELD_LOCAL_ONLY);
                        
                        if (boolValue != null) 
                        {
                            topic.setLocalOnly(boolValue);
                        }
                        
                        boolValue = getBooleanField(topicAttrs, FIELD_DEAD_LETTER_ONLY);
                        
                        if (boolValue != null)
                        {
                            topic.setDeadLetterOnly(boolValue);
                        }
                        
                        
                    }
                    catch (JMSException exc)
                    { 
                        NamingException namingExc = new NamingException(WmJmsNamingException.lookupMessage(
                            118, 1020,
                                new String [] {_contextStoreName, _eventTypeName, name, exc.getMessage()}));
                        namingExc.setRootCause(exc);
                        throw namingExc;
                    }
                }
                else if (entry.isFieldSet(QUEUE_VALUE_FIELD_NAME))
                {
                    try
                    {
                        // A queue is rebuilt like a topic but without LocalOnly and
                        // DeadLetterOnly, which storeBindings does not write for queues.
                        WmQueue queue = WmJMSFactory.getQueue();
                        BrokerEvent queueAttrs = entry.getStructFieldAsEvent(QUEUE_VALUE_FIELD_NAME);
                        queue.setName(queueAttrs.getUCStringField(FIELD_QUEUE_NAME));
                        value = queue;

                        Boolean boolValue = getBooleanField(queueAttrs, FIELD_SHARED_STATE);
                        
                        if (boolValue != null) queue.setSharedState(boolValue);
                        
                        String strValue = getStringField(queueAttrs, FIELD_SHARED_STATE_ORDERING);
                        
                        if (strValue != null)
                        {
                            if (strValue.equalsIgnoreCase("publisher"))
                            {
                                queue.setSharedStateOrdering(1);
                            }
                            else
                            {
                                queue.setSharedStateOrdering(0);
                            }
                        }
                        
                        strValue = getStringField(queueAttrs, FIELD_EVENT_TYPE);
                        
                        if (strValue != null)
                        {
                            queue.setEventType(strValue);
                        }
                        
                        boolValue = getBooleanField(queueAttrs, FIELD_PRIORITY_ORDERING);
                        
                        if (boolValue != null)
                        {
                            queue.setPriorityOrdering(boolValue);
                        }
            
                    }
                    catch (JMSException exc)
                    {
                        NamingException namingExc = new NamingException(WmJmsNamingException.lookupMessage(
                            118, 1021,
                                new String [] {_contextStoreName, _eventTypeName, name, exc.getMessage()}));
                        namingExc.setRootCause(exc);
                        throw namingExc;
                    }
                } 
                else
                {
                    // Everything else was stored with Java serialization. readObject can throw
                    // IOException or ClassNotFoundException, and each becomes a NamingException
                    // below. A missing Value field throws BrokerFieldNotFoundException here, which
                    // fails the load because entries were already read.
                    byte[] valueAsBytes = entry.getByteSeqField(VALUE_FIELD_NAME, 0, -1);
                    ByteArrayInputStream buf = new ByteArrayInputStream(valueAsBytes);
                    ObjectInputStream deserializer = new ObjectInputStream(buf);
                    value = deserializer.readObject();
                    
                    // A deserialized BrokerEvent whose type name matches one of the three cluster
                    // names, ignoring case, is a cluster factory event. It is rebuilt into a
                    // factory only when the library major version is 8 or more; otherwise the raw
                    // BrokerEvent stays bound.
                    if ( ( (value != null) && (value instanceof BrokerEvent) )  
                        && ( ((BrokerEvent)value).getTypeName().equalsIgnoreCase(CLUSTER_CF_VALUE_FIELD_NAME)
                            || ((BrokerEvent)value).getTypeName().equalsIgnoreCase("ClusterTopicConnectionFactory")
                            || ((BrokerEvent)value).getTypeName().equalsIgnoreCase("ClusterQueueConnectionFactory") )
                             && (version >= 8) ) 
                    {
                        WmConnectionFactory cf =  null;
                        BrokerEvent cfAttrs = (BrokerEvent) value;

                        String clusterBrokers[] = null;
                        String weightedRoundRobinData[] = null;
                        String docSizeData[] = null;
                        String[] compositeConnFactories = null;
                        
                        try
                        {
                            Boolean boolValue = getBooleanField(cfAttrs, FIELD_USE_XA);
                            boolean useXA = (boolValue != null) ? boolValue.booleanValue() : true;

                            // Here Type holds the cluster-specific names that
                            // setupClusterConnectionFactory wrote. Any other value gives a generic
                            // factory.
                            if (cfAttrs.getUCStringField(FIELD_CF_TYPE).equals("ClusterTopicConnectionFactory"))
                            {
                                if (useXA)
                                {
                                    cf = WmJMSFactory.getXATopicConnectionFactory();
                                }
                                else
                                {
                                    cf = WmJMSFactory.getTopicConnectionFactory();
                                }
                            }
                            else if (cfAttrs.getUCStringField(FIELD_CF_TYPE).equals("ClusterQueueConnectionFactory"))
                            {
                                if (useXA)
                                {
                                    cf = WmJMSFactory.getXAQueueConnectionFactory();
                                }
                                else
                                {
                                    cf = WmJMSFactory.getQueueConnectionFactory();
                                }
                            }
                            else
                            {
                                if (useXA)
                                {
                                    cf = WmJMSFactory.getXAConnectionFactory();
                                }
                                else
                                {
                                    cf = WmJMSFactory.getConnectionFactory();
                                }
                            }
                            
                            // Base connection attributes are applied first, then the cluster-only
                            // settings that follow.
                            getConnectionFactoryfromBrokerEvent(cfAttrs, cf);

                            Integer intValue = getIntegerField(cfAttrs, FIELD_CLUSTER_POLICY);
                            
                            if (intValue != null)
                            {
                                // If the factory rejects the stored policy, the message is printed
                                // and continue skips the rest of this entry. That name is then
                                // left out of the table, while the rest of the load carries on.
                                try
                                {
                                    cf.setClusterPolicy(intValue.intValue());
                                }
                                catch (JMSException ex)
                                {
                                    String msg = WmJmsNamingException.lookupMessage(
                                        118, 1030,
                                            new String [] {name, ex.getMessage()});
                                    System.out.println(msg);
                                    continue;
                                }
                            }
                            
                            String strValue = getStringField(cfAttrs, FIELD_CLUSTER_NAME);
                            
                            if (strValue != null) 
                            {
                                cf.setClusterName(strValue);
                            }
                            
                            clusterBrokers = getStringArrayField(cfAttrs, FIELD_CLUSTER_BROKERS);
                            
                            if (clusterBrokers != null) 
                            {
                                cf.setBrokerCluster(clusterBrokers);
                            }
                            
                            // Refresh interval and creation time are long fields and are applied
                            // only when present.
                            Long longValue = getLongField(cfAttrs, FIELD_CLUSTER_REFRESHINTERVAL);
                            
                            if (longValue != null) 
                            {
                                cf.setClusterRefreshInterval(longValue.longValue());
                            }
                            
                            longValue = getLongField(cfAttrs, FIELD_CLUSTER_CREATIONTIME);
                            
                            if (longValue != null) 
                            {
                                cf.setClusterCreationTime(longValue.longValue());
                            }
                            
                            // IncludeAllBrokers and ClusterPolicyOverride are always set on the
                            // factory, defaulting to false when absent.
                            boolValue = getBooleanField(cfAttrs, FIELD_CLUSTER_INCLUDEALLBROKERS);
                            boolean includeAllBrokers = (boolValue != null) ? boolValue.booleanValue() : false;
                            cf.setIncludeAllBrokers(includeAllBrokers);                              

                            intValue = getIntegerField(cfAttrs, FIELD_CLUSTER_MULTISENDCNT);
                            
                            if (intValue != null) 
                            {
                                cf.setMultiSendCount(intValue.intValue());
                            }
                            
                            boolValue = getBooleanField(cfAttrs, FIELD_CLUSTER_POLICY_OVERRIDE);
                            boolean clusterPolicyOverride = (boolValue != null) ?boolValue.booleanValue():false;
                            cf.setClusterPolicyOverride(clusterPolicyOverride);
                            
                            if (cfAttrs.isFieldSet(FIELD_CLUSTER_WEIGHTEDDATA))
                            {
                                // Each stored element becomes a WeightedRoundRobin holding a
                                // broker name and a weight, added in the order of the stored
                                // sequence.
                                BrokerEvent[] weightEvents = cfAttrs.getStructSeqFieldAsEvents(FIELD_CLUSTER_WEIGHTEDDATA, 0, -1);
                                CopyOnWriteArrayList<WeightedRoundRobin> weightedList = new CopyOnWriteArrayList<WeightedRoundRobin>();
                                 
                                for (BrokerEvent event : weightEvents)
                                {
                                    WeightedRoundRobin weight = new WeightedRoundRobin();
                                    weight.setBrokerName(event.getUCStringField(FIELD_BROKER_NAME));
                                    weight.setWeight(event.getIntegerField(FIELD_WEIGHTEDDATA_WEIGHT));
                                    weightedList.add(weight);
                                }           
                                                               
                                cf.setWeightedRoundRobinList(weightedList);
                            }
                            
                            if (cfAttrs.isFieldSet(FIELD_CLUSTER_DOCDATA))
                            { 
                                // Each stored element becomes a DocumentSize holding a broker
                                // name, lower and upper limits and the Default string, kept in
                                // stored order.
                                BrokerEvent[] docEvents = cfAttrs.getStructSeqFieldAsEvents(FIELD_CLUSTER_DOCDATA, 0, -1);
                                CopyOnWriteArrayList<DocumentSize> docList = new CopyOnWriteArrayList<DocumentSize>();
                                
                                for (BrokerEvent event : docEvents)
                                {
                                    DocumentSize docSize = new DocumentSize();
                                    docSize.setBrokerName(event.getUCStringField(FIELD_BROKER_NAME));
                                    docSize.setLowerLimit(event.getIntegerField(FIELD_DOCDATA_LOWERLIMIT));
                                    docSize.setUpperLimit(event.getIntegerField(FIELD_DOCDATA_UPPERLIMIT));
                                    docSize.setIsDefault(event.getUCStringField(FIELD_DOCDATA_DEFAULT));
                                    docList.add(docSize);
                                }
                                
                                cf.setDocSizeList(docList);
                            }
                            
                            // Composite children are stored only as JNDI names. The child factory
                            // objects are linked in loadCompositeClusterCF once every entry has
                            // been loaded.
                            compositeConnFactories  = getStringArrayField(cfAttrs, FIELD_COMPOSITE_CLUSTER);
                            
                            if (compositeConnFactories != null)
                            {   
                               cf.setCompositeClusterCF(compositeConnFactories);
                            }
                            
                            value = cf;
                        }
                        catch (JMSException exc)
                        { 
                            NamingException namingExc = new NamingException(WmJmsNamingException.lookupMessage(
                                118, 1019,
                                    new String [] {_contextStoreName, _eventTypeName, name, exc.getMessage()}));
                            namingExc.setRootCause(exc);
                            throw namingExc;
                        }
                    }
                              
                    // The streams read from an in-memory byte array, so closing them releases no
                    // outside resource.
                    deserializer.close();
                    buf.close();
                }
                
                // Hashtable.put replaces an earlier value bound under the same name, so with
                // duplicate names the later entry wins. Hashtable rejects a null key or value with
                // NullPointerException.
                bindings.put(name, value);
            }
            // Runs after the loop so that a composite factory can refer to names that appear later
            // in the Entries sequence.
            loadCompositeClusterCF(bindings);
            return bindings;
        }
        catch (BrokerUnknownEventTypeException exc)
        {
            return new Hashtable(); // context store event type has never been created
        }
        catch (BrokerUnknownInfosetException exc)
        {
            return new Hashtable();   // context store infoset has never been created
        }
        catch (BrokerFieldNotFoundException exc)
        {
            // Before entriesRead, the missing field is Entries or Timestamp, so the store is
            // treated as empty. After it, a field required inside an entry is missing and the load
            // fails.
            if (entriesRead)
            {
                NamingException jndiExc = new NamingException(exc.getMessage());
                jndiExc.setRootCause(exc);
                throw jndiExc;
            }
            return new Hashtable();   // no bindings stored
        }
        catch (BrokerException exc)
        {
            // If building the message text fails with NoClassDefFoundError, the broker's own
            // message is used instead, so a CommunicationException is still thrown with the broker
            // error as its root cause.
            CommunicationException jndiExc = null;
            
            try
            {
                jndiExc = new CommunicationException(WmJmsNamingException.lookupMessage(
                    118, 1022,
                        new String [] {_contextStoreName, _eventTypeName, exc.getMessage()}));
            }
            catch (NoClassDefFoundError err)
            {
                jndiExc = new CommunicationException(exc.getMessage());
            }

            jndiExc.setRootCause(exc);
            throw jndiExc;
        }
        catch (IOException exc)
        { 
            NamingException jndiExc = new NamingException(WmJmsNamingException.lookupMessage(
                118, 1023,
                    new String [] {_contextStoreName, _eventTypeName, exc.getMessage()}));
            jndiExc.setRootCause(exc);
            throw jndiExc;
        }
        catch (ClassNotFoundException exc)
        {
            NamingException jndiExc = new NamingException(WmJmsNamingException.lookupMessage(
                118, 1024,
                    new String [] {_contextStoreName, _eventTypeName, exc.getMessage()}));
            jndiExc.setRootCause(exc);
            throw jndiExc;
        }
        finally
        {
            // Runs on success, on the empty-store returns and on every exception.
            _brokerConnection.disconnectFromBroker();
        }
    }
    
    // Composite CF Enhancements
    // A composite CF may refer to child connection factories that are bound
    // later in the names list, so its children are resolved here once all
    // bindings have been loaded.
    
    private void loadCompositeClusterCF(Hashtable bindObjects)   throws NamingException 
    {
        // Visits every binding. For each composite cluster factory, it looks up the stored child
        // names in the same table and passes the factories found to
        // setCompositeChildConnFactories. Names that are unbound or bound to non-factories are
        // dropped without error, so a composite can end up with fewer children than names.
        Iterator jndiObjectsItr = bindObjects.keySet().iterator();
        String jndiLookUp = null;
        Object compositeCFObject = null;
                
        while(jndiObjectsItr.hasNext())
        {
            jndiLookUp = (String)jndiObjectsItr.next();
            compositeCFObject = bindObjects.get(jndiLookUp);
            
            // if bind Object is Composite CF then have load its child CF
            if( (compositeCFObject != null) && (compositeCFObject instanceof WmConnectionFactory) )
            {
                if(((WmConnectionFactory)compositeCFObject).isCompositeClusterFactory()){
                   
                    CopyOnWriteArrayList<String> childFactoryNames = ((WmConnectionFactory)compositeCFObject).getCompositeClusterCF();
                    CopyOnWriteArrayList<WmConnectionFactory> childCF = new CopyOnWriteArrayList<WmConnectionFactory>();
                    Iterator clusterCF = childFactoryNames.iterator();
                    
                    while(clusterCF.hasNext())
                    {
                        String lookupName = (String) clusterCF.next();
                        Object clildClusterCF = bindObjects.get(lookupName);
                        
                        if ( (clildClusterCF != null ) && (clildClusterCF instanceof WmConnectionFactory) )
                        {
                            childCF.add((WmConnectionFactoryImpl) clildClusterCF);
                        }
                    }
                    
                    try 
                    {
                        ((WmConnectionFactory)compositeCFObject).setCompositeChildConnFactories(childCF);
                    } 
                    catch (JMSException e) 
                    { 
                        // A rejected child list fails the whole load, naming the composite's JNDI
                        // name.
                        NamingException jndiExc = new NamingException(WmJmsNamingException.lookupMessage(
                            121, 1029,
                                new String [] {_contextStoreName, jndiLookUp, e.getMessage()}));
                        jndiExc.setRootCause(e);
                        throw jndiExc;
                    }
                }
            }
        }
    }
    
    

    /**
     * Replaces the entire stored context with the given table; nothing already on the broker is
     * merged in. Order: connect, reject read-only connections, take the broker lock, create the
     * event type or compare its Timestamp, build all entries, then write the infoset in one call.
     * Unlock and disconnect run in finally.
     */
    public void storeBindings(Hashtable bindings) throws NamingException
    {
        if (Log.isLoggable(10, Log.Level.DEBUG))
            Log.debug(10, "BrokerContextStore.storeBindings: " + _eventTypeName); 

        // jmsMinorCode and name are set before each factory, topic or queue conversion, so a
        // JMSException is reported with the message code and entry name of the branch that raised
        // it.
        int jmsMinorCode = 0; // only used for JMSExceptions
        String name = null;

        try
        {
            _brokerConnection.connectToBroker();

            // Checked before lockBroker, so a read-only connection fails with
            // NoPermissionException before the lock is requested.
            if (_brokerConnection.isReadOnly())
            {
                throw new NoPermissionException(WmJmsNamingException.lookupMessage(
                    119, 1025,
                        new String [] {_contextStoreName, _eventTypeName}));
            }
            
            int version = Version.getMajor();
            
            BrokerAdminClient brokerAdminClient = _brokerConnection.getBrokerAdminClient();
            // The lock is taken before the existence check and held until the finally block,
            // spanning the Timestamp comparison and the final write.
            _brokerConnection.lockBroker(this);

            // A missing event type is created together with subscribe permission for the JNDI
            // client group, and no Timestamp comparison is done in that case.
            if (!checkEventType(brokerAdminClient))
            {
                createEventType(brokerAdminClient);
            }
            else
            {
                if (_storeTimestamp != null) // this will be null if the context store did not exist when we opened it
                {
                    // Reads the Timestamp now on the broker and compares it with the one this
                    // instance last saw. Example: this instance loads at T1, another client stores
                    // at T2, then this store sees T2 differ from T1 and throws instead of
                    // overwriting.
                    BrokerEvent infoset = brokerAdminClient.getEventTypeInfoset(_eventTypeName, INFOSET_NAME);
                    BrokerDate timestamp = infoset.getDateField(TIMESTAMP_FIELD);

                    if (!timestamp.equals(_storeTimestamp)) // if somebody has modified the bindings since we did a loadBindings()
                    {
                        throw new NamingException(WmJmsNamingException.lookupMessage(
                            119, 1026,
                                new String [] {_contextStoreName, _eventTypeName}));
                    }
                }
            }

            // One Entry struct per binding, filled in Enumeration order. An empty table writes an
            // empty Entries sequence, which loadBindings reads back as an empty table.
            BrokerEvent[] entries = new BrokerEvent[bindings.size()];
            Enumeration keys = bindings.keys();
            if (Log.isLoggable(10, Log.Level.DEBUG))
            {
                Log.debug(10, "JMSClient Jar version:" +  version);
            }
            
            for (int i = 0; keys.hasMoreElements(); i++)
            {
                String key = (String) keys.nextElement();
                Object value = bindings.get(key);
                entries[i] = new BrokerEvent(null, "Entry");
                entries[i].setUCStringField(NAME_FIELD_NAME, key);

                // The order of the instanceof tests matters: contexts and references first, then
                // factories, topics and queues, and Java serialization for everything else.
                // Contexts and references are both stored as a full event type name, which
                // loadBindings turns back into a SubcontextRef.
                if (value instanceof WmJmsNamingContext)
                {
                    WmJmsNamingContext ctx = (WmJmsNamingContext) value;
                    entries[i].setUCStringField(SUB_CONTEXT_FIELD_NAME, makeEventTypeName(ctx.getContextStoreName()));
                }
                else if (value instanceof SubcontextRef)
                {
                    SubcontextRef ref = (SubcontextRef) value;
                    entries[i].setUCStringField(SUB_CONTEXT_FIELD_NAME, makeEventTypeName(ref.getReference()));
                }
                else if (value instanceof WmConnectionFactory)
                {
                    // With a library major version above 7, cluster and composite factories are
                    // stored as a serialized cluster event in the Value bytes instead of in the
                    // ConnectionFactory struct.
                    if ( (version > 7) &&
                            ( ((WmConnectionFactory)value).isClusterFactory() || 
                                ((WmConnectionFactory)value).isCompositeClusterFactory() )
                         )
                    {
                        jmsMinorCode = 1019;
                        name = key;
                        byte[] valueAsBytes = setupClusterConnectionFactory(value);
                        entries[i].setByteSeqField(VALUE_FIELD_NAME, 0, -1, -1, valueAsBytes);
                    }
                    else
                    {
                        jmsMinorCode = 1019;
                        name = key;
                        WmConnectionFactory cf = (WmConnectionFactory) value;
                        BrokerEvent cfEvent = new BrokerEvent(null, CF_VALUE_FIELD_NAME);
                        // XA is recorded from the object's class; load reads it back from UseXA to
                        // choose the XA or non-XA factory.
                        boolean useXA = (value instanceof XAConnectionFactory);

                        // WmTopicConnectionFactory is tested before WmQueueConnectionFactory, so
                        // an object that implements both is stored as a topic factory.
                        if (cf instanceof WmTopicConnectionFactory)
                        {
                            cfEvent.setUCStringField(FIELD_CF_TYPE, "TopicConnectionFactory");
                        }
                        else if (cf instanceof WmQueueConnectionFactory)
                        {
                            cfEvent.setUCStringField(FIELD_CF_TYPE, "QueueConnectionFactory");
                        }
                        else
                        {
                            cfEvent.setUCStringField(FIELD_CF_TYPE, "ConnectionFactory");
                        }
                     
                        getBrokerEventfromConnectionFactory(cf, cfEvent, useXA);
                        entries[i].setStructFieldFromEvent(CF_VALUE_FIELD_NAME, cfEvent);
                    }
                }
                else if (value instanceof WmTopic)
                {
                    jmsMinorCode = 1020;
                    name = key;
                    WmTopic topic = (WmTopic) value;

                    BrokerEvent topicAttrs = new BrokerEvent(null, TOPIC_VALUE_FIELD_NAME);
                    topicAttrs.setUCStringField(FIELD_TOPIC_NAME, topic.getName());
                    topicAttrs.setBooleanField(FIELD_SHARED_STATE, topic.getSharedState());
                    topicAttrs.setUCStringField(FIELD_EVENT_TYPE, topic.getEventType());
                    // Ordering 1 is written as publisher and any other value as none; load reads
                    // these back as 1 and 0.
                    topicAttrs.setUCStringField(FIELD_SHARED_STATE_ORDERING, 
                            topic.getSharedStateOrdering() == 1 ?"publisher" :"none");
                    topicAttrs.setBooleanField(FIELD_PRIORITY_ORDERING, topic.getPriorityOrdering());
                    topicAttrs.setBooleanField(FIELD_LOCAL_ONLY, topic.getLocalOnly()); 
                    topicAttrs.setBooleanField(FIELD_DEAD_LETTER_ONLY, topic.getDeadLetterOnly());
                    
                    entries[i].setStructFieldFromEvent(TOPIC_VALUE_FIELD_NAME, topicAttrs);
                }
                else if (value instanceof WmQueue)
                {
                    jmsMinorCode = 1021;
                    name = key;
                    WmQueue queue = (WmQueue) value;

                    BrokerEvent queueAttrs = new BrokerEvent(null, QUEUE_VALUE_FIELD_NAME);
                    queueAttrs.setUCStringField(FIELD_QUEUE_NAME, queue.getName());
                    queueAttrs.setUCStringField(FIELD_EVENT_TYPE, queue.getEventType());
                    queueAttrs.setBooleanField(FIELD_SHARED_STATE, queue.getSharedState());
                    queueAttrs.setUCStringField(FIELD_SHARED_STATE_ORDERING, 
                            queue.getSharedStateOrdering() == 1 ?"publisher" :"none");
                    queueAttrs.setBooleanField(FIELD_PRIORITY_ORDERING, queue.getPriorityOrdering());
                    
                    entries[i].setStructFieldFromEvent(QUEUE_VALUE_FIELD_NAME, queueAttrs);
                }
                else
                {
                    // Other values must be Serializable. Otherwise writeObject throws
                    // NotSerializableException, an IOException that becomes a NamingException.
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    ObjectOutputStream serializer = new ObjectOutputStream(buf);
                    serializer.writeObject(value);
                    serializer.flush();
                    serializer.close();
                    byte[] valueAsBytes = buf.toByteArray();
                    buf.close();
                    entries[i].setByteSeqField(VALUE_FIELD_NAME, 0, -1, -1, valueAsBytes);
                }
            }

            // The whole context is written as one new infoset, replacing the previous one,
            // together with a fresh Timestamp and the version numbers.
            BrokerEvent infoset = new BrokerEvent(null, INFOSET_NAME);
            infoset.setStructSeqFieldFromEvents(ENTRIES_FIELD_NAME, 0, -1, -1, entries);
            // The new timestamp goes into _storeTimestamp before the write, so a later store by
            // this instance passes the conflict check. It is updated even if setEventTypeInfoset
            // then throws.
            _storeTimestamp = new BrokerDate(new Date());
            infoset.setDateField(TIMESTAMP_FIELD, _storeTimestamp);  
            //Broker::JMSNaming version number
            infoset.setIntegerField(MAJOR_VERSION_FIELD, MAJOR_VERSION);
            infoset.setIntegerField(MINOR_VERSION_FIELD, MINOR_VERSION);
            brokerAdminClient.setEventTypeInfoset(_eventTypeName, INFOSET_NAME, infoset);
        }
        catch (BrokerException exc)
        {
            CommunicationException jndiExc = new CommunicationException(WmJmsNamingException.lookupMessage(
                119, 1022,
                    new String [] {_contextStoreName, _eventTypeName, exc.getMessage()}));
            jndiExc.setRootCause(exc);
            throw jndiExc;
        }
        catch (IOException exc)
        {
            NamingException jndiExc = new NamingException(WmJmsNamingException.lookupMessage(
                119, 1023,
                    new String [] {_contextStoreName, _eventTypeName, exc.getMessage()}));
            jndiExc.setRootCause(exc);
            throw jndiExc;
        }
        catch (JMSException exc)
        {
            NamingException namingExc = new NamingException(WmJmsNamingException.lookupMessage(
                119, jmsMinorCode,
                    new String [] {_contextStoreName, _eventTypeName, name, exc.getMessage()}));
            namingExc.setRootCause(exc);
            throw namingExc;
        }
        finally
        {
            // Runs on every exit path of storeBindings, including the early NoPermissionException.
            _brokerConnection.unlockBroker(this);
            _brokerConnection.disconnectFromBroker();
        }
    }

    /**
     * Converts each DocumentSize into a Brokers struct in list order and writes them all as the
     * ClusterDocData sequence.
     */
    private void setupClusterDocSize(BrokerEvent cfEvent,  CopyOnWriteArrayList<DocumentSize> docsList) throws BrokerException 
    {
        BrokerEvent[] docEvent = new BrokerEvent[docsList.size()];
        
        for (int j=0; j < docsList.size(); j++)
        {         
            docEvent[j] = new BrokerEvent(null, "Brokers");
            docEvent[j].setUCStringField(FIELD_BROKER_NAME, docsList.get(j).getBrokerName());
            docEvent[j].setIntegerField(FIELD_DOCDATA_LOWERLIMIT,docsList.get(j).getLowerLimit());
            docEvent[j].setIntegerField(FIELD_DOCDATA_UPPERLIMIT,docsList.get(j).getUpperLimit());
            docEvent[j].setUCStringField(FIELD_DOCDATA_DEFAULT,docsList.get(j).getIsDefault());
        }
        
        cfEvent.setStructSeqFieldFromEvents(FIELD_CLUSTER_DOCDATA, 0, -1, -1, docEvent);
    }

    /**
     * Converts each WeightedRoundRobin into a Brokers struct holding BrokerName and Weight, in
     * list order, and writes them all as the ClusterWeightedData sequence.
     */
    private void setupClusterWeights(BrokerEvent cfEvent,  CopyOnWriteArrayList<WeightedRoundRobin> weightsList) throws BrokerException 
    {
        BrokerEvent[] weightedDataEvents = new BrokerEvent[weightsList.size()];
        
        for (int j=0; j < weightsList.size(); j++)
        {
            weightedDataEvents[j] = new BrokerEvent(null, "Brokers");
            weightedDataEvents[j].setUCStringField(FIELD_BROKER_NAME, weightsList.get(j).getBrokerName());
            weightedDataEvents[j].setIntegerField(FIELD_WEIGHTEDDATA_WEIGHT,weightsList.get(j).getWeight());
        }
        
        cfEvent.setStructSeqFieldFromEvents(FIELD_CLUSTER_WEIGHTEDDATA, 0, -1, -1, weightedDataEvents);
    }

    /**
     * Writes the base factory attributes shared by plain and cluster factories. UseXA and
     * SSLEncrypted are always written; string attributes only when non-null. It mirrors
     * getConnectionFactoryfromBrokerEvent, except that the client group is written only under
     * ClientGroup.
     */
    private void getBrokerEventfromConnectionFactory(WmConnectionFactory cf, BrokerEvent cfEvent, boolean useXA) throws BrokerException, JMSException
    {
        cfEvent.setBooleanField(FIELD_USE_XA, useXA);
        setStringField(cfEvent, FIELD_CLIENT_ID, cf.getClientID());
        setStringField(cfEvent, FIELD_BROKER_NAME, cf.getBrokerName());
        setStringField(cfEvent, FIELD_BROKER_HOST, cf.getBrokerHost());
        cfEvent.setBooleanField(FIELD_SSL_ENCRYPTED, cf.getSSLEncrypted());
        setStringField(cfEvent, FIELD_SSL_CERTIFICATE, cf.getSSLKeystore());
        setStringField(cfEvent, FIELD_SSL_TRUSTSTORE_TYPE, cf.getSSLTruststoreType());
        setStringField(cfEvent, FIELD_SSL_TRUSTSTORE, cf.getSSLTruststore());
        setStringField(cfEvent, FIELD_SSL_KEYSTORE_TYPE, cf.getSSLKeystoreType());
        setStringField(cfEvent, FIELD_BROKER_LIST_ORDER, cf.getBrokerListOrder());
        setStringField(cfEvent, FIELD_CLIENT_GROUP, cf.getClientGroup());
        setStringField(cfEvent, FIELD_APPLICATION, cf.getApplication());
        setStringField(cfEvent, FIELD_MARSHAL_IN_CLASSNAME, cf.getMarshalInClassName());
        setStringField(cfEvent, FIELD_MARSHAL_OUT_CLASSNAME, cf.getMarshalOutClassName());
    }

    /**
     * Removes the event type from the can-subscribe list of each client group that can subscribe
     * to it, other than eventLog, then destroys the event type. When the type does not exist it
     * returns without changes, though the finally block still unlocks and disconnects.
     */
    public void destroyBindings() throws NamingException
    {
        if (Log.isLoggable(10, Log.Level.DEBUG))
            Log.debug(10, "BrokerContextStore.destroyBindings: " + _eventTypeName);

        try
        {
            _brokerConnection.connectToBroker();

            if (_brokerConnection.isReadOnly())
            {
                throw new NoPermissionException(WmJmsNamingException.lookupMessage(
                    120, 1025,
                        new String [] {_contextStoreName, _eventTypeName}));
            }

            BrokerAdminClient brokerAdminClient = _brokerConnection.getBrokerAdminClient();

            if (!checkEventType(brokerAdminClient))  // context store did not exist when DestroySubcontext was called
            {
                return;
            }

            _brokerConnection.lockBroker(this);
            // Each group's list is rebuilt without this event type, keeping every other entry and
            // its order.
            String[] cgs = brokerAdminClient.getClientGroupsWhichCanSubscribe(_eventTypeName);

            for (String cg : cgs)
            {
                // skip over Broker groups
                if (cg.equals("eventLog"))
                {
                    continue;
                }

                String[] canSub = brokerAdminClient.getClientGroupCanSubscribeList(cg);
                ArrayList newCanSubList = new ArrayList();

                for (int x = 0; x < canSub.length; x++)
                {
                    if (!canSub[x].equals(_eventTypeName))
                    {
                        newCanSubList.add(canSub[x]);
                    }
                }

                String[] newCanSub = new String[newCanSubList.size()];

                for (int x = 0; x < newCanSubList.size(); x++)
                {
                    newCanSub[x] = (String) newCanSubList.get(x);
                }

                brokerAdminClient.setClientGroupCanSubscribeList(cg, newCanSub);
            }

            brokerAdminClient.destroyEventType(_eventTypeName, false);
        }
        catch (BrokerException exc)
        {
            CommunicationException jndiExc = new CommunicationException(WmJmsNamingException.lookupMessage(
                120, 1022,
                    new String [] {_contextStoreName, _eventTypeName, exc.getMessage()}));
            jndiExc.setRootCause(exc);
            throw jndiExc;
        }
        finally
        {
            _brokerConnection.unlockBroker(this);
            _brokerConnection.disconnectFromBroker();
        }
    }

    /**
     * Uses a type-definition lookup as an existence test. Success means the type exists,
     * BrokerUnknownEventTypeException means it does not, and any other BrokerException propagates.
     */
    private boolean checkEventType(BrokerAdminClient brokerClient) throws BrokerException
    {
        try
        {
            brokerClient.getEventAdminTypeDef(_eventTypeName);
            return true;
        }
        catch (BrokerUnknownEventTypeException exc)
        {
            return false;
        }
    }

    /**
     * Defines the event type, then appends it to the JNDI client group's can-subscribe list,
     * creating that group with just this type when it is unknown. Example: a list [A, B] becomes
     * [A, B, Broker::JmsNaming::jms].
     */
    private void createEventType(BrokerAdminClient adminClient) throws BrokerException
    {
        BrokerAdminTypeDef typeDef = new BrokerAdminTypeDef(_eventTypeName, (short) 32767);
        adminClient.setEventAdminTypeDef(typeDef);
        String [] canSubList;
        try
        {
            String [] oldCanSubList = adminClient.getClientGroupCanSubscribeList(JNDI_CLIENT_GROUP);
            canSubList = new String[oldCanSubList.length+1];
            System.arraycopy(oldCanSubList, 0, canSubList, 0, oldCanSubList.length);
            canSubList[oldCanSubList.length] = _eventTypeName;
        }
        catch (BrokerUnknownClientGroupException exc)
        {
            adminClient.createClientGroup(JNDI_CLIENT_GROUP, 1, 1);
            canSubList = new String[1];
            canSubList[0] = _eventTypeName;
        }

        adminClient.setClientGroupCanSubscribeList(JNDI_CLIENT_GROUP, canSubList);
    }

    /**
     * Builds the prefix, then "::", then contextName, in a buffer sized to the exact result
     * length. Example: jms gives Broker::JmsNaming::jms, which is 17 + 2 + 3 = 22 characters.
     */
    private String makeEventTypeName(String contextName)
    {
        StringBuffer name = new StringBuffer(BASE_EVENT_TYPE.length() + contextName.length() + 2);
        name.append(BASE_EVENT_TYPE);
        name.append("::");
        name.append(contextName);
        return name.toString();
    }

    /**
     * Like the other get helpers, turns a missing field into null so callers can treat each
     * attribute as optional. Other broker errors propagate.
     */
    private String [] getStringArrayField(BrokerEvent event, String fieldName) throws BrokerException
    {
        try
        {
            return event.getUCStringSeqField(fieldName, 0, -1);
        }
        catch (BrokerFieldNotFoundException exc)
        {
            return null;
        }
    }

    /**
     * A null array writes nothing, leaving the field unset so that getStringArrayField later
     * returns null.
     */
    private void setStringArrayField(BrokerEvent event, String fieldName, String [] values) throws BrokerException
    {
        if (values != null)
        {
            event.setUCStringSeqField(fieldName, 0, 0, values.length, values);
        }
    }

    private String getStringField(BrokerEvent event, String fieldName) throws BrokerException
    {
        try
        {
            return event.getUCStringField(fieldName);
        }
        catch (BrokerFieldNotFoundException exc)
        {
            return null;
        }
    }

    /**
     * A null value writes nothing, so getStringField returns null on load and the matching factory
     * setter is skipped.
     */
    private void setStringField(BrokerEvent event, String fieldName, String value) throws BrokerException
    {
        if (value != null)
        {
            event.setUCStringField(fieldName, value);
        }
    }

    private Boolean getBooleanField(BrokerEvent event, String fieldName) throws BrokerException
    {
        try
        {
            return event.getBooleanField(fieldName);
        }
        catch (BrokerFieldNotFoundException exc)
        {
            return null;
        }
    }
    
    private Integer getIntegerField(BrokerEvent event, String fieldName) throws BrokerException
    {
        try
        {
            return event.getIntegerField(fieldName);
        }
        catch (BrokerFieldNotFoundException exc)
        {
            return null;
        }
    }
    
    private void setIntegerField(BrokerEvent event, String fieldName, int i) throws BrokerException
    {
        event.setIntegerField(fieldName, i);
    }
    
    /**
     * Returns false instead of throwing, so loadBindings can report an invalid store name with its
     * own message.
     */
    private static boolean validateEventTypeName(String name)
    {
        try
        {
            BrokerPacked.validateEventTypeName(name);
            return true;
        }
        catch (BrokerException e)
        {
            return false;
        }
    }
    
    private Long getLongField(BrokerEvent event, String fieldName) throws BrokerException
    {
        try
        {
            return event.getLongField(fieldName);
        }
        catch (BrokerFieldNotFoundException exc)
        {
            return null;
        }
    }
    
    private void setLongField(BrokerEvent event, String fieldName, long l) throws BrokerException
    {
        event.setLongField(fieldName, l);
    }
    
    /**
     * Builds an event typed ClusterConnectionFactory whose Type field names the topic, queue or
     * generic variant. It fills in the base and cluster settings and returns the event's
     * Java-serialized bytes for the Value field. Lists are written only when non-null; policy,
     * intervals, include-all, multi-send count and policy override are always written.
     */
    private byte[] setupClusterConnectionFactory(Object value) throws BrokerException, JMSException, IOException
    {
        WmConnectionFactory cf = (WmConnectionFactory) value;
        
        BrokerEvent cfEvent = new BrokerEvent(null, CLUSTER_CF_VALUE_FIELD_NAME);
        boolean useXA = (value instanceof XAConnectionFactory);
      
        if (cf instanceof WmTopicConnectionFactory)
        {
            cfEvent.setUCStringField(FIELD_CF_TYPE, "ClusterTopicConnectionFactory");
        }
        else if (cf instanceof WmQueueConnectionFactory)
        {
            cfEvent.setUCStringField(FIELD_CF_TYPE, "ClusterQueueConnectionFactory");
        }
        else
        {
            cfEvent.setUCStringField(FIELD_CF_TYPE, "ClusterConnectionFactory");
        }
        
                    
        getBrokerEventfromConnectionFactory(cf, cfEvent, useXA);

        CopyOnWriteArrayList<String> clusterBrokers = cf.getBrokerCluster();
        
        if (clusterBrokers != null)
        {
           setStringArrayField(cfEvent, FIELD_CLUSTER_BROKERS, (clusterBrokers.toArray(new String[0]))); 
        }

        CopyOnWriteArrayList<WeightedRoundRobin> weightsList = cf.getWeightedRoundRobinList();
        
        if (weightsList != null)
        {
            setupClusterWeights(cfEvent, weightsList);
        }

        CopyOnWriteArrayList<DocumentSize> docsList= cf.getDocSizeList();
        
        if (docsList != null)
        {
            setupClusterDocSize(cfEvent, docsList);
        }
        
        CopyOnWriteArrayList<String> compositeConnFactories  = cf.getCompositeClusterCF();
        
        if (compositeConnFactories != null)
        {
            setStringArrayField(cfEvent, FIELD_COMPOSITE_CLUSTER, (compositeConnFactories.toArray(new String[0])));
        }
        
        cfEvent.setIntegerField(FIELD_CLUSTER_POLICY, cf.getClusterPolicy());
        setStringField(cfEvent, FIELD_CLUSTER_NAME, cf.getClusterName());
        setLongField(cfEvent, FIELD_CLUSTER_REFRESHINTERVAL, cf.getClusterRefreshInterval());
        setLongField(cfEvent, FIELD_CLUSTER_CREATIONTIME, cf.getClusterCreationTime());
        cfEvent.setBooleanField(FIELD_CLUSTER_INCLUDEALLBROKERS, cf.getIncludeAllBrokers());
        cfEvent.setIntegerField(FIELD_CLUSTER_MULTISENDCNT, cf.getMultiSendCount());
        cfEvent.setBooleanField(FIELD_CLUSTER_POLICY_OVERRIDE, cf.getClusterPolicyOverride());

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream serializer = new ObjectOutputStream(buf);
        serializer.writeObject(cfEvent);
        serializer.flush();
        serializer.close();

        byte[] valueAsBytes = buf.toByteArray();
        buf.close();

        return valueAsBytes;
    }
    
    /**
     * Applies each base attribute present in the event to cf and leaves cf unchanged for absent
     * fields. SessionClientGroup is applied before ClientGroup, so when both are present
     * ClientGroup is the one that remains.
     */
    private void getConnectionFactoryfromBrokerEvent(BrokerEvent cfAttrs, WmConnectionFactory cf) throws BrokerException, JMSException 
    {
                    
        String strValue = getStringField(cfAttrs, FIELD_CLIENT_ID);
        if (strValue != null) cf.setClientID(strValue);
        
        strValue = getStringField(cfAttrs, FIELD_BROKER_NAME);
        if (strValue != null) cf.setBrokerName(strValue); 
        
        strValue = getStringField(cfAttrs, FIELD_BROKER_HOST);
        if (strValue != null) cf.setBrokerHost(strValue);  
        
        strValue = getStringField(cfAttrs, FIELD_APPLICATION);
        
        if (strValue != null) cf.setApplication(strValue);
        
        strValue = getStringField(cfAttrs, FIELD_SESSION_CLIENT_GROUP);
        
        if (strValue != null) cf.setClientGroup(strValue);
        
        strValue = getStringField(cfAttrs, FIELD_CLIENT_GROUP); 
        
        if (strValue != null) cf.setClientGroup(strValue);
        
        Boolean boolValue = getBooleanField(cfAttrs, FIELD_SSL_ENCRYPTED);
        
        if (boolValue != null) cf.setSSLEncrypted(boolValue);
        
        strValue = getStringField(cfAttrs, FIELD_SSL_CERTIFICATE);
        if (strValue != null) cf.setSSLKeystore(strValue);
        
        strValue = getStringField(cfAttrs, FIELD_SSL_KEYSTORE_TYPE);
        
        if (strValue != null) cf.setSSLKeystoreType(strValue);
        
        strValue = getStringField(cfAttrs, FIELD_SSL_TRUSTSTORE_TYPE);
        
        if (strValue != null) cf.setSSLTruststoreType(strValue);
        
        strValue = getStringField(cfAttrs, FIELD_SSL_TRUSTSTORE);
        
        if (strValue != null) cf.setSSLTruststore(strValue);
          
        strValue = getStringField(cfAttrs, FIELD_BROKER_LIST_ORDER);

        if (strValue != null) cf.setBrokerListOrder(strValue);
        
        strValue = getStringField(cfAttrs, FIELD_MARSHAL_IN_CLASSNAME);
        
        if (strValue != null) cf.setMarshalInClassName(strValue);
        
        strValue = getStringField(cfAttrs, FIELD_MARSHAL_OUT_CLASSNAME);
        
        if (strValue != null) cf.setMarshalOutClassName(strValue);

    }

    /**
     * Returns the same BrokerConnection instance this store uses for all its operations.
     */
    public BrokerConnection getBrokerConnection()
    {
        return _brokerConnection;
    }
}
