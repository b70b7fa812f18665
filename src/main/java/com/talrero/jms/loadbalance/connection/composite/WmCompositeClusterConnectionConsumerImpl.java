package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.impl.WmConnectionConsumerImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmConnectionStatusListener;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.loadbalance.connection.WmClusterSessionImpl;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

/**
 * Connection consumer implementation for Composite Cluster connection factory.
 *
 */
public class WmCompositeClusterConnectionConsumerImpl extends WmConnectionConsumerImpl implements WmConnectionStatusListener {

    /**
     * Last result of receiveNoWait or receive. A null here means the last poll found nothing, and
     * dispatch then starts no new transaction.
     */
    private Message lastMessage = null;
    /**
     * Brokers reported by addBroker that have not yet been drained. Guarded by this, and free of
     * duplicates because addBroker checks contains first.
     */
    private List<String> _newlyAddedBrokers = new ArrayList<>();
    /**
     * Makes the first transacted pass start transactions even though lastMessage is still null.
     */
    private boolean _firstTime = true;

    /**
     * Constructor.
     * @param connection The connection associated with the connection consumer.
     * @param destination The destination from which messages will be received.
     * @param messageSelector A message selector associated with the connection consumer.
     * @param sessionPool The session pool from which server sessions will be obtained.
     * @param maxMessages The max number of messages to be loaded to a server session.
     * @throws javax.jms.JMSException If an internal error occurs.
     */
    protected WmCompositeClusterConnectionConsumerImpl(WmConnectionImpl connection,
            Destination destination, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages)
    throws JMSException {
        this(connection, destination, null, messageSelector, sessionPool, maxMessages);
    }
    
    /**
     * Constructor.
     * @param connection The connection associated with the connection consumer.
     * @param destination The destination from which messages will be received.
     * @param subscriptionName The name of a durable subscription to receive messages from.
     * @param messageSelector A message selector associated with the connection consumer.
     * @param sessionPool The session pool from which server sessions will be obtained.
     * @param maxMessages The max number of messages to be loaded to a server session.
     * @throws javax.jms.JMSException If an internal error occurs.
     */
    protected WmCompositeClusterConnectionConsumerImpl(WmConnectionImpl connection,
            Destination destination, String subscriptionName, 
            String messageSelector, ServerSessionPool sessionPool, int maxMessages)
    throws JMSException {
        super(connection, destination,subscriptionName, messageSelector, sessionPool, maxMessages);

        // From here on, addBroker and removeBroker can be called by the connection status, even
        // before dispatch first runs.
        connection.getConnectionStatus().registerListener(this);
    }

