/*
 * Part of the stand-in broker, which cannot be had: its TLS listening sockets, at the ports the
 * client's LinkSsl derives from a broker URL: the URL port - 1 for
 * server authentication and the URL port - 2 for a client certificate. The JDK's JSSE does the TLS.
 */
package standin.broker;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Opens the plain port of a broker together with its two TLS ports. */
final class TlsListeners {

    /** Tries when any free port will do, as a free port may have a taken one below it. */
    private static final int ATTEMPTS = 20;

    private TlsListeners() {
    }

    /**
     * Binds on 127.0.0.1 the plain port and, below it, a TLS port for server authentication and
     * one that needs a client certificate.
     *
     * @param port the plain port, or 0 for one where all three are free
     * @param keystore the broker's key and certificate (PKCS12 or JKS; the password opens both)
     * @param truststore the certificates of clients the broker trusts, or null for the JDK's own
     * @return the plain, the server-authenticated and the client-authenticated listening sockets
     */
    static ServerSocket[] open(int port, String keystore, String password, String truststore) throws IOException {
        SSLServerSocketFactory factory = context(keystore, password, truststore).getServerSocketFactory();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int attempt = 1;; attempt++) {
            List<ServerSocket> servers = new ArrayList<>();
            try {
                servers.add(new ServerSocket(port, 50, loopback));
                int plain = servers.get(0).getLocalPort();
                servers.add(factory.createServerSocket(plain - 1, 50, loopback));
                servers.add(factory.createServerSocket(plain - 2, 50, loopback));
                ((SSLServerSocket) servers.get(2)).setNeedClientAuth(true);
                return servers.toArray(new ServerSocket[0]);
            } catch (IOException e) {
                for (ServerSocket server : servers) {
                    server.close();
                }
                if (port != 0 || attempt == ATTEMPTS) {
                    throw e;
                }
            }
        }
    }

    private static SSLContext context(String keystore, String password, String truststore) throws IOException {
        try {
            char[] secret = password.toCharArray();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(new File(keystore), secret), secret);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(truststore == null ? null : KeyStore.getInstance(new File(truststore), (char[]) null));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
