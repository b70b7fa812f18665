package com.talrero.jms;

import javax.jms.TopicSubscriber;

/**
 * <code>WmTopicSubscriber</code> is the 'webMethods' extended JMS
 * TopicSubscriber interface.
 */
public interface WmTopicSubscriber extends WmMessageConsumer, TopicSubscriber
{
}
