/*
 * Part of the stand-in broker, which cannot be had: the binary protocol of one client connection,
 * written only from what the client's BinaryProtocolHandler sends and expects: framing, commands
 * and replies.
 */
package standin.broker;

import com.talrero.jms.protocol.BrokerStream;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.JMSException;

/**
 * Reads request frames after the "init B.B 1\n\0" greeting and answers each request that does not
 * carry NO_REPLY with exactly one reply: RESULT, ERROR, or EVENT frames for a receive or a
 * browse. Requests are handled one at a time under the broker's monitor; frames go out through a
 * queue drained by a writer thread, so the broker never waits on a slow socket.
 */
final class BinaryConnection implements Broker.Owner {

    private static final long MAGIC = 0xFEDDCAFEDEADBEEFL;

    private static final int INIT = 1, RESULT = 2, ERROR = 3, NOP = 4, EVENT = 5, ALIVE_REPLY = 7,
            PUBLISH = 16, RECEIVE = 17, CANCEL_RECEIVE = 18, SET_FILTER = 19, ACK = 32, NACK = 33, PREACK = 34,
            SUBSCRIBE = 48, UNSUBSCRIBE = 49, CAN_SUBSCRIBE = 50, CAN_PUBLISH = 51, SUBSCRIPTIONS = 52,
            START_TRANSACTION = 64, SET_TRANSACTION_ID = 65, END_TRANSACTION = 66, PREPARE_TRANSACTION = 67,
            FINISH_TRANSACTION = 68, RECOVER_TRANSACTION = 69, FORGET_TRANSACTION = 70,
            SET_TRANSACTION_TIMEOUT = 71, GET_BROKER_NAME = 128, GET_QUEUE_LENGTH = 129, CLEAR_QUEUE = 130,
            GET_UNIQUE_ID = 131, SET_CLIENT_INFO = 133, SET_SESSION_INFO = 134, GET_TERRITORY = 135,
            GET_ACCESS_LABEL = 136, REQUEST_ACCESS_LABEL = 137, BEGIN_BROWSE = 144, SET_BROWSE_FILTER = 145,
            BROWSE = 146, END_BROWSE = 147, GET_PUBLISH_PROCESSING_STATE = 148, DISCONNECT = 254, DESTROY = 255;

