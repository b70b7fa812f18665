/*
 * Part of the stand-in broker, which cannot be had: the broker's state, shared by every listener
 * and protocol front-end of one broker. Written only from what the client library sends and
 * expects; it keeps everything in memory.
 */
package standin.broker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Clients (queues, subscribers and connections) with their sessions, subscriptions and queued
 * events, the event types, and what the admin API keeps: client groups, event type infosets,
 * transaction defaults and server-level names. A client's queue holds each event once with the
 * ids of the subscriptions it matched; a delivered event stays outstanding on its session until
 * it is acknowledged, and goes back to the queue with a higher delivery count when it is
 * negatively acknowledged or its session ends. Transactions hold publishes and acknowledgements
 * until they commit, and give back what was delivered under them when they roll back. Every
 * method runs under the broker's monitor.
 */
final class Broker {

    /** Where a session's connection takes what the broker sends outside a request's own reply. */
    interface Owner {

        /** Sends batch as EVENT replies to request requestId, the last with count 0. */
        void events(Session session, int requestId, List<Delivery> batch);

        /** Answers request requestId with ERROR code. */
        void error(Session session, int requestId, int code);
    }

    /** A refused request: the broker answers ERROR code with the given details. */
    static final class Failure extends Exception {

        final int code;
        final String[] details;

        Failure(int code, String... details) {
            super("error " + code);
            this.code = code;
            this.details = details;
        }
    }

    /** INIT flag bits the broker acts on. */
    static final int RECONNECT = 0x2, SHARED = 0x4, PRIORITY = 0x8;

    /** START_TRANSACTION mode: join the global transaction of the external id. */
    static final int MUST_EXIST = 2;

    /** Prefix of the unique ids, so ids stay unique across broker runs. */
    private static final String ID_PREFIX = Long.toString(System.currentTimeMillis(), 36);
    private static final AtomicLong LAST_ID = new AtomicLong();

    final String name;

    /** "" when in none; read without the monitor by other brokers' territory listings. */
    volatile String territory = "";

    /** Set by the admin API's br.del: the broker then refuses new sessions as an unknown broker. */
    boolean destroyed;

    final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<Integer, Session> sessions = new HashMap<>();
    final Set<String> eventTypes = new TreeSet<>();

    /** Client groups by name; "admin", the admin API's default group, exists from the start. */
    final Map<String, Group> groups = new TreeMap<>(Map.of("admin", new Group()));

    /** Event type infosets (ASCII et.setinfo) by event type and infoset name. */
    final Map<String, Map<String, byte[]>> infosets = new HashMap<>();

    /** Transaction defaults set by the admin API (ASCII tx.set*), kept but not applied. */
    final Map<String, Integer> transactionSettings = new HashMap<>(Map.of("globalrecover", 0,
            "defaultpostaction", 2, "defaultposttimeout", 0, "defaultpretimeout", 0));

    /** The stand-in's server (ASCII sv.*): names sv.newbr made, serving nothing, with descriptions. */
    final Map<String, String> serverBrokers = new TreeMap<>();
    String defaultBroker;

    /** Open transactions by id (a joined one under several ids) and global ones by external id. */
    private final Map<Long, Transaction> transactions = new TreeMap<>();
    private final Map<String, Transaction> globalTransactions = new HashMap<>();

    private int lastSessionId;
    private int lastClientName;
    private long lastOrder;
    private long lastSequence;
    private long lastTransactionId;
    private int lastBrowseId;

    Broker(String name) {
        this.name = name;
    }

    /** A broker client: a queue, a subscriber or a connection, with its own event queue. */
    static final class Client {

        final String name;
        final String group;

        /** ExplicitDestroy: kept with its events while no session is attached. */
        final boolean explicitDestroy;

        /** Several connections may attach at once. */
        final boolean shared;

        /** Client info set by SET_CLIENT_INFO (a JMS message naming the client type). */
        byte[] info;

        /** Access label set by REQUEST_ACCESS_LABEL; empty until then. */
        int[] accessLabel = {};

        final List<Session> sessions = new ArrayList<>();
        final List<Subscription> subscriptions = new ArrayList<>();

        /** Waiting events, in priority order when the client asked for it, else in arrival order. */
        final TreeSet<Delivery> queue;

        /** Receive requests waiting for an event, oldest first. */
        final List<Parked> parked = new ArrayList<>();

