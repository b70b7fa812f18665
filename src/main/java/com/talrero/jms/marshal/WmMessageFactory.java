package com.talrero.jms.marshal;

import com.talrero.jms.WmBytesMessage;
import com.talrero.jms.WmMapMessage;
import com.talrero.jms.WmMessage;
import com.talrero.jms.WmObjectMessage;
import com.talrero.jms.WmStreamMessage;
import com.talrero.jms.WmTextMessage;

import java.io.Serializable;

import javax.jms.JMSException;

/**
 * Defines behaviour required when creating WmMessage objects
 * for the user.
 *
 */
public interface WmMessageFactory {

	/** 
	 * Create a <CODE>WmMessage</CODE> Message.
	 * A WmMessage Message contains no body.
	 * 
	 * @return A WmMessage.
	 *
	 * @exception JMSException if JMS fails to create this message due to
	 * some internal error.
	 */
	public abstract WmMessage createMessage()
	throws JMSException;

	/**
	 * Create a <CODE>WmTextMessage</CODE>.
	 *
	 * @return A WmTextMessage.
	 *
	 * @exception JMSException if JMS fails to create this message due to
	 * some internal error.
	 */
	public abstract WmTextMessage createTextMessage()
	throws JMSException;

	/** 
	 * Create a <CODE>WmTextMessage</CODE>.
	 * 
	 * @param text The string used to set this message's data.
	 *
	 * @return A WmTextMessage.
	 *
	 * @exception JMSException if JMS fails to create this message due to
	 * some internal error.
	 */
	public abstract WmTextMessage createTextMessage(
	String text)
	throws JMSException;

	/** 
	 * Create an <CODE>WmObjectMessage</CODE>.
	 * A WmObjectMessage message is used to send a message containing
	 * a serializable object.
	 * 
	 * @return A WmObjectMessage.
	 *
	 * @exception JMSException if JMS fails to create this message due to
	 * some internal error.
	 */
	public abstract WmObjectMessage createObjectMessage()
	throws JMSException;

	/**
	 * Create an <CODE>WmObjectMessage</CODE>.
	 *
	 * @param object The object used to set this message's data.
	 *
	 * @return A WmObjectMessage.
	 *
	 * @exception JMSException if JMS fails to create this message due to
	 * some internal error.
	 */
	public abstract WmObjectMessage createObjectMessage(
	Serializable object)
	throws JMSException;

	/** 
	 * Create a <CODE>WmMapMessage</CODE> Message.
	 * 
	 * @return A WmMapMessage.
	 *
	 * @exception JMSException if JMS fails to create this message due to
	 * some internal error.
	 */
	public abstract WmMapMessage createMapMessage()
	throws JMSException;

	/** 
	 * Create a <CODE>WmBytesMessage</CODE> Message.
	 * 
	 * @return A WmBytesMessage.
	 *
	 * @exception JMSException if JMS fails to create this message due to
	 * some internal error.
	 */
	public abstract WmBytesMessage createBytesMessage()
	throws JMSException;

	
	/** 
	 * Create a <CODE>WmStreamMessage</CODE> Message.
	 * 
	 * @return A WmStreamMessage.
	 *
	 * @exception JMSException if JMS fails to create this message due to
	 * some internal error.
	 */
	public abstract WmStreamMessage createStreamMessage()
	throws JMSException;

}
