/*
 * Lets several topic subscribers on one session share a single underlying Consumer per session and
 * durable name, tracked in a static table of ConsumerInfo records. The first subscriber for a key
 * builds the Consumer, which starts its own thread; later subscribers take the next subscription
 * ID and register their topic, selector and noLocal filter on that Consumer. The Consumer thread
 * reads the subscription IDs on each incoming message and hands the message to each matching
 * subscriber. That subscriber either queues it for receive calls or passes it straight to its
 * listener. Start, stop, clear and close on the Consumer are forwarded to every registered
 * subscriber, and closing the last subscriber for a key removes the table entries and closes the
 * Consumer.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmTopicSubscriber;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;
import com.talrero.locks.Node;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Node supplies the _lockManager used below to take read and write locks on each subscriber
 * object, with the session as owner.
 */
public class WmSessionSubscriber extends Node implements WmTopicSubscriber {
    /**
     * Shared by all instances: session, then durable name, then ConsumerInfo. Non-durable
     * subscribers use the null key, so all of them on one session share one Consumer. The outer
     * map is guarded by its own monitor; the constructor updates an inner map under that map's
     * monitor.
     */
    private static HashMap<Session,HashMap<String,ConsumerInfo>> _sessionTable = new HashMap<Session,HashMap<String,ConsumerInfo>>();
    protected WmSessionImpl _subscriberSession;
    protected WmTopicImpl _subscriberTopic;
    protected String _subscriberDurableName;
    protected String _subscriberSelector;
    protected boolean _subscriberNoLocal;
    /**
     * Set once close() has run, even if close failed partway; checkState then rejects further
     * calls.
     */
    protected boolean _subscriberClosed;
    private MessageListener _subscriberListener;
    private Consumer _subscriberConsumer;
    /**
     * Key of this subscriber in its ConsumerInfo, and the ID the Consumer thread matches against
     * each message's subscription IDs.
     */
    private int _subscriberSubscriptionID;
    /**
     * Holds messages for receive calls when no listener is set; the Consumer's start and stop are
     * forwarded to it.
     */
    private WmConsumerQueue _subscriberMessageQueue;

    protected WmSessionSubscriber(WmSessionImpl session, WmTopicImpl topic, String durableName, String selector, boolean noLocal) throws JMSException{
        super(session);
        _subscriberSession = session;
        _subscriberTopic = topic;
        _subscriberDurableName = durableName;
        _subscriberSelector = selector;
        _subscriberNoLocal = noLocal;
        _subscriberMessageQueue = new WmConsumerQueueImpl();
        // The queue is started only if the connection is already running; otherwise it stays
        // stopped until the Consumer's start() forwards COMMAND_START.
        if (_subscriberSession._connection._started.get()){
            _subscriberMessageQueue.start();
        }
        HashMap<String,ConsumerInfo> consumers = null;
        // The session's inner map is fetched or created under the table lock, so two constructors
        // on one session end up with the same map.
        synchronized (_sessionTable){
            consumers = _sessionTable.get(_subscriberSession);
            if (consumers == null){
                consumers = new HashMap<String,ConsumerInfo>();
                _sessionTable.put(_subscriberSession, consumers);
            }
        }
        // Holding the inner map's lock makes the create-or-reuse of the Consumer and the ID
        // allocation atomic per durable name; e.g. a first subscriber gets ID 0 and builds the
        // Consumer, and a second gets ID 1 and only adds its filter.
        synchronized (consumers) {
            ConsumerInfo info = consumers.get(_subscriberDurableName);
            if (info == null){
                info = new ConsumerInfo();
                consumers.put(_subscriberDurableName, info);
            }
            _subscriberConsumer = info.getConsumer();
            _subscriberSubscriptionID = info.nextSubscriptionID();
            if (_subscriberConsumer == null){
                // Unlike the else branch, no subscription ID is passed here; the topic, selector
                // and noLocal go to the new Consumer's constructor instead.
                _subscriberConsumer = new Consumer(_subscriberSession, _subscriberTopic, _subscriberDurableName, _subscriberSelector, _subscriberNoLocal);
                // Registered with the session here; Consumer.close() later removes it through
                // removeSessionSubscriberMessageConsumer.
                _subscriberSession.addMessageConsumer(_subscriberConsumer);
                info.setConsumer(_subscriberConsumer);
            } else {
                _subscriberConsumer.subscribe(_subscriberTopic, _subscriberSelector, _subscriberNoLocal, _subscriberSubscriptionID);
            }
            // Added only after the Consumer exists and the filter is sent, so a failing subscribe
            // leaves no entry for this ID, though the counter has moved on.
            info.addSubscription(_subscriberSubscriptionID, this);
        }
    }

