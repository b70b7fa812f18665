/*
 * Provides an SSL link whose socket work is delegated to an AwSSL implementation loaded by class
 * name: Entrust when configured, JSSE otherwise. connect must run before send, recv or
 * getServerCertificate. It builds the SSL context from the stored store settings, checks the
 * client identity and certificate when a keystore is set, and derives the SSL port from the broker
 * URL. It then consults the shared failing-host record, opens the socket and checks the server
 * certificate's validity period. disconnect closes the socket and destroy releases the context;
 * connect calls destroy on any JMSException raised once the context exists. Provider error strings
 * are mapped to JMSExceptions carrying resource message codes.
 */
package com.talrero.jms.protocol.link;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.protocol.BrokerURL;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.ssl.AwSSL;
import com.talrero.jms.ssl.AwSSLCertificate;
import com.talrero.jms.ssl.AwSSLContext;
import com.talrero.jms.ssl.AwSSLEntrust;
import com.talrero.jms.ssl.AwSSLJSSE;
import com.talrero.jms.ssl.AwSSLSocketInfo;
import com.talrero.jms.util.SSLInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

//--------------------------------------------------------------------------
/**
 * <code>LinkSsl</code> provides an SSL link implementation
 * 
 */
//--------------------------------------------------------------------------
public
class LinkSsl extends Link
{
	//////////////////////////////////////////////////////////////////////////
	// data members

	// interface to low level SSL sockets
	private AwSSL _ssl;
	
	/**
	 * Compared as a distinguished name against the DN in the SSL context when a keystore is used;
	 * the SSLInfo constructor fills it from the SSL DN.
	 */
	private String _username;
	/**
	 * A password without a keystore makes createSslContext fail.
	 */
	private String _password;
	private String _keystore;
	private String _truststore;
	private String _keystoreType;
	private String _truststoreType;
	private String _cipherSuites;
	/**
	 * When false, connect adds bit 4 to _sockType and getEncryptionLevel reports no encryption.
	 */
	private boolean _encryption;

	/**
	 * Created at the start of each connect and set to null by destroy.
	 */
	private AwSSLContext _sslContext;
	
	/**
	 * Assigned only by openSocket, so it is null until a connect reaches the socket open.
	 */
	private AwSSLSocketInfo _sock;
	/**
	 * Bit flags passed to createClientSocket: they start at 1, and connect ORs in 2 when a
	 * keystore is present and 4 when encryption is off. Nothing clears them, so bits set by one
	 * connect remain for the next.
	 */
	private int _sockType = 1;

	/**
	 * Shared by all instances. A constructor that loads the non-JSSE provider clears it, and
	 * nothing here sets it back. connect() chooses the class _ssl is cast to from _ssl itself.
	 */
	private static boolean isJSSEprovider = true;
	
	/**
	 * Stays null when the link is built without a connection; connect then skips marking it
	 * SSL-enabled.
	 */
	private WmConnectionImpl _connection = null;

	/**
	 * Evaluated once per instance at construction; it gates the debug and cipher-suite logging.
	 */
	private boolean _isLoggable = Log.isLoggable(6, Log.Level.DEBUG);
	
	//////////////////////////////////////////////////////////////////////////
	// constructor
	public
	LinkSsl(String username,
		String password,
		String keystore,
		String keystoretype,
		String truststore,
		String truststoretype,
		String ciphersuites,
		boolean encryption)
		throws JMSException
	{
		// protocol stuff
		_username = username;
		_password = password;
		_keystore = keystore;
		_keystoreType = keystoretype;
		_truststore = truststore;
		_truststoreType = truststoretype;
		_cipherSuites = ciphersuites;
		_encryption = encryption;
		
		// check to see which provider should be loaded
		String provider = WmJMSConfig.getSSLProvider();
		// see if the provider is specified in the configuration
		if (provider != null && provider.equalsIgnoreCase(SSL_PROVIDER_ENTRUST))
		{
			// try and load Entrust, this may fail if an exception is thrown
			_ssl = loadSsl("com.talrero.jms.ssl.AwSSLEntrust");
			isJSSEprovider = false;
		}
		else
			// the default will always be to load JSSE
			_ssl = loadSsl("com.talrero.jms.ssl.AwSSLJSSE");
	}
	

	public
	LinkSsl(SSLInfo sslinfo)
		throws JMSException
	{
		this(sslinfo,null);
	}

