package com.talrero.jms;

import javax.jms.Topic;

/**
 * <code>WmTopic</code> is the 'webMethods' extended JMS Topic interface.
 */
public interface WmTopic extends WmDestination, Topic
{

}