        Client(String name, String group, boolean explicitDestroy, boolean shared, boolean priority) {
            this.name = name;
            this.group = group;
            this.explicitDestroy = explicitDestroy;
            this.shared = shared;
            Comparator<Delivery> arrival = Comparator.comparingLong(d -> d.order);
            queue = new TreeSet<>(priority ? Comparator.comparingInt((Delivery d) -> -d.event.priority).thenComparing(arrival) : arrival);
        }
    }

    /** A client group: the event types its clients may publish and subscribe to (kept, not enforced). */
    record Group(Set<String> canPublish, Set<String> canSubscribe) {

        Group() {
            this(new TreeSet<>(), new TreeSet<>());
        }
    }

    /** A session: one attachment of a connection to a client. */
    static final class Session {

        final int id;
        final Client client;
        final Owner owner;

        /** SET_FILTER: only matching events are delivered to this session; null for all. */
        Filter filter;

        /** SET_SESSION_INFO pairs. */
        final Map<String, String> info = new LinkedHashMap<>();

        /** Delivered, unacknowledged events by sequence number. */
        final Map<Long, Delivery> outstanding = new LinkedHashMap<>();

        /** The transaction of the latest RECEIVE, under which events are delivered; null for none. */
        Transaction transaction;

        /** Open queue browser cursors by id. */
        final Map<Integer, Browse> browses = new HashMap<>();

        Session(int id, Client client, Owner owner) {
            this.id = id;
            this.client = client;
            this.owner = owner;
        }
    }

    /** A subscription of a client: event type (a trailing * matches a prefix) and filter. */
    record Subscription(int id, String eventType, String filterText, Filter filter) {

        boolean matches(Event event) {
            boolean typeMatches = eventType.endsWith("*")
                    ? event.type.startsWith(eventType.substring(0, eventType.length() - 1))
                    : event.type.equals(eventType);
            return typeMatches && Broker.matches(filter, event);
        }
    }

    /** One event in one client's queue, or outstanding on a session with its sequence number. */
    static final class Delivery {

        final Event event;

        /** Ids of the subscriptions the event matched; none for point-to-point events. */
        final int[] subscriptionIds;

        /** Arrival order in the client queue, kept when the event is queued again. */
        final long order;

        /** Times delivered and given back before. */
        int redelivered;

        /** Sequence number of the current delivery. */
        long sequence;

        Delivery(Event event, int[] subscriptionIds, long order) {
            this.event = event;
            this.subscriptionIds = subscriptionIds;
            this.order = order;
        }
    }

    /** A receive request waiting for an event. */
    record Parked(Session session, int requestId, int max) {
    }

    /** A queue browser cursor: its filter (null for all) and the arrival order of its last event. */
    static final class Browse {

        Filter filter;
        long position;
    }

    /**
     * A local or global (XA) transaction: publishes held until commit, and the events delivered
     * or acknowledged under it with the sessions that hold them.
     */
    static final class Transaction {

        final long id;

        /** The external (XA) id; empty for a local transaction. */
        final String xid;

        final List<Event> publishes = new ArrayList<>();
        final Map<Delivery, Session> delivered = new LinkedHashMap<>();
        final Set<Delivery> acknowledged = new HashSet<>();

        /** Ended with failure, so that it can only roll back. */
        boolean failed;

        boolean prepared;

        /** Finished, or merged into a global transaction: nothing more is recorded in it. */
        boolean finished;

        Transaction(long id, String xid) {
            this.id = id;
            this.xid = xid;
        }
    }

    /** A new id, unique for the broker's lifetime. */
    String uniqueId() {
        return ID_PREFIX + "_" + LAST_ID.incrementAndGet();
    }

    /**
     * Opens a session of owner on the client named name: the existing client when flags hold
     * RECONNECT, else a new client (named by the broker when name is empty).
     *
     * @throws Failure 45 broker destroyed, 46 no such client to attach, 72 client in use, 104 client exists
     */
    synchronized Session init(Owner owner, String name, String group, String application, int flags,
            boolean explicitDestroy) throws Failure {
        if (destroyed) {
            throw new Failure(45);
        }
        Client client = clients.get(name);
        if ((flags & RECONNECT) != 0) {
            if (client == null) {
                throw new Failure(46);
            }
            // JMS allows several receivers on a queue; other clients take one session at a time.
            if (!client.shared && !client.sessions.isEmpty() && !application.endsWith("##Queue")) {
                throw new Failure(72);
            }
        } else if (client != null) {
            throw new Failure(104);
        } else {
            while (name.isEmpty() || clients.containsKey(name)) {
                name = "client" + ++lastClientName; // a generated name
            }
            client = new Client(name, group, explicitDestroy, (flags & SHARED) != 0, (flags & PRIORITY) != 0);
            clients.put(name, client);
        }
        Session session = new Session(++lastSessionId, client, owner);
        client.sessions.add(session);
        sessions.put(session.id, session);
        return session;
    }

