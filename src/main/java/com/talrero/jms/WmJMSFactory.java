package com.talrero.jms;

import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmQueueConnectionFactoryImpl;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmTemporaryQueueImpl;
import com.talrero.jms.impl.WmTemporaryTopicImpl;
import com.talrero.jms.impl.WmTopicConnectionFactoryImpl;
import com.talrero.jms.impl.WmTopicImpl;
import com.talrero.jms.impl.WmXAConnectionFactoryImpl;
import com.talrero.jms.impl.WmXAQueueConnectionFactoryImpl;
import com.talrero.jms.impl.WmXATopicConnectionFactoryImpl;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

/**
 * WmJMSFactory is used to create JMS objects.
 *
 */
public class WmJMSFactory {
	/*
	 * The constructor is private because we don't want anyone
	 * instantiating this class
	 */
	private WmJMSFactory()
	{
	}

	/**
	 * Get a new WmConnectionFactory object.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public static WmConnectionFactory getConnectionFactory()
		throws JMSException {
		// Each call builds a new instance and nothing is cached, so settings made on one returned
		// factory never affect another.
		return (new WmConnectionFactoryImpl());
	}

	/**
	 * Get a new WmQueueConnectionFactory object.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public static WmQueueConnectionFactory getQueueConnectionFactory()
		throws JMSException {
		return (new WmQueueConnectionFactoryImpl());
	}

	/**
	 * Get a new WmTopicConnection Factory object.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public static WmTopicConnectionFactory getTopicConnectionFactory()
		throws JMSException {
		return (new WmTopicConnectionFactoryImpl());
	}

	/**
	 * The declared return type is the non-XA interface; any method beyond WmConnectionFactory
	 * needs a cast to the returned class.
	 */
	public static WmConnectionFactory getXAConnectionFactory()
		throws JMSException {
		return (new WmXAConnectionFactoryImpl());
	}

	public static WmQueueConnectionFactory getXAQueueConnectionFactory()
		throws JMSException {
		return (new WmXAQueueConnectionFactoryImpl());
	}

	public static WmTopicConnectionFactory getXATopicConnectionFactory()
		throws JMSException {
		return (new WmXATopicConnectionFactoryImpl());
	}

	/**
	 * Get an object that encapsulates the name of the Queue.
	 *
	 * @param queueName name of Queue
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public static WmQueue getQueue( String queueName )
		throws JMSException {
		// queueName is passed to the constructor unchecked, so null or empty names are handled, or
		// rejected, there.
		return (new WmQueueImpl(queueName));
	}

	/**
	 * Get an object that encapsulates the blank Queue.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public static WmQueue getQueue()
		throws JMSException {
		return (new WmQueueImpl());
	}

	/**
	 * Get an object that encapsulates the name of the Topic.
	 *
	 * @param topicName name of Topic
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public static WmTopic getTopic( String topicName )
		throws JMSException {
		return (new WmTopicImpl(topicName));
	}

	/**
	 * Get an object that encapsulates the blank Topic.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public static WmTopic getTopic()
		throws JMSException {
		return (new WmTopicImpl());
	}

	/**
	 * Get an object that encapsulates the name of the TemporaryQueue.
	 *
	 * @param queueName name of TemporaryQueue
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public static TemporaryQueue getTemporaryQueue( String queueName )
		throws JMSException {
		// The queue takes its name in the constructor, whereas the topic below is built empty and
		// named afterwards.
		WmTemporaryQueueImpl tempQueue =
		 new WmTemporaryQueueImpl(queueName);
		// Set after construction, so the returned queue always carries this event type, whatever
		// the constructor assigned.
		tempQueue.setEventType( "JMS::Temporary::Queue" );

		return tempQueue;
	}

	/**
	 * Get an object that encapsulates the name of the TemporaryTopic.
	 *
	 * @param topicName name of TemporaryTopic
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public static TemporaryTopic getTemporaryTopic( String topicName )
		throws JMSException {
		WmTemporaryTopicImpl tempTopic = new WmTemporaryTopicImpl();
		tempTopic.setName( topicName );
		// The topic uses its own event type string, distinct from the temporary-queue one above.
		tempTopic.setEventType( "JMS::Temporary::Topic" );

		return tempTopic;
	}
};
