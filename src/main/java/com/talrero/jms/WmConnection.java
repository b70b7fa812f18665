package com.talrero.jms;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * A Connection encapsulates an open connection with a JMS provider.
 *
 */
public interface WmConnection
	extends Connection {
	/**
	 * Encryption level codes; 0 means no encryption.
	 */
	static final int ENCRYPT_LEVEL_NO_ENCRYPTION = 0;
	static final int ENCRYPT_LEVEL_US_EXPORT = 1;

	// LEVEL_ENCRYPTION is a synonym for LEVEL_US_DOMESTIC
	static final int ENCRYPT_LEVEL_US_DOMESTIC = 2;
	/**
	 * Equals ENCRYPT_LEVEL_US_DOMESTIC (2), so code that checks one also matches the other, and a
	 * switch cannot list both as separate cases.
	 */
	static final int ENCRYPT_LEVEL_ENCRYPTION = ENCRYPT_LEVEL_US_DOMESTIC;

	/**
	 * Get a factory object that was used to create this instance.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public ConnectionFactory getFactory()
		throws JMSException;

	/**
	 * Get the name of the data source, as specified by WmConnectionFactory.setBrokerName
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getBroker()
		throws JMSException;

	/**
	 * Get the territory identification string for the connection.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public String getTerritory()
		throws JMSException;

	/**
	 * Get the level (strength) of the SSL encryption (if any) used for this connection.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public int getSSLEncryptionLevel()
		throws JMSException;

	/**
	 * Get the server certificate used to identify the server at the peer end of
	 * this connection.
	 *
	 * @throws  JMSException if an internal error occurs
	 *
	 * @return a Properties object that holds the certificate information
	 */
	public Properties getSSLServerCertificate()
		throws JMSException;

	/**
	 * Ping the server to which this Connection instance is connected.
	 *
	 * @throws  JMSException if an internal error occurs
	 */
	public void ping()
		throws JMSException;

	/**
	 * Get the set of labels identifying this connection.
	 *
	 * @throws JMSException if an internal error occurs
	 */
	public short[] getAccessLabel()
		throws JMSException;

};
