/*
 * Builds a topic publisher for a cluster session by asking each sub-session of that session for
 * its own publisher to the same topic. A sub-session whose creation throws is skipped and logged
 * only when API logging is on, so one failing member never makes the constructor fail.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmMessageProducerImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.impl.WmTopicImpl;
import com.talrero.jms.impl.WmTopicPublisherImpl;
import com.talrero.jms.log.Log;

import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Topic publisher that creates a publisher on every sub-session of a cluster session.
 */
public class WmClusterTopicPublisherImpl extends WmTopicPublisherImpl
{
    /**
     * One producer for each sub-session that accepted creation, in iteration order; it may be
     * shorter than the sub-session list, or empty.
     */
    private Vector<WmMessageProducerImpl> publishers;

    protected WmClusterTopicPublisherImpl(WmClusterSessionImpl session, WmTopicImpl destination)
    {
        super(session, destination);
        _session = session;

        // create all publishers to the cluster
        publishers = new Vector<WmMessageProducerImpl>();
        Iterator<WmSessionImpl> sessions = session.getSubSessions().iterator();
        while (sessions.hasNext())
        {
            WmSessionImpl s = sessions.next();
            try
            {
                // The cast assumes each sub-session's publisher is a WmMessageProducerImpl; a
                // different type would throw ClassCastException, which this catch does not handle.
                publishers.add((WmMessageProducerImpl) s.createPublisher(destination));
            }
            catch (JMSException e)
            {
                if (_logApi)
                {
                    Log.logApi(" Clustser publisher creation error: " + e.getMessage());
                }
            }
        }
    }

}