    /** The open session id of owner, or null. */
    synchronized Session session(int id, Owner owner) {
        Session session = sessions.get(id);
        return session != null && session.owner == owner ? session : null;
    }

    /** Ends every session of owner, as when its connection is lost. */
    synchronized void disconnect(Owner owner) {
        for (Session session : new ArrayList<>(sessions.values())) {
            if (session.owner == owner) {
                disconnect(session);
            }
        }
    }

    /**
     * Ends a session: its outstanding events go back to the queue, and a DestroyOnDisconnect
     * client goes away with its last session.
     */
    synchronized void disconnect(Session session) {
        if (sessions.remove(session.id) == null) {
            return;
        }
        Client client = session.client;
        client.sessions.remove(session);
        client.parked.removeIf(p -> p.session == session);
        requeue(client, session.outstanding.values());
        session.outstanding.clear();
        if (!client.explicitDestroy && client.sessions.isEmpty()) {
            clients.remove(client.name, client);
        } else {
            dispatch(client);
        }
    }

    /** Destroys the client of session, as DESTROY does. */
    synchronized void destroy(Session session) {
        destroy(session.client, session);
    }

    /**
     * Destroys client with its events and ends its sessions; receives parked by sessions other
     * than by (null for an administrator's destroy) are answered with ERROR 10 (client destroyed).
     */
    synchronized void destroy(Client client, Session by) {
        clients.remove(client.name, client);
        for (Parked p : client.parked) {
            if (p.session != by) {
                p.session.owner.error(p.session, p.requestId, 10);
            }
        }
        for (Session s : client.sessions) {
            sessions.remove(s.id);
        }
        client.sessions.clear();
        client.parked.clear();
        client.queue.clear();
    }

    /** Records an event type; auto-created on first use, as names with a trailing * are not. */
    synchronized void addEventType(String type) {
        if (!type.endsWith("*")) {
            eventTypes.add(type);
        }
    }

