/*
 * A connection bound to exactly one broker URL. The constructor requires username and password to
 * be given together, takes the WmJMSConfig defaults when both are null, stores the URL as a
 * one-element broker list and then initializes the connection. closeConnection sets the
 * cluster-close flag before closing.
 */
package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.protocol.BrokerURL;
import com.talrero.jms.resources.JMSResources;

import java.util.ArrayList;

import javax.jms.JMSException;

public class WmClusterConnectionWorker extends WmConnectionImpl implements Runnable
{

	private String					brokerURL				= null;

	// CONSTRUCTOR
	protected WmClusterConnectionWorker(WmConnectionFactoryImpl factory, String username, 
									String password,
									String accessLabelHint,
									String  brokerURL) 
	throws JMSException
	{
		// Either mismatch throws, each with its own resource message.
		if (username == null  &&  password != null) 
		{
			throw new JMSException(JMSResources.getMessage("10","5101"));
		}	
		if (username != null  &&  password == null) 
		{
			throw new JMSException(JMSResources.getMessage("10","5102"));
		}
		_factory		= factory;
		// Only both-set or both-null reaches here, so the defaults replace both values or neither.
		_username		= (username != null) ? username : WmJMSConfig.getUsername();
		_password		= (password != null) ? password : WmJMSConfig.getPassword();
		_accessLabelHint= accessLabelHint;
		this.brokerURL	= brokerURL;
		
		// The broker list holds only this one URL.
		ArrayList<BrokerURL> urls = new ArrayList<BrokerURL>(1);
		urls.add(new BrokerURL(brokerURL));
		_brokerURLs		= urls; 	
		// Cleared here; closeConnection sets it just before close.
		_closeClusterConnection     = false;		
		
		initConnection(false);
		
	}

	// IMPLEMENTS RUNNABLE
	public void run()
	{
		boolean running = false;
		while(running)
		{
			synchronized ( this )
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					if(_logApi){
						Log.logApi("---> ClusterConnectionWorker.run(): Got a thread error."+e.getMessage());
					}
				}
			}
		}	
	}


	protected void closeConnection() throws JMSException{
		// Set before close() so closing sees this as a cluster connection close.
		_closeClusterConnection = true;
		close();	
	}


	public String getBrokerURL()
	{
		return brokerURL;
	}

}
