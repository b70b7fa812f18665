package com.talrero.jms;

import javax.jms.StreamMessage;

/**
 * A <CODE>WmStreamMessage</CODE> extends the <CODE>javax.jms.StreamMessage</CODE> interface
 * with webMethods specific message acknowledgment operations.
 */
public interface WmStreamMessage
  extends WmMessage, StreamMessage
{
} // end interface WmStreamMessage