    /**
     * Sets only the owning session node; queue, consumer, topic and ID stay unset, and nothing is
     * entered in the session table.
     */
    protected WmSessionSubscriber(WmSessionImpl session){
        super(session); // owner
    }

    protected static WmSessionSubscriber create(WmSessionImpl session, WmTopicImpl topic, String durableName, String selector, boolean noLocal) throws JMSException {
        return new WmSessionSubscriber(session, topic, durableName, selector, noLocal);
    }

    /**
     * @see javax.jms.MessageConsumer#getMessageSelector()
     */
    public String getMessageSelector() throws JMSException {
        checkState();
        return _subscriberSelector;
    }

    /**
     * @see javax.jms.MessageConsumer#getMessageListener()
     */
    public MessageListener getMessageListener() throws JMSException {
        checkState();
        return _subscriberListener;
    }

    /**
     * @see javax.jms.MessageConsumer#setMessageListener(javax.jms.MessageListener)
     */
    public void setMessageListener(MessageListener listener) throws JMSException {
        // Takes effect on the next message the Consumer thread delivers; messages already in the
        // local queue stay there, while checkReceive now refuses receive calls.
        checkState();
        _subscriberListener = listener;
    }

    public boolean waitForMessages(long time){
        return _subscriberMessageQueue.waitForMessages(time);
    }

    /**
     * Unlike receiveNoWait, it skips the closed and listener checks and instead holds this
     * subscriber's read lock, so close(), which takes the write lock, cannot run between taking
     * the message and acknowledging it.
     */
    public Message getAndAckMessage() throws JMSException{
        try{
            _lockManager.takeObjectReadLock(this);
            WmMessageImpl message = _subscriberMessageQueue.remove();
            // Acknowledgement goes through the shared Consumer's session; a null from an empty
            // queue is ignored by addDelivered.
            _subscriberConsumer.addDelivered(message);
            return message;
        } finally {
            _lockManager.releaseObjectReadLock(this);
        }
    }
    /**
     * @see javax.jms.MessageConsumer#receive()
     */
    public Message receive() throws JMSException {
        checkReceive();
        // Blocks on the local queue, which the Consumer thread fills through deliver().
        WmMessageImpl message = _subscriberMessageQueue.removeWait();
        _subscriberConsumer.addDelivered(message);
        return message;
    }

    /**
     * @see javax.jms.MessageConsumer#receive(long)
     */
    public Message receive(long timeout) throws JMSException {
        checkReceive();
        WmMessageImpl message = _subscriberMessageQueue.removeWait(timeout);
        // If the queue yields null when the wait runs out, addDelivered does nothing and null is
        // returned.
        _subscriberConsumer.addDelivered(message);
        return message;
    }

    /**
     * @see javax.jms.MessageConsumer#receiveNoWait()
     */
    public Message receiveNoWait() throws JMSException {
        checkReceive();
        WmMessageImpl message = _subscriberMessageQueue.remove();
        _subscriberConsumer.addDelivered(message);
        return message;
    }

