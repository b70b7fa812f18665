package com.talrero.jms;

import javax.jms.TextMessage;

/**
 * <code>WmTextMessage</code> is the 'webMethods' extended JMS TextMessage
 * interface.
 */
public interface WmTextMessage extends WmMessage, TextMessage
{
}
