/*
 * Chooses and builds the transport for a broker connection, and keeps a process-wide record of
 * broker hosts whose recent connect attempts failed. create returns a plain TCP link unless SSL
 * material is present. In that case it first fills in the truststore and store types from
 * configuration and from the connection's factory, then builds an SSL link. checkConnect and
 * addFailingBrokerHost share the static failingBrokerHosts map under its own lock. LinkSsl records
 * a failure after a failed open, and later connects to the same host rethrow that exception until
 * it expires. Subclasses implement the abstract transport calls and can apply configured socket
 * options through applyJMSConfigParams.
 */
package com.talrero.jms.protocol.link;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.protocol.BrokerURL;
import com.talrero.jms.util.SSLInfo;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

//--------------------------------------------------------------------------
/**
 * <code>Link</code> is the abstract base class for socket connections.
 * It defines the interfaces that should be provided by any link implementation.
 * 
 */
//--------------------------------------------------------------------------
public
abstract class Link
{
	public static final int ENCRYPT_LEVEL_NO_ENCRYPTION = 0;
	public static final int ENCRYPT_LEVEL_US_EXPORT = 1;
	public static final int ENCRYPT_LEVEL_US_DOMESTIC = 2;
	/**
	 * Shares the value 2 with ENCRYPT_LEVEL_US_DOMESTIC, so a comparison against either constant
	 * matches the same level; LinkSsl reports this value whenever encryption was requested.
	 */
	public static final int ENCRYPT_LEVEL_ENCRYPTION = 2;

	public static final String SSL_PROVIDER_SPYRUS = "Spyrus";
	public static final String SSL_PROVIDER_ENTRUST = "Entrust";
	
	//////////////////////////////////////////////////////////////////////////
	// data members

	// broker host -> [expire time (Long), last connect exception]
	static HashMap<String, ArrayList<Object>> failingBrokerHosts = new HashMap<String, ArrayList<Object>>();
	
	/**
	 * Read once when the class loads, so every log call below follows the API logging state at
	 * that moment.
	 */
	protected static boolean _logApi = Log.isApiLoggable();
	
	//////////////////////////////////////////////////////////////////////////
	// create method
	public static
	Link create(Connection connection,
		SSLInfo sslinfo)
		throws JMSException
	{
		if (_logApi)
		{
			Log.logApi("---> Link create: creating the Link for Broker");		
		}
		// create an SSL or TCP link type depending on the SSL parameters
		if (sslinfo.getSSLTruststore() == null &&
			(sslinfo.getSSLPassword() == null ||
			 sslinfo.getSSLKeystore() == null))
		{
			if (_logApi)
			{
				Log.logApi("---> Link create: creating LinkTcp for Broker");
			}
			// Reached only when there is no truststore and either the password or the keystore is
			// missing; for example, a keystore with no password and no truststore still yields a
			// TCP link.
			return new LinkTcp();
		}
		else
		{
			// The same sslinfo object is updated in place and returned, so the caller's instance
			// also sees the filled-in truststore and store types.
			sslinfo = populateSSLInfo(connection,sslinfo);
			if (_logApi)
			{
				Log.logApi("---> Link create: creating LinkSSL for Broker");
			}
			// The cast requires connection to be a WmConnectionImpl or null; with null, the SSL
			// link has no connection to mark as SSL-enabled.
			return new LinkSsl(sslinfo,(WmConnectionImpl) connection);
		}
	}

	public static void checkConnect(BrokerURL url)
					throws JMSException
	{
		String brokerHost = url.getBrokerHost();
		// Locking the map keeps this read-then-remove ordered against addFailingBrokerHost calls
		// from other threads.
		synchronized (failingBrokerHosts) 
		{
			ArrayList<Object> value = failingBrokerHosts.get(brokerHost);
			if (value != null)
			{
				Long expireTime = (Long)value.get(0);
				// The stored time is absolute; while now is at or before it, the exact exception
				// recorded by the failed attempt is rethrown instead of trying the socket again.
				// Example: stored 10500 with now 10500 still throws, while 10501 falls through.
				if (System.currentTimeMillis() <= expireTime.longValue())
				{
					throw (JMSException)value.get(1);
				}
				if (_logApi)
				{
					Log.logApi("---> Link checkConnect: removing expired: " + brokerHost);
				}
				// Expired entries are removed lazily, on the next check for that host.
				failingBrokerHosts.remove(brokerHost);
			}
		}
	}
	
