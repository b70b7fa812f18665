/*
 * Part of the stand-in broker, which cannot be had: the broker's state, shared by every listener
 * and protocol front-end of one broker. Written only from what the client library sends and
 * expects (see BROKER-PROTOCOL.md); it keeps everything in memory.
 */
package standin.broker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Clients (queues, subscribers and connections) with their sessions, subscriptions and queued
 * events, and the event types seen. A client's queue holds each event once with the ids of the
 * subscriptions it matched; a delivered event stays outstanding on its session until it is
 * acknowledged, and goes back to the queue with a higher delivery count when it is negatively
 * acknowledged or its session ends. Every method runs under the broker's monitor.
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

    /** Prefix of the unique ids, so ids stay unique across broker runs. */
    private static final String ID_PREFIX = Long.toString(System.currentTimeMillis(), 36);
    private static final AtomicLong LAST_ID = new AtomicLong();

    final String name;
    String territory = "";

    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Set<String> eventTypes = new TreeSet<>();
    private int lastSessionId;
    private int lastClientName;
    private long lastOrder;
    private long lastSequence;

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

        Session(int id, Client client, Owner owner) {
            this.id = id;
            this.client = client;
            this.owner = owner;
        }
    }

    /** A subscription of a client: event type (a trailing * matches a prefix) and filter. */
    record Subscription(int id, String eventType, String filterText, Filter filter) {

        boolean matches(Event event) {
            boolean type = eventType.endsWith("*")
                    ? event.type.startsWith(eventType.substring(0, eventType.length() - 1))
                    : event.type.equals(eventType);
            return type && Broker.matches(filter, event);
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

    /** A new id, unique for the broker's lifetime. */
    String uniqueId() {
        return ID_PREFIX + "_" + LAST_ID.incrementAndGet();
    }

    /**
     * Opens a session of owner on the client named name: the existing client when flags hold
     * RECONNECT, else a new client (named by the broker when name is empty).
     *
     * @throws Failure 46 no such client to attach, 72 client in use, 104 client exists
     */
    synchronized Session init(Owner owner, String name, String group, String application, int flags,
            boolean explicitDestroy) throws Failure {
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

    /**
     * Destroys the client of session with its events and ends its sessions; receives parked by
     * other sessions are answered with ERROR 10 (client destroyed).
     */
    synchronized void destroy(Session session) {
        Client client = session.client;
        clients.remove(client.name, client);
        for (Parked p : client.parked) {
            if (p.session != session) {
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
            acknowledge(session, new long[] {ackThrough}, true);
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

    /** Acknowledges the listed outstanding events, or all up to the first when through is set. */
    synchronized void acknowledge(Session session, long[] sequences, boolean through) {
        if (through && sequences.length > 0) {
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
