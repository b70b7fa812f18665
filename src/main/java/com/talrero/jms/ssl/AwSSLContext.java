package com.talrero.jms.ssl;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

/**
 * An initialized SSLContext with the stores it was made from, the cipher suites to enable and
 * the DN of the client certificate.
 */
public class AwSSLContext {

	private SSLContext _sslContext;
	private KeyStore _keystoreInstance;
	private KeyStore _truststoreInstance;
	private String _cipherSuites;

	/**
	 * Subject DN of the client certificate, null without a keystore
	 */
	private String _dn;

	/**
	 * @param SSLContext sslContext
	 * @param KeyStore   keystoreInstance null without a keystore
	 * @param KeyStore   truststoreInstance
	 * @param String     cipherSuites
	 * @throws RuntimeException if the keystore holds no certificate
	 */
	AwSSLContext(SSLContext sslContext, KeyStore keystoreInstance, KeyStore truststoreInstance, String cipherSuites) {
		_sslContext = sslContext;
		_keystoreInstance = keystoreInstance;
		_truststoreInstance = truststoreInstance;
		_cipherSuites = cipherSuites;
		if (keystoreInstance != null) {
			_dn = ((X509Certificate) AwSSLUtil.getCert(keystoreInstance)).getSubjectDN().getName();
		}
	}

	public String getDN() {
		return _dn;
	}

	KeyStore getKeystoreInstance() {
		return _keystoreInstance;
	}

	KeyStore getTruststoreInstance() {
		return _truststoreInstance;
	}

	SSLContext getSSLContext() {
		return _sslContext;
	}

	String getCipherSuites() {
		return _cipherSuites;
	}
}
