package com.talrero.jms;

import javax.jms.MapMessage;

/**
 * A <CODE>WmMapMessage</CODE> extends the <CODE>javax.jms.MapMessage</CODE> interface
 * with webMethods specific message acknowledgment operations.
 */
public interface WmMapMessage
  extends WmMessage, MapMessage
{
} // end interface WmMapMessage