	public static void addFailingBrokerHost(BrokerURL url, long expireTime, JMSException exception)
	{
		String brokerHost = url.getBrokerHost();
		synchronized (failingBrokerHosts) 
		{
			ArrayList<Object> value = new ArrayList<Object>();
			// expireTime is a duration, not an instant: it is added to the current time. Example:
			// a duration of 3000 ms recorded at 10000 blocks the host until 13000.
			value.add(new Long(System.currentTimeMillis() + expireTime));
			value.add(exception);
			if (_logApi)
			{
				Log.logApi("---> Link checkConnect: adding failing broker host: " + brokerHost);
			}
			// A newer failure replaces any existing entry for the host.
			failingBrokerHosts.put(brokerHost, value);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// public methods the interface defined by the protocol

	public
	abstract
	void connect(BrokerURL url)
		throws JMSException;


	public
	abstract
	void disconnect()
		throws JMSException;


	public
	abstract
	void destroy()
		throws JMSException;


	public
	abstract
	int recv(byte[] buf, int offset, int length)
		throws JMSException, IOException;
	
	public
	abstract
	void send(byte[] data, int offset, int length)
		throws JMSException, IOException;

	public
	abstract
	void flush()
		throws JMSException, IOException;

	public
	abstract
	int getEncryptionLevel()
		throws JMSException;

	public
	abstract
	Properties getServerCertificate()
		throws JMSException;

	//////////////////////////////////////////////////////////////////////////
	// private methods

	private static
	SSLInfo populateSSLInfo(Connection connection,SSLInfo sslinfo)
		throws JMSException
	{
		String truststore = WmJMSConfig.getSSLTruststore();
		String truststoreType = WmJMSConfig.getSSLTruststoreType();
		String keystoreType = WmJMSConfig.getSSLKeystoreType();

		if(connection != null)
		{
			ConnectionFactory cf = ((WmConnectionImpl) connection).getFactory();
			String truststoreCF = ((WmConnectionFactoryImpl)cf).getSSLTruststore();
			// Each non-null factory setting overrides the global configuration value; a null
			// factory setting keeps the configuration value.
			truststore = truststoreCF == null ? truststore: truststoreCF;
			String keystoreTypeCF = ((WmConnectionFactoryImpl)cf).getSSLKeystoreType();
			keystoreType = keystoreTypeCF == null ? keystoreType: keystoreTypeCF;
			String truststoreTypeCF = ((WmConnectionFactoryImpl)cf).getSSLTruststoreType();
			truststoreType = truststoreTypeCF == null ? truststoreType: truststoreTypeCF;
		}

		// A resolved truststore replaces the one sslinfo carried; if neither source has one,
		// sslinfo keeps its own.
		if(truststore != null)
			sslinfo.setSSLTruststore(truststore);

		if(keystoreType != null)
			sslinfo.setSSLKeystoreType(keystoreType);
		else
		{
			// With no explicit keystore type, the configured provider picks the default: Entrust
			// when the provider name matches ignoring case, otherwise pkcs12. The same provider
			// test decides which SSL implementation LinkSsl loads.
			String provider = WmJMSConfig.getSSLProvider();
			// see if the provider is specified in the configuration
			if (provider != null && provider.equalsIgnoreCase(SSL_PROVIDER_ENTRUST))
				sslinfo.setSSLKeystoreType(SSL_PROVIDER_ENTRUST);
			else
				sslinfo.setSSLKeystoreType("pkcs12");
		}

		if(truststoreType != null)
			sslinfo.setSSLTruststoreType(truststoreType);
		else
			sslinfo.setSSLTruststoreType("jks");
		return sslinfo;
	}
	
	protected
	void applyJMSConfigParams(Socket socket)
		throws SocketException
	{
		// A null socket is a no-op; a SocketException from any setter propagates and leaves the
		// later options unapplied.
		if(socket != null)
		{
			int sendSize = WmJMSConfig.getSocketSendBufferSize();
			int recvSize = WmJMSConfig.getSocketRecvBufferSize();
			boolean tcpNoDelay = WmJMSConfig.getSocketTcpNoDelay();
			boolean linger = WmJMSConfig.getSocketLinger();
			int lingerTimeout = WmJMSConfig.getSocketLingerTimeout();
			boolean socketKeepAliveEnabled = WmJMSConfig.getSocketKeepAliveEnabled();
			socket.setTcpNoDelay(tcpNoDelay);
			socket.setSoLinger(linger, lingerTimeout);
			socket.setReceiveBufferSize(recvSize);
			socket.setSendBufferSize(sendSize);
			socket.setKeepAlive(socketKeepAliveEnabled);
		}
	}
}
