package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * The WmQueue interface accesses a broker specific queue object.
 * The provider, platform, resource, and queue name identify the queue object.
 *
 *
 * @see javax.jms.Session#createQueue
 */
public interface WmQueue
  extends WmDestination,
          Queue
{
  /**
   * Returns the queue Territory name.
   *
   * @return the territory name, if any, or null if the queue is temporary
   * @exception JMSException if the operation fails
   */
  public String getTerritory()
  throws JMSException;

  /**
   * Returns the destination remote Broker name.
   *
   * @return the remote Broker name
   * @exception JMSException if the operation fails
   */
  public String getBroker()
  throws JMSException;

  /**
   * Returns the queue Local name, as it is known on this Broker.
   *
   * @return the local name
   * @exception JMSException if the operation fails
   */
  public String getLocalName()
  throws JMSException;
} // end interface WmQueue
