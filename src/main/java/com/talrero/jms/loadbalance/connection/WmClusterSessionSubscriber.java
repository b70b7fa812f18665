package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmSessionSubscriber;
import com.talrero.jms.impl.WmTopicImpl;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicSubscriber;

/**
 * This class represents a subscription (JMS Consumer from JMS client) from JMS client to a JMS topic.
 */
public class WmClusterSessionSubscriber extends WmSessionSubscriber
{

    /**
     * Holds one subscriber per sub-session that accepted creation. The list is copy-on-write, so
     * receive, close and available iterate it without locking.
     */
    protected CopyOnWriteArrayList<TopicSubscriber> subscribers;

    /**
     * The last sub-subscriber reported to have messages, or null when none has. Each receive(long)
     * resets it to null first.
     */
    private WmSessionSubscriber nonEmptySubscriber;

    /** Guards nonEmptySubscriber, which may be null. */
    private final Object nonEmptySubscriberLock = new Object();

    /**
     * Subscribe to a specific topic.
     */
    public WmClusterSessionSubscriber(WmSessionImpl session, WmTopicImpl topic, String durableName, String selector,
            boolean noLocal) throws JMSException
    {
        super(session);

        _subscriberSession = session;
        _subscriberTopic = topic;
        _subscriberDurableName = durableName;
        _subscriberSelector = selector;
        _subscriberNoLocal = noLocal;
        // Throws if no sub-session accepted the subscription, or at the first error other than the
        // two tolerated codes.
        createSessionSubscribers();
    }

    private void createSessionSubscribers() throws JMSException
    {
        Vector<WmSessionImpl> sessions = ((WmClusterSessionImpl) _subscriberSession).getSubSessions();
        subscribers = new CopyOnWriteArrayList<TopicSubscriber>();
        JMSException excp = null;
        boolean success = false;
        Iterator<WmSessionImpl> sessionList = sessions.iterator();
        while (sessionList.hasNext())
        {
            WmSessionImpl s = sessionList.next();
            try
            {
                TopicSubscriber topicSub = s.createSubscriber(_subscriberTopic, _subscriberSelector, _subscriberNoLocal);
                subscribers.add(topicSub);
                success = true;
            }
            catch (JMSException e)
            {
                // ignore a specific exception and continue to receive subscribers on cluster members
                excp = e;
                // Codes "4008" and "4001" (client id already in use) are tolerated, so the
                // remaining members still get a subscriber. Any other error stops creation
                // immediately.
                if ("4008".equals(e.getErrorCode()) || "4001".equals(e.getErrorCode()))
                {
                    //ignore duplicate client id or Client Identifier is already in use
                }
                else
                {
                    for (TopicSubscriber created : subscribers)
                    {
                        try
                        {
                            created.close();
                        }
                        catch (JMSException closeExcp)
                        {
                            // keep the original error
                        }
                    }
                    throw e;
                }
            }
        }

        // Fails only when every sub-session was skipped, rethrowing the last tolerated exception.
        // With no sub-sessions excp stays null, and throwing it raises NullPointerException.
        if (!success)
        {
            throw excp;
        }
    }

    /**
     * Set message listener for the subscriber.
     */
    public void setMessageListener(MessageListener listener) throws JMSException
    {
        Iterator<TopicSubscriber> subscriberList = subscribers.iterator();
        while (subscriberList.hasNext())
        {
            WmSessionSubscriber subscriber = (WmSessionSubscriber) subscriberList.next();
            // The same listener is set on every sub-subscriber, so it may be called from any of
            // them.
            subscriber.setMessageListener(listener);
        }
    }

    protected void waitFinished(WmSessionSubscriber subscriber)
    {
        synchronized (nonEmptySubscriberLock)
        {
            // A non-null report always replaces the stored one. A null report only takes effect
            // when nothing is stored, so a later empty worker cannot erase an earlier hit.
            if (nonEmptySubscriber == null || subscriber != null)
            {
                nonEmptySubscriber = subscriber;
            }
        }
    }

    private boolean emptyQueues()
    {
        boolean z;
        synchronized (nonEmptySubscriberLock)
        {
            z = nonEmptySubscriber == null;
        }
        return z;
    }