    /**
     * @see javax.jms.MessageConsumer#close()
     */
    public void close() throws JMSException {
        try {
            // The write lock keeps close() from overlapping getAndAckMessage, which holds the read
            // lock on this subscriber.
            _lockManager.takeObjectWriteLock(this, 1);
            if (!_subscriberClosed) {
                try {
                    HashMap<String,ConsumerInfo> consumers = null;
                    synchronized (_sessionTable){
                        consumers = _sessionTable.get(_subscriberSession);
                    }
                    if (consumers != null){
                        Consumer consumer = null;
                        ConsumerInfo info = consumers.get(_subscriberDurableName);
                        if (info != null){
                            try {
                                consumer = info.getConsumer();
                                // Only a non-durable subscriber withdraws its filter through the
                                // protocol handler; a durable one keeps its subscription.
                                if (consumer != null && _subscriberDurableName == null){
                                    consumer.unsubscribe(_subscriberTopic, _subscriberSelector, _subscriberNoLocal);
                                }
                            } catch (JMSException ex){
                                Log.debug("WmSessionSubscriber.close()", ex);
                            }
                            info.removeSubscription(_subscriberSubscriptionID);
                            if (info.subscriptionCount() == 0){
                                // The entry is removed before the consumer is closed, so that
                                // Consumer.close() -> subscriberCommand(COMMAND_CLOSE) no longer
                                // finds this ConsumerInfo and does not call close() again on
                                // subscribers. The session's own entry goes with its last
                                // consumer, so a closed session is not kept in the table.
                                consumers.remove(_subscriberDurableName);
                                if (consumers.isEmpty()){
                                    synchronized (_sessionTable){
                                        _sessionTable.remove(_subscriberSession);
                                    }
                                }
                                consumer.close();
                            }
                        }
                    }
                } finally {
                    // Marked closed even when the bookkeeping above throws, so a second close()
                    // does nothing.
                    _subscriberClosed = true;
                }
            }
        } finally {
            _lockManager.releaseObjectWriteLock(this, 1);
        }
    }

    /**
     * @see javax.jms.TopicSubscriber#getTopic()
     */
    public Topic getTopic() throws JMSException {
        checkState();
        return _subscriberTopic;
    }

    /**
     * @see javax.jms.TopicSubscriber#getNoLocal()
     */
    public boolean getNoLocal() throws JMSException {
        checkState();
        return _subscriberNoLocal;
    }

    /**
     * @see com.talrero.jms.WmMessageConsumer#setMaxReceive(int)
     */
    public void setMaxReceive(int maxReceive) throws JMSException {
    }

    /**
     * @see com.talrero.jms.WmMessageConsumer#getMaxReceive()
     */
    public int getMaxReceive() throws JMSException {
        // Always reports 0; setMaxReceive stores nothing.
        return 0;
    }

    /**
     * @see com.talrero.jms.WmSubscriber#getDestination()
     */
    public Destination getDestination() {
        return _subscriberTopic;
    }

    /**
     * @see com.talrero.jms.WmSubscriber#available()
     */
    public long available() {
        // Counts only messages waiting in the local queue; messages handed to a listener never
        // enter it.
        return _subscriberMessageQueue.size();
    }

    /**
     * @see com.talrero.jms.WmSubscriber#clear()
     */
    public void clear() {
        // Also called for every subscriber by the Consumer on commit, rollback and recover,
        // dropping messages not yet received.
        _subscriberMessageQueue.clear();
    }

    /**
     * @see com.talrero.jms.WmSubscriber#getInputStream()
     */
    public InputStream getInputStream() throws JMSException {
        return null;
    }

    private void stop(){
        // Reached only through Consumer.subscriberCommand; start() below likewise.
        _subscriberMessageQueue.stop();
    }

    private void start(){
        _subscriberMessageQueue.start();
    }

    /**
     * Runs on the Consumer thread with the Consumer's read lock held. Without a listener the
     * message is queued; with one it is acknowledged first and then passed to onMessage, so a
     * listener that throws still leaves the message acknowledged.
     */
    private void deliver(WmMessageImpl message){
        if (_subscriberListener == null){
            _subscriberMessageQueue.addNotify(message);
        } else {
            try{
                _subscriberConsumer.addDelivered(message);
                _subscriberListener.onMessage(message);
            } catch (Throwable t){
                Log.error("MessageListener", t);
            }
        }
    }

    private void checkState() throws JMSException {
        // Also fails once the shared Consumer has closed, even if this subscriber's own close()
        // was never reached.
        if (_subscriberClosed || _subscriberConsumer._closed){
            throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1211"));
        }
    }

    private void checkReceive() throws JMSException {
        checkState();
        // Synchronous receive and a listener exclude each other.
        if (_subscriberListener != null){
            throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1212"));
        }
    }

    /**
     * Record for one session and durable name: the shared Consumer plus the subscribers keyed by
     * ID. IDs come from a counter that only grows, so an ID freed by close() is not reused while
     * this record exists; a new record starts again at 0.
     */
    class ConsumerInfo {
        private Consumer _sessionConsumer = null;
        private HashMap<Integer,WmSessionSubscriber> _subscriptions = new HashMap<Integer,WmSessionSubscriber>();
        private int _nextSubscriptionID = 0;

        void setConsumer(Consumer consumer) {
            _sessionConsumer = consumer;
        }