	public
	LinkSsl(SSLInfo sslinfo,
		   WmConnectionImpl connection)
		throws JMSException
	{
		// Maps the SSL DN to _username; every other setting passes straight to the main
		// constructor, which loads the provider.
		this(sslinfo.getSSLDN(),
		     sslinfo.getSSLPassword(),
		     sslinfo.getSSLKeystore(),
		     sslinfo.getSSLKeystoreType(),
		     sslinfo.getSSLTruststore(),
		     sslinfo.getSSLTruststoreType(),
		     sslinfo.getSSLCipherSuites(),
		     sslinfo.getSSLEncrypted());
		if(connection != null)
			_connection = connection;
	}

	//////////////////////////////////////////////////////////////////////////
	// public methods defined by parent interface Link

	public
	void
	connect(BrokerURL url)
		throws JMSException
	{
		// Called outside the try, so a context failure is thrown directly and destroy is not run.
		_sslContext = createSslContext();
		
		try			
		{
			if (_keystore != null)
			{
				_sockType |= 2;
				// Identity is checked first, then the certificate dates, then the provider's own
				// check; any failure aborts before a socket is opened.
				validateUserName(_sslContext);
				validateSslClientCertificate(_sslContext);
				
				try
				{
					if(_ssl instanceof AwSSLJSSE)
						((AwSSLJSSE)_ssl).validateSslClientCertificate(_sslContext);
					else
						((AwSSLEntrust)_ssl).validateSslClientCertificate(_sslContext);
				}
				catch (RuntimeException ex)
				{
					// The provider's RuntimeException is replaced by a 5065 security exception,
					// without linking the original.
					throw new JMSSecurityException(JMSResources.getMessage("10",
																		   "5065"),
												   "5065");
				}
			}
			
			// if we don't ask for encryption then set the socket type to NOENCR
			if (!_encryption)
				_sockType |= 4;
			
			// Example: a broker URL port of 8849 becomes 8847 when a keystore set bit 2, and 8848
			// otherwise.
			int port = url.getPort();
				
			// if we requested client authentication then we need to adjust
			// our port number
			if ((_sockType & 2) == 2)
				port -= 2;
			else
				port--;
			
			// Check if the broker had very recently failed to connect
			// so that we can fail fast
			checkConnect(url);
			
			//open secure connection
			long startTime = System.currentTimeMillis();
			try
			{
				openSocket(url.getHost(),port);
			}
			catch(JMSException e)
			{
				// Mark the broker host as failing and 
				// throw the broker exception
				long endTime = System.currentTimeMillis();
				// The failure is recorded for as long as the open took, and not at all when it
				// failed within the same millisecond. Example: an open failing after 2500 ms
				// blocks the host for the next 2500 ms.
				if(endTime > startTime)
				{
					addFailingBrokerHost(url, (endTime - startTime), e);
				}

				throw e;
			}
			
			// validate the server certificate's validity period
			try
			{
				validateSslServerCertificate(_sock);
			}
			catch(JMSException e)
			{
				// The socket is open at this point, so it is closed before the outer catch
				// releases the context.
				disconnect();
				throw e;
			}
			
			if(_connection != null)
				_connection.setSSLEnabled(true);
		}
		catch(JMSException ex)
		{
			// Every JMSException from the steps above, including those already followed by
			// disconnect, releases the context before it is rethrown.
			destroy();
			throw ex;
		}
	}


