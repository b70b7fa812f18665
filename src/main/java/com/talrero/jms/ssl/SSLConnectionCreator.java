package com.talrero.jms.ssl;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This technique is to have a control over the SSL Connection creating 
 * and if it is taking too much of time, release those resources.
 * We would do initial handshake by having a separate thread.
 */
public class SSLConnectionCreator {
    /**
     * The value is in milliseconds, as getSocket expects: 300 * 1000 = 300000 ms.
     */
    private static long MAX_WAIT_SSL_SOCKET_ESTABLISH = 300 * 1000; // 5 Mins
    
    private static int MAX_SSL_SOCKET_HANDSHAKE_COUNT = WmJMSConfig
            .getMaxSSLSocketHandshakeCount();
    /**
     * The value is in seconds, matching the TimeUnit passed to tryAcquire below.
     */
    private static long MAX_SSL_SOCKET_HANDSHAKE_TIMEOUT = WmJMSConfig
            .getMaxSSLSocketHandshakeTimeout();

    private static Semaphore allowedSocketCreations;

    static {
        // Permits bound how many callers may wait on a handshake at once. The count is read once,
        // when the class loads.
        allowedSocketCreations = new Semaphore(MAX_SSL_SOCKET_HANDSHAKE_COUNT);
    }

    public SSLSocket createSocket(SSLContext sslContext, String host,
            int port, String cipherSuites, boolean encryption, int sockType) {
        boolean allowSocketCreation = false;
        SSLSocket sock = null;
        try {
            // Waits up to the configured number of seconds for a permit. If none comes, or the
            // wait is interrupted, createSocket returns null without throwing.
            allowSocketCreation = allowedSocketCreations.tryAcquire(1,
                    MAX_SSL_SOCKET_HANDSHAKE_TIMEOUT, TimeUnit.SECONDS); // try to acquire
            if (allowSocketCreation) {
                SocketCreationTask task = new SocketCreationTask(sslContext,
                        host, port, cipherSuites, encryption, sockType);
                Thread connectionEstablishThread = new Thread(task);
                connectionEstablishThread.setName("ConnectionEstablishThread>"
                        + host + ":" + port);
                task.setThread(connectionEstablishThread);
                connectionEstablishThread.start(); // start the work
                // Blocks until the handshake thread reports a socket or an error, or the wait runs
                // out; either failure leaves getSocket as a RuntimeException.
                sock = task.getSocket(MAX_WAIT_SSL_SOCKET_ESTABLISH); // clean up in case of error
            }
            // not allowed to acquire
        } catch (InterruptedException e) {
            if (Log.isLoggable(6, Log.Level.DEBUG)) {
                Log.info("Interuppted in allowedSocketCreations " + e);
            }
        } finally {
            // The permit is released once getSocket returns or throws. After a timeout, the
            // handshake thread may therefore still be running without holding one.
            if (allowSocketCreation) {
                allowedSocketCreations.release(); // release successfully acuired permit after socket create
            }
        }
        return sock;
    }

    public static class SocketCreationTask implements Runnable {
        private SSLContext _sslContext;
        private String _host;
        private int _port;
        private String _cipherSuites;
        private boolean _encryption = true;
        private int _sockType;
        private SSLSocket _sock;
        private SSLSocket _preInitializedSocket;
        private RuntimeException _exc;
        private Thread _threadRunningThisTask;
        private boolean _timedOut;

        public SocketCreationTask(SSLContext sslContext, String host,
                int port, String cipherSuites, boolean encryption, int sockType) {
            _sslContext = sslContext;
            _host = host;
            _port = port;
            _cipherSuites = cipherSuites;
            _encryption = encryption;
            _sockType = sockType;
        }

        public void setThread(Thread threadRunningThisTask) {
            this._threadRunningThisTask = threadRunningThisTask;
        }

