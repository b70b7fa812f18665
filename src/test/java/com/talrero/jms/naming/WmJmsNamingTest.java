/*
 * Tests the JNDI context kept in the broker, reached through InitialContext with a wmjmsnaming
 * provider URL. Each test points the broker's store at its own temporary directory through a
 * system property set before any context is built. An admin context, built with client group
 * "admin", makes changes; reader contexts built without a group look them up, list them and
 * register listeners through EventContext. Events are collected in blocking queues by the Names
 * and Listener classes at the end, and the tests wait on those queues because changes made by
 * another context arrive later on a listener thread.
 */
package com.talrero.jms.naming;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmQueueConnectionFactory;
import com.talrero.jms.WmTopic;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.event.EventContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JNDI context kept in the (stand-in) broker. */
class WmJmsNamingTest {

    /**
     * JUnit gives each test a new directory.
     */
    @TempDir
    Path store;

    @BeforeEach
    void useOwnStore() {
        System.setProperty("standin.broker.store", store.toString());
    }

    /**
     * Every context logs in with the same principal and credentials; only the client group, when
     * given, differs.
     */
    private static Hashtable<String, String> env(String url, String group) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, WmJmsNamingCtxFactory.class.getName());
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, "jndi");
        env.put(Context.SECURITY_CREDENTIALS, "secret");
        if (group != null) {
            env.put(WmJmsNamingContext.PROPERTY_CLIENT_GROUP, group);
        }
        return env;
    }

    private static Context context(String group) throws NamingException {
        // Store "Jobs" on Broker1 at localhost:6849; a null group leaves the group property out,
        // and such contexts are refused binds below.
        return new InitialContext(env("wmjmsnaming://Broker1@localhost:6849/Jobs", group));
    }

    private static Set<String> names(Context ctx, String name) throws NamingException {
        Set<String> names = new TreeSet<>();
        // Only names are kept, so comparisons ignore order and class names.
        for (NameClassPair pair : Collections.list(ctx.list(name))) {
            names.add(pair.getName());
        }
        return names;
    }

    @Test
    void bindsLooksUpAndEditsTheContextKeptInTheBroker() throws Exception {
        Context admin = context("admin");
        WmQueueConnectionFactory qcf = WmJMSFactory.getQueueConnectionFactory();
        qcf.setBrokerHost("localhost:6849");
        qcf.setClientGroup("apps");
        WmQueue orders = WmJMSFactory.getQueue("orders");
        WmTopic prices = WmJMSFactory.getTopic("prices");
        // A factory, a queue, a topic, a subcontext and an entry inside it; "sub/x" resolves
        // through the new subcontext.
        admin.bind("QCF", qcf);
        admin.bind("orders", orders);
        admin.bind("prices", prices);
        admin.createSubcontext("sub");
        admin.bind("sub/x", orders);

        Context reader = context(null);
        assertTrue(qcf.compareConnectionFactory(reader.lookup("QCF")));
        assertEquals(orders, reader.lookup("orders"));
        assertEquals(prices, reader.lookup("prices"));
        assertEquals(orders, reader.lookup("sub/x"));
        // Listing the root shows "sub" but not "sub/x".
        assertEquals(Set.of("QCF", "orders", "prices", "sub"), names(reader, ""));

        // After these edits "orders" holds the topic, "prices" becomes "quotes", and "sub" is
        // emptied before it is destroyed.
        admin.rebind("orders", prices);
        admin.rename("prices", "quotes");
        admin.unbind("sub/x");
        admin.destroySubcontext("sub");
        // A new reader context is taken so the lookups see the stored state rather than the
        // earlier reader's view.
        reader = context(null);
        assertEquals(prices, reader.lookup("orders"));
        assertEquals(Set.of("QCF", "orders", "quotes"), names(reader, ""));
        assertThrows(NameNotFoundException.class, () -> context(null).lookup("sub"));

        NamingException wrongScheme = assertThrows(NamingException.class,
            () -> new InitialContext(env("ldap://localhost/Jobs", "admin")));
        assertTrue(wrongScheme.getMessage().contains("BRN.117.1012"), wrongScheme.getMessage());
        // A context without the admin group may not bind.
        assertThrows(NoPermissionException.class, () -> context(null).bind("y", orders));
    }

    @Test
    void listenerHearsChangesMadeByAnotherContextUntilRemoved() throws Exception {
        context("admin").bind("q1", WmJMSFactory.getQueue("one"));
        // Looking up the empty name gives the root as an EventContext to register on.
        EventContext watched = (EventContext) context(null).lookup("");
        BlockingQueue<NamingEvent> events = new LinkedBlockingQueue<>();
        Listener listener = new Listener(events);
        // OBJECT_SCOPE on "q1"; as checked below, the listener hears the change to q1 and also the
        // addition of q2.
        watched.addNamingListener("q1", EventContext.OBJECT_SCOPE, listener);

        context("admin").rebind("q1", WmJMSFactory.getQueue("two"));
        // Each event is awaited up to 10 seconds, since changes by another context arrive on a
        // listener thread.
        NamingEvent changed = events.poll(10, TimeUnit.SECONDS);
        assertEquals(NamingEvent.OBJECT_CHANGED, changed.getType());
        assertEquals(WmJMSFactory.getQueue("two"), changed.getNewBinding().getObject());
        context("admin").bind("q2", WmJMSFactory.getQueue("three"));
        NamingEvent added = events.poll(10, TimeUnit.SECONDS);
        assertEquals(NamingEvent.OBJECT_ADDED, added.getType());
        assertEquals("q2", added.getNewBinding().getName());

        watched.removeNamingListener(listener);
        context("admin").rebind("q1", WmJMSFactory.getQueue("four"));
        // After removal, a further change must stay unheard for 2.5 seconds.
        assertNull(events.poll(2500, TimeUnit.MILLISECONDS));
    }

    /** With several listeners and contexts, each listener hears each change once. */
    @Test
    void eachListenerHearsEachChangeOnce() throws Exception {
        Context admin = context("admin");
        admin.bind("Inbox", WmJMSFactory.getQueue("in1"));
        admin.bind("Motd", WmJMSFactory.getQueue("motd"));
        // Two reader contexts, each with its own namespace listener on the root.
        EventContext a = (EventContext) context(null).lookup("");
        EventContext b = (EventContext) context(null).lookup("");
        Names namesA = new Names();
        Names namesB = new Names();
        BlockingQueue<String> changesA = new LinkedBlockingQueue<>();
        a.addNamingListener("", EventContext.OBJECT_SCOPE, namesA);
        // A second listener on a, only on "Inbox", that records object changes.
        a.addNamingListener("Inbox", EventContext.OBJECT_SCOPE, new ObjectChangeListener() {
            public void objectChanged(NamingEvent event) {
                changesA.add("changed " + event.getNewBinding().getName());
            }

            public void namingExceptionThrown(NamingExceptionEvent event) {
                changesA.add(event.getException().toString());
            }
        });
        b.addNamingListener("", EventContext.OBJECT_SCOPE, namesB);

        admin.rebind("Inbox", WmJMSFactory.getQueue("in2"));
        admin.bind("Outbox", WmJMSFactory.getQueue("out"));
        admin.unbind("Motd");
        // The Inbox rebind is an object change, so namespace listeners get only the add and the
        // remove; each entry appearing once shows no duplicates across the two contexts.
        assertEquals(List.of("added Outbox", "removed Motd"), heard(namesA.heard, "removed Motd"));
        assertEquals(List.of("added Outbox", "removed Motd"), heard(namesB.heard, "removed Motd"));
        assertEquals(List.of("changed Inbox"), heard(changesA, "changed Inbox"));
        // A later change must also be heard once, after the earlier events were drained.
        admin.bind("Late", WmJMSFactory.getQueue("late"));
        assertEquals(List.of("added Late"), heard(namesA.heard, "added Late"));
        assertEquals(List.of("added Late"), heard(namesB.heard, "added Late"));
    }

    /** Everything heard until the given event and a quiet second after it, sorted. */
    private static List<String> heard(BlockingQueue<String> events, String last) throws InterruptedException {
        List<String> heard = new ArrayList<>();
        // Waits up to 10 seconds per event until last has come, then 1 second; the first quiet
        // second ends the loop, so an extra event after last is still caught.
        for (String event; (event = events.poll(heard.contains(last) ? 1000 : 10000, TimeUnit.MILLISECONDS)) != null; ) {
            heard.add(event);
        }
        // Sorted, since events may come in any order.
        Collections.sort(heard);
        return heard;
    }

    /** A cluster connection factory survives the store with its brokers and policy. */
    @Test
    void clusterFactoryKeepsItsBrokersAndPolicy() throws Exception {
        WmConnectionFactory cf = WmJMSFactory.getConnectionFactory();
        // Two brokers given as name@host:port.
        cf.setBrokerCluster(new String[] {"B1@hostA:6849", "B2@hostB:6849"});
        cf.setClusterName("cluster1");
        cf.setClusterPolicy(1);
        context("admin").bind("clusterCF", cf);

        WmConnectionFactory back = (WmConnectionFactory) context(null).lookup("clusterCF");
        // Broker list, policy and the full factory comparison must all match after the store round
        // trip.
        assertEquals(cf.getBrokerCluster(), back.getBrokerCluster());
        assertEquals(1, back.getClusterPolicy());
        assertTrue(cf.compareConnectionFactory(back));
    }

    /** Listing a subcontext is a read: a reader context may do it. */
    @Test
    void readerListsASubcontext() throws Exception {
        Context admin = context("admin");
        admin.createSubcontext("sub");
        admin.bind("sub/x", WmJMSFactory.getQueue("x"));

        Context reader = context(null);
        // A reader may list the subcontext and get its binding's object.
        assertEquals(Set.of("x"), names(reader, "sub"));
        assertEquals(WmJMSFactory.getQueue("x"), Collections.list(reader.listBindings("sub")).get(0).getObject());
    }

    /**
     * The context that makes a change tells its own listeners at once, with the event's own type,
     * and its listener thread adds none of its own for that change.
     */
    @Test
    void localChangesRaiseEventsOfTheirOwnType() throws Exception {
        // The admin context itself is the EventContext, so the changes it makes are local.
        EventContext admin = (EventContext) context("admin").lookup("");
        admin.bind("q", WmJMSFactory.getQueue("one"));
        BlockingQueue<NamingEvent> events = new LinkedBlockingQueue<>();
        Listener listener = new Listener(events);
        admin.addNamingListener("q", EventContext.OBJECT_SCOPE, listener);

        admin.bind("r", WmJMSFactory.getQueue("r"));
        // poll without waiting: the local event must already be queued when bind returns.
        NamingEvent added = events.poll();
        assertEquals(NamingEvent.OBJECT_ADDED, added.getType());
        assertEquals(WmJMSFactory.getQueue("r"), added.getNewBinding().getObject());
        admin.rebind("q", WmJMSFactory.getQueue("two"));
        assertEquals(NamingEvent.OBJECT_CHANGED, events.poll().getType());
        admin.rename("r", "s");
        // Renaming r to s gives three events in this order: added, renamed, removed.
        assertEquals(NamingEvent.OBJECT_ADDED, events.poll().getType());
        assertEquals(NamingEvent.OBJECT_RENAMED, events.poll().getType());
        assertEquals(NamingEvent.OBJECT_REMOVED, events.poll().getType());

        // The listener thread reloads the store while the binds go on. It may not report a name
        // that a bind has put in the table but not yet stored, nor leave a bind's broker lock held.
        List<Integer> types = new ArrayList<>();
        // Binds as fast as possible for one second while the listener thread reloads the store.
        int binds = 0;
        long end = System.currentTimeMillis() + 1000;
        for (; System.currentTimeMillis() < end; binds++) {
            // Each bind adds a new name n0, n1 and so on, bound to a plain string.
            admin.bind("n" + binds, "x");
        }
        // Finishing more than 5 seconds past the end means a bind waited on a lock.
        assertTrue(System.currentTimeMillis() < end + 5000, "a bind waited for a broker lock left held");
        // Gives the listener thread time to report anything extra before draining.
        Thread.sleep(300);
        for (NamingEvent event; (event = events.poll()) != null; ) {
            types.add(event.getType());
        }
        // Exactly one OBJECT_ADDED per bind, e.g. 250 binds give 250 entries, and nothing added by
        // the listener thread.
        assertEquals(Collections.nCopies(binds, NamingEvent.OBJECT_ADDED), types);
        admin.removeNamingListener(listener);
    }

    /** A writer whose view is older than the store may not overwrite it. */
    @Test
    void staleContextCannotOverwriteAnotherWrite() throws Exception {
        context("admin").bind("a", "one");
        // Both writers take their view before first writes.
        Context first = context("admin");
        Context second = context("admin");
        Thread.sleep(5); // the store's timestamp counts milliseconds
        first.bind("b", "two");
        // second's view predates first's write, so its bind is refused with "BRN.119.1026" instead
        // of overwriting the store.
        NamingException stale = assertThrows(NamingException.class, () -> second.bind("c", "three"));
        assertTrue(stale.getMessage().contains("BRN.119.1026"), stale.getMessage());
        // "c" never reaches the store, and "b" survives.
        assertEquals(Set.of("a", "b"), names(context(null), ""));
    }

    @Test
    void refusesInvalidStoreNamesAndNonEmptyDestroy() throws Exception {
        NamingException badName = assertThrows(NamingException.class,
            () -> new InitialContext(env("wmjmsnaming://Broker1@localhost:6849/bad-name", null)));
        assertTrue(badName.getMessage().contains("BRN.118.1028"), badName.getMessage());
        Context admin = context("admin");
        admin.createSubcontext("sub");
        admin.bind("sub/x", "x");
        // "sub" still holds x, so destroying it fails and the binding stays readable.
        assertThrows(ContextNotEmptyException.class, () -> admin.destroySubcontext("sub"));
        assertEquals("x", context(null).lookup("sub/x"));
    }

    /**
     * Turns namespace events into short texts; a removal is named from its old binding, the others
     * from the new one.
     */
    private static final class Names implements NamespaceChangeListener {
        final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

        public void objectAdded(NamingEvent event) {
            heard.add("added " + event.getNewBinding().getName());
        }

        public void objectRemoved(NamingEvent event) {
            heard.add("removed " + event.getOldBinding().getName());
        }

        public void objectRenamed(NamingEvent event) {
            heard.add("renamed " + event.getNewBinding().getName());
        }

        public void namingExceptionThrown(NamingExceptionEvent event) {
            heard.add(event.getException().toString());
        }
    }

    /**
     * Queues every event unchanged; a naming exception becomes a NamingEvent of type -1 carrying
     * the exception as change info, so it fails any type check.
     */
    private static final class Listener implements NamespaceChangeListener, ObjectChangeListener {
        private final BlockingQueue<NamingEvent> events;

        Listener(BlockingQueue<NamingEvent> events) {
            this.events = events;
        }

        public void objectAdded(NamingEvent event) {
            events.add(event);
        }

        public void objectRemoved(NamingEvent event) {
            events.add(event);
        }

        public void objectRenamed(NamingEvent event) {
            events.add(event);
        }

        public void objectChanged(NamingEvent event) {
            events.add(event);
        }

        public void namingExceptionThrown(NamingExceptionEvent event) {
            events.add(new NamingEvent(event.getEventContext(), -1, null, null, event.getException()));
        }
    }
}
