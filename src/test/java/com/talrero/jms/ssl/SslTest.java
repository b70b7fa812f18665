/*
 * Runs JMS connections and the admin API over TLS against a broker started fresh for each test.
 * The @BeforeAll method runs keytool once to make an EC key pair per side and to put each side's
 * certificate into the other side's JKS truststore, all in one static temporary folder. The
 * factory helper points a connection factory at that broker with the client truststore and, if
 * asked, the client keystore. Connections passed through track are closed in stopBroker before the
 * broker stops. The provider case repeats a client-certificate round trip in a child JVM and reads
 * only its exit code and printed output.
 */
package com.talrero.jms.ssl;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.jms.WmConnection;
import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.admin.WmJMSAdmin;
import com.talrero.jms.admin.WmJMSAdminFactory;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.broker.StandInBroker;

/**
 * Connections to the stand-in broker's TLS ports, with stores made by keytool: a
 * self-signed broker certificate in the client's truststore, and a client certificate in the
 * client's PKCS12 keystore and in the broker's truststore.
 */
class SslTest {

    /**
     * Subject of the client certificate; the client-certificate connections also pass it as their
     * user name.
     */
    private static final String CLIENT_DN = "CN=client,O=Test";
    /**
     * One password for every store keytool makes and for the connections that take a password.
     */
    private static final String PASSWORD = "secret1";

    @TempDir
    static Path stores;

    private StandInBroker broker;
    /**
     * Connections opened through track, closed in stopBroker so none outlives its broker.
     */
    private final List<Connection> connections = new ArrayList<>();

    @BeforeAll
    static void makeStores() throws Exception {
        // Each pass makes one side's key pair, exports its certificate, and imports that into the
        // other side's truststore, so the client trusts the broker and the broker trusts the
        // client.
        for (String name : new String[] {"broker", "client"}) {
            String dname = name.equals("broker") ? "CN=localhost,O=Test" : CLIENT_DN;
            // The -validity 2 argument makes each certificate valid for two days.
            keytool("-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", dname, "-validity", "2",
                    "-keystore", store(name + ".p12"), "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", name, "-keystore", store(name + ".p12"), "-storepass", PASSWORD,
                    "-file", store(name + ".cer"));
            // the other side's truststore
            keytool("-importcert", "-noprompt", "-alias", name, "-file", store(name + ".cer"), "-storetype", "JKS",
                    "-keystore", store(name.equals("broker") ? "client-trust.jks" : "broker-trust.jks"),
                    "-storepass", PASSWORD);
        }
    }

    @BeforeEach
    void startBroker() throws Exception {
        // Port 0 is passed, and the tests read the port in use from broker.port(); each test gets
        // a new broker, while all of them share the stores made once.
        broker = StandInBroker.start(0, "b1", store("broker.p12"), PASSWORD, store("broker-trust.jks"));
    }

    @AfterEach
    void stopBroker() {
        // A connection the test already closed only makes close throw JMSException, which is
        // ignored so the loop goes on and the broker still stops.
        for (Connection connection : connections) {
            try {
                connection.close();
            } catch (JMSException e) {
                // already closed
            }
        }
        broker.stop();
    }

    /** Server authentication only. */
    @Test
    void serverAuthenticatedConnectionCarriesAMessage() throws Exception {
        // Without a keystore the factory offers no client certificate, so only the broker's
        // certificate is checked.
        WmConnection connection = (WmConnection) track(factory(broker.port(), false).createConnection());
        assertEquals("over TLS", roundTrip(connection));
        assertEquals(2, connection.getSSLEncryptionLevel());
        Properties certificate = connection.getSSLServerCertificate();
        // Subject and issuer match because keytool made the certificate self-signed; the DN given
        // as "CN=localhost,O=Test" reads back with ", " between its parts.
        assertEquals("CN=localhost, O=Test", certificate.getProperty("subjectDn"));
        assertEquals("CN=localhost, O=Test", certificate.getProperty("issuerDn"));
    }

    /** The client certificate's DN is the user name; another name is refused (5066). */
    @Test
    void clientCertificateConnectionCarriesAMessage() throws Exception {
        WmConnectionFactory factory = factory(broker.port(), true);
        assertEquals("over TLS", roundTrip(track(factory.createConnection(CLIENT_DN, PASSWORD))));
        // The same factory is reused, so the user name is the only difference from the call that
        // was accepted.
        JMSException e = assertThrows(JMSSecurityException.class, () -> factory.createConnection("CN=other,O=Test", PASSWORD));
        assertEquals("5066", e.getErrorCode());
    }

    /** A truststore without the broker's certificate. */
    @Test
    void untrustedServerCertificateFailsWith5057() throws Exception {
        WmConnectionFactory factory = factory(broker.port(), false);
        // broker-trust.jks holds only the client's certificate, so the client finds nothing that
        // vouches for the broker.
        factory.setSSLTruststore(store("broker-trust.jks"));
        assertEquals("5057", assertThrows(JMSSecurityException.class, factory::createConnection).getErrorCode());
    }

