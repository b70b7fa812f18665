package com.talrero.jms;

import javax.jms.JMSException;

/**
 * The WmTemporaryDestination interface allows temporary destinations
 * to be deleted.
 *
 * Async exceptions are sent to the client's error handler.
 *
 * <p>
 *
 * @see com.talrero.jms.WmQueue
 * @see com.talrero.jms.WmTopic
 *
 * @see javax.jms.TemporaryQueue
 * @see javax.jms.TemporaryTopic
 * @see javax.jms.ExceptionListener
 *
 */
public interface WmTemporaryDestination
{
  /**
   * The TEMP_TOPIC_EVENT_TYPE is the event type associated
   * with temporary topics.
   *
   * The value of the String is "JMS::Temporary::Topic".
   */
  public static final String TEMP_TOPIC_EVENT_TYPE = "JMS::Temporary::Topic";

  /**
   * The TEMP_QUEUE_EVENT_TYPE is the event type associated
   * with temporary queues.
   * The value of the String is "JMS::Temporary::Queue".
   */
  public static final String TEMP_QUEUE_EVENT_TYPE = "JMS::Temporary::Queue";

  /**
   * Sets the event type associated with the temporary destination.
   *
   * @param eventType - the event type string.
   */
  public void setEventType (String eventType)
    throws JMSException;

  /**
   * Deletes a temporary destination.
   *
   * <p>
   *
   * Marks the temporary destination for deletion.  When the reference
   * count on the destination goes to zero, it is deleted.  The operation
   * will be delayed until the destination reference count reaches zero.
   * </p>
   */
  public void delete()
    throws JMSException;

  /**
   * Returns true if the temporary destination is marked for deletion,
   * false otherwise.
   */
  public boolean isDeleted();

  /**
   * Increments the reference count of the temporary destination.
   */
  public void incrementRefCount();

  /**
   * Decrements the reference count of the temporary destination.
   */
  public void decrementRefCount();
}
