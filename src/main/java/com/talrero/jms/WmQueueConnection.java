package com.talrero.jms;

import javax.jms.QueueConnection;

/**
 * A <CODE>WmQueueConnection</CODE> extends the <CODE>javax.jms.QueueConnection</CODE> and
 * <CODE>com.talrero.jms.WmConnection</CODE> interfaces with
 * webMethods specific queue operations.
 * 
 * @see javax.jms.QueueConnection
 *
 */
public interface WmQueueConnection
  extends WmConnection,
          QueueConnection
{
}