    /**
     * Receive message (wait with infinite timeout).
     *
     * @return Message
     * @exception JMSException
     *                thrown if an internal JMS error occurs
     */
    public Message receive() throws JMSException
    {
        return receive(0);
    }

    /**
     * Receive message (wait with given timeout). See definition in WmSessionSubscriber.
     */
    public Message receive(long timeout) throws JMSException
    {
        synchronized (nonEmptySubscriberLock)
        {
            nonEmptySubscriber = null;
        }
        long startTime = System.currentTimeMillis();
        // a timeout of 0 waits without limit
        while (emptyQueues() && (timeout == 0 || System.currentTimeMillis() < startTime + timeout))
        {
            // The members are waited on in turn, 10 ms each, so no member holds up the others and
            // no wait outlives the call.
            Iterator<TopicSubscriber> subscriberList = subscribers.iterator();
            while (emptyQueues() && subscriberList.hasNext())
            {
                WmSessionSubscriber subscriber = (WmSessionSubscriber) subscriberList.next();
                SubscriberQueueWorker worker = new SubscriberQueueWorker(this, subscriber, 10);
                worker.run();
            }
            try
            {
                synchronized (this)
                {
                    // a short pause between rounds, so closed member queues are not polled in a
                    // busy loop
                    this.wait(10);
                }
            }
            catch (InterruptedException e)
            {
                // do nothing
            }
        }

        if (!emptyQueues())
        {
            // If several sub-subscribers had messages, the one reported last is used.
            WmSessionSubscriber subscriber = nonEmptySubscriber;
            if (subscriber != null)
            {
                return subscriber.getAndAckMessage();
            }
        }

        return null;
    }

    /**
     * Receive message without waiting. See definition in WmSessionSubscriber.
     */
    public Message receiveNoWait() throws JMSException
    {
        Message message = null;
        Iterator<TopicSubscriber> subscriberList = subscribers.iterator();
        while (subscriberList.hasNext())
        {
            WmSessionSubscriber subscriber = (WmSessionSubscriber) subscriberList.next();
            // Sub-subscribers are tried in list order, and the first one that returns a message
            // wins.
            message = subscriber.receiveNoWait();
            if (message != null)
            {
                break;
            }
        }
        return message;
    }

    /**
     * Close subscriber. See definition in WmSessionSubscriber.
     */
    public void close() throws JMSException
    {
        if (!_subscriberClosed)
        {
            // close sub-subscribers and unregister from session as message consumer
            Iterator<TopicSubscriber> subscriberList = subscribers.iterator();
            while (subscriberList.hasNext())
            {
                WmSessionSubscriber subscriber = (WmSessionSubscriber) subscriberList.next();
                subscriber.close();
                _subscriberSession.removeSessionSubscriberMessageConsumer(this);
            }
        }

        // close subscriber
        _subscriberClosed = true;
    }

    @Override
    public long available()
    {
        long size = 0;
        Iterator<TopicSubscriber> subscriberList = subscribers.iterator();
        while (subscriberList.hasNext())
        {
            WmSessionSubscriber subscriber = (WmSessionSubscriber) subscriberList.next();
            // The result is the sum of the pending counts of all sub-subscribers, or 0 when there
            // are none.
            size += subscriber.available();
        }
        return size;
    }

    @Override
    public void clear()
    {
        Iterator<TopicSubscriber> subscriberList = subscribers.iterator();
        while (subscriberList.hasNext())
        {
            WmSessionSubscriber subscriber = (WmSessionSubscriber) subscriberList.next();
            subscriber.clear();
        }

    }

    /**
     * Waits on one sub-subscriber and reports the outcome to its owner through waitFinished.
     */
    private class SubscriberQueueWorker implements Runnable
    {

        private WmClusterSessionSubscriber boss;
        private WmSessionSubscriber subscriber;
        private long timeout;

        public SubscriberQueueWorker(WmClusterSessionSubscriber boss, WmSessionSubscriber subscriber, long timeout)
        {
            this.boss = boss;
            this.subscriber = subscriber;
            this.timeout = timeout;
        }

        public void run()
        {
            boolean gotMessages = subscriber.waitForMessages(timeout);
            if (gotMessages)
            {
                boss.waitFinished(subscriber);
            }
            else
            {
                // Reporting null lets waitFinished keep a hit already found by another worker.
                boss.waitFinished(null);
            }
        }

    }

}
