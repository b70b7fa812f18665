package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.XAConnection;

/**
 * Composite Cluster Implementation of Composite Cluster javax.jms.XAConnection.
 *
 */
public class WmCompositeClusterXAConnectionImpl extends WmCompositeClusterConnectionImpl implements XAConnection 
{

    /**
        * Constructor.
        * @param factory The connection factory used to create the connection.
        * @param userName The javax.jms.ConnectionFactory.createXAQueueConnection user name.
        * @param password The javax.jms.ConnectionFactory.createXAQueueConnection password.
        * @throws JMSException Generic JMSException.
        */
    public WmCompositeClusterXAConnectionImpl( WmConnectionFactoryImpl factory, String userName, String password)    throws javax.jms.JMSException
    {
        // isXA is always true for this class and its subclasses.
        super(factory, userName, password, true);
    }

    /**
     * Constructor.
     * @param factory The connection factory used to create the connection.
     * @param userName The javax.jms.ConnectionFactory.createXAQueueConnection user name.
     * @param password The javax.jms.ConnectionFactory.createXAQueueConnection password.
     * @param accessLabelHint The access label under which to connect to webMethods.
     * @throws JMSException Thrown if an error occurs.
     */
    public WmCompositeClusterXAConnectionImpl(WmConnectionFactoryImpl factory, String userName, String password,
            String accessLabelHint) throws javax.jms.JMSException {
        // Same as the other constructor, with accessLabelHint passed through.
        super(factory, userName, password, accessLabelHint, true);
    }

    /**
     * This method overrides the createClusterConnections() in WmCompositeClusterConnectionImpl
     * for supporting the XA connection instantiation. 
     */
    protected void createClusterConnections(String username, String password, String accessLabelHint, boolean isXA) throws JMSException{
          
        // Iterating a CopyOnWriteArrayList walks a snapshot, so concurrent changes to the factory
        // list do not affect this loop.
        CopyOnWriteArrayList<WmConnectionFactory> connFactoryList = _factory.getCompositeChildConnFactories();
        if ( _logApi ) {
            Log.debug("WmCompositeClusterXAConnectionImpl().createClusterConnections(). Composite factory list:" + connFactoryList.size());
        }
                
        //Pass the client Id of the current factory on to each child factory.
        String clientID = _factory.getClientID();
        // Child ids are "0", "1", and so on, in list order. The counter advances even on failure,
        // so the third factory is always "2".
        int counter = 0;
        StringBuffer errorMsg = new StringBuffer("");
        // Counts failures only, so clusters are numbered by order of failure. Failures at
        // positions 0 and 2 are reported as Cluster 1 and Cluster 2.
        int i = 0;
        for (Iterator<WmConnectionFactory> clusterConnFactories = connFactoryList.iterator();clusterConnFactories.hasNext();)
        {  
                WmConnectionFactoryImpl childClusterConnFactory= (WmConnectionFactoryImpl)clusterConnFactories.next();
                // This changes the child factory itself, so the client ID stays set on it after
                // this call.
                if (clientID != null) childClusterConnFactory.setClientID(clientID);
                String connectionId =String.valueOf(counter++);
                try {
                    if(childClusterConnFactory != null) {
                        // Recorded before the connect attempt, so the id maps to its factory even
                        // if connecting fails.
                        _compositeChildFactoryIdMap.put(connectionId,childClusterConnFactory); 
                        WmClusterConnectionImpl childConn = (WmClusterConnectionImpl)childClusterConnFactory.createXAConnection(username ,password ,accessLabelHint);
                        if (childConn != null) {
                            //Assign a connectionId for the child cluster connection.
                            childConn.getConnectionStatus().setClusterConnectionId(connectionId);
                            childConn.setClusterConnectionId(connectionId);
                            // A created child is marked active. A null result or a JMSException
                            // marks it inactive instead.
                            connectionStatus.setCompositeCFActive(connectionId,false);
                            childConn.getConnectionStatus().setParentConnectionStatus(connectionStatus);
                            _compositeChildClusterConnections.put(connectionId,childConn);
                        } else {
                            connectionStatus.setCompositeCFInActive(connectionId,false);
                        }
                    }
                }
                catch (JMSException e) {
                    i++;
                    Log.error(e.getMessage());
                    errorMsg.append("Cluster ").append(i).append("==>").append(e.getMessage()).append(" ");
                    connectionStatus.setCompositeCFInActive(connectionId,false);
                }
                if ( _logApi ) {
                    Log.debug("WmCompositeClusterXAConnectionImpl().createClusterConnections().Active Broker list:" + getConnectionStatus().getActiveCompositeCFs().size());
                }
         }
        // Fails only when no child became active. Partial failures are logged and tolerated, and
        // the thrown message joins every failure message.
        if ( connectionStatus.getActiveCompositeCFs().size() == 0)
        {
            throw new JMSException(JMSResources.getMessage("10", "9035",  errorMsg));
        }
    }
}
