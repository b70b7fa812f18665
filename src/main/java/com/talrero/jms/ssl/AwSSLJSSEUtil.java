package com.talrero.jms.ssl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Same contract as AwSSLEntrustUtil but built on the default JSSE providers and with no shared
 * instance. Each object keeps the arguments and stores of its latest createSslContext call.
 */
public final class AwSSLJSSEUtil {

	/**
	 * Keystore password
	 */
	private String _password;

	/**
	 * Keystore filename
	 */
	private String _keystore;

	/**
	 * Keystore type
	 */
	private String _keystoreType;

	/**
	 * Truststore filename
	 */
	private String _truststore;

	/**
	 * Truststore type
	 */
	private String _truststoreType;

	/**
	 * Keystore instance
	 */
	private KeyStore _keystoreInstance = null;

	/**
	 * Truststore instance
	 */
	private KeyStore _truststoreInstance = null;

	/**
	 * open a socket with the given SSLContext
	 * 
	 * @param SSLContext sslContext
	 * @param String     host
	 * @param int        port
	 * @param String     cipherSuites
	 * @param boolean    encryption
	 * @param int        sockType
	 * @return SSLSocket
	 * 
	 */
	public static SSLSocket openSocket(SSLContext sslContext, String host, int port, String cipherSuites,
			boolean encryption, int sockType) throws RuntimeException {

		SSLConnectionCreator creator = new SSLConnectionCreator();
		return creator.createSocket(sslContext, host, port, cipherSuites, encryption, sockType);
	}

	/**
	 * validate the SSL Client Certificate in keystore instance
	 * 
	 * @param KeyStore keystoreInstance
	 * 
	 * @throws RuntimeException
	 */
	public static void validateSslClientCertificate(KeyStore keystoreInstance) throws RuntimeException {

		AwSSLUtil.validateSslClientCertificate(keystoreInstance);
	}

	/**
	 * get the list of DN's from the keystore instance
	 * 
	 * @param KeyStore keystoreInstance
	 * @return String[]
	 * @throws RuntimeException
	 */
	public static String[] getDnList(KeyStore keystoreInstance) throws RuntimeException {

		return AwSSLUtil.getDnList(keystoreInstance);
	}

	/**
	 * returns the SSL client Certificate in keystore instance
	 * 
	 * @param KeyStore keystoreInstance
	 * @return Certificate
	 * @throws RuntimeException
	 */
	public static Certificate getCert(KeyStore keystoreInstance) throws RuntimeException {

		return AwSSLUtil.getCert(keystoreInstance);
	}

	/**
	 * Return the certificate containing the DN in keystore.
	 * 
	 * @param AwSSLContext context
	 * @param String       dn
	 * @return AwSSLCertificate
	 * @throws RuntimeException
	 */

	public static AwSSLCertificate getCertificateForDn(AwSSLContext context, String dn) throws RuntimeException {

		return AwSSLUtil.getCertificateForDn(context, dn);
	}

	/** Return the list of trusted root that is trusted by application
	 * @param  AwSSLContext context
	 * @return String[] The list of trusted roots
	 */
	public static String[] getTRList(AwSSLContext context) {

		return AwSSLUtil.getTRList(context);
	}

	/**
	 * Returns a new, empty certificate; the socket is not inspected.
	 * 
	 * @param AwSSLSocketInfo socket
	 * @return AwSSLCertificate
	 * @throws Exception
	 */
	public static AwSSLCertificate getOtherPartysCertificate(AwSSLSocketInfo socket) throws Exception {
		return new AwSSLCertificate();
	}

	/**
	 * Return true if DN is found in keystore
	 * 
	 * @param AwSSLContext context
	 * @param String       dn
	 * @return boolean
	 * @throws RuntimeException
	 */
	public static boolean isDnAvailable(AwSSLContext context, String dn) throws RuntimeException {

		// Unlike the Entrust variant, the DN lookup is delegated to AwSSLUtil.
		return AwSSLUtil.isDnAvailable(context, dn);
	}

	/**
	 * Creates SSLContext based on the certificate keyfile and trustfile
	 * 
	 * @param keyfile       string
	 * @param trustfile     string
	 * @param keystoreType  string
	 * @param truststoreType string
	 * @param password      string
	 * 
	 * @return SSLContext
	 */

