package com.talrero.jms.ssl;

import java.io.IOException;

/**
 * SSL plug-in used by LinkSsl, which loads an implementation by class name: AwSSLJSSE by default,
 * AwSSLEntrust when the configured SSL provider is Entrust. Failures are RuntimeExceptions whose
 * message is an error code, e.g. "-41" for a missing keystore or "-27" for a failed handshake.
 */
public interface AwSSL {

	/**
	 * Creates a context from the keystore (optional) and the truststore.
	 * 
	 * @param String keystore
	 * @param String truststore
	 * @param String keystoreType
	 * @param String truststoreType
	 * @param String cipherSuites comma separated, or null for the defaults
	 * @param String password opens the keystore and its key
	 * @return AwSSLContext
	 * @throws RuntimeException
	 */
	public AwSSLContext createContext(String keystore, String truststore, String keystoreType,
			String truststoreType, String cipherSuites, String password) throws RuntimeException;

	/**
	 * Releases a context
	 * 
	 * @param AwSSLContext context
	 */
	public void destroyContext(AwSSLContext context);

	/**
	 * Returns the certificate of the context's DN from its keystore
	 * 
	 * @param AwSSLContext context
	 * @return AwSSLCertificate
	 * @throws RuntimeException
	 */
	public AwSSLCertificate getCertificate(AwSSLContext context) throws RuntimeException;

	/**
	 * Opens a client socket and completes the handshake.
	 * 
	 * @param AwSSLContext context
	 * @param int          sockType AwSSLUtil.CLIENT_WANTS_* flags
	 * @param String       host
	 * @param int          port
	 * @param int          option always 1
	 * @param boolean      encryption
	 * @return AwSSLSocketInfo
	 * @throws IOException
	 * @throws RuntimeException
	 */
	public AwSSLSocketInfo createClientSocket(AwSSLContext context, int sockType, String host, int port,
			int option, boolean encryption) throws IOException, RuntimeException;

	/**
	 * Closes a socket
	 * 
	 * @param AwSSLSocketInfo socket
	 * @throws RuntimeException
	 */
	public void closeSocket(AwSSLSocketInfo socket) throws RuntimeException;

	/**
	 * Writes all of data to a socket
	 * 
	 * @param AwSSLSocketInfo socket
	 * @param byte[]          data
	 * @throws RuntimeException
	 */
	public void write(AwSSLSocketInfo socket, byte[] data) throws RuntimeException;

	/**
	 * Reads up to length bytes; used when getClientSocket() is not -1.
	 * 
	 * @param AwSSLSocketInfo socket
	 * @param int             offset
	 * @param int             length
	 * @return byte[] the bytes read, or null at end of stream
	 * @throws RuntimeException
	 */
	public byte[] read(AwSSLSocketInfo socket, int offset, int length) throws RuntimeException;

	/**
	 * Reads up to length bytes into buf; used when getClientSocket() is -1.
	 * 
	 * @param AwSSLSocketInfo socket
	 * @param byte[]          buf
	 * @param int             offset
	 * @param int             length
	 * @return int the count read, or -1 at end of stream
	 * @throws RuntimeException
	 */
	public int read(AwSSLSocketInfo socket, byte[] buf, int offset, int length) throws RuntimeException;
}