        public void run() {
			try {
				// establish the socket
				SSLSocketFactory sockFact = _sslContext.getSocketFactory();
				_preInitializedSocket = (SSLSocket) sockFact.createSocket(_host, _port);
				_preInitializedSocket.setKeepAlive(true) ;
				_preInitializedSocket.setTcpNoDelay(true) ;
				
				// With encryption off, only the suites from this list that the socket supports are
				// enabled, in list order. If it supports none, the array is empty and no suite is
				// enabled.
				if (!_encryption) {
                    String[] supportedCipherSuite = _preInitializedSocket
                            .getSupportedCipherSuites();
                    String[] noEncryptCipherSuite = {
                            "TLS_RSA_WITH_NULL_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_NULL_SHA",
                            "TLS_ECDHE_RSA_WITH_NULL_SHA",
                            "TLS_RSA_WITH_NULL_SHA", "SSL_RSA_WITH_NULL_SHA",
                            "TLS_ECDH_ECDSA_WITH_NULL_SHA",
                            "TLS_ECDH_RSA_WITH_NULL_SHA",
                            "TLS_ECDH_anon_WITH_NULL_SHA",
                            "TLS_RSA_WITH_NULL_MD5",
                            "SSL_RSA_WITH_NULL_MD5" };
                    ArrayList<String> noEncryptList = new ArrayList<String>();
                    for (int i = 0; i < noEncryptCipherSuite.length; i++) {
                        for (int j = 0; j < supportedCipherSuite.length; j++) {
                            if (noEncryptCipherSuite[i]
                                    .equals(supportedCipherSuite[j])) {
                                noEncryptList.add(supportedCipherSuite[j]);
                                break;
                            }
                        }
                    }
                    String[] cipherNoEncrypt = new String[noEncryptList.size()];
                    noEncryptList.toArray(cipherNoEncrypt);
                    _preInitializedSocket.setEnabledCipherSuites(cipherNoEncrypt);
                } else {
					// set the ciphersuites for the socket
                    if (_cipherSuites != null) {
                        // Convert the comma separated cipher suites to a String
                        // array.
                        _preInitializedSocket.setEnabledCipherSuites(AwSSLUtil
                                .convertStringToArray(_cipherSuites));
                    } else {
                        _preInitializedSocket
                                .setEnabledCipherSuites(sockFact
                                        .getDefaultCipherSuites());
                    }
				}

				// start the handshake
				_preInitializedSocket.startHandshake() ;
                // The result is published under the lock getSocket waits on, so the waiting thread
                // sees it.
                synchronized (this) {
                    if (_timedOut) {
                        try {
                            _preInitializedSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        this._sock = _preInitializedSocket;
                    }
                }
            // handle the exceptions
            } catch (SSLHandshakeException ex) {
                synchronized (this) {
                    // The message carries the code "-27", and the handshake exception stays the
                    // cause.
                    _exc = new RuntimeException("-27", ex);
                }
            } catch (Exception ex) {
				if(ex instanceof InterruptedException){
					synchronized (this) {
						_exc = new RuntimeException(ex);
					}
				} else {

                    // a reachable plain-text port next to the SSL port means
                    // the wrong port was used
                    int plainTextPort = _port;
                    // For example, SSL port 9000 is probed at 9002 when the client-auth bit is set
                    // in sockType, and at 9001 otherwise. A live port there turns the error into
                    // code "-6".
                    if ((_sockType & AwSSLUtil.CLIENT_WANTS_CLIENT_AUTHENTICATED) == AwSSLUtil.CLIENT_WANTS_CLIENT_AUTHENTICATED) {
                        plainTextPort += 2;
                    } else {
                            plainTextPort += 1;
                    }
                    if (AwSSLUtil.checkPort(_host,plainTextPort)) {
                        synchronized (this) {
                            _exc = new RuntimeException("-6", ex);
                        }
                    } else {
					    synchronized (this) {
						    _exc = new RuntimeException(ex);
                        }
                    }
				}
			}
            // notify the listeners if any
            synchronized (this) {
                // Wakes getSocket whatever the outcome; every exception is caught above, so this
                // runs on each path.
                notifyAll();
            }
        }

        public SSLSocket getSocket(long waitTime) {
            synchronized (this) { // acquire lock
                // waitTime is in milliseconds and must be positive, because wait(0) blocks with no
                // limit. The loop ends once a socket or error is set, or once waitTime has passed
                // since startTime, however many early wake-ups or interrupts occur.
                long startTime = System.currentTimeMillis();
                for (;;) {
                    if ((this._sock == null) && (this._exc == null)) {
                        try {
                            wait(waitTime);// will return even if interupped
                        } catch (InterruptedException e) {
                            // will be thrown if happens to get interupted in wait
                            // and time passed is still less than max_wait time try again
                            if ((System.currentTimeMillis() - startTime) < waitTime) {
                                continue;// try again for max wait time
                            }
                            break;
                        } catch (Throwable e) {
                            if ((System.currentTimeMillis() - startTime) >= waitTime) {
                                break;
                            }
                            // Any other throwable propagates, unless the time is already used up,
                            // in which case it is treated as a timeout.
                            throw e;
                        }
                        if ((System.currentTimeMillis() - startTime) < waitTime) {
                            continue;
                        }
                     }
                    break;
                }
                if ((this._sock == null) && (this._exc == null)) {
                    _timedOut = true;
                }
                // notify other waiting threads to decide if they have to go for wait
                notifyAll();
            }
            // run sets at most one of _exc and _sock, so an error here means no socket was
            // produced.
            if (_exc != null) {
                throw _exc;
            } else if (_sock == null) {
            	// A timeout closes whatever socket the handshake thread has created so far. If
            	// that thread is still connecting, it closes the socket itself once it is ready, and
            	// the caller gets code "-27" either way.
            	try {
            		if (_preInitializedSocket != null )
                	_preInitializedSocket.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
                Exception exception = new Exception(
                        "SSL Connection establish is taking too much of time.");
                throw new RuntimeException("-27", exception);
            }
            return _sock;
        }
    }
}
