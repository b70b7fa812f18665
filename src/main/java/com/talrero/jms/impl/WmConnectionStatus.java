/*
 * Tracks which broker URLs and which composite connection-factory URLs are up or down; each state
 * method moves a URL into one copy-on-write list and out of its opposite. A status may have a
 * parent, where it is identified by clusterConnectionId. As a child, it marks its cluster inactive
 * in the parent when its last active broker goes down, and active while any broker is up. Broker
 * changes go to listeners of both the child and the parent. Exception-listener events climb to the
 * status with no parent, whose connection delivers them.
 */
package com.talrero.jms.impl;

import com.talrero.jms.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;

public class WmConnectionStatus {
	private CopyOnWriteArrayList<String> _activeBrokers = new CopyOnWriteArrayList<String>();
	private CopyOnWriteArrayList<String> _inActiveBrokers = new CopyOnWriteArrayList<String>();
	private CopyOnWriteArrayList<String> _activeCompositeCFs = new CopyOnWriteArrayList<String>();
	private CopyOnWriteArrayList<String> _inActiveCompositeCFs = new CopyOnWriteArrayList<String>();
	/**
	 * Read once at construction, so later changes to API logging do not affect this instance.
	 */
	protected boolean _logApi = Log.isApiLoggable();
	protected WmConnectionStatus parentConnectionStatus = null;
	/**
	 * Key under which this status's cluster appears in the parent's composite-factory lists.
	 */
	private String clusterConnectionId;
	/**
	 * Plain list guarded by this object's monitor; registerListener adds under it and the broker
	 * methods copy it under it.
	 */
	private List<WmConnectionStatusListener> _listeners = new ArrayList<WmConnectionStatusListener>();
	private final WmConnectionImpl _connection;
	
	public WmConnectionStatus(WmConnectionImpl con) {
		_connection = con;
	}
	
	/**
	 * When invokeExceptionListener is true, the event is reported through the parent chain before
	 * any list changes.
	 */
	public void setBrokerInActive(String brokerURL, boolean invokeExceptionListener)
	{
		if (invokeExceptionListener)
		{
			// create a dummy exception
			JMSException jmsException = new JMSException("Broker on the url "+ brokerURL +" went down." , "4008");
			invokeExceptionListener(jmsException);
		}			
		if (!_inActiveBrokers.contains(brokerURL))
		{
			_inActiveBrokers.add(brokerURL);
		}
		if (_activeBrokers.contains(brokerURL))
		{
			_activeBrokers.remove(brokerURL);
		}	
		
		// With brokers A and B active, A going down leaves [B] and the parent is untouched. B
		// going down then leaves [], and the parent marks this cluster inactive, passing false so
		// no second exception event is raised.
		if (parentConnectionStatus != null) {
			/*Set the clusters in active, only when all
			the brokers in cluster are down.*/
			if(_activeBrokers.size() == 0) {
				this.parentConnectionStatus.setCompositeCFInActive(this.clusterConnectionId, false);
			}
		}
		
		if (_logApi)
			Log.logApi("---> Cluster Connection. Broker:" + brokerURL + " added to the inactive brokers list.");
		
		//Construct array of listeners field
		WmConnectionStatusListener[] listeners = null;
		// Listeners are copied under the lock and called outside it, so callbacks do not run while
		// the monitor is held, and a registration during a callback does not disturb the
		// iteration.
		synchronized (this) {
			if (!_listeners.isEmpty()) {
				listeners = _listeners.toArray(new WmConnectionStatusListener[_listeners.size()]);
			}
		}
		
		//Invoke all listeners with the removed brokerURL
		if (listeners != null)
		{
		    for (WmConnectionStatusListener listener : listeners) {
		    	// An exception from one of this status's own listeners propagates to the caller
		    	// and skips the rest, whereas each parent listener below is guarded and its error
		    	// logged.
		    	listener.removeBroker(brokerURL);
		    }
		}
		//If parent connection status is present get all listeners of parent connection and invoke
		listeners = null;
		if (this.parentConnectionStatus != null)
		{
			// Locks the parent, matching the monitor the parent's registerListener holds.
			synchronized (parentConnectionStatus) {
				if (!parentConnectionStatus._listeners.isEmpty()) {
					listeners = parentConnectionStatus._listeners.toArray(new WmConnectionStatusListener[parentConnectionStatus._listeners.size()]);
				}
			}
			
			if (listeners != null)
			{
			    for (WmConnectionStatusListener listener : listeners) {
			    	try {
			    		listener.removeBroker(brokerURL);			    		
			    	}catch(Exception e) {
			    		Log.error(e.getMessage());
			    	}
			    }
			}
			
		}		
	}
	
