/*
 * Browses one queue across all sub-sessions of a cluster session by holding one sub-browser per
 * broker session. Nested cluster sessions are flattened, so their sub-browsers join this list. An
 * enumeration rebuilds the sub-browsers, begins one browse per sub-browser and records browse IDs
 * and exhausted flags in arrays kept on the outer browser. It then pulls one message at a time,
 * draining the lowest-index sub-browser first. Closing ends every unfinished browse and closes all
 * sub-browsers.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.impl.WmQueueBrowserImpl;
import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Queue;

public class WmClusterQueueBrowserImpl extends WmQueueBrowserImpl
{
    /**
     * Starts empty, so the first closeSubBrowsers call has nothing to close.
     */
    ArrayList<WmQueueBrowserImpl> subBrowsers = new ArrayList<WmQueueBrowserImpl>();
    /**
     * Index i of each array belongs to subBrowsers.get(i). Both arrays are replaced by every new
     * enumeration.
     */
    private boolean _exhausted[];
    private int _browseIDs[];
    
    /**
     * <b>Internal use only:</b> Create a new WmClusterQueueBrowserImpl.
	 * 
	 * @param queue queue whose messages should be browsed
	 * 
	 * @exception JMSException when browser cannot be created
     */
    WmClusterQueueBrowserImpl(WmSessionImpl session, WmQueueImpl queue) throws JMSException
    {
    	this (session, queue, null);
    }
    
    /**
     * <b>Internal use only:</b> Create a new WmClusterQueueBrowserImpl.
	 * 
	 * @param queue queue whose messages should be browsed
	 * @param selector only browse messages that match <code>selector</code>
	 * 
	 * @exception JMSException when browser cannot be created
     */
    WmClusterQueueBrowserImpl(WmSessionImpl session, WmQueueImpl queue, String selector) throws JMSException
    {
    	super (session);
		_destination = queue;
		_selector = selector;
		
		// Sub-browsers exist from construction on, so available can be called before any
		// enumeration.
		createSubBrowsers (queue, selector);
    }
    
    /**
     * @see javax.jms.QueueBrowser#available()
     */
    @Override
    public long available() throws JMSException
    {
    	long availableMsgs = 0;
    	// If the list is empty, it is rebuilt before counting.
    	if ( subBrowsers.isEmpty())
    		createSubBrowsers((WmQueueImpl)_destination, _selector);
    		
    	WmQueueBrowserImpl browser = null;
    	Iterator<WmQueueBrowserImpl> browsers = subBrowsers.iterator() ;
    	while (browsers.hasNext())
    	{
    		browser = browsers.next();
    		try
    		{
    			// Pauses 2 seconds before asking each broker, so three sub-browsers take about 6
    			// seconds. An interrupt during the pause is ignored and counting continues.
    			Thread.sleep(2000);
    		}
    		catch(InterruptedException e){
    			
    		}
    		availableMsgs = availableMsgs + browser.available();
    	}
    		
    	return availableMsgs;
    }
    
    private void createSubBrowsers(WmQueueImpl queue, String messageSelector) throws JMSException 
	{
    	if (_logApi)
			Log.logApi("---> ClusterQueueBrowse.createSubBrowsers() Queue:"+queue.getQueueName()+" MessageSelector:"+messageSelector);
    	// The session must be a WmClusterSessionImpl; its sub-sessions decide how many
    	// sub-browsers are built.
    	Vector<WmSessionImpl> subSessions = ((WmClusterSessionImpl) getSession()).getSubSessions();
		
		// End browse as existing sub Browsers must be closed and removed. A new set of sub Browsers will be started. 
    	closeSubBrowsers();
		
		// Create a new set of sub Browsers
    	subBrowsers = new ArrayList<WmQueueBrowserImpl>();
		Iterator<WmSessionImpl> sessionList = subSessions.iterator();
		while ( sessionList.hasNext() ) {
			WmSessionImpl sess = sessionList.next();
			if (sess instanceof WmClusterSessionImpl)
			{
				// A nested cluster session returns a cluster browser; only its sub-browsers are
				// kept, keeping the list flat.
				WmClusterQueueBrowserImpl q1 = (WmClusterQueueBrowserImpl)sess.createBrowser(queue, messageSelector);
				subBrowsers.addAll(q1.subBrowsers);
			}
			else
			{
			   subBrowsers.add((WmQueueBrowserImpl)sess.createBrowser(queue, messageSelector)); 
			}
		}
		if (_logApi)
			Log.logApi("<--- ClusterQueueBrowse.createSubBrowsers() Queue:"+queue.getQueueName()+" MessageSelector:"+messageSelector);
	}

    /**
     * @see javax.jms.QueueBrowser#getQueue()
     */
    @Override
    public Queue getQueue() throws JMSException
    {
        // Each accessor and getEnumeration refuse work after close with resource message "1213".
        if (_closed)
        {
            throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1213"));
        }
        
        return (Queue)_destination;
    }

    /**
     * @see javax.jms.QueueBrowser#getMessageSelector()
     */
    @Override
    public String getMessageSelector() throws JMSException
    {
        if (_closed)
        {
            throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1213"));
        }
        
        return _selector;
    }

   /**
    * @see javax.jms.QueueBrowser#getEnumeration()
    */
	@Override
    public Enumeration<WmMessageImpl> getEnumeration() throws JMSException
	{
        if (_closed)
        {
            throw new javax.jms.IllegalStateException(JMSResources.getMessage("10", "1213"));
        }

        // Each call builds a new enumeration, which closes and replaces the current sub-browsers
        // and browse arrays.
        return new MessageBrowser (this);
	}

   /**
    * @see com.talrero.jms.WmQueueBrowser#close(boolean, boolean)
    */
	@Override
    public void close(boolean force, boolean remove) throws JMSException
    {
        synchronized(this)
        {
        	// The _closed flag makes the sub-browser cleanup run once, but a forced close removes
        	// this browser from the session on every call.
        	if (! _closed)
        	{
        		_closed = true;
        		closeSubBrowsers();
        	}
        	if (force)
        		((WmClusterSessionImpl)_session).removeMessageConsumer(this);
         
        }
    }

	private void closeSubBrowsers()
	{
		for (int i=0; i<subBrowsers.size(); i++)
		{
			WmQueueBrowserImpl browser = subBrowsers.get(i);
			// A broker that fails here is logged, and the other sub-browsers are still closed.
			try
			{
				// Browses already ended on exhaustion are skipped, and nothing is ended before any
				// enumeration has begun.
				if (_browseIDs != null && !browser.isClosed() && !_exhausted[i])
					browser.end(_browseIDs[i]);
				if (!browser.isClosed())
					browser.close();
			}
			catch (JMSException e)
			{
				Log.error("ClusterQueueBrowser.closeSubBrowsers", e.getMessage());
			}
		}
	}
	
	

   /**
    * Internal Enumeration to browse the messages in the queue.
    */
		
	class MessageBrowser implements Enumeration<WmMessageImpl> 
	{
		/**
		 * Buffers at most one message, because the fetch loop stops after the first hit.
		 */
		private ArrayList<WmMessageImpl> _nextMessages;
		/**
		 * Counts consecutive "1233" retries and is reset only when a message is buffered.
		 */
		private int retryAttempts = 0;
		
		boolean _getNextMessage = true;
		MessageBrowser(WmClusterQueueBrowserImpl queueBrowser) throws JMSException
		{
			createSubBrowsers((WmQueueImpl)queueBrowser._destination, queueBrowser._selector);
			// The arrays are sized after the rebuild, so they match the new sub-browser list.
			_browseIDs = new int[subBrowsers.size()];
			_exhausted = new boolean[subBrowsers.size()];
			for (int i=0; i<subBrowsers.size(); i++)
			{
				_browseIDs[i] = subBrowsers.get(i).begin();
				_exhausted[i] = false;
			}
			_nextMessages = new ArrayList<WmMessageImpl>();
		}
		
	    /**
	     * @see java.util.Enumeration#hasMoreElements()
	     */
		public boolean hasMoreElements() 
		{
			if (_logApi)
				Log.logApi("---> ClusterQueueBrowse.hasMoreElements()");
			// A buffered message is returned without contacting any broker, so repeated calls do
			// not consume messages.
			if (_nextMessages.isEmpty()) {
               for (int i=0; i<subBrowsers.size(); i++) {
             	   WmQueueBrowserImpl subBrowser = null;
             	   subBrowser = (subBrowsers.get(i)); 
             	   if (! subBrowser.isClosed() &&  ! _exhausted[i])
             		   try
             		   {
	             		   WmMessageImpl msg = subBrowser.browse(_browseIDs[i]);
	             		   if (msg != null) {
	             			   _nextMessages.add(msg);
	             			   // Stopping here keeps draining from the lowest-index sub-browser
	             			   // before moving on.
	             			   break;
	             		   }
	             		   else {
	             			   // A null browse result marks the broker done, ends its browse and
	             			   // closes it, so later calls skip it.
	             			   _exhausted[i] = true;
	             			   subBrowser.end(_browseIDs[i]);
		           		       subBrowser.close();
	             		   }
             		   }
             		   catch(JMSException ex)
             		   {
             			   // The error is logged only on the last retry, not on each failure.
             			   if (retryAttempts == 29)
            			   {
            				   Log.error("ClusterQueueBrowser Enumeration.hasMoreElements", ex.getMessage());
                   		   }
             			   // Error "1233" is retried every 2 seconds, up to 30 attempts (about 60
             			   // seconds). After that, or on an interrupt, the method returns false.
             			   // Other errors skip this sub-browser for the current call without
             			   // marking it exhausted.
             			   if (ex.getErrorCode() != null && ex.getErrorCode().equals("1233"))
                		   {
             				   // Not connected: wait and retry the browse.
             				   if (retryAttempts < 30)
             				   {
             					   try {
	             					  Thread.sleep(2000); 
	             				   } catch (InterruptedException e) {
	             					   // Restores the interrupt flag so the caller can still see
	             					   // the interruption.
	             					   Thread.currentThread().interrupt();
	             					   Log.error("Exception while retrieving the ClusterQueueBrowser messages." , e);
	             					   return false;
	             				   }
	             					  
	             				   retryAttempts++;
	             					  
	         					   // The retry restarts the whole scan from the first sub-browser.
	         					   return hasMoreElements();
             				   }
             				   else
             				   {
             					   return false;
             				   }
                		   }
             		   }
               }
            }
			// Only a successful fetch clears the retry count; exhausting all brokers leaves it as
			// it was.
			if (_nextMessages.size() > 0)
				retryAttempts = 0;
			if (_logApi)
				Log.logApi("<--- ClusterQueueBrowse.hasMoreElements()");
			return _nextMessages.size() > 0;		
		}
		
	    /**
	     * @see java.util.Enumeration#nextElement()
	     */
		public WmMessageImpl nextElement() 
		{
			// With an empty sub-browser list this stays true and message "1204" is thrown.
			boolean closed = true;
			for (int i=0; i<subBrowsers.size(); i++) {
				closed = closed & subBrowsers.get(i).isClosed();
			}
			// Exhausted sub-browsers are closed, so once every broker is drained this check fires
			// first.
			if (closed) {
				throw new NoSuchElementException(JMSResources.getMessage("10", "1204"));
			}
			else {
				boolean exhausted = true;
				for (int i=0; i<subBrowsers.size(); i++) {
					exhausted = exhausted & _exhausted[i];
				}
				// hasMoreElements fills the buffer as a side effect, so nextElement works without
				// a prior hasMoreElements call.
				if (exhausted || !hasMoreElements())
					throw new NoSuchElementException(JMSResources.getMessage("10", "1232"));
			}
			if (_nextMessages.size() > 0)
			{
				// Messages come out in fetch order from the one-slot buffer.
				return _nextMessages.remove(0);
			}
			else
				throw new NoSuchElementException(JMSResources.getMessage("10", "1232"));
		}
	}
}
