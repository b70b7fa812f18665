/*
 * A stand-in for the message broker server that this JMS client library talks to, which cannot
 * be had. It is written only from what the client sends and expects, not from the real server.
 * It serves the binary protocol of JMS connections over plain TCP and TLS: clients and sessions, queues, topic
 * subscriptions with broker filters (durable and shared-state ones too), temporary destinations,
 * receive with long-poll, acknowledgement with redelivery, queue browsing, and local and XA
 * transactions. It keeps everything in memory, so nothing survives a restart; it does not check
 * client groups, permissions, access labels or credentials, never sends ALIVE, and never times
 * out a transaction or completes one heuristically. The admin API's ASCII line protocol is
 * served by AsciiConnection on the same model.
 */
package standin.broker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A running stand-in broker: one listening socket (three with TLS) and the connections accepted
 * on them. Several may run in one JVM, each with its own name and state.
 */
public final class StandInBroker {

    /** The client's default broker port (BrokerURL.DEFAULT_TCP_PORT). */
    public static final int DEFAULT_PORT = 6849;

    /** What the stand-in's server answers to the admin API's getVersion (ASCII sv.version). */
    public static final String VERSION = "10.5 stand-in";

    /** The brokers running in this JVM with their plain ports, for territory listings. */
    static final Map<Broker, Integer> RUNNING = new ConcurrentHashMap<>();

    /** What a binary client sends first, before its first frame (followed by a zero byte). */
    private static final String BINARY_GREETING = "init B.B 1";

    private final Broker broker;
    private final ServerSocket server;
    private final PrintStream log;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Thread acceptor;

    /** The TLS listening sockets, if any, with the threads accepting on them. */
    private final Map<ServerSocket, Thread> tlsAcceptors = new ConcurrentHashMap<>();

    private StandInBroker(ServerSocket server, String name, PrintStream log) {
        this.broker = new Broker(name);
        this.server = server;
        this.log = log;
        RUNNING.put(broker, server.getLocalPort());
        acceptor = new Thread(() -> accept(server), "stand-in broker " + name);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Runs a broker until the process ends, logging each request to standard output.
     *
     * @param args [port [brokerName]], by default 6849 and "broker"
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String name = args.length > 1 ? args[1] : "broker";
        StandInBroker broker = new StandInBroker(new ServerSocket(port), name, System.out);
        System.out.println("Stand-in broker \"" + name + "\" listening on port " + broker.port());
        broker.acceptor.join();
    }

    /**
     * Starts a broker on 127.0.0.1, not logging.
     *
     * @param port the port, or 0 for a free one
     */
    public static StandInBroker start(int port, String name) throws IOException {
        return new StandInBroker(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), name, null);
    }

    /**
     * Starts a broker on 127.0.0.1, not logging, that serves the same connections over TLS at the
     * ports the client derives from the broker URL: port - 1 with server authentication, and
     * port - 2 where the client must show a certificate the broker trusts.
     *
     * @param port the plain port (the URL port), or 0 for a free one with both ports below it free
     * @param keystore the broker's key and certificate (PKCS12 or JKS; password opens both)
     * @param truststore the client certificates the broker trusts, or null for the JDK's own
     */
    public static StandInBroker start(int port, String name, String keystore, String password, String truststore)
            throws IOException {
        ServerSocket[] servers = TlsListeners.open(port, keystore, password, truststore);
        StandInBroker broker = new StandInBroker(servers[0], name, null);
        for (int i = 1; i < servers.length; i++) {
            ServerSocket tls = servers[i];
            Thread thread = new Thread(() -> broker.accept(tls), broker.acceptor.getName() + " TLS " + tls.getLocalPort());
            thread.setDaemon(true);
            broker.tlsAcceptors.put(tls, thread);
            thread.start();
        }
        return broker;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Sets the territory the broker reports (empty by default). */
    public void setTerritory(String territory) {
        synchronized (broker) {
            broker.territory = territory;
        }
    }

    /** Stops listening and drops every connection, as a broker that goes away. */
    public void stop() {
        RUNNING.remove(broker);
        try {
            server.close();
            // the listening socket is released only when the blocked accept returns
            acceptor.join();
            for (Map.Entry<ServerSocket, Thread> tls : tlsAcceptors.entrySet()) {
                tls.getKey().close();
                tls.getValue().join();
            }
        } catch (IOException | InterruptedException e) {
            // already closed
        }
        for (Socket socket : sockets) {
            close(socket);
        }
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                if (server.isClosed()) {
                    close(socket);
                }
                Thread thread = new Thread(() -> serve(socket), acceptor.getName() + " " + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    /** Tells a binary client from an ASCII one by the first line, and serves it. */
    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String first = readLine(in);
            if (BINARY_GREETING.equals(first) && in.read() == 0) {
                new BinaryConnection(broker, socket, in, log).run();
            } else if (first != null) {
                // the ASCII line protocol of the admin API: "init <version> <reqID> ..."
                new AsciiConnection(broker, socket, in, log).run(first);
            }
        } catch (IOException | InterruptedException e) {
            // the connection ends
        } finally {
            sockets.remove(socket);
            close(socket);
        }
    }

    /** Reads a line of at most 1024 bytes without its newline; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0 || line.size() == 1024) {
                return line.size() == 0 && b < 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
