package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * A <CODE>WmQueueSender</CODE> extends the <CODE>javax.jms.QueueSender</CODE> and
 * <CODE>com.talrero.jms.WmMessageProducer</CODE> interfaces with
 * webMethods specific queue operations.
 * 
 * @see javax.jms.QueueSender
 *
 */
public interface WmQueueSender
  extends WmMessageProducer,
          QueueSender
{
  /**
   * Sends a set of messages to a queue with a new message id,
   * using the producer's delivery mode, time to live and priority.
   * <p>
   *
   * If message timestamp generation is disabled, timestamps are not
   * added to the messages. All sent messages are assigned
   * a new message identity, and all other header fields are
   * set according to the getDeliveryMode, WmDeliveryMode.getPriority,
   * and WmDeliveryMode.getTimeToLive methods.
   * <p>
   *
   * If message destination transport is disabled, only a default destination value,
   * equal to the provider address, is sent.
   *
   * @param queue - the Queue to send the messages to.
   * @param messages - an array of Message
   *
   * @see #send(Message[],int,int,long)
   *
   * @exception JMSException error sending the message.
   * @exception NullPointerException if a null value is inserted.
   * @exception InvalidDestinationException if destination is specified
   * and does not match the destination that has been set on the producer
   * when the producer was created, or if the producer has been closed.
   * */
  public void send(Queue queue, Message[] messages)
    throws JMSException;

  /**
   * Sends a set of messages to a queue with a new message id,
   * where the delivery mode, time to live and priority are overridden with the
   * specified values.
   * <p>
   *
   * If message timestamp generation is disabled, timestamps are not
   * added to the message. All sent messages are assigned
   * a new message identity, and all other header fields are
   * set according to the getDeliveryMode, WmDeliveryMode.getPriority,
   * and WmDeliveryMode.getTimeToLive methods.
   * <p>
   *
   * <ul>
   *  <li>Message identity is generated.</li>
   *  <li>Message timestamp is generated.</li>
   *  <li>Deliverymode is overrided with the argument.</li>
   *  <li>Priority is overrided with the argument.</li>
   *  <li>TimetoLive is overrided with the argument.</li>
   * </ul>
   *
   * @param queue - the Queue to send the messages to.
   * @param messages - an array of Message.
   * @param deliveryMode - the delivery mode for the message
   *                         (see WmDeliveryMode). Valid values are:
   *                         <UL>
   *                           <LI> WmDeliveryMode.PERSISTENT <LI>
   *                           WmDeliveryMode.NON_PERSISTENT
   *                           <LI> WmDeliveryMode.DEFAULT
   *                         </UL>
   * @param priority - (0..9), or WmDeliveryMode.PRIORITY_DEFAULT
   * @param timeToLive - -1, or 0..n, or WmDeliveryMode.TIMETOLIVE_DEFAULT
   *
   * @see javax.jms.DeliveryMode
   *
   * @exception JMSException error sending the message.
   * @exception NullPointerException if a null value is inserted.
   * @exception InvalidDestinationException if destination is specified
   * and does not match the destination that has been set on the producer
   * when the producer was created, or if the producer has been closed.
   * */

  public void send(Queue queue, Message[] messages,
		   int deliveryMode, int priority, long timeToLive)
    throws JMSException;
} // end interface WmQueueSender