    /** The label the connection's hint asked for. */
    @Test
    void connectionReadsBackTheLabelItsHintAskedFor() throws Exception {
        // The third argument "1,2" must come back from getAccessLabel as the short array {1, 2}.
        WmConnection connection = (WmConnection) track(factory(broker.port(), false).createConnection(null, null, "1,2"));
        assertArrayEquals(new short[] {1, 2}, connection.getAccessLabel());
    }

    /**
     * A TLS connection through the Entrust provider setting, in a child JVM: LinkSsl keeps the provider
     * choice in a static field that later JSSE links of the same JVM would inherit.
     */
    @Test
    void entrustProviderCarriesAClientCertificateConnection() throws Exception {
        // The child JVM gets java.class.path plus every URL of this class's loader when that
        // loader is a URLClassLoader, so it can load EntrustClient and the classes it uses.
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        if (getClass().getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath.append(File.pathSeparator).append(Path.of(url.toURI()));
            }
        }
        Path output = stores.resolve("entrust.out");
        // The provider setting is a system property given to the child only; its stdout and stderr
        // both go to one file, which becomes the failure message.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-D" + WmJMSConfig.SSL_PROVIDER + "=Entrust", "-cp", classPath.toString(), EntrustClient.class.getName(),
                String.valueOf(broker.port()), stores.toString())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        // After 60 seconds a child that is still running is killed; ended is checked first, so
        // exitValue is only asked of a process that has ended.
        boolean ended = child.waitFor(60, SECONDS);
        if (!ended) {
            child.destroyForcibly();
        }
        assertTrue(ended && child.exitValue() == 0, Files.readString(output));
    }

    /** The admin API with a keystore and truststore, over the client-certificate port. */
    @Test
    void adminApiWorksOverTls() throws Exception {
        // The keystore, truststore and user are the same client certificate files and DN that the
        // connection tests use.
        WmJMSAdmin admin = WmJMSAdminFactory.create("127.0.0.1:" + broker.port(), null, null, null, store("client.p12"),
                store("client-trust.jks"), true, CLIENT_DN, PASSWORD);
        // The name must be the "b1" the broker was started with.
        assertEquals("b1", admin.getBrokerName());
        assertEquals(StandInBroker.VERSION, admin.getVersion());
        admin.close();
    }

    /** The Entrust case's client: exits with 0 when the message came back through IAIK_JSSE. */
    static final class EntrustClient {

        /**
         * Runs in the child JVM: it first sets the static stores from args[1] because factory and
         * store resolve every store file through it.
         */
        public static void main(String[] args) throws Exception {
            stores = Path.of(args[1]);
            Connection connection = factory(Integer.parseInt(args[0]), true).createConnection(CLIENT_DN, PASSWORD);
            String text = roundTrip(connection);
            connection.close();
            // Security.getProvider gives null for a provider that was never installed, so exit 1
            // also covers a provider setting that had no effect.
            System.exit(text.equals("over TLS") && Security.getProvider("IAIK_JSSE") != null ? 0 : 1);
        }
    }

    /** A factory for the broker at 127.0.0.1:port trusting its certificate, with the client's keystore if asked. */
    private static WmConnectionFactory factory(int port, boolean clientCertificate) throws JMSException {
        // The truststore always holds the broker's certificate; the keystore is set only when a
        // client certificate is wanted.
        WmConnectionFactory factory = WmJMSFactory.getConnectionFactory();
        factory.setBrokerHost("127.0.0.1:" + port);
        factory.setSSLTruststore(store("client-trust.jks"));
        if (clientCertificate) {
            factory.setSSLKeystore(store("client.p12"));
        }
        return factory;
    }

    /** Sends "over TLS" to a temporary queue and receives it back. */
    private static String roundTrip(Connection connection) throws JMSException {
        // JMS delivers nothing to consumers until the connection is started, so this must come
        // before receive.
        connection.start();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue queue = session.createTemporaryQueue();
        MessageConsumer consumer = session.createConsumer(queue);
        session.createProducer(queue).send(session.createTextMessage("over TLS"));
        // receive returns null after 5 seconds without a message, and getText on that null throws,
        // which fails the test.
        return ((TextMessage) consumer.receive(5000)).getText();
    }

    /**
     * Returns its argument so a test can register a connection inline and leave its closing to
     * stopBroker.
     */
    private Connection track(Connection connection) {
        connections.add(connection);
        return connection;
    }

    /**
     * Needs stores to be set; it yields a path string inside the temporary folder.
     */
    private static String store(String name) {
        return stores.resolve(name).toString();
    }

    private static void keytool(String... args) throws Exception {
        // Uses keytool from the running JVM's java.home.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot stall keytool; it
        // becomes the message if the exit code is not 0.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }
}