    /** Command names for the log. */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        String[] names = ("1 INIT 4 NOP 7 ALIVE_REPLY 16 PUBLISH 17 RECEIVE 18 CANCEL_RECEIVE 19 SET_FILTER 32 ACK"
                + " 33 NACK 34 PREACK 48 SUBSCRIBE 49 UNSUBSCRIBE 50 CAN_SUBSCRIBE 51 CAN_PUBLISH 52 SUBSCRIPTIONS"
                + " 64 START_TRANSACTION 65 SET_TRANSACTION_ID 66 END_TRANSACTION 67 PREPARE_TRANSACTION"
                + " 68 FINISH_TRANSACTION 69 RECOVER_TRANSACTION 70 FORGET_TRANSACTION 71 SET_TRANSACTION_TIMEOUT"
                + " 128 GET_BROKER_NAME 129 GET_QUEUE_LENGTH 130 CLEAR_QUEUE 131 GET_UNIQUE_ID 133 SET_CLIENT_INFO"
                + " 134 SET_SESSION_INFO 135 GET_TERRITORY 136 GET_ACCESS_LABEL 137 REQUEST_ACCESS_LABEL"
                + " 144 BEGIN_BROWSE 145 SET_BROWSE_FILTER 146 BROWSE 147 END_BROWSE 148 GET_PUBLISH_PROCESSING_STATE"
                + " 254 DISCONNECT 255 DESTROY").split(" ");
        for (int i = 0; i < names.length; i += 2) {
            NAMES.put(Integer.valueOf(names[i]), names[i + 1]);
        }
    }

    /** Request flag: the client wants no reply. */
    private static final int NO_REPLY = 1;

    /** INIT flags whose optional field comes before the lifecycle. */
    private static final int INIT_ACCESS_LABEL_HINT = 0x10000, INIT_LIFECYCLE = 0x20000;

    /** ACK type acknowledging every outstanding event up to a sequence number. */
    private static final int ACKNOWLEDGE_THROUGH = 1;

    private static final int RECEIVE_SYNCHRONOUS = 1;

    /** Transaction requests: the transaction is named by its external id; the action commits. */
    private static final int TX_USE_EXTERNAL_ID = 1, TX_COMMIT = 1;

    /** Queued last, after which the writer closes the socket. */
    private static final byte[] END = new byte[0];

    private final Broker broker;
    private final Socket socket;
    private final InputStream in;
    private final PrintStream log;
    private final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();

    /**
     * @param in the socket input, past the greeting
     * @param log where each request is logged, or null
     */
    BinaryConnection(Broker broker, Socket socket, InputStream in, PrintStream log) {
        this.broker = broker;
        this.socket = socket;
        this.in = in;
        this.log = log;
    }

    /**
     * Serves the connection until the socket closes or a frame is malformed; the connection's
     * sessions then end as if disconnected, and the socket is closed once the queued frames are
     * written.
     */
    void run() throws InterruptedException {
        Thread writer = new Thread(this::write, Thread.currentThread().getName() + " writer");
        writer.setDaemon(true);
        writer.start();
        DataInputStream input = new DataInputStream(in);
        byte[] header = new byte[32];
        try {
            while (true) {
                input.readFully(header);
                BrokerStream h = BrokerStream.wrap(header);
                long magic = h.readLong();
                int length = h.readInt();
                if (magic != MAGIC || length < header.length) {
                    throw new IOException("no frame");
                }
                int sessionId = h.readInt();
                int requestId = h.readInt();
                int command = h.readShort() & 0xFFFF;
                int numParameters = h.readShort() & 0xFFFF;
                int flags = h.readShort();
                byte[] body = new byte[length - header.length];
                input.readFully(body);
                if (log != null) {
                    log.println(broker.name + ": sess=" + sessionId + " req=" + requestId + " "
                            + NAMES.getOrDefault(command, "command " + command));
                }
                BrokerStream reply;
                synchronized (broker) {
                    reply = answer(sessionId, requestId, command, numParameters, body);
                }
                if (reply != null && (flags & NO_REPLY) == 0) {
                    send(reply);
                }
            }
        } catch (IOException e) {
            // the connection closed or broke
        } finally {
            broker.disconnect(this);
            out.add(END);
            writer.join();
        }
    }

    /** Writes the queued frames, flushing whenever the queue runs empty. */
    private void write() {
        try (OutputStream output = new BufferedOutputStream(socket.getOutputStream(), 1 << 16)) {
            for (byte[] frame = out.take(); frame != END; frame = out.take()) {
                output.write(frame);
                if (out.isEmpty()) {
                    output.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the socket closed; the reader ends too
        }
    }

    /** Handles one request. @return its reply, or null when it has none or was answered already */
    private BrokerStream answer(int sessionId, int requestId, int command, int numParameters, byte[] body) {
        BrokerStream in = BrokerStream.wrap(body);
        try {
            if (command == INIT) {
                return init(requestId, in);
            } else if (command == ALIVE_REPLY) {
                return null;
            }
            Broker.Session session = broker.session(sessionId, this);
            if (session == null) {
                throw new Broker.Failure(51);
            }
            BrokerStream reply = frame(RESULT, sessionId, requestId);
            switch (command) {
            case NOP:
                break;
            case REQUEST_ACCESS_LABEL: {
                // The stand-in's own rule: the hint lists the label's numbers, as "1,2".
                String hint = ucs(in).trim();
                session.client.accessLabel = hint.isEmpty() ? new int[0]
                        : Arrays.stream(hint.split("[,\\s]+")).mapToInt(Integer::parseInt).toArray();
                break;
            }
            case SET_SESSION_INFO:
                while (in.available() > 0) {
                    session.info.put(ucs(in), ucs(in));
                }
                break;
            case SET_CLIENT_INFO:
                session.client.info = body;
                break;
            case GET_UNIQUE_ID:
                reply.writeUCS(broker.uniqueId());
                break;
            case GET_BROKER_NAME:
                reply.writeUCS(broker.name);
                break;
            case GET_TERRITORY:
                reply.writeUCS(broker.territory);
                break;
            case GET_ACCESS_LABEL:
                reply.writeInt(session.client.accessLabel.length);
                for (int label : session.client.accessLabel) {
                    reply.writeInt(label);
                }
                break;
            case GET_PUBLISH_PROCESSING_STATE:
                reply.writeInt(0);
                break;
            case GET_QUEUE_LENGTH:
                reply.writeLong(broker.queueLength(session));
                break;
            case CLEAR_QUEUE:
                broker.clearQueue(session);
                break;
            case CAN_PUBLISH, CAN_SUBSCRIBE:
                broker.addEventType(ucs(in));
                break;
            case PUBLISH:
                publish(session, numParameters, body, in);
                break;
            case RECEIVE: {
                int max = in.readInt();
                // an unknown (finished) transaction delivers outside any, as does 0
                session.transaction = broker.transaction(in.readLong(), null);
                boolean synchronous = (in.readInt() & RECEIVE_SYNCHRONOUS) != 0;
                long ackThrough = in.readInt() == ACKNOWLEDGE_THROUGH ? in.readLong() : 0;
                return broker.receive(session, requestId, max, ackThrough, synchronous) ? null : reply;
            }
            case CANCEL_RECEIVE:
                broker.cancelReceive(session, in.readInt());
                break;
            case SET_FILTER:
                ucs(in); // event type, always "*"
                broker.setFilter(session, ucs(in));
                break;
            case ACK: {
                boolean through = in.readInt() == ACKNOWLEDGE_THROUGH;
                Broker.Transaction tx = broker.transaction(in.readLong(), null);
                broker.acknowledge(session, sequences(in), through, tx);
                break;
            }
            case NACK:
                in.readLong(); // transaction id
                broker.negativeAcknowledge(session, sequences(in));
                break;
            case PREACK: {
                // another broker's copy of this message was consumed: drop the copy queued here
                in.readLong(); // transaction id
                in.readInt();
                String uuid = ucs(in);
                session.client.queue.removeIf(d -> uuid.equals(d.event.get("_env.UUID")));
                break;
            }
            case SUBSCRIBE:
                broker.subscribe(session, in.readInt(), ucs(in), ucs(in));
                break;
            case UNSUBSCRIBE:
                broker.unsubscribe(session, ucs(in), ucs(in));
                break;
            case SUBSCRIPTIONS: {
                List<Broker.Subscription> subscriptions = broker.subscriptions(session);
                reply.writeInt(subscriptions.size());
                for (Broker.Subscription s : subscriptions) {
                    reply.writeInt(s.id());
                    reply.writeUCS(s.eventType());
                    // the client strips one pair of braces (Subscription.removeQuotes)
                    reply.writeUCS("{" + s.filterText() + "}");
                }
                break;
            }
            case BEGIN_BROWSE:
                reply.writeInt(broker.beginBrowse(session));
                break;
            case SET_BROWSE_FILTER: {
                int id = in.readInt();
                ucs(in); // queue name: the session's client
                in.readInt();
                ucs(in); // event type, always "*"
                broker.setBrowseFilter(session, id, ucs(in));
                break;
            }
            case BROWSE: {
                Broker.Delivery next = broker.browse(session, in.readInt());
                if (next == null) {
                    throw new Broker.Failure(464);
                }
                events(session, requestId, List.of(next));
                return null;
            }
            case END_BROWSE:
                broker.endBrowse(session, in.readInt());
                break;
            case START_TRANSACTION: {
                String xid = ucs(in);
                reply.writeLong(broker.startTransaction(xid, in.readInt())); // the timeout is not kept
                break;
            }
            case SET_TRANSACTION_ID:
                broker.joinTransaction(transaction(in, false), transaction(in, true));
                break;
            case END_TRANSACTION: {
                boolean success = in.readInt() == TX_COMMIT;
                in.readInt();
                transaction(in, false).failed |= !success;
                break;
            }
            case PREPARE_TRANSACTION: {
                boolean external = in.readInt() == TX_USE_EXTERNAL_ID;
                in.readInt();
                broker.prepare(transaction(in, external));
                break;
            }
            case FINISH_TRANSACTION: {
                boolean external = in.readInt() == TX_USE_EXTERNAL_ID;
                boolean commit = in.readInt() == TX_COMMIT;
                in.readInt();
                broker.finish(transaction(in, external), commit);
                break;
            }
            case RECOVER_TRANSACTION: {
                // protocol versions before 8.2 send no last retrieved id
                List<Broker.Transaction> prepared = broker.prepared(in.available() >= 8 ? in.readLong() : 0);
                reply.writeInt(prepared.size());
                for (Broker.Transaction tx : prepared) {
                    reply.writeLong(tx.id);
                    reply.writeUCS(tx.xid);
                }
                break;
            }
            case FORGET_TRANSACTION:
                in.readInt();
                in.readInt();
                broker.forget(ucs(in));
                break;
            case SET_TRANSACTION_TIMEOUT:
                break; // transactions do not time out
            case DISCONNECT:
                broker.disconnect(session);
                break;
            case DESTROY:
                broker.destroy(session);
                break;
            default:
                throw new Broker.Failure(23);
            }
            return reply;
        } catch (Broker.Failure f) {
            return error(sessionId, requestId, f.code, f.details);
        } catch (IOException e) {
            return error(sessionId, requestId, 20);
        } catch (JMSException | RuntimeException e) {
            return error(sessionId, requestId, 22);
        }
    }

    /**
     * INIT: opens a session on a new or existing client. Any protocol version is accepted; the
     * storage, locale, keep-alive, ordering, credentials and licence fields are not used.
     */
    private BrokerStream init(int requestId, BrokerStream in) throws IOException, Broker.Failure {
        in.readShort(); // major version
        in.readShort(); // minor version
        int flags = in.readInt();
        String brokerName = ucs(in);
        String clientName = ucs(in);
        String group = ucs(in);
        String application = ucs(in);
        if ((flags & INIT_ACCESS_LABEL_HINT) != 0) {
            ucs(in);
        }
        String lifecycle = (flags & INIT_LIFECYCLE) != 0 ? ucs(in) : "";
        if (!brokerName.isEmpty() && !brokerName.equals(broker.name)) {
            throw new Broker.Failure(45);
        }
        Broker.Session session = broker.init(this, clientName, group, application, flags, lifecycle.equals("ExplicitDestroy"));
        BrokerStream reply = frame(RESULT, session.id, requestId);
        reply.writeUCS(session.client.name);
        reply.writeUCS(session.client.group);
        return reply;
    }

    /**
     * PUBLISH: the event alone (no parameters), or a transaction id, delivery flags and a length
     * per event, with the events after the parameters. The publisher is the session's client;
     * the events of a transaction wait for its commit.
     */
    private void publish(Broker.Session session, int numParameters, byte[] body, BrokerStream in)
            throws IOException, JMSException, Broker.Failure {
        List<Event> events = new ArrayList<>();
        Broker.Transaction tx = null;
        if (numParameters == 0) {
            events.add(new Event(body, session.client.name));
        } else {
            long txId = in.readLong();
            tx = txId != 0 ? transaction(txId, null) : null;
            in.readInt(); // delivery flags
            in.readInt();
            int[] lengths = new int[(numParameters - 3) / 2];
            for (int i = 0; i < lengths.length; i++) {
                in.readLong();
                lengths[i] = in.readInt();
            }
            int at = in.getLength();
            for (int length : lengths) {
                if (length < 0 || at + length > body.length) {
                    throw new EOFException();
                }
                events.add(new Event(Arrays.copyOfRange(body, at, at + length), session.client.name));
                at += length;
            }
        }
        if (tx != null) {
            tx.publishes.addAll(events);
        } else {
            broker.publish(events);
        }
    }

    /** The transaction a request names next: by UCS external id, or by long id. */
    private Broker.Transaction transaction(BrokerStream in, boolean external) throws IOException, Broker.Failure {
        return external ? transaction(0, ucs(in)) : transaction(in.readLong(), null);
    }

    /** @throws Broker.Failure 430 when no open transaction has the xid (when not null) or id */
    private Broker.Transaction transaction(long id, String xid) throws Broker.Failure {
        Broker.Transaction tx = broker.transaction(id, xid);
        if (tx == null) {
            throw new Broker.Failure(430);
        }
        return tx;
    }

    @Override
    public void events(Broker.Session session, int requestId, List<Broker.Delivery> batch) {
        for (int i = 0; i < batch.size(); i++) {
            Broker.Delivery d = batch.get(i);
            BrokerStream frame = frame(EVENT, session.id, requestId);
            frame.writeInt(d.event.data.length);
            frame.writeInt(batch.size() - 1 - i);
            frame.writeLong(d.sequence);
            frame.writeInt(0);
            frame.writeInt(d.redelivered);
            frame.writeInt(d.subscriptionIds.length);
            for (int id : d.subscriptionIds) {
                frame.writeInt(id);
            }
            frame.write(d.event.data);
            send(frame);
        }
    }

    @Override
    public void error(Broker.Session session, int requestId, int code) {
        send(error(session.id, requestId, code));
    }

    /** ERROR code; error 42 puts two ints before its details, as the client reads them. */
    private static BrokerStream error(int sessionId, int requestId, int code, String... details) {
        BrokerStream frame = frame(ERROR, sessionId, requestId);
        frame.writeInt(code);
        if (code == 42) {
            frame.writeInt(0);
            frame.writeInt(0);
        }
        for (String detail : details) {
            frame.writeUCS(detail);
        }
        return frame;
    }

    /** Starts a frame with its 32-byte header; send fills in the length. */
    private static BrokerStream frame(int command, int sessionId, int requestId) {
        BrokerStream frame = new BrokerStream(64);
        frame.writeLong(MAGIC);
        frame.writeInt(0);
        frame.writeInt(sessionId);
        frame.writeInt(requestId);
        frame.writeShort(command);
        frame.writeShort(0);
        frame.writeShort(0);
        frame.writeShort(0);
        frame.writeInt(0);
        return frame;
    }

    private void send(BrokerStream frame) {
        frame.writeIntAt(frame.getLength(), 8);
        out.add(Arrays.copyOf(frame.getData(), frame.getLength()));
    }

    /** Reads a UCS string keeping whole characters (BrokerStream.readUCS keeps low bytes only). */
    private static String ucs(BrokerStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available() / 2) {
            throw new EOFException();
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) in.readShort();
        }
        if ((length & 1) != 0) {
            in.skipRead(2);
        }
        return new String(chars);
    }

    /** The sequence numbers that fill the rest of an ACK or NACK. */
    private static long[] sequences(BrokerStream in) throws IOException {
        long[] sequences = new long[in.available() / 8];
        for (int i = 0; i < sequences.length; i++) {
            sequences[i] = in.readLong();
        }
        return sequences;
    }
}
