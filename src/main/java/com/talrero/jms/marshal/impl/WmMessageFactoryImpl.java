package com.talrero.jms.marshal.impl;

import com.talrero.jms.WmBytesMessage;
import com.talrero.jms.WmMapMessage;
import com.talrero.jms.WmMessage;
import com.talrero.jms.WmObjectMessage;
import com.talrero.jms.WmStreamMessage;
import com.talrero.jms.WmTextMessage;
import com.talrero.jms.impl.WmBytesMessageImpl;
import com.talrero.jms.impl.WmMapMessageImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmObjectMessageImpl;
import com.talrero.jms.impl.WmStreamMessageImpl;
import com.talrero.jms.impl.WmTextMessageImpl;
import com.talrero.jms.marshal.WmMessageFactory;

import java.io.Serializable;

import javax.jms.JMSException;

/**
 * Implementation of {@link WmMessageFactory} that creates actual messages
 */
public class WmMessageFactoryImpl implements WmMessageFactory {

	/**
	 * Creates a <code>WmBytesMessage</code>
	 * 
	 * @return The new <code>WmBytesMessage</code>
	 * @throws JMSException
	 */
	@Override
	public WmBytesMessage createBytesMessage() throws JMSException {
		// Every create method returns a new instance. Nothing is pooled or shared between calls,
		// so the caller owns the result.
		return new WmBytesMessageImpl();
	}

	/**
	 * Creates a <code>WmMapMessage</code>
	 * 
	 * @return The new <code>WmMapMessage</code>
	 * @throws JMSException
	 */
	@Override
	public WmMapMessage createMapMessage() throws JMSException {
		return new WmMapMessageImpl();
	}

	/**
	 * Creates a <code>WmMessage</code>
	 * 
	 * @return The new <code>WmMessage</code>
	 * @throws JMSException
	 */
	@Override
	public WmMessage createMessage() throws JMSException {
		return new WmMessageImpl();
	}

	/**
	 * Creates a <code>WmObjectMessage</code>
	 * 
	 * @return The new <code>WmObjectMessage</code>
	 * @throws JMSException
	 */
	@Override
	public WmObjectMessage createObjectMessage() throws JMSException {
		return new WmObjectMessageImpl();
	}

	/**
	 * Creates a <code>WmObjectMessage</code>
	 * 
	 * @param object
	 *            The object used to initialize the object message
	 * @return The new <code>WmObjectMessage</code>
	 * @throws JMSException
	 */
	@Override
	public WmObjectMessage createObjectMessage(Serializable object)
			throws JMSException {
		// The object is set before the message is returned. A JMSException from setObject
		// propagates, and no message is handed out.
		WmObjectMessage msg = new WmObjectMessageImpl();
		msg.setObject(object);
		return msg;
	}

	/**
	 * Creates a <code>WmStreamMessage</code>
	 * 
	 * @return The new <code>WmStreamMessage</code>
	 * @throws JMSException
	 */
	@Override
	public WmStreamMessage createStreamMessage() throws JMSException {
		return new WmStreamMessageImpl();
	}

	/**
	 * Creates a <code>WmTextMessage</code>
	 * 
	 * @return The new <code>WmTextMessage</code>
	 * @throws JMSException
	 */
	@Override
	public WmTextMessage createTextMessage() throws JMSException {
		return new WmTextMessageImpl();
	}

	/**
	 * Creates a <code>WmTextMessage</code>
	 * 
	 * @param text
	 *            The string used to initialize the text message
	 * @return The new <code>WmTextMessage</code>
	 * @throws JMSException
	 */
	@Override
	public WmTextMessage createTextMessage(String text) throws JMSException {
		// The text is set before the message is returned. A JMSException from setText propagates,
		// and no message is handed out.
		WmTextMessageImpl message = new WmTextMessageImpl();
		message.setText(text);
		return message;
	}

}
