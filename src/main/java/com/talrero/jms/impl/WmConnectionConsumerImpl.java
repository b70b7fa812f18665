/*
 * Connects a destination to a server session pool. The constructor picks the kind of session from
 * the connection's type, creates a plain consumer or a durable subscriber on it, starts a daemon
 * thread running Dispatcher, and then registers with the connection. That thread calls dispatch
 * repeatedly. Each call gathers a batch of up to maxMessages messages, places them on one pooled
 * server session's message queue and starts that session. close sets the volatile _closed flag,
 * which the thread shares, under the object write lock and closes the session, and that ends the
 * loop.
 */
package com.talrero.jms.impl;

import com.talrero.locks.Node;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;

public class WmConnectionConsumerImpl extends Node
    implements ConnectionConsumer
{
    protected WmConnectionImpl          _connection;
    protected WmSessionImpl             _session;
    protected Destination               _destination;
    protected WmMessageConsumerImpl     _consumer;
    protected String                    _subscriptionName;
    protected String                    _messageSelector;
    protected ServerSessionPool         _sessionPool;
    protected List<Message>             _messages;
    protected int                       _maxMessages;
    protected Thread                    _dispatcher;
    /**
     * True while received messages are held in transactions; dispatch can switch it off once it
     * commits them for a non-transacted pool.
     */
    protected boolean                   _isTransacted;
    protected volatile boolean          _closed;
    protected boolean                   _isLocalTransacted;

    protected WmConnectionConsumerImpl (
        WmConnectionImpl        connection,
        Destination             destination,
        String                  messageSelector,
        ServerSessionPool       sessionPool,
        int                     maxMessages
        )
        throws JMSException
    {
        this (connection, destination, null, messageSelector, sessionPool, maxMessages);
    }

    protected WmConnectionConsumerImpl (
        WmConnectionImpl        connection,
        Destination             destination,
        String                  subscriptionName,
        String                  messageSelector,
        ServerSessionPool       sessionPool,
        int                     maxMessages
        )
        throws JMSException
    {
        super (connection);
        _connection = connection;
        _connection.start();
        _destination = destination;
        _subscriptionName = subscriptionName;
        _messageSelector = messageSelector;
        // Clamped so every batch may hold at least one message: 0 or -3 becomes 1, while 10 stays
        // 10.
        _maxMessages = (maxMessages < 1) ? 1 : maxMessages;
        _sessionPool = sessionPool;
        _messages = new ArrayList<Message>(_maxMessages);
        ServerSession _serverSession = null;
        Session session = null;

        try
        {
            // The tests run from most to least specific. In JMS an XATopicConnection is also an
            // XAConnection, so testing the generic XA case first would give a topic connection a
            // plain XA session.
            if ((connection instanceof WmXATopicConnectionImpl)
                    || (connection instanceof XATopicConnection))
            {
                _session = (WmSessionImpl)_connection.createXATopicSession();
                _isTransacted = true;
            }
            else if ((connection instanceof WmXAQueueConnectionImpl)
                    || (connection instanceof XAQueueConnection))
            {
                _session = (WmSessionImpl)_connection.createXAQueueSession();
                _isTransacted = true;
            }
            else if ((connection instanceof WmXAConnectionImpl)
                    || (connection instanceof XAConnection))
            {
                _session = (WmSessionImpl)_connection.createXASession();
                _isTransacted = true;
            }
            else
            {
                // For a non-XA connection, one pooled server session is borrowed only to learn
                // whether the pool's sessions are transacted. It is started with nothing queued,
                // and the consumer's own session is then made to match, either SESSION_TRANSACTED
                // or AUTO_ACKNOWLEDGE.
                _serverSession = sessionPool.getServerSession();
                session = _serverSession.getSession();
                if (session.getTransacted())
                {
                    _isLocalTransacted = true;
                }
                _serverSession.start();
                if (!_isLocalTransacted)
                {
                    _session = (WmSessionImpl)_connection.createSession(false,Session.AUTO_ACKNOWLEDGE);
                    _isTransacted = false;
                }
                else
                {
                    _session = (WmSessionImpl)_connection.createSession(true,Session.SESSION_TRANSACTED);
                    _isTransacted = true;
                }
            }
            // A subscription name selects a durable subscription, so the destination must then be
            // a Topic; noLocal false means messages published on this connection are delivered
            // too.
            if (_subscriptionName != null)
            {
                _consumer = (WmMessageConsumerImpl)_session.createDurableSubscriber((Topic)_destination, _subscriptionName, _messageSelector, false);
            }
            else
            {
                _consumer = (WmMessageConsumerImpl)_session.createConsumer (_destination, _messageSelector);
            }

            _dispatcher = new Thread(new WmConnectionConsumerImpl.Dispatcher(this));

            // Naming the thread and marking it daemon can throw SecurityException under a security
            // manager; the error is ignored and the thread starts anyway.
            try
            {
                _dispatcher.setName("webMethods ConnectionConsumer");
                _dispatcher.setDaemon(true);
            }
            catch (SecurityException e) {}

            _dispatcher.start();
            _connection.addConnectionConsumer(this);
        }
        catch (JMSException ex)
        {
            // The session made so far is closed before the original exception is rethrown; errors
            // from that close are swallowed so they cannot replace it.
            try { _session.close(); } catch (Exception e) {}
            throw ex;
        }
    }

    public ServerSessionPool getServerSessionPool ()
        throws JMSException
    {
        return _sessionPool;
    }

    public void close ()
        throws JMSException
    {
        try
        {
            // _closed is set before the session is closed, so an exception the dispatcher thread
            // then sees from the closing session is not passed to the exception listener.
            _lockManager.takeObjectWriteLock(this, 1);
            _closed = true;
            if (_session != null) _session.close();
            _connection.removeConnectionConsumer(this);
        }
        finally
        {
            _lockManager.releaseObjectWriteLock(this, 1);
        }
    }

    /**
     * Returns true after each batch, empty or not, and false on any exception, which stops the
     * Dispatcher loop.
     */
    public boolean dispatch ()
    {
        try
        {
            _messages.clear();

            Message msg;
            do
            {
                // In transacted mode a local transaction is begun before every receive attempt,
                // including the last one that finds nothing.
                if (_isTransacted)
                {
                    _consumer.startLocalTransaction();
                }
                // Non-blocking drain. With maxMessages 10 and 3 messages waiting, three are taken,
                // and the fourth call returns null and ends the loop; with 12 waiting, the loop
                // stops at 10.
                msg = _consumer.receiveNoWait();
                if (msg == null) break;
                _messages.add(msg);
            } while (_messages.size()<_maxMessages);

            // Only when nothing was waiting does it block, with no timeout, for a single message;
            // a null result leaves the batch empty and Dispatcher simply calls again.
            if (_messages.size()==0)
            {
                msg = _consumer.receive();
                if (msg!=null)
                {
                    _messages.add(msg);
                }
            }

            int    size = _messages.size();
            if (size>0)
            {
                    boolean disableTransactions = false;
                    // One server session carries the whole batch, and its session must be a
                    // WmSessionImpl because messages go straight onto its _messageQueue.
                    ServerSession   serversession = _sessionPool.getServerSession();
                    Session session = serversession.getSession();

                    for (int i=0;i<size;i++)
                    {
                        WmMessageImpl m = (WmMessageImpl)_messages.get(i);
                        ((WmSessionImpl)session)._messageQueue.add(m);
                        if (_isTransacted)
                        {
                            // In this case, message is received transacted on the consumer, will
                            // never expire no matter what .. if there is a delay until it gets
                            // forwarded.. but responsibility of the user to handle the tranasction
                            // that was aquired here...

                            m.getConsumer().setTransactionTimeout(m.getTransactionID(),0);

                            // If local transaction needs to be converted to autoack, commit tranasction.
                            if (!session.getTransacted())
                            {
                                _consumer.commit(m.getTransactionID());
                                disableTransactions = true;
                            }
                        }
                    }
                    // After committing for a non-transacted pool, the consumer leaves transacted
                    // mode and clears its transaction id, so later batches start no local
                    // transactions.
                    if (disableTransactions)
                    {
                        _isTransacted = false;
                        _consumer.setTransactionID(0L);
                    }
                    serversession.start();
            }
            return true;
        }
        catch (javax.jms.IllegalStateException ex)
        {
        }
        catch (Exception ex)
        {
            // An IllegalStateException ends dispatching without a report; any other failure goes
            // to the connection's exception listener unless close has begun. Both paths return
            // false.
            if (!_closed)
            {
                _connection.invokeExceptionListener(ex);
            }
        }
        return false;
    }

    public String toString ()
    {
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
     * Runnable for the dispatcher thread, holding a reference back to the owning consumer.
     */
    public static class Dispatcher implements Runnable {
        WmConnectionConsumerImpl   _consumer = null;

        public Dispatcher (WmConnectionConsumerImpl  consumer)
        {
            _consumer = consumer;
        }

        public void run ()
        {
            boolean dispatchTrue = true;
            try
            {
                // The volatile flag set by close on another thread is seen here, but only between
                // batches, so a thread blocked in receive notices it after that call returns; an
                // unchecked exception is printed and ends the thread.
                while (!_consumer._closed && dispatchTrue)
                {
                    dispatchTrue = _consumer.dispatch();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