    /**
     * Routes events in order: one with a destId to that client only, any other to every client
     * with subscriptions it matches.
     *
     * @throws Failure 46 when a destId names no client (the other events are still routed)
     */
    synchronized void publish(List<Event> events) throws Failure {
        Failure failure = null;
        for (Event event : events) {
            addEventType(event.type);
            String destId = event.destId();
            if (destId != null) {
                Client client = clients.get(destId);
                if (client == null) {
                    failure = new Failure(46);
                } else {
                    enqueue(client, event, new int[0]);
                }
                continue;
            }
            for (Client client : clients.values()) {
                int[] ids = client.subscriptions.stream().filter(s -> s.matches(event)).mapToInt(Subscription::id).toArray();
                if (ids.length > 0) {
                    enqueue(client, event, ids);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Acknowledges through ackThrough (when positive), then sends session up to max events that
     * pass its filter, or parks the request until some arrive unless it is synchronous.
     *
     * @return false when a synchronous request found nothing (the caller answers it empty)
     */
    synchronized boolean receive(Session session, int requestId, int max, long ackThrough, boolean synchronous) {
        if (ackThrough > 0) {
            acknowledge(session, new long[] {ackThrough}, true, null);
        }
        List<Delivery> batch = take(session, Math.max(1, max));
        if (!batch.isEmpty()) {
            session.owner.events(session, requestId, batch);
        } else if (!synchronous) {
            session.client.parked.add(new Parked(session, requestId, Math.max(1, max)));
        }
        return !batch.isEmpty() || !synchronous;
    }

    synchronized void cancelReceive(Session session, int requestId) {
        session.client.parked.removeIf(p -> p.session == session && p.requestId == requestId);
    }

    /**
     * Acknowledges the listed outstanding events, or all up to the first when through is set;
     * under a transaction the listed events are recorded, and acknowledged when it commits.
     */
    synchronized void acknowledge(Session session, long[] sequences, boolean through, Transaction tx) {
        if (tx != null) {
            for (long seq : sequences) {
                Delivery d = session.outstanding.get(seq);
                if (d != null) {
                    tx.delivered.putIfAbsent(d, session);
                    tx.acknowledged.add(d);
                }
            }
        } else if (through && sequences.length > 0) {
            session.outstanding.keySet().removeIf(seq -> seq <= sequences[0]);
        } else {
            for (long seq : sequences) {
                session.outstanding.remove(seq);
            }
        }
    }

    /** Puts the listed outstanding events back in the queue for redelivery. */
    synchronized void negativeAcknowledge(Session session, long[] sequences) {
        List<Delivery> back = new ArrayList<>();
        for (long seq : sequences) {
            Delivery d = session.outstanding.remove(seq);
            if (d != null) {
                back.add(d);
            }
        }
        requeue(session.client, back);
        dispatch(session.client);
    }

    /** Sets the session's delivery filter. @throws Failure 42 badfilter */
    synchronized void setFilter(Session session, String filter) throws Failure {
        session.filter = parse(filter);
        dispatch(session.client);
    }

    /** Adds a subscription unless the same one exists. @throws Failure 42 badfilter */
    synchronized void subscribe(Session session, int id, String eventType, String filter) throws Failure {
        Subscription subscription = new Subscription(id, eventType, filter, parse(filter));
        List<Subscription> subscriptions = session.client.subscriptions;
        if (subscriptions.stream().noneMatch(s -> s.id == id && s.eventType.equals(eventType) && s.filterText.equals(filter))) {
            subscriptions.add(subscription);
        }
        addEventType(eventType);
    }

    synchronized void unsubscribe(Session session, String eventType, String filter) {
        session.client.subscriptions.removeIf(s -> s.eventType.equals(eventType) && s.filterText.equals(filter));
    }

    synchronized List<Subscription> subscriptions(Session session) {
        return new ArrayList<>(session.client.subscriptions);
    }

    /** Number of unexpired events waiting in the client queue. */
    synchronized long queueLength(Session session) {
        long now = System.currentTimeMillis();
        session.client.queue.removeIf(d -> d.event.expired(now));
        return session.client.queue.size();
    }

    synchronized void clearQueue(Session session) {
        session.client.queue.clear();
    }

    /** Opens a browse cursor on the queue of the session's client. @return its id */
    synchronized int beginBrowse(Session session) {
        session.browses.put(++lastBrowseId, new Browse());
        return lastBrowseId;
    }

    /** @throws Failure 404 no such cursor, 42 badfilter */
    synchronized void setBrowseFilter(Session session, int id, String filter) throws Failure {
        cursor(session, id).filter = parse(filter);
    }

    /**
     * The cursor's next unexpired event in arrival order, queued or outstanding on any session of
     * the client, that passes its filter; null at the end. Browsing removes nothing.
     *
     * @throws Failure 404 no such cursor
     */
    synchronized Delivery browse(Session session, int id) throws Failure {
        Browse browse = cursor(session, id);
        List<Delivery> all = new ArrayList<>(session.client.queue);
        session.client.sessions.forEach(s -> all.addAll(s.outstanding.values()));
        long now = System.currentTimeMillis();
        Delivery next = null;
        for (Delivery d : all) {
            if (d.order > browse.position && (next == null || d.order < next.order) && !d.event.expired(now)
                    && matches(browse.filter, d.event)) {
                next = d;
            }
        }
        if (next != null) {
            browse.position = next.order;
        }
        return next;
    }

    synchronized void endBrowse(Session session, int id) {
        session.browses.remove(id);
    }

    private static Browse cursor(Session session, int id) throws Failure {
        Browse browse = session.browses.get(id);
        if (browse == null) {
            throw new Failure(404);
        }
        return browse;
    }

    /**
     * Starts a local transaction (empty xid) or a global one, or with mode MUST_EXIST joins the
     * global transaction of xid. @return the id that names it in later requests
     *
     * @throws Failure 430 no such transaction to join, 433 it is prepared, 436 xid exists
     */
    synchronized long startTransaction(String xid, int mode) throws Failure {
        Transaction tx = globalTransactions.get(xid);
        if (mode == MUST_EXIST) {
            if (tx == null) {
                throw new Failure(430);
            } else if (tx.prepared) {
                throw new Failure(433);
            }
            return tx.id;
        } else if (tx != null) {
            throw new Failure(436);
        }
        tx = new Transaction(++lastTransactionId, xid);
        transactions.put(tx.id, tx);
        if (!xid.isEmpty()) {
            globalTransactions.put(xid, tx);
        }
        return tx.id;
    }

    /** The open transaction named by xid, or by id when xid is null; null when there is none. */
    synchronized Transaction transaction(long id, String xid) {
        return xid != null ? globalTransactions.get(xid) : transactions.get(id);
    }

    /** SET_TRANSACTION_ID: moves the work of tx into global, which tx's id names from then on. */
    synchronized void joinTransaction(Transaction tx, Transaction global) {
        if (tx != global) {
            global.publishes.addAll(tx.publishes);
            global.delivered.putAll(tx.delivered);
            global.acknowledged.addAll(tx.acknowledged);
            tx.finished = true;
            transactions.replaceAll((id, t) -> t == tx ? global : t);
        }
    }

    /**
     * Prepares tx; a failed one rolls back instead.
     *
     * @throws Failure 433 when tx is prepared already, 438 when it failed and was rolled back
     */
    synchronized void prepare(Transaction tx) throws Failure {
        if (tx.prepared) {
            throw new Failure(433);
        } else if (tx.failed) {
            finish(tx, false);
            throw new Failure(438);
        }
        tx.prepared = true;
    }

    /**
     * Finishes tx, prepared or not. A commit routes the held publishes and removes the events
     * acknowledged under it; every other event delivered under it that is still outstanding goes
     * back to its queue, as do all of them on rollback, while the publishes are dropped.
     *
     * @throws Failure 438 when a commit found tx failed and rolled it back; as publish
     */
    synchronized void finish(Transaction tx, boolean commit) throws Failure {
        transactions.values().removeIf(t -> t == tx);
        globalTransactions.remove(tx.xid, tx);
        tx.finished = true;
        boolean committed = commit && !tx.failed;
        Set<Client> requeued = new LinkedHashSet<>();
        for (Map.Entry<Delivery, Session> e : tx.delivered.entrySet()) {
            Delivery d = e.getKey();
            Session session = e.getValue();
            if (session.outstanding.remove(d.sequence, d) && !(committed && tx.acknowledged.contains(d))) {
                requeue(session.client, List.of(d));
                requeued.add(session.client);
            }
        }
        requeued.forEach(this::dispatch);
        if (commit && !committed) {
            throw new Failure(438);
        } else if (committed) {
            publish(tx.publishes);
        }
    }

    /** The prepared (in-doubt) transactions with ids above after, by id. */
    synchronized List<Transaction> prepared(long after) {
        List<Transaction> prepared = new ArrayList<>();
        transactions.forEach((id, tx) -> {
            if (id == tx.id && id > after && tx.prepared) {
                prepared.add(tx);
            }
        });
        return prepared;
    }

    /**
     * FORGET: the stand-in never completes a transaction heuristically, so there is none to
     * forget. @throws Failure 430 for an unknown xid, 433 for an open one
     */
    synchronized void forget(String xid) throws Failure {
        throw new Failure(globalTransactions.containsKey(xid) ? 433 : 430);
    }

    private void enqueue(Client client, Event event, int[] subscriptionIds) {
        client.queue.add(new Delivery(event, subscriptionIds, ++lastOrder));
        dispatch(client);
    }

    private static void requeue(Client client, Iterable<Delivery> deliveries) {
        for (Delivery d : deliveries) {
            d.redelivered++;
            client.queue.add(d);
        }
    }

    /** Serves parked receives, oldest first, from the client queue. */
    private void dispatch(Client client) {
        for (Iterator<Parked> it = client.parked.iterator(); it.hasNext() && !client.queue.isEmpty();) {
            Parked p = it.next();
            List<Delivery> batch = take(p.session, p.max);
            if (!batch.isEmpty()) {
                it.remove();
                p.session.owner.events(p.session, p.requestId, batch);
            }
        }
    }

    /**
     * Takes up to max unexpired events that pass the session filter out of the queue, in queue
     * order, and makes them outstanding under fresh sequence numbers; expired events are dropped.
     */
    private List<Delivery> take(Session session, int max) {
        List<Delivery> batch = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Iterator<Delivery> it = session.client.queue.iterator(); it.hasNext() && batch.size() < max;) {
            Delivery d = it.next();
            if (d.event.expired(now)) {
                it.remove();
            } else if (matches(session.filter, d.event)) {
                it.remove();
                d.sequence = ++lastSequence;
                session.outstanding.put(d.sequence, d);
                if (session.transaction != null && !session.transaction.finished) {
                    session.transaction.delivered.put(d, session);
                }
                batch.add(d);
            }
        }
        return batch;
    }

    private static Filter parse(String filter) throws Failure {
        try {
            return Filter.parse(filter);
        } catch (IllegalArgumentException e) {
            throw new Failure(42, "badfilter", filter);
        }
    }

    /** True when filter is null or TRUE for event; a failing evaluation counts as no match. */
    static boolean matches(Filter filter, Event event) {
        try {
            return filter == null || filter.matches(event);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
