package com.talrero.jms.admin;

import com.talrero.jms.util.SSLInfo;

/**
 * JMS Admin Objects Factory - Used to creating other objects
 */

public class WmJMSAdminFactory {

	/**
	 * Default Constructor - Private to avoid instantiation.
	 */
	private WmJMSAdminFactory(){
		//Do Nothing.
	}
	/**
	 * Create WmJMSAdmin Object
	 * @param brokerHost host to which this object will connect, in the form of "host:port". 
	 * If port is not given, the default will be used.
	 * @param brokerName Name of the Broker in the broker(s) territory.
	 * @return WmJMSAdmin Object.
	 * @throws WmJMSAdminException
	 */
	public static WmJMSAdmin create(String brokerHost, String brokerName) throws WmJMSAdminException {
		// Client ID and client group are passed as null. No credentials or SSL settings are
		// supplied.
		return new WmJMSAdminImpl(brokerHost, brokerName, null, null);
	}
	
	/**
	 * Create WmJMSAdmin Object
	 * @param brokerHost host to which this object will connect, in the form of "host:port". 
	 * If port is not given, the default will be used.
	 * @param brokerName Name of the Broker in the broker(s) territory.
	 * @param clientID ClientID for this admin object.
	 * @param clientGroup ClientGroup to which this ID will belong.
	 * @return WmJMSAdmin Object.
	 * @throws WmJMSAdminException
	 */
	public static WmJMSAdmin create(String brokerHost, String brokerName, String clientID,
					   String clientGroup) throws WmJMSAdminException {
		// Client ID and client group go to the implementation unchanged. No credentials or SSL
		// settings are supplied.
		return new WmJMSAdminImpl(brokerHost, brokerName, clientID, clientGroup);
	}
	
	/**
	 * Create WmJMSAdmin Object
	 * @param brokerHost host to which this object will connect, in the form of "host:port". 
	 * If port is not given, the default will be used.
	 * @param brokerName Name of the Broker in the broker(s) territory.
	 * @param clientID ClientID for this admin object.
	 * @param clientGroup ClientGroup to which this ID will belong.
	 * @param sslKeystore Keystore to be used while connecting to the broker.
	 * @param sslTruststore Truststore to be used while creating the object.
	 * @param sslEncrypted Keystore file is encrypted or not. (True if encrypted else false)
	 * @param username Username to be used while creating this object.
	 * @param password Password of the user.
	 * @return WmJMSAdmin Object.
	 * @throws WmJMSAdminException
	 */
	public static WmJMSAdmin create(String brokerHost, String brokerName, String clientID, String clientGroup,
			String sslKeystore, String sslTruststore, boolean sslEncrypted, String username, String password) throws WmJMSAdminException {
		
		// All SSL settings are collected into one SSLInfo before the implementation is built. The
		// username goes in through setSSLDN and the password through setSSLPassword. There is no
		// separate plain username field on this path.
		SSLInfo sslinfo = new SSLInfo();
		sslinfo.setSSLDN(username);
		sslinfo.setSSLPassword(password);
		sslinfo.setSSLKeystore(sslKeystore);
		sslinfo.setSSLTruststore(sslTruststore);
		// Per the parameter description, this flag says whether the keystore file is encrypted.
		sslinfo.setSSLEncrypted(sslEncrypted);
		return new WmJMSAdminImpl(brokerHost, brokerName, clientID, clientGroup, sslinfo);
	}

	
	/**
	 * Create WmJMSAdmin Object
	 * @param brokerHost host to which this object will connect, in the form of "host:port". 
	 * If port is not given, the default will be used.
	 * @param brokerName Name of the Broker in the broker(s) territory.
	 * @param clientID ClientID for this admin object.
	 * @param clientGroup ClientGroup to which this ID will belong.
	 * @param username Username to be used while creating this object.
	 * @param password Password of the user.
	 * @return WmJMSAdmin Object.
	 * @throws WmJMSAdminException
	 */
	public static WmJMSAdmin create(java.lang.String brokerHost,
									java.lang.String brokerName,
									java.lang.String clientID,
									java.lang.String clientGroup,
									java.lang.String username,
									java.lang.String password) throws WmJMSAdminException {
		// The truststore is null and encryption is false. This is the plain username and password
		// path, and the eight-argument overload falls back to it when no truststore is given.
		return new WmJMSAdminImpl(brokerHost, brokerName, clientID, clientGroup, username, password, null, false);
	}

	/**
	 * Create WmJMSAdmin Object
	 * @param brokerHost host to which this object will connect, in the form of "host:port". 
	 * If port is not given, the default will be used.
	 * @param brokerName Name of the Broker in the broker(s) territory.
	 * @param clientID ClientID for this admin object.
	 * @param clientGroup ClientGroup to which this ID will belong.
	 * @param sslinfo Security Information.
	 * @return WmJMSAdmin Object.
	 * @throws WmJMSAdminException
	 */
	public static WmJMSAdmin create(java.lang.String brokerHost, java.lang.String brokerName, java.lang.String clientID,
			java.lang.String clientGroup,SSLInfo sslinfo) throws WmJMSAdminException {
		return new WmJMSAdminImpl(brokerHost, brokerName, clientID, clientGroup, sslinfo);
	}
	
	
	/**
	 * Create WmJMSAdmin Object
	 * @param brokerHost host to which this object will connect, in the form of "host:port". 
	 * If port is not given, the default will be used.
	 * @param brokerName Name of the Broker in the broker(s) territory.
	 * @param clientID ClientID for this admin object.
	 * @param clientGroup ClientGroup to which this ID will belong.
	 * @param username Username to be used while creating this object.
	 * @param password Password of the user.
	 * @param truststoreFile Truststore file to be used while connecting to the broker.
	 * @param encryptedFlag Encrypted or not.
	 * @return WmJMSAdmin Object.
	 * @throws WmJMSAdminException
	 */
	public static WmJMSAdmin create(java.lang.String brokerHost,
			java.lang.String brokerName,
			java.lang.String clientID,
			java.lang.String clientGroup,
			java.lang.String username,
			java.lang.String password,
			java.lang.String truststoreFile,
			boolean encryptedFlag) throws WmJMSAdminException {

		// Null is tested before length(), so length() is never called on null. Both null and ""
		// count as no truststore.
		if (truststoreFile == null || truststoreFile.length() == 0){
			// On this path encryptedFlag is dropped, because the six-argument overload always
			// passes false.
			return WmJMSAdminFactory.create(brokerHost,brokerName,clientID,clientGroup,username,password);
		}
		// The truststore path and encryptedFlag reach the implementation only when the path is
		// non-empty.
		return new WmJMSAdminImpl(brokerHost, brokerName, clientID, clientGroup, username, password, truststoreFile, encryptedFlag);
	}
}
