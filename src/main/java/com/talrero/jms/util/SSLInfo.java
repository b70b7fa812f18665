/*
 * Mutable holder of SSL settings that is passed to the admin factory. Every field starts as null
 * except the encryption flag, and nothing here checks the values.
 */
package com.talrero.jms.util;

public class SSLInfo {

        private String _sslKeystore;
	private String _sslKeystoreType;
	private String _sslTruststore;
	private String _sslTruststoreType;
	private String _sslProvider;
	private String _sslPassword;
	private String _sslDn;
	
	/**
	 * Starts as true, so an SSLInfo built by JmsUtil.getAllBrokers without an explicit flag asks
	 * for encryption.
	 */
	private boolean _sslEncrypted = true;
	
	private String _sslCipherSuites;

	public SSLInfo() {
	}

	public String getSSLCipherSuites() {
		return _sslCipherSuites;
	}

	public void setSSLCipherSuites(String _sslCipherSuites) {
		this._sslCipherSuites = _sslCipherSuites;
	}

	public void setSSLKeystore(String _sslKeystore) {
		this._sslKeystore = _sslKeystore;
	}


	public String getSSLKeystore() {
		return _sslKeystore;
	}

	public String getSSLPassword() {
		return _sslPassword;
	}


	public void setSSLPassword(String sslPassword) {
		_sslPassword = sslPassword;
	}


	public String getSSLDN() {
		return _sslDn;
	}

	
	public void setSSLDN(String sslDn) {
		_sslDn = sslDn;
	}

	
	public String getSSLProvider() {
		return _sslProvider;
	}

	
	public void setSSLProvider(String sslProvider) {
		_sslProvider = sslProvider;
	}

	
	public String getSSLKeystoreType() {
		return _sslKeystoreType;
	}

	
	public void setSSLKeystoreType(String sslKeystoretype) {
		_sslKeystoreType = sslKeystoretype;
	}
	
	/**
	 * JmsUtil reads this to choose the factory variant: a non-null, non-empty truststore selects
	 * the truststore overload when basic auth is used.
	 */
	public void setSSLTruststore(String sslTruststore) {
		_sslTruststore=sslTruststore;
	}
	
	public String getSSLTruststore() {
		return _sslTruststore;
	}
	
	public void setSSLEncrypted(boolean sslEncrypted) {
		_sslEncrypted = sslEncrypted;
	}
	
	public boolean getSSLEncrypted() {
		return _sslEncrypted;
	}

	
	public void setSSLTruststoreType(String sslTruststoretype) {
		_sslTruststoreType = sslTruststoretype;
	}

	
	public String getSSLTruststoreType() {
		return _sslTruststoreType;
	}
	
}
