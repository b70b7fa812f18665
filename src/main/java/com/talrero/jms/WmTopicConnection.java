package com.talrero.jms;

import javax.jms.TopicConnection;

/**
 * <code>WmTopicConnection</code> is the 'webMethods' extended JMS
 * TopicConnection interface.
 */
public interface WmTopicConnection extends WmConnection, TopicConnection
{
}
