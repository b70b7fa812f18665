package com.talrero.jms.ssl;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The default SSL plug-in, built on the JDK's JSSE providers through AwSSLJSSEUtil.
 */
public class AwSSLJSSE implements AwSSL {

	public AwSSLJSSE() {
	}

	public AwSSLContext createContext(String keystore, String truststore, String keystoreType,
			String truststoreType, String cipherSuites, String password) throws RuntimeException {

		// A new util per context, so the stores read back belong to this call.
		AwSSLJSSEUtil util = new AwSSLJSSEUtil();
		SSLContext sslContext = util.createSslContext(keystore, truststore, keystoreType, truststoreType, password);
		return new AwSSLContext(sslContext, util.getKeystoreInstance(), util.getTruststoreInstance(), cipherSuites);
	}

	/**
	 * A JSSE context holds nothing that must be released; it is left to the garbage collector.
	 */
	public void destroyContext(AwSSLContext context) {
	}

	public AwSSLCertificate getCertificate(AwSSLContext context) throws RuntimeException {
		return AwSSLJSSEUtil.getCertificateForDn(context, context.getDN());
	}

	/**
	 * validate the SSL Client Certificates in the context's keystore
	 * 
	 * @param AwSSLContext context
	 * @throws RuntimeException if a certificate is not currently valid
	 */
	public void validateSslClientCertificate(AwSSLContext context) throws RuntimeException {
		AwSSLJSSEUtil.validateSslClientCertificate(context.getKeystoreInstance());
	}

	public AwSSLSocketInfo createClientSocket(AwSSLContext context, int sockType, String host, int port,
			int option, boolean encryption) throws IOException, RuntimeException {

		// Failures of the connect or handshake come as RuntimeExceptions carrying their code
		// ("-27", "-6") and are passed on unchanged.
		SSLSocket sock = AwSSLJSSEUtil.openSocket(context.getSSLContext(), host, port, context.getCipherSuites(),
				encryption, sockType);
		if (sock == null) {
			throw new RuntimeException("-27", new Exception("No SSL handshake could be started in time."));
		}

		X509Certificate peer = (X509Certificate) sock.getSession().getPeerCertificates()[0];
		AwSSLCertificate cert = new AwSSLCertificate();
		cert.setServerDn(peer.getSubjectDN().getName());
		cert.setIssuerDn(peer.getIssuerDN().getName());
		cert.setSerial(peer.getSerialNumber().toString());
		cert.setBeginDate(peer.getNotBefore().getTime() / 1000);
		cert.setEndDate(peer.getNotAfter().getTime() / 1000);
		cert.setStatus("Revocation Unknown");
		return new AwSSLSocketInfo(sock, cert);
	}

	public void closeSocket(AwSSLSocketInfo socket) throws RuntimeException {
		try {
			socket.getSSLSocket().close();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public void write(AwSSLSocketInfo socket, byte[] data) throws RuntimeException {
		AwSSLJSSEUtil.send(socket.getSSLSocket(), data, 0, data.length);
	}

	public byte[] read(AwSSLSocketInfo socket, int offset, int length) throws RuntimeException {
		byte[] buf = new byte[length];
		int len = read(socket, buf, 0, length);
		return (len < 0) ? null : Arrays.copyOf(buf, len);
	}

	public int read(AwSSLSocketInfo socket, byte[] buf, int offset, int length) throws RuntimeException {
		return AwSSLJSSEUtil.recv(socket.getSSLSocket(), buf, offset, length);
	}
}