        Consumer getConsumer(){
            return _sessionConsumer;
        }

        int nextSubscriptionID(){
            // Post-increment: the first call returns 0, then 1, 2 and so on.
            return _nextSubscriptionID++;
        }

        void addSubscription(int subscriptionID, WmSessionSubscriber subscriber) {
            _subscriptions.put(subscriptionID, subscriber);
        }

        void removeSubscription(int subscriptionID){
            _subscriptions.remove(subscriptionID);
        }

        WmSessionSubscriber getSubscription(int subscriptionID){
            return _subscriptions.get(subscriptionID);
        }

        int subscriptionCount(){
            return _subscriptions.size();
        }

        Iterator<WmSessionSubscriber> subscriptions(){
            return _subscriptions.values().iterator();
        }
    }

    /**
     * One per ConsumerInfo: receives messages for all filters of its subscribers on a dedicated
     * thread and routes them by subscription ID.
     */
    class Consumer extends WmTopicSubscriberImpl implements Runnable {
        private static final int COMMAND_CLEAR = 1;
        private static final int COMMAND_START = 2;
        private static final int COMMAND_STOP = 3;
        private static final int COMMAND_CLOSE = 4;
        /**
         * The thread runs run() and is started at the end of the constructor, after the superclass
         * constructor has finished.
         */
        private Thread _thread = new Thread(this);

        Consumer(WmSessionImpl session, WmTopicImpl topic, String durableName, String selector, boolean noLocal) throws JMSException{
            super(session, topic, durableName, selector, noLocal);
            _thread.setName("Consumer");
            _thread.start();
        }

        /**
         * Acknowledges a message handed to one of the session subscribers.
         */
        void addDelivered(WmMessageImpl message) throws JMSException{
            // Null comes from an empty or timed-out receive and is skipped.
            if (message != null){
                try {
                    _lockManager.takeObjectReadLock(this);
                    _session.messageAcknowledge(message);
                } finally {
                    _lockManager.releaseObjectReadLock(this);
                }
            }
        }

        void subscribe(WmTopicImpl topic, String selector, boolean noLocal, int subscriptionID) throws JMSException {
            try {
                _lockManager.takeObjectReadLock(this);
                // unsubscribe takes no ID and rebuilds this filter from the same topic, selector
                // and noLocal instead.
                String filter = createFilter(topic, selector, noLocal);
                _protocolHandler.subscribe(_sessionID, topic.getEventType(), filter, subscriptionID);
            } finally {
                _lockManager.releaseObjectReadLock(this);
            }
        }

        void unsubscribe(WmTopicImpl topic, String selector, boolean noLocal) throws JMSException {
            try {
                _lockManager.takeObjectReadLock(this);
                // The session closes this consumer before its subscribers, which then get this
                // JMSException instead of a NullPointerException from the released handler.
                checkState();
                String filter = createFilter(topic, selector, noLocal);
                _protocolHandler.unsubscribe(_sessionID, topic.getEventType(), filter);
            } finally {
                _lockManager.releaseObjectReadLock(this);
            }
        }

        /**
         * @see com.talrero.jms.impl.WmTopicSubscriberImpl#clientAcknowledge(com.talrero.jms.impl.WmMessageImpl)
         */
        public void clientAcknowledge(WmMessageImpl message) {
            // no message acknowledge should be sent by this thread.
        }

        /**
         * @see com.talrero.jms.impl.WmTopicSubscriberImpl#recover()
         */
        void recover() throws JMSException {
            super.recover();
            // Local queues are emptied after the base recovery, then requestEvents() is called;
            // rollback and commit follow the same order.
            subscriberCommand(COMMAND_CLEAR);
            requestEvents();
        }

        /**
         * @see com.talrero.jms.impl.WmTopicSubscriberImpl#rollback()
         */
        void rollback() throws JMSException {
            super.rollback();
            subscriberCommand(COMMAND_CLEAR);
            requestEvents();
        }

        /**
         * @see com.talrero.jms.impl.WmTopicSubscriberImpl#commit()
         */
        void commit() throws JMSException {
            super.commit();
            subscriberCommand(COMMAND_CLEAR);
            requestEvents();
        }