	public void setBrokerActive(String brokerURL, boolean invokeExceptionListener)
	{
		if (invokeExceptionListener)
		{
			// create a dummy exception
			JMSException jmsException = new JMSException("Broker on the url "+ brokerURL +" came up." , "4008");
			invokeExceptionListener(jmsException);
		}		
		if (!_activeBrokers.contains(brokerURL))
		{
			_activeBrokers.add(brokerURL);
		}
		if (_inActiveBrokers.contains(brokerURL))
		{
			_inActiveBrokers.remove(brokerURL);
		}
		
		// One active broker is enough: the first broker to come up in a fully inactive cluster
		// reactivates it in the parent.
		if (parentConnectionStatus != null) {
			/*Set the clusters in active, only when we have active brokers
			in that cluster*/
			if(_activeBrokers.size() != 0) {
				this.parentConnectionStatus.setCompositeCFActive(this.clusterConnectionId, false);
			}
		}				
		if(_logApi)
			Log.logApi("---> Cluster Connection. Broker:" + brokerURL + " added to the active brokers list.");
		
		//Construct array of listeners field
		WmConnectionStatusListener[] listeners = null;
		synchronized (this) {
			if (!_listeners.isEmpty()) {
				listeners = _listeners.toArray(new WmConnectionStatusListener[_listeners.size()]);
			}
		}				
		//Invoke all listeners on active status with updated brokerURL
		if (listeners != null)
		{
		    for (WmConnectionStatusListener listener : listeners) {
		    	listener.addBroker(brokerURL);
		    }
		}
		//If parent connection status is present get all listeners of parent connection and invoke
		listeners = null;
		if (this.parentConnectionStatus != null)
		{
			synchronized (parentConnectionStatus) {
				if (!parentConnectionStatus._listeners.isEmpty()) {
					listeners = parentConnectionStatus._listeners.toArray(new WmConnectionStatusListener[parentConnectionStatus._listeners.size()]);
				}
			}
			
			if (listeners != null)
			{
			    for (WmConnectionStatusListener listener : listeners) {
			    	try {
			    		listener.addBroker(brokerURL);			    		
			    	}catch(Exception e) {
			    		Log.error(e.getMessage());
			    	}
			    }
			}
			
		}		
	}
	
	/**
	 * Getters return the live lists. The setters replace them, after which the state methods act
	 * on the new lists.
	 */
	public CopyOnWriteArrayList<String> getActiveBrokers() {
		return _activeBrokers;
	}

	public void setActiveBrokers(CopyOnWriteArrayList<String> brokers) {
		this._activeBrokers = brokers;
	}
	
	public CopyOnWriteArrayList<String> getInActiveBrokers() {
		return _inActiveBrokers;
	}
	
	public void setInActiveBrokers(CopyOnWriteArrayList<String> inActiveBrokers) {
		this._inActiveBrokers = inActiveBrokers;
	}
	
	public CopyOnWriteArrayList<String> getActiveCompositeCFs() {
		return _activeCompositeCFs;
	}

	public void setActiveCompositeCFs(CopyOnWriteArrayList<String> factories) {
		this._activeCompositeCFs = factories;
	}
	
	
	public CopyOnWriteArrayList<String> getInActiveCompositeCFs() {
		return _inActiveCompositeCFs;
	}

	public void setInActiveCompositeCFs(CopyOnWriteArrayList<String> factories) {
		this._inActiveCompositeCFs = factories;
	}
	
	/**
	 * Unlike the broker methods, factory state changes notify no listeners and are not passed to a
	 * parent.
	 */
	public void setCompositeCFInActive(String factoryURL, boolean invokeExceptionListener)
	{
		if (invokeExceptionListener)
		{
			// create a dummy exception
			JMSException jmsException = new JMSException("Cluster on the factory url " + factoryURL + " went down.", "4008");
			invokeExceptionListener(jmsException);
		}		
		if (!_inActiveCompositeCFs.contains(factoryURL))
		{
			_inActiveCompositeCFs.add(factoryURL);
		}
		if (_activeCompositeCFs.contains(factoryURL))
		{
			_activeCompositeCFs.remove(factoryURL);
		}		
		if(_logApi)
			Log.logApi("---> Cluster Connection. Connection Factory:" + factoryURL + " added to the inactive brokers list.");
	}
	
	public void setCompositeCFActive(String factoryURL, boolean invokeExceptionListener)
	{
		if (invokeExceptionListener)
		{
			// create a dummy exception
			JMSException jmsException = new JMSException("Cluster on the factory url " + factoryURL + " came up.", "4008");
			invokeExceptionListener(jmsException);
		}				
		if (!_activeCompositeCFs.contains(factoryURL))
		{
			_activeCompositeCFs.add(factoryURL);
		}
		if (_inActiveCompositeCFs.contains(factoryURL))
		{
			_inActiveCompositeCFs.remove(factoryURL);
		}		
		if(_logApi)
			Log.logApi("---> Cluster Connection. Connection Factory::" + factoryURL + " added to the active brokers list.");
	}
	
	public void setClusterConnectionId(String clusterConnectionId) {
		this.clusterConnectionId = clusterConnectionId;		
	}
	
	public String getClusterConnectionId() {
		return this.clusterConnectionId;		
	}
	
	public WmConnectionStatus getParentConnectionStatus() {
		return parentConnectionStatus;
	}

	public void setParentConnectionStatus(
			WmConnectionStatus parentConnectionStatus) {
		this.parentConnectionStatus = parentConnectionStatus;
	}
	
	public boolean isBrokerActive(String brokerURL)
	{
		return _activeBrokers.contains(brokerURL);
	}	
	
	public void registerListener(WmConnectionStatusListener listener) {
		synchronized (this) {
			this._listeners.add(listener);
		}	
	}
	
	/**
	 * Recurses up the parent chain; only the root's connection is used, so the root must be built
	 * with a non-null connection.
	 */
	private void invokeExceptionListener(JMSException exception) {
		if (parentConnectionStatus == null) {
			_connection.invokeExceptionListener(exception);
		}
		
		else {
			parentConnectionStatus.invokeExceptionListener(exception);
		}
	}
	
	
}
