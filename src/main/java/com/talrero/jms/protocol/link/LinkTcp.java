package com.talrero.jms.protocol.link;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.log.Log;
import com.talrero.jms.protocol.BrokerURL;
import com.talrero.jms.resources.JMSResources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.jms.JMSException;

/**
 * LinkTcp provides an implementation of Link for a TCP connection to a broker.
 */
public class LinkTcp extends Link {
	private Socket _sock; // TCP socket
	private InputStream _input; // TCP socket input stream
	private OutputStream _output; // TCP socket output stream

	/**
	 * Constructor
	 */
	public LinkTcp() {
	}

	/**
	 * Connects to the protocol port of the broker.
	 * 
	 * @param url the URL to connect to
	 */
	@Override
	public void connect(BrokerURL url) throws JMSException {
		checkConnect(url);

		// Elapsed time is measured only so a failed attempt can be reported with its duration. The
		// endTime > startTime check skips reporting when no time is seen to pass, so a zero or
		// negative duration is never passed on.
		long startTime = System.currentTimeMillis();
		try {
			openSocket(url.getHost(), url.getPort());
		} catch (JMSException e) {
			long endTime = System.currentTimeMillis();
			if (endTime > startTime)
				addFailingBrokerHost(url, endTime - startTime, e);
			throw e;
		}
	}

	/**
	 * Try to disconnect cleanly from the broker protocol port.
	 */
	@Override
	public void disconnect() throws JMSException {
		closeSocket();
	}

	@Override
	public void destroy() throws JMSException {
	}

	@Override
	public void send(byte[] data, int offset, int length) throws IOException {
		_output.write(data, offset, length);
	}

	@Override
	public void flush() throws IOException {
		_output.flush();
	}

	@Override
	public int recv(byte[] buf, int offset, int length) throws IOException {
		// Follows the InputStream contract: may return fewer bytes than requested, and -1 at end
		// of stream.
		return _input.read(buf, offset, length);
	}

	@Override
	public int getEncryptionLevel() throws JMSException {
		// Plain TCP offers no encryption and has no server certificate.
		return 0;
	}

	@Override
	public Properties getServerCertificate() throws JMSException {
		return null;
	}

	/**
	 * Opens the socket.
	 * 
	 * @param host the host name or IP address
	 * @param port the port number
	 */
	private void openSocket(String host, int port) throws JMSException {
		int autoFlushSize = WmJMSConfig.getSocketAutoFlushSize();
		// The configured value is in seconds, e.g. 30 becomes 30000 ms.
		int timeout = WmJMSConfig.getSocketConnectTimeout() * 1000; // convert to millisecs

		// open the socket
		try {
			// Fall back to WmSocket if WmSocket4 cannot be loaded or used
			try {
				// Only linkage errors are swallowed here; an IOException from WmSocket4 goes
				// straight to the handlers below without trying WmSocket.
				_sock = WmSocket4.createInstance(host, port, timeout);
			} catch (NoClassDefFoundError | NoSuchMethodError | IllegalAccessError e) {
			}

			if (_sock == null) {
				_sock = WmSocket.createInstance(host, port, timeout);
			}

			// configure the socket
			applyJMSConfigParams(_sock);

			// The read buffer is fixed at 32768 bytes. The write buffer uses the auto-flush size,
			// so data reaches the socket each time that many bytes collect; flush() sends the
			// rest.
			_input = new BufferedInputStream(_sock.getInputStream(), 32768);
			_output = new BufferedOutputStream(_sock.getOutputStream(), autoFlushSize);
		} catch (UnknownHostException ex) {
			// Must stay ahead of the IOException catch, because UnknownHostException is a subclass
			// of it.
			throw new JMSException(JMSResources.getMessage("10", "4009", host + ":" + port), "4009");
		} catch (IOException ex) {
			closeSocket();
			Object[] args = new Object[] { host + ":" + port, ex.getMessage() };
			JMSException jmsEx = new JMSException(JMSResources.getMessage("10", "4011", args), "4011");
			jmsEx.setLinkedException(ex);
			throw jmsEx;
		}

		// Log some diagnostic information
		if (Log.isLoggable(6, Log.Level.DEBUG)) {
			// A failure while gathering socket details for the log must not fail a connection that
			// is already open.
			try {
				Log.debug("Created socket connection to " + _sock.getInetAddress() + ":" + _sock.getPort() + ":\n"
						+ "  LOCAL PORT =  " + _sock.getLocalPort() + "\n" + "  TCP_NODELAY = "
						+ _sock.getTcpNoDelay() + "\n" + "  SO_LINGER =   " + _sock.getSoLinger() + "\n"
						+ "  SO_RCVBUF =   " + _sock.getReceiveBufferSize() + "\n" + "  SO_SNDBUF =   "
						+ _sock.getSendBufferSize());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes the socket.
	 */
	private void closeSocket() {
		try {
			if (_output != null) {
				try {
					// Buffered bytes are flushed before close so they reach the broker.
					_output.flush();
					_output.close();
				} catch (Exception e) {
				} // just in case
			}

			if (_sock != null) {
				try {
					// NoSuchMethodError is caught in case the socket class lacks these methods; a
					// close is attempted either way.
					_sock.shutdownInput();
					_sock.shutdownOutput();
				} catch (Exception | NoSuchMethodError e) {
				}
				try {
					_sock.close();
				} catch (Exception e) {
				}
			}
		} finally {
			// Fields are cleared even if closing failed, so a second disconnect does nothing.
			_sock = null;
			_input = null;
			_output = null;
		}
	}
}
