package com.talrero.jms;

import javax.jms.ObjectMessage;

/**
 * A <CODE>WmObjectMessage</CODE> extends the <CODE>javax.jms.ObjectMessage</CODE> interface
 * with webMethods specific message acknowledgment operations.
 */
public interface WmObjectMessage
  extends WmMessage, ObjectMessage
{
} // end interface WmObjectMessage
