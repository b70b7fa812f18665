/*
 * A topic session on the base session class that refuses every queue operation it must implement
 * for `TopicSession`. Each of these methods throws `javax.jms.IllegalStateException`, with text
 * looked up by resource keys "10" and "1214" plus the method's name. Topic work and the session's
 * transacted, XA and acknowledge settings are handled entirely by the base class.
 */
package com.talrero.jms.impl;

import com.talrero.jms.resources.JMSResources;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.TopicSession;

public class WmTopicSessionImpl extends WmSessionImpl implements TopicSession {

    // Constructor
    
    protected WmTopicSessionImpl(final WmConnectionImpl connection, 
                        final boolean transacted, 
                        final boolean isXA, 
                        final int acknowledgeMode) throws JMSException {
        super(connection, transacted, isXA, acknowledgeMode);
    }
    
    public Queue createQueue(String queueName) throws JMSException {
        // Always throws; no queue is created, whatever the name.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1214","createQueue"));
    }
    
    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        // Both `createBrowser` forms use the same method name in the message, so they cannot be
        // told apart from the text alone.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1214","createBrowser"));
    }
    
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1214","createBrowser"));
    }
    
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        // Temporary queues are likewise refused.
        throw new javax.jms.IllegalStateException(JMSResources.getMessage("10","1214","createTemporaryQueue"));
    }
    
}
