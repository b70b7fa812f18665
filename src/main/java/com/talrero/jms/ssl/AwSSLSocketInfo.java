package com.talrero.jms.ssl;

import javax.net.ssl.SSLSocket;

/**
 * Socket connection info: the connected SSLSocket and the certificate the server presented.
 */
public class AwSSLSocketInfo {

	private SSLSocket _sslSocket;
	private AwSSLCertificate _certificate;

	AwSSLSocketInfo(SSLSocket sslSocket, AwSSLCertificate certificate) {
		_sslSocket = sslSocket;
		_certificate = certificate;
	}

	/**
	 * There is no native socket handle; -1 tells LinkSsl to read through the Java socket.
	 * 
	 * @return long
	 */
	public long getClientSocket() {
		return -1;
	}

	public AwSSLCertificate getCertificate() {
		return _certificate;
	}

	public SSLSocket getSSLSocket() {
		return _sslSocket;
	}
}
