package com.talrero.jms.ssl;

import javax.net.ssl.SSLContext;

/**
 * The SSL plug-in for the Entrust provider. Only the context differs from AwSSLJSSE: it is made
 * by AwSSLEntrustUtil from the IAIK_JSSE provider and the Entrust key store. Sockets, I/O and the
 * certificate checks are the same JSSE and AwSSLUtil calls in both.
 */
public class AwSSLEntrust extends AwSSLJSSE {

	/**
	 * Shared util; getting it here registers the providers, so a failure to do so shows when
	 * LinkSsl creates this plug-in (5059).
	 */
	private AwSSLEntrustUtil _util = AwSSLEntrustUtil.getInstance();

	public AwSSLContext createContext(String keystore, String truststore, String keystoreType,
			String truststoreType, String cipherSuites, String password) throws RuntimeException {

		// The util is shared and keeps the stores of its latest call, so they are read back under
		// its lock. Without a keystore file it keeps the previous call's keystore, which is not ours.
		synchronized (_util) {
			SSLContext sslContext = _util.createSslContext(keystore, truststore, keystoreType, truststoreType,
					password);
			return new AwSSLContext(sslContext, (keystore != null) ? _util.getKeystoreInstance() : null,
					_util.getTruststoreInstance(), cipherSuites);
		}
	}
}