        /**
         * @see com.talrero.jms.impl.WmTopicSubscriberImpl#close()
         */
        public void close() throws JMSException {
            // Subscribers are told to close first, while the session table may still hold their
            // ConsumerInfo; when close() started from the last subscriber, that entry is already
            // gone and this finds nothing.
            subscriberCommand(COMMAND_CLOSE);
            super.close();
            // Reverses the addMessageConsumer call made when this Consumer was created.
            WmSessionSubscriber.this._subscriberSession.removeSessionSubscriberMessageConsumer(this);
        }

        /**
         * @see com.talrero.jms.impl.WmMessageConsumerImpl#start()
         */
        public void start() throws JMSException{
            super.start();
            // Forwarded after the base start so each subscriber's local queue starts too; stop()
            // does the same after the base stop.
            subscriberCommand(COMMAND_START);
        }

        /**
         * @see com.talrero.jms.impl.WmMessageConsumerImpl#stop()
         */
        public void stop() throws JMSException{
            super.stop();
            subscriberCommand(COMMAND_STOP);
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // Runs until _closed is set; any exception within one pass is logged and the loop
            // continues.
            while (!_closed) {
                try {
                    WmMessageImpl wmmessage;
                    // Events are requested only when nothing is queued locally, passing
                    // _maxReceive.
                    if (_messageQueue.size() == 0) {
                        // trigger request events
                        requestEvents(_maxReceive, false);
                    }
                    if ((wmmessage = _messageQueue.removeWait()) != null){
                        // Each message carries the IDs of the subscriptions it matched; e.g. IDs
                        // [0, 2] reach the subscribers with IDs 0 and 2, and an ID whose
                        // subscriber has closed is skipped.
                        int[] subIDs = wmmessage.getSubscriptionIDs();
                        if (subIDs != null){
                            try {
                                _lockManager.takeObjectReadLock(this);
                                // A message from a transaction other than the current one is
                                // logged and dropped, not delivered.
                                if (getTransactionID() == wmmessage.getTransactionID()){
                                    HashMap<String, ConsumerInfo> consumers = null;
                                    synchronized (_sessionTable) {
                                        // Looked up for each message, so subscribers added or
                                        // removed since the Consumer started are taken into
                                        // account.
                                        consumers = _sessionTable.get(_session);
                                    }
                                    if (consumers != null) {
                                        ConsumerInfo info = consumers.get(_durableName);
                                        if (info != null) {
                                            for (int i = 0; i < subIDs.length; i++) {
                                                WmSessionSubscriber subscriber = info.getSubscription(subIDs[i]);
                                                if (subscriber != null) {
                                                    subscriber.deliver(wmmessage);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    Log.warning("Consumer.onMessage(): Out of order transaction message. " +
                                            "Current transaction is " + getTransactionID() +
                                            " but the message belongs to transaction " + wmmessage.getTransactionID(),
                                            wmmessage);
                                }
                            } finally {
                                _lockManager.releaseObjectReadLock(this);
                            }
                        } else {
                            Log.warning("Consumer.onMessage(): no subscription ID(s)", wmmessage);
                        }
                    }
                } catch (Exception ex) {
                    Log.error("Consumer.onMessage()", ex);
                }
            }
        }

        /**
         * Applies a command to every subscriber of this Consumer under its read lock; a
         * JMSException from one subscriber is logged and the rest still get the command.
         */
        private void subscriberCommand(int command){
            try {
                _lockManager.takeObjectReadLock(this);
                HashMap<String,ConsumerInfo> consumers = null;
                synchronized (_sessionTable){
                    consumers = _sessionTable.get(_session);
                }
                if (consumers != null) {
                    ConsumerInfo info = consumers.get(_durableName);
                    if (info != null){
                        Iterator<WmSessionSubscriber> iter = info.subscriptions();
                        while (iter.hasNext()){
                            WmSessionSubscriber sub = iter.next();
                            try{
                                switch (command){
                                    case COMMAND_CLOSE:
                                        sub.close();
                                        break;
                                    case COMMAND_CLEAR:
                                        sub.clear();
                                        break;
                                    case COMMAND_START:
                                        sub.start();
                                        break;
                                    case COMMAND_STOP:
                                        sub.stop();
                                        break;
                                }
                            } catch (JMSException ex){
                                Log.warning("Consumer.subscriberCommand(): ", ex);
                            }

                        }
                    }
                }
            } finally {
                _lockManager.releaseObjectReadLock(this);
            }
        }
    }
}
