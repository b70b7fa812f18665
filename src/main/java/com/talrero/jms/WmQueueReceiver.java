package com.talrero.jms;

import javax.jms.QueueReceiver;

/**
 * A <CODE>WmQueueReceiver</CODE> extends the <CODE>javax.jms.QueueReceiver</CODE> and
 * <CODE>com.talrero.jms.WmMessageConsumer</CODE> interfaces with
 * webMethods specific queue operations.
 * 
 * @see javax.jms.QueueReceiver
 *
 */
public interface WmQueueReceiver
  extends WmMessageConsumer,
          QueueReceiver
{
}
