/*
 * Builds a queue sender for a cluster session by asking each sub-session of that session for its
 * own sender to the same queue. A sub-session whose sender creation throws is skipped and logged
 * only when API logging is on, so a member error never makes the constructor fail.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmMessageProducerImpl;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmQueueSenderImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.log.Log;

import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Queue sender that creates a sender on every sub-session of a cluster session.
 */
public class WmClusterQueueSenderImpl extends WmQueueSenderImpl
{
    /**
     * One producer for each sub-session that accepted creation, in iteration order. It holds fewer
     * entries than there are sub-sessions, possibly none, when creations failed.
     */
    private Vector<WmMessageProducerImpl> senders;

    protected WmClusterQueueSenderImpl(WmClusterSessionImpl session, WmQueueImpl destination)
    {
        super(session, destination);
        _session = session;

        // create senders on all sub-sessions of the cluster
        senders = new Vector<WmMessageProducerImpl>();
        Iterator<WmSessionImpl> sessions = session.getSubSessions().iterator();
        while (sessions.hasNext())
        {
            WmSessionImpl s = sessions.next();
            try
            {
                senders.add((WmMessageProducerImpl) s.createSender(destination));
            }
            catch (JMSException e)
            {
                // The error is swallowed here, so the loop goes on and the remaining sub-sessions
                // still get a sender.
                if (_logApi)
                {
                    Log.logApi(" Clustser producer creation error: " + e.getMessage());
                }
            }
        }
    }

}