	public SSLContext createSslContext(String keyfile, String trustfile, String keystoreType, String truststoreType,
			String password) {

		_keystore = keyfile;
		_truststore = trustfile;
		_keystoreType = keystoreType;
		_truststoreType = truststoreType;
		_password = password;
		SSLContext context = null;
		TrustManagerFactory tmf;
		KeyManagerFactory kmFactory;

		try {
			try {
				// Protocols are tried newest first from whichever installed provider supplies
				// them; only an SSLv3 failure propagates, wrapped in RuntimeException.
				context = SSLContext.getInstance("TLSv1.3");
			} catch (NoSuchAlgorithmException e) {
			}
			if (context == null) {
				try {
					context = SSLContext.getInstance("TLSv1.2");
				} catch (NoSuchAlgorithmException e) {
				}
			}
			if (context == null) {
				try {
					context = SSLContext.getInstance("TLSv1.1");
				} catch (NoSuchAlgorithmException e) {
				}
			}
			if (context == null) {
				try {
					context = SSLContext.getInstance("TLSv1");
				} catch (NoSuchAlgorithmException e) {
				}
			}
			if (context == null) {
				try {
					context = SSLContext.getInstance("SSLv3");
				} catch (NoSuchAlgorithmException e) {
					throw e;
				}
			}

			// Only a null type is defaulted, to "pkcs12"; a given type is used unchanged.
			if (_keystoreType == null) {
				_keystoreType = "pkcs12";
			}

			kmFactory = null;

			// If a keystore file was supplied we need to create keystore. It's
			// okay if it's not supplied, it may be possible that only truststore
			// is needed.

			if (_keystore != null) {
				// Without a keystore no key managers are given to init, so no client certificate
				// can be offered.
				kmFactory = initKeyStore();
			}

			// The truststore is always loaded, so a trust file path is required.
			tmf = initTrustStore();

			// A null SecureRandom makes SSLContext use its default source of randomness.
			context.init((kmFactory != null) ? kmFactory.getKeyManagers() : null, tmf.getTrustManagers(), null);

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return context;
	}

	/**
	 * Creates keystore based on keystore file
	 * 
	 * @throws RuntimeException
	 */

	private KeyManagerFactory initKeyStore() throws RuntimeException {

		KeyManagerFactory kmf = null;
		FileInputStream inputStream = null;

		try {
			// Error codes: -41 keystore file missing, -44 key or password not recoverable
			// (KeyStore.load reports a wrong password as an IOException caused by
			// UnrecoverableKeyException), -42 keystore unreadable or an invalid PKCS12 file.
			_keystoreInstance = KeyStore.getInstance(_keystoreType);

			// A null password is passed on as null, not as an empty array.
			char[] passphrase = (_password != null) ? _password.toCharArray() : null;
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			inputStream = new FileInputStream(_keystore);

			_keystoreInstance.load(inputStream, passphrase);
			kmf.init(_keystoreInstance, passphrase);

		} catch (FileNotFoundException ex) {
			throw new RuntimeException("-41", ex);
		} catch (UnrecoverableKeyException ex) {
			throw new RuntimeException("-44", ex);
		} catch (IOException ex) {
			if (ex.getCause() instanceof UnrecoverableKeyException) {
				throw new RuntimeException("-44", ex);
			} else {
				throw new RuntimeException("-42", ex);
			}
		} catch (CertificateException ex) {
			if (ex.getMessage().contains("Invalid PKCS12")) {
				throw new RuntimeException("-42", ex);
			} else {
				throw new RuntimeException("-44", ex);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			// A close failure is printed, not thrown, so it cannot replace the result or the
			// exception already in flight.
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException ex1) {
				ex1.printStackTrace();
			}
		}

		return kmf;
	}

	/**
	 * Creates truststore based on trustore file
	 * 
	 */
	private TrustManagerFactory initTrustStore() {

		TrustManagerFactory tmf = null;
		FileInputStream inputStream = null;

		try {
			// Type defaults to "jks". The store is loaded with a null password, so its integrity
			// is not checked. Codes: -45 file missing, -48 unreadable.
			_truststoreInstance = KeyStore.getInstance((_truststoreType == null) ? "jks" : _truststoreType);

			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			inputStream = new FileInputStream(_truststore);
			_truststoreInstance.load(inputStream, null);

			tmf.init(_truststoreInstance);

		} catch (FileNotFoundException ex) {
			throw new RuntimeException("-45", ex);
		} catch (IOException ex) {
			throw new RuntimeException("-48", ex);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException ex2) {
				ex2.printStackTrace();
			}
		}

		return tmf;
	}

	/**
	 * Send data to a socket
	 * 
	 * @param SSLSocket sock
	 * @param byte[]    data
	 * @param int       offset
	 * @param int       length
	 */
	public static void send(SSLSocket sock, byte[] data, int offset, int length) {

		// A partial slice is copied to a new array written from offset 0, e.g. offset 4 and length
		// 8 gives an 8-byte copy. An out-of-range slice throws before anything is sent.
		if (offset != 0 || length != data.length) {
			byte[] tempdata = new byte[length];
			System.arraycopy(data, offset, tempdata, 0, length);
			data = tempdata;
			offset = 0;
		}

		try {
			OutputStream out = sock.getOutputStream();
			out.write(data, offset, length);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Receive data from a socket
	 * 
	 * @param SSLSocket sock
	 * @param byte[]    buf
	 * @param int       offset
	 * @param int       length
	 * @return int
	 */
	public static int recv(SSLSocket sock, byte[] buf, int offset, int length) {

		int len = -1;

		try {
			InputStream in = sock.getInputStream();
			// Returns -1 at end of stream and may return fewer bytes than requested.
			len = in.read(buf, offset, length);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		return len;
	}

	/**
	 * returns the keystore instance
	 * 
	 * @return KeyStore
	 * 
	 */
	KeyStore getKeystoreInstance() {
		// Null until createSslContext has loaded a keystore file.
		return _keystoreInstance;
	}

	/**
	 * returns the truststore instance
	 * 
	 * @return KeyStore
	 * 
	 */
	KeyStore getTruststoreInstance() {
		return _truststoreInstance;
	}

}
