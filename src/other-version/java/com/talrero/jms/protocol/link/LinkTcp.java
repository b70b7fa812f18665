/*
 * Carries the link's byte stream over a plain TCP socket. connect opens the socket and wraps it in
 * buffered streams, and send, flush and recv then go through those streams. Because those streams
 * exist only after connect succeeds, calling send or recv before connect, or after disconnect,
 * fails on a null stream. disconnect releases everything and resets the shared fields, so a later
 * connect starts from scratch. The link reports encryption level 0 and no server certificate.
 */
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

public class LinkTcp extends Link {
    private Socket _sock;

    private InputStream _input;

    private OutputStream _output;

    @Override
    public void connect(BrokerURL url) throws JMSException {
        checkConnect(url);
        long startTime = System.currentTimeMillis();
        try {
            openSocket(url.getHost(), url.getPort());
        } catch (JMSException e) {
            long endTime = System.currentTimeMillis();
            // A failure is recorded only when the clock shows a positive elapsed time; the
            // exception is rethrown in every case.
            if (endTime > startTime) {
                addFailingBrokerHost(url, endTime - startTime, e);
            }
            throw e;
        }
    }

    @Override
    public void disconnect() throws JMSException {
        closeSocket();
    }

    @Override
    public void destroy() throws JMSException {
    }

    @Override
    public void send(byte[] data, int offset, int length) throws IOException {
        // Writes into the buffer, so bytes may not reach the socket until flush is called or the
        // buffer fills.
        _output.write(data, offset, length);
    }

    @Override
    public void flush() throws IOException {
        _output.flush();
    }

    @Override
    public int recv(byte[] buf, int offset, int length) throws IOException {
        // Follows the InputStream contract: returns the number of bytes read, or -1 at end of
        // stream.
        return _input.read(buf, offset, length);
    }

    @Override
    public int getEncryptionLevel() throws JMSException {
        return 0;
    }

    @Override
    public Properties getServerCertificate() throws JMSException {
        return null;
    }

    // -----------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------

    /**
     * Opens TCP socket connection to server host and initializes streams.
     */
    private void openSocket(String host, int port) throws JMSException {
        int autoFlushSize = WmJMSConfig.getSocketAutoFlushSize();
        // The configured value is in seconds and the socket needs milliseconds, so a setting of 30
        // becomes 30000.
        int timeout = WmJMSConfig.getSocketConnectTimeout() * 1000;
        try {
            try {
                // If the WmSocket4 class or method cannot be linked, _sock stays null and the code
                // falls back to WmSocket.
                _sock = WmSocket4.createInstance(host, port, timeout);
            } catch (NoClassDefFoundError | NoSuchMethodError | IllegalAccessError e) {
                // ignore - attempt with WmSocket
            }
            // This check also covers WmSocket4.createInstance returning null.
            if (_sock == null) {
                _sock = WmSocket.createInstance(host, port, timeout);
            }
            applyJMSConfigParams(_sock);
            // The input buffer is fixed at 32768 bytes, while the output buffer size comes from
            // the auto-flush setting.
            _input = new BufferedInputStream(_sock.getInputStream(), 32768);
            _output = new BufferedOutputStream(_sock.getOutputStream(), autoFlushSize);
        } catch (UnknownHostException ex) {
            // UnknownHostException is a subclass of IOException, so it must be caught first to get
            // its own error code.
            throw new JMSException(JMSResources.getMessage("10", "4009", host + ":" + port), "4009");
        } catch (IOException ex) {
            // Releases any partly opened socket or streams before reporting the failure with
            // host:port and the cause.
            closeSocket();
            Object[] args = new Object[] { host + ":" + port, ex.getMessage() };
            JMSException jmsEx = new JMSException(JMSResources.getMessage("10", "4011", args), "4011");
            jmsEx.setLinkedException(ex);
            throw jmsEx;
        }
        // Failures while reading socket options for this debug dump are ignored, so logging cannot
        // fail a connect that has already succeeded.
        if (Log.isLoggable(6, Log.Level.DEBUG))
            try {
                Log.debug("Created socket connection to " + _sock.getInetAddress() + ":" + _sock.getPort() + ":\n"
                        + "  LOCAL PORT =  " + _sock.getLocalPort() + "\n" + "  TCP_NODELAY = " + _sock.getTcpNoDelay()
                        + "\n" + "  SO_LINGER =   " + _sock.getSoLinger() + "\n" + "  SO_RCVBUF =   "
                        + _sock.getReceiveBufferSize() + "\n" + "  SO_SNDBUF =   " + _sock.getSendBufferSize());
            } catch (Exception ex) {
            }
    }

    private void closeSocket() {
        try {
            // flush and close OutputStream    
            if (_output != null) {
                try {
                    // Flushes before closing so that buffered bytes are written out.
                    _output.flush();
                    _output.close();
                } catch (Exception ex) {
                }
            }
            // shutdown and close Socket
            if (_sock != null) {
                try {
                    // Both directions are shut down before close; an Exception or
                    // NoSuchMethodError from this step is ignored.
                    _sock.shutdownInput();
                    _sock.shutdownOutput();
                } catch (Exception | NoSuchMethodError ex) {
                }
                try {
                    _sock.close();
                } catch (Exception ex) {
                }
            }
        } finally {
            // must always set the fields to null to avoid side-effects
            _sock = null;
            _input = null;
            _output = null;
        }
    }
}
