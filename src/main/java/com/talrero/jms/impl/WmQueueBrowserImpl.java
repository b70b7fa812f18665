package com.talrero.jms.impl;

import com.talrero.jms.WmQueueBrowser;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Queue;

public class WmQueueBrowserImpl extends WmQueueReceiverImpl implements WmQueueBrowser {
	
    /**
	 * Constructor for WmQueueBrowserImpl without a selector
	 * @param session : reference to the session that created this message consumer
	 * @param queue : object describing the destination from which the messages are being consumed.
	 * @throws JMSException
	 */
	protected WmQueueBrowserImpl(WmSessionImpl session, WmQueueImpl queue)
    	throws JMSException
    {
	this(session, queue, null);
    }

    /**
     * Constructs a QueueBrowser for the session, given queue and selector
     *
     * @param session the session
     * @param queue The queue being browsed.
     * @param selector Any message selector expression that will be used
     *      by this browser.
     *
     * @exception javax.jms.JMSException
     *      Invalid message selector string.
     */
    protected WmQueueBrowserImpl(WmSessionImpl session, WmQueueImpl queue, String selector)
	throws JMSException
    {
	super(session, queue, selector);
    }
    
    /**
     * Protected constructor for restricted objects.
     * @param session : reference to the session that created this message consumer
     */
    protected WmQueueBrowserImpl(
		WmSessionImpl session) {
    	super(session);
    }

    /**
     * Gets the queue associated with the consumer
     * 
     * @return The queue.
     */
    public Queue getQueue()
	throws JMSException
    {
	if (_closed) {
	    throw new javax.jms.IllegalStateException(JMSResources.getMessage(
									   "10", "1213"));
	}
	return (Queue)_destination;
    }
    
    /**
     * Gets the selector
     * 
     * @return The message selector.
     */
    public String getMessageSelector()
	throws JMSException
    {
	if (_closed) {
	    throw new javax.jms.IllegalStateException(JMSResources.getMessage(
									   "10", "1213"));
	}
	return _selector;
    }

    public Enumeration<WmMessageImpl> getEnumeration()
	throws JMSException
    {
	if (_closed) {
	    throw new javax.jms.IllegalStateException(JMSResources.getMessage(
									   "10", "1213"));
	}
	return new MessageBrowser(this);
    }

    public int begin() throws JMSException
    {
	int browseID = _protocolHandler.beginBrowse(_sessionID, _destination.getName());
	if (_filter.length() > 0) {
	    _protocolHandler.setBrowseFilter(_sessionID, _destination.getName(), 
					     browseID, _filter);
	}
	return browseID;
    }
    
    public void end(int browseID) throws JMSException
    {
	_protocolHandler.endBrowse(_sessionID, _destination.getName(), browseID);
    }
    
    public WmMessageImpl browse(int browseID) throws JMSException
    {
	return _protocolHandler.browse(_sessionID,  _destination.getName(), 
				       browseID);
    }
    
    public boolean isClosed()
    {
	return _closed;
    }
    
    //--------------------------------------------------------------------------------------------------
    // Inner class
    //--------------------------------------------------------------------------------------------------
    /**
     * Class to support the Browser functionality with an enumeration interface.
     * It retries the browse up to 10 times (with a Thread.sleep())
     * when browsing fails with error code 1233.
     */
    class MessageBrowser implements Enumeration<WmMessageImpl>
    {
	private WmQueueBrowserImpl _queueBrowser;
	private WmMessageImpl _nextMessage;
	private boolean _exhausted;
	private int _browseID;
	private int retryAttempts = 0;
	private int maxAttempts = 10;
	private int timeout = 2000;
	
	MessageBrowser(WmQueueBrowserImpl queueBrowser) throws JMSException
	{
	    _queueBrowser = queueBrowser;
	    _browseID = _queueBrowser.begin();
	}
	
	/**
	 * One-shot test to see if there is another element;
	 * returns false when the browse is complete. 
	 * It attempts to browse for a max of 10 times(with a thread.sleep())
	 */
	@Override
	public boolean hasMoreElements() {
		
		if (_nextMessage == null && !_queueBrowser._closed && !_exhausted) {
			try {

				_nextMessage = _queueBrowser.browse(_browseID);
				if (_nextMessage == null) {
					_exhausted = true;
					_queueBrowser.end(_browseID);
				}

			} catch (JMSException ex) {

				/**
				 * Retry browse. If max number of browse attempts has been
				 * reached, or the error cannot be retried, write an error
				 * message and end the browse
				 */
				boolean retryable = ex.getErrorCode() != null ? ex.getErrorCode().equals("1233") : false;
				if (retryAttempts == maxAttempts || !retryable) {
					Log.error(
							JMSResources.getMessage(
									"10", "1235"),
							ex.getMessage());
					stopBrowse();
				}
				/**
				 * If the error code is 1233, retry after a pause;
				 * once the retries are used up, return false
				 */
				if(retryable){
					if (retryAttempts < maxAttempts) {
						try {
							Thread.sleep(timeout);
						} catch (InterruptedException e) {
							Log.error(JMSResources.getMessage(
									"10", "1236"), e);
							stopBrowse();
							// restored after the browse is ended, which waits for a reply
							Thread.currentThread().interrupt();
							return false;
						}
						retryAttempts++;

						return hasMoreElements();
					} else {
						return false;
					}
				}
			}
		}
		
		return _nextMessage != null;
	}
	
	private void stopBrowse() {
		_exhausted = true;
		try {
			_queueBrowser.end(_browseID);
		} catch (JMSException e) {
			Log.error(JMSResources.getMessage("10", "1235"), e.getMessage());
		}
	}

	/**
	 * Gives the next element in the enumeration.
	 */
	@Override
	public WmMessageImpl nextElement()
	{
	    if (_queueBrowser._closed) {
		throw new NoSuchElementException(JMSResources.getMessage(
									 "10", "1204"));
	    }
	    if (!_exhausted && hasMoreElements()) {
		WmMessageImpl next = _nextMessage;
		_nextMessage = null;
		return next;
	    }
	    else {
		throw new 
		    NoSuchElementException(JMSResources.getMessage(
									 "10", "1232"));
	    }
	}
    }
}