    /**
     * Dispatch messages to server sessions.
     * @return Returns false if the dispatcher should exit.
     */
    public boolean dispatch() {
        try {
            // Receive as many messages as possible up to the max allowed.
            _messages.clear();
            do {
                if (_isTransacted) {
                    List<String> brokerURLs = null;

                    // See if there's a transacted broker that we need to update.
                    WmSessionImpl lastMessageSession = (lastMessage == null
                            ? null
                            : (WmSessionImpl)((WmMessageImpl)lastMessage).getConsumer().getSession());

                    // Only the broker that delivered the previous message is included, because
                    // that is the broker whose transaction the message consumed.
                    String brokerURL = (lastMessageSession == null
                            ? null
                            : ((WmConnectionImpl)lastMessageSession.getConnection()).getBroker());

                    if (brokerURL != null) {
                        brokerURLs = new ArrayList<>();
                        brokerURLs.add(brokerURL);
                    }
                    // See if there are any newly added brokers with which we
                    // should start transactions.
                    synchronized(this) {
                        if (!_newlyAddedBrokers.isEmpty()) {
                            if (brokerURLs == null)
                                brokerURLs = new ArrayList<>();

                            // Drained under the lock so each pending broker is handed over exactly
                            // once. makeAddedBrokersConsistentWithCluster drains the same list.
                            brokerURLs.addAll(_newlyAddedBrokers);
                            _newlyAddedBrokers.clear();
                        }

                        // An empty list is passed as null, not as a zero-length array.
                        String[] brokerURLsArr = (brokerURLs == null || brokerURLs.size() == 0
                                ? null
                                : brokerURLs.toArray(new String[brokerURLs.size()]));

                        // Transactions are started on the first pass and after any poll that
                        // returned a message, but not after an empty poll.
                        if (_firstTime || lastMessage != null) {
                            _firstTime = false;

                            // Start the transactions.
                            ((WmCompositeMessageConsumerImpl)_consumer).startLocalTransaction(brokerURLsArr);
                        }
                    }
                }

                Message msg2 = _consumer.receiveNoWait();
                // Set even when null, which suppresses the transaction start on the next pass.
                lastMessage = msg2;

                if (msg2 == null)
                    break;

                _messages.add(msg2);
            }
            while (_messages.size() < _maxMessages);

            // If no messages available, block for a single message
            // and process it immediately.
            if (_messages.size() == 0) {
                // Blocks only when the non-blocking loop found nothing, so a blocking cycle
                // dispatches at most one message. A null result leaves lastMessage unchanged.
                Message msg = _consumer.receive();
                if (msg != null) {
                    _messages.add(msg);
                    lastMessage = msg;
                }
            }

            // Dispatch messages to server sessions.
            int size = _messages.size();
            if (size > 0) {

                boolean disableTransactions = false;
                // One server session receives the whole batch.
                ServerSession serversession = _sessionPool.getServerSession();
                Session session = serversession.getSession();

                for (int i=0; i < size; i++) {
                    // Try optimizing, instead of adding via the setMessageListener method.
                    WmMessageImpl msg = (WmMessageImpl)_messages.get(i);

                    ((WmClusterSessionImpl)session).addMessageToQueue(msg);

                    // If the server session isn't transacted, commit and stop using transactions.
                    if (_isTransacted) {
                        msg.getConsumer().setTransactionTimeout(msg.getTransactionID(), 0);
                        // A non-transacted server session cannot commit, so each message is
                        // committed here, and transactions are switched off after the batch.
                        if (!session.getTransacted()) {
                            _consumer.commit(msg);
                            disableTransactions = true;
                        }
                    }
                }

                // Disable future transactions.
                if (disableTransactions) {
                    // Nothing in this class sets _isTransacted back to true.
                    _isTransacted = false;
                    _consumer.setTransactionID(0L);
                }

                // Start the server session thread
                serversession.start();
            }
            return true;
        }
        // Thrown when connection consumer is closed.
        catch (javax.jms.IllegalStateException ex) {
            // False tells the dispatcher to exit.
            return false;
        }
        // Handle any other exceptions; invoke ExceptionListener.
        catch (Exception ex) {
            // Failures after close are not reported to the ExceptionListener.
            if (!_closed)
                _connection.invokeExceptionListener(ex);
            return false;
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(getClass().getName());
        buf.append('[');
        buf.append("destination=");
        buf.append(_destination);
        buf.append(" messageSelector=");
        buf.append(_messageSelector);
        buf.append(" subscriptionName=");
        buf.append(_subscriptionName);
        buf.append(" maxMessages=");
        buf.append(_maxMessages);
        buf.append(']');

        return buf.toString();
    }

    /**
     * Record a newly added broker and start requesting events from it.
     * @param brokerString The broker URL.
     */
    public void addBroker(String brokerString) {
        synchronized (this) {
            // A broker that is already pending is not added twice.
            if (!_newlyAddedBrokers.contains(brokerString))
                _newlyAddedBrokers.add(brokerString);
        }
        
        // Called outside the lock because it takes the lock itself. Pending brokers are usually
        // drained here, before dispatch sees them.
        makeAddedBrokersConsistentWithCluster();
    }

    /**
     * Forget a newly added broker that has not been picked up yet.
     * @param brokerString The broker URL.
     */
    public void removeBroker(String brokerString) {
        synchronized (this) {
            // Only brokers still pending can be forgotten. Brokers already drained are unaffected.
            if (_newlyAddedBrokers.contains(brokerString))
                _newlyAddedBrokers.remove(brokerString);
        }
    }

    /**
     * Drains pending brokers and always requests events from them. A local transaction is started
     * on them only when transacted and a message has been received. On JMSException the brokers
     * stay pending and the error is passed to the ExceptionListener.
     */
    private void makeAddedBrokersConsistentWithCluster() {
        List<String> brokerURLs = null;

        synchronized (this) {
            if (!_newlyAddedBrokers.isEmpty()) {
                if (brokerURLs == null)
                    brokerURLs = new ArrayList<>();

                brokerURLs.addAll(_newlyAddedBrokers);
                try {
                    // brokerURLs is non-empty at this point, so the array is never null here.
                    String[] brokerURLsArr = (brokerURLs == null || brokerURLs.size() == 0
                            ? null
                                    : brokerURLs.toArray(new String[brokerURLs.size()]));

                            // Start the transactions.
                            if (_isTransacted && lastMessage != null)
                                ((WmCompositeMessageConsumerImpl)_consumer).startLocalTransaction(brokerURLsArr);
                            ((WmCompositeMessageConsumerImpl)_consumer).requestEvents(brokerURLsArr, _consumer.getMaxReceive(), false);
                            _newlyAddedBrokers.clear();
                } catch (JMSException e) {
                    // Brokers stay pending; failures after close are not reported.
                    if (!_closed)
                        _connection.invokeExceptionListener(e);
                }
            }
        }
    }
    
}