	public
	void
	disconnect()
		throws JMSException
	{
		if(_ssl != null)
		{
			try
			{
				// Any exception from closing is discarded, so disconnect reports no failures;
				// _sock keeps its value.
				_ssl.closeSocket(_sock);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public
	void
	destroy()
		throws JMSException
	{
		if(_ssl != null && _sslContext != null)
		{
			try
			{
				_ssl.destroyContext(_sslContext);
			}
			catch (Exception e)
			{
			}
			finally
			{
				// Clearing in finally makes a second destroy a no-op, even when the provider
				// threw.
				_sslContext = null;
			}
		}
	}

	public
	void
	send(byte[] data, int offset, int length)
		throws RuntimeException
	{

		// The provider writes whole arrays, so a slice is copied out first. Example: offset 4 and
		// length 10 on a 64-byte buffer sends a new 10-byte array; offset 0 with the full length
		// sends data itself.
		if (offset != 0 || length != data.length)
		{
		    byte [] tempdata = new byte[length];
		    System.arraycopy(data,offset,tempdata,0,length);
		    data = tempdata;
		}

		// The override declares no checked exceptions, so this write can only fail with unchecked
		// ones; it needs _sock from a prior connect.
		_ssl.write(_sock, data);
	}

	/**
	 * No flush is needed.
	 */
	public
	void
	flush()
	{
	}
		
	public
	int
	recv(byte[] buf, int offset, int length)
		throws JMSException
	{
		int len = -1;

		// When the socket info reports a client socket handle, the provider returns a fresh array
		// that is copied into buf at offset, and a null result gives -1. Otherwise the provider
		// reads straight into buf.
		if (_sock.getClientSocket() != -1)
		{
			byte[] tempbuf = _ssl.read(_sock,offset,length);
			if (tempbuf != null)
			{
				System.arraycopy(tempbuf,0,buf,offset,tempbuf.length);
				len = tempbuf.length;
			}
			return len;
		}
		else
			return _ssl.read(_sock,buf,offset,length);
	}

	public
	int getEncryptionLevel()
		throws JMSException
	{
		// Derived from the requested encryption flag, giving 2 or 0.
		return _encryption ?
			ENCRYPT_LEVEL_ENCRYPTION :
			ENCRYPT_LEVEL_NO_ENCRYPTION;
	}

	public
	Properties getServerCertificate()
		throws JMSException
	{
		if (_ssl == null)
			return null;
		
		Properties props = new Properties();
		// Requires a prior connect, since _sock is set by openSocket; when there is no
		// certificate, an empty Properties is returned.
		AwSSLCertificate cert = _sock.getCertificate();
		if (cert != null)
		{
			props.setProperty("subjectDn", cert.getServerDn());
			props.setProperty("issuerDn", cert.getIssuerDn());
			props.setProperty("status", cert.getStatus());
			props.setProperty("serialNumber", cert.getSerial());
			// Certificate times are in seconds and are scaled by 1000 to the milliseconds Date
			// expects.
			props.setProperty("beginDate", new Date(cert.getBeginDate() * 1000).toString());
			props.setProperty("endDate", new Date(cert.getEndDate() * 1000).toString());
		}
		return props;
	}

	//////////////////////////////////////////////////////////////////////////
	// private methods

	private
	void openSocket(String host, int port)
		throws JMSException
	{
		try
		{
			_sock = _ssl.createClientSocket(_sslContext,
										_sockType,
										host,
										port,
										1,
										_encryption);
			// Logs the negotiated cipher suite only when debug logging at level 6 was enabled at
			// construction.
			if(_isLoggable)
				Log.info("SSL session Cipher Suites : " + 
					_sock.getSSLSocket().getSession().getCipherSuite());
			applyJMSConfigParams(_sock.getSSLSocket());
		}
		catch(IOException ex)
		{
		    // Closes whatever was opened, then wraps the IOException as code 4011 with host:port
		    // and its message.
		    disconnect();
		    Object [] args = {host + ":" + port, ex.getMessage()};
		    JMSException jmsEx = new JMSException(JMSResources.getMessage("10",
									      "4011",
									      args),"4011");
		    jmsEx.setLinkedException(ex);
		    throw jmsEx;
		}
		catch (RuntimeException ex)
		{
			JMSException jmsEx = null;
			// The provider reports errors through the exception message, compared here by exact
			// string; unmatched messages fall through to 4011. Unlike the IOException path, this
			// path does not call disconnect.
			String aws_err = ex.getMessage();
			if (aws_err.equals("-12"))
			{
			    jmsEx = new JMSException(JMSResources.getMessage("10",
					             "4009",
					             host + ":" + port),"4009");
			}
			else
			if (aws_err.equals("-27"))
			{
			    // This branch reads the cause's message, so the provider's exception must carry a
			    // cause in this case.
			    jmsEx = new JMSSecurityException(JMSResources.getMessage("10",
										 "5057",
										 host + ":" + port + "; Error: " + ex.getCause().getMessage()),"5057");
			}
			else
			if (aws_err.equals("-6"))
			{
			    jmsEx = new JMSSecurityException(JMSResources.getMessage("10",
										 "5058",
										 host + ":" + port),"5058");
			}
			else
			if (aws_err.equals("-33"))
			{
			    jmsEx = new JMSSecurityException(JMSResources.getMessage("10",
										 "5070"),"5070");
			}
			else
			if (aws_err.equals("24") ||
				aws_err.equals("63"))
			{
			    jmsEx = new JMSException(JMSResources.getMessage("10",
										 "4010",
										 host + ":" + port),"4010");
			}
			else
			{
				Object [] args = {host + ":" + port, ex.getMessage()};
				jmsEx = new JMSException(JMSResources.getMessage("10",
										 "4011",
										 args),"4011");
			}
			// Each mapped exception links the provider's original.
			jmsEx.setLinkedException(ex);
			throw jmsEx;
		}
	}


	private
	AwSSL loadSsl(String classname)
		throws JMSException
	{
		// Ensure library is loaded
		try
		{
			// Any failure here is ignored and loading goes on.
			InetAddress.getByName("localhost");
		}
		catch (Exception ex)
		{
		}
	
		// Now that the library is (hopefully) loaded, create the object
		try
		{
			// The named class needs a no-argument constructor and must implement AwSSL; a failed
			// cast is caught below as an Exception.
			Class sslPlugIn = Class.forName(classname);
			return (AwSSL) sslPlugIn.newInstance();
	
		}
		catch (Error err)
		{
		    // An Error becomes code 5059 without a linked exception, since setLinkedException
		    // accepts only an Exception.
		    throw new JMSSecurityException(JMSResources.getMessage("10",
											  "5059",
											  err.toString()));
		}
		catch (Exception ex)
		{
		    JMSException jmsEx = new JMSSecurityException(JMSResources.getMessage("10",
											  "5059",
											  ex.toString()));
		    jmsEx.setLinkedException(ex);
		    throw jmsEx;
		}
	}

	private
	AwSSLContext createSslContext()
		throws JMSException
	{
		// If we didn't get a truststore then we might have a problem
		if (_truststore == null)
		    throw new JMSSecurityException(JMSResources.getMessage("10",
									   "5103"),
						   "5103");
		
		// we requested client certificate authentication but didn't
		// find a keystore, this is a problem
		if ((_password != null) && _keystore == null)
		    throw new JMSSecurityException(JMSResources.getMessage("10",
									   "5062"),
						   "5062");
	
		AwSSLContext context = null;
	
		try
		{
			context =
				_ssl.createContext(_keystore,
					 _truststore ,
					 _keystoreType,
								 _truststoreType,
					 _cipherSuites,
					 _password);
			// This JMSSecurityException is checked, so it passes the RuntimeException handler
			// below unchanged.
			if (context  == null)
			    throw new JMSSecurityException(JMSResources.getMessage("10",
										   "5064",
										   ""),
							   "5064");
			return context;
		}
		catch (RuntimeException ex)
		{
			JMSException jmsEx = null;
			String aws_err = ex.getMessage();
	    	// Unlike openSocket, these tests use contains and run in order, so a message holding
	    	// several codes maps to the first one listed; -45 reports the truststore, the others
	    	// the keystore.
	    	if (aws_err.contains("-41"))
	    	    jmsEx = new JMSSecurityException(JMSResources.getMessage("10",
									     "5060",
									     _keystore),"5060");
	    	else
	    	if (aws_err.contains("-42"))
	    	    jmsEx = new JMSSecurityException(JMSResources.getMessage("10",
									     "5061",
									     _keystore),"5061"); 
	    	else
	    	if (aws_err.contains("-44"))
	    	    jmsEx = new JMSSecurityException(JMSResources.getMessage("10",
									     "5063",
									     _keystore),"5063");
	    	else
	    	if (aws_err.contains("-45"))
	    	    jmsEx = new JMSSecurityException(JMSResources.getMessage("10",
									     "5072",
									     _truststore),"5072");
	    	else
	    	    jmsEx = new JMSSecurityException(JMSResources.getMessage("10",
										     "5064",
										     aws_err),"5064");
	    	jmsEx.setLinkedException(ex);
	    	throw jmsEx;
		}
	}

	private
	void validateSslClientCertificate(AwSSLContext context)
		throws JMSException
	{
		AwSSLCertificate certificate = null;
	
		try
		{
		    certificate = _ssl.getCertificate(context);
		    if (certificate == null)
			throw new JMSSecurityException(JMSResources.getMessage("10",
									   "5060"),
							"5060");
		    // Calculate Date Durations by getting current time
		    long begintime = certificate.getBeginDate() * 1000L;
		    // Seconds are widened to milliseconds with a long multiply. Example: a begin of 100 s
		    // gives 100000 ms, and the check fails when now is below that or past the end.
		    long endtime   = certificate.getEndDate()   * 1000L;
		    long currenttime = System.currentTimeMillis();
		    
		    // If currenttime is before begintime or if its after endtime
		    // we are out of date, so exception out with a message...
		    if (begintime > currenttime ||
			    endtime   <  currenttime)
			throw new JMSSecurityException(JMSResources.getMessage("10",
										   "5065"),
							"5065");
		}
		catch (RuntimeException ex)
		{
			// Only unchecked exceptions reach here and become 5061; the 5060 and 5065 exceptions
			// thrown above are checked and pass through.
			JMSException jmsEx  = null;
	    	jmsEx = new JMSSecurityException(JMSResources.getMessage("10",
										 "5061"),"5061");
	    	jmsEx.setLinkedException(ex);
	    	throw jmsEx;
		}
	}

	private
	void validateUserName(AwSSLContext context)
		throws JMSException
	{
		// With no user name there is nothing to compare, and the check passes.
		if(_username != null)
		{
			LdapName n1 = null;
			LdapName n2 = null;
			boolean illegalArgument = false;
	
			try
			{
				if (_isLoggable)
				{
					Log.debug(6,"LinkSsl:validateUserName()  _username " +  _username);
					if (context != null)
					{
						Log.debug(6,"LinkSsl:validateUserName(), Getting DN from context");
						Log.debug(6,"LinkSsl:validateUserName() dn" +  (context.getDN() != null ? context.getDN() : " empty "));
					}
					else
						Log.debug(6,"LinkSsl:validateUserName() Context empty context");
				}
				// Both the configured name and the context's DN must parse as LDAP names; any
				// exception while parsing or reading the DN counts as a mismatch.
				n1 =  new LdapName(_username);
				n2 =  new LdapName(context.getDN());
			}
			catch(IllegalArgumentException ex)
			{
				illegalArgument = true;
			}
			catch(Exception e)
			{
				illegalArgument = true;
			}
			if (_isLoggable)
				Log.debug(6,"LinkSsl:validateUserName() illegalArgument " + illegalArgument);
	
			if(illegalArgument || !equalX500Names(n1, n2))
				throw new JMSSecurityException(JMSResources.getMessage("10",
										       "5066", _username),"5066");
		}
	}

	private
	boolean equalX500Names(LdapName x1, LdapName x2)
	{
		// A name that failed to parse arrives as null and never matches.
		if(x1 == null || x2 == null)
		{
			return false;
		}
		if (_isLoggable)
		{
			Log.debug(6,"LinkSsl:equalX500Names() LdapName X1 " + x1);
			Log.debug(6,"LinkSsl:equalX500Names() LdapName X2 " + x2);
		}
		List<Rdn> rdn1 = x1.getRdns();
		List<Rdn> rdn2 = x2.getRdns();
		if (_isLoggable)
		{
			Log.debug(6,"LinkSsl:equalX500Names() LdapName rdn1.size() " + rdn1.size());
			Log.debug(6,"LinkSsl:equalX500Names() LdapName rdn2.size() " + rdn2.size());
		}
	
		// The comparison ignores RDN order: the counts must be equal and each RDN of the first
		// name must appear in the second. Example: CN=a,O=b matches O=b,CN=a.
		if(rdn1.size() != rdn2.size())
		{
			return false;
		}
	
		for(int i = 0; i < rdn1.size(); i++)
		{
			if(!rdn2.contains(rdn1.get(i)))
				return false;
		}
		return true;
	}

	private void validateSslServerCertificate(AwSSLSocketInfo sock) throws JMSException 
	{
	    // A socket with no certificate passes; otherwise the same seconds-to-milliseconds window
	    // test as for the client certificate applies, failing with 5071.
	    AwSSLCertificate cert = sock.getCertificate();

	    if (cert != null) 
	    {
				// Calculate Date Durations by getting current time
				long begintime = cert.getBeginDate() * 1000L;
				long endtime   = cert.getEndDate()   * 1000L;
				long currenttime = System.currentTimeMillis();

				// If currenttime is before begintime or if its after endtime
				// we are out of date, so exception out with a message...
				if (begintime > currenttime || endtime   <  currenttime)
				{
					throw new JMSSecurityException(JMSResources.getMessage("10", "5071"), "5071");
				}
	    }
	}

	public String toString() {
		// The password is left out of the description.
		StringBuffer sb = new StringBuffer();
		sb.append("Keystore:" + _keystore);
		sb.append(" ");
		sb.append("Keystore type:" + _keystoreType);
		sb.append(" ");
		sb.append("Truststore:" + _truststore);
		sb.append(" ");
		sb.append("Truststore type:" + _truststoreType);
		sb.append(" ");
		sb.append("User Name:" + _username);
		sb.append(" ");
		sb.append("Encryption:" + _encryption);
		sb.append(" ");
		sb.append("CipherSuites:" + _cipherSuites);
		return sb.toString();
	}
}
