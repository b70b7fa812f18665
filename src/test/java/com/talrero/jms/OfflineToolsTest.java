/*
 * Tests the parts of the JMS client that run without a broker: the command-line mains of Version,
 * UUID and JmsSelector, coded message formatting, the admin objects made by WmJMSFactory, and
 * BrokerURL parsing. runMain swaps System.out, System.err and System.in around a tool's main and
 * puts them back in a finally block, so each test reads the captured text. Admin objects are
 * rebuilt two ways, through their JNDI Reference and ObjectFactory and through Java serialization,
 * and each copy must match its original. A proxy-based JNDI provider lets JndiContextUtil be
 * checked for how it rewrites LDAP names without a directory server.
 */
package com.talrero.jms;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.jms.impl.ObjectFactory;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmDestinationImpl;
import com.talrero.jms.protocol.BrokerURL;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.selector.JmsSelector;
import com.talrero.jms.util.JndiContextUtil;
import com.talrero.jms.util.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;
import javax.naming.Referenceable;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.Test;

/** The tools and admin objects that need no broker. */
class OfflineToolsTest {

    /** Runs a tool's main with the given standard input; returns {stdout, stderr}. */
    private static String[] runMain(Runnable main, String stdin) {
        // The three standard streams are saved first so the finally block can restore them even
        // when main throws; otherwise later tests would keep writing into this test's buffers.
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is already in the buffers when they are read
        // after run returns.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        System.setIn(new ByteArrayInputStream(stdin.getBytes()));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        // Index 0 holds stdout and index 1 holds stderr, which is how callers use the result.
        return new String[] { o.toString(), e.toString() };
    }

    /**
     * Writes the object to an in-memory byte array and reads a new object back, so callers can
     * compare the copy with the original; the cast is unchecked because readObject returns Object.
     */
    @SuppressWarnings("unchecked")
    private static <T> T serialized(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try-with-resources block closes and so flushes the object stream before toByteArray
        // is taken.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * Rebuilds an admin object the way a JNDI lookup would: it takes the object's Reference and
     * hands it to the client's ObjectFactory with null name, context and environment; an argument
     * that is not Referenceable fails with ClassCastException.
     */
    private static Object fromReference(Object adminObject) throws Exception {
        return new ObjectFactory().getObjectInstance(((Referenceable) adminObject).getReference(), null, null, null);
    }

    @Test
    void versionMainPrintsTheBuiltVersion() {
        String out = runMain(() -> Version.main(new String[0]), "")[0].trim();
        // The pattern needs "Version", three dotted numbers, a date, a time and one more word;
        // only the first two numbers are captured, so "Version 9.6.2 ..." gives groups 9 and 6.
        Matcher m = Pattern.compile("Version (\\d+)\\.(\\d+)\\.\\d+ \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\S+").matcher(out);
        // The output is passed as the failure message, so a mismatch shows what was printed.
        assertTrue(m.matches(), out);
        assertEquals(Version.getMajor(), Integer.parseInt(m.group(1)));
        assertEquals(Version.getMinor(), Integer.parseInt(m.group(2)));
    }

    @Test
    void uuidsAreDistinctAndTheSampleRuns() {
        Set<String> ids = new HashSet<String>();
        // HashSet.add returns false on a repeat, so any duplicate among the 10,000 ids fails the
        // test at that iteration.
        for (int i = 0; i < 10000; i++)
            assertTrue(ids.add(UUID.generate()));
        String out = runMain(() -> UUID.main(new String[0]), "")[0];
        // (?s) lets .* cross line breaks and \R matches any line ending, so the check does not
        // depend on the platform's line separator.
        assertTrue(out.matches("(?s)sample1: [0-9a-f]+\\R.*generated 100000 uuid's in \\d+ ms.*"), out);
    }

    @Test
    void selectorToolTurnsStandardInputIntoFilters() {
        // Four input lines: a valid selector, an incomplete one, "exit", and one after exit. The
        // assertions show that the tool prints each selector and its filter on stdout, writes the
        // error for "color =" to stderr, and stops reading at "exit", so "never" is never echoed.
        String[] outErr = runMain(() -> JmsSelector.main(new String[0]),
                                  "JMSPriority > 4 AND color = 'red'\ncolor =\nexit\nnever = 'read'\n");
        assertTrue(outErr[0].contains("Selector: 'JMSPriority > 4 AND color = 'red''"), outErr[0]);
        // The filter refers to the header through _env.priority and to the user property as
        // Properties.color, with the selector's '=' turned into '=='.
        assertTrue(outErr[0].matches("(?s).*Filter: +'.*_env\\.priority.*Properties\\.color == \"red\"'.*"), outErr[0]);
        assertFalse(outErr[0].contains("never"), outErr[0]);
        assertTrue(outErr[1].startsWith("Invalid Selector: [BRM.10.1100]"), outErr[1]);
    }

    @Test
    void codedMessageIsFormattedWithItsArguments() {
        // One argument may be passed as a plain string; with an array the arguments fill the
        // template by position, so "String" (index 1) appears before "color" (index 0).
        assertEquals("[BRM.10.4013] JMS: Unable to connect to Brokers at \"b1@localhost:6849\".",
                     JMSResources.getMessage("10", "4013", "b1@localhost:6849"));
        assertEquals("[BRM.10.1012] JMS: String property \"color\" was not found in the message.",
                     JMSResources.getMessage("10", "1012", new Object[] { "color", "String" }));
    }

    @Test
    void factoryBuildsEveryAdminObjectAndReadOnlyStopsSetters() throws Exception {
        // Six factories, one per JMS factory interface; entries 1 to 5 are checked against the
        // matching queue, topic and XA interfaces.
        WmConnectionFactory[] factories = { WmJMSFactory.getConnectionFactory(), WmJMSFactory.getQueueConnectionFactory(),
            WmJMSFactory.getTopicConnectionFactory(), WmJMSFactory.getXAConnectionFactory(),
            WmJMSFactory.getXAQueueConnectionFactory(), WmJMSFactory.getXATopicConnectionFactory() };
        assertTrue(factories[1] instanceof QueueConnectionFactory && factories[2] instanceof TopicConnectionFactory);
        assertTrue(factories[3] instanceof XAConnectionFactory && factories[4] instanceof XAQueueConnectionFactory
                   && factories[5] instanceof XATopicConnectionFactory);
        for (WmConnectionFactory cf : factories) {
            // Every new factory starts with the client group "JMSClient".
            assertEquals("JMSClient", cf.getClientGroup());
            cf.setBrokerName("b1");
            // The host is a bracketed IPv6 literal with a port; getBrokerList joins broker name
            // and host as "name@host".
            cf.setBrokerHost("[::1]:7002");
            assertEquals("b1@[::1]:7002", cf.getBrokerList());
            // After setReadOnly the setters throw JMSException, shown here with setClientID.
            cf.setReadOnly();
            assertThrows(JMSException.class, () -> cf.setClientID("c1"));
        }

        WmQueue queue = WmJMSFactory.getQueue("q1");
        queue.setPriorityOrdering(false);
        // setPriorityOrdering(false) appears in the queue name as an @-option after
        // "jmsqueue:/q1", and a queue's default event type is "JMS::Queues::" plus its name.
        assertEquals("jmsqueue:/q1@priorityOrdering=false", queue.getQueueName());
        assertEquals("JMS::Queues::q1", queue.getEventType());
        queue.setReadOnly();
        assertThrows(JMSException.class, () -> queue.setEventType("e"));
        // A "*" in the topic name makes the topic a wildcard.
        assertTrue(WmJMSFactory.getTopic("orders.*").isWildCard());
        // Temporary topics use the jmstmptopic scheme and the fixed event type
        // JMS::Temporary::Topic.
        assertEquals("jmstmptopic:/t1@eventType=JMS::Temporary::Topic",
                     WmJMSFactory.getTemporaryTopic("t1").getTopicName());

        BrokerURL url = new BrokerURL("b1@[::1]:7000");
        // getHost drops the IPv6 brackets while toString keeps the URL as given.
        assertEquals("b1 ::1 7000 b1@[::1]:7000", url.getBroker() + " " + url.getHost() + " " + url.getPort() + " " + url);
        // Given a bare host with no broker name and no port, getURL adds port 6849.
        assertEquals("h2:6849", new BrokerURL("h2").getURL());
    }

    @Test
    void adminObjectsComeBackFromReferenceAndSerialization() throws Exception {
        WmTopicConnectionFactory cf = WmJMSFactory.getXATopicConnectionFactory();
        cf.setBrokerHost("h1:7001");
        cf.setClientGroup("g1");
        cf.setBrokerCluster(new String[] { "b1@h1:7001", "b2@h2:7002" });
        cf.setReadOnly();
        // A three-part path is split into territory, broker and local name, which is checked after
        // each round trip.
        WmQueue queue = WmJMSFactory.getQueue("/terr1/b1/q1");
        queue.setSharedState(true);
        queue.setSharedStateOrdering(1);
        WmTopic topic = WmJMSFactory.getTopic("orders.*");
        topic.setEventType("ev1");

        // Each object goes through both paths in turn: first Reference plus ObjectFactory, then
        // serialization.
        for (boolean viaReference : new boolean[] { true, false }) {
            WmTopicConnectionFactory cf2 = (WmTopicConnectionFactory) (viaReference ? fromReference(cf) : serialized(cf));
            // The copy must be the same implementation class, here the XA topic factory, not
            // merely some WmTopicConnectionFactory.
            assertSame(cf.getClass(), cf2.getClass());
            // The read-only flag survives as well, and the broker cluster keeps the order it was
            // set in.
            assertEquals("h1:7001 g1 [b1@h1:7001, b2@h2:7002] true",
                         cf2.getBrokerHost() + " " + cf2.getClientGroup() + " " + cf2.getBrokerCluster() + " " + cf2.getReadOnly());
            WmQueue queue2 = (WmQueue) (viaReference ? fromReference(queue) : serialized(queue));
            // Both equals and hashCode must hold between the original queue and its copy.
            assertEquals(queue, queue2);
            assertEquals(queue.hashCode(), queue2.hashCode());
            assertEquals(queue.getQueueName(), queue2.getQueueName());
            assertEquals("terr1 b1 q1", queue2.getTerritory() + " " + queue2.getBroker() + " " + queue2.getLocalName());
            WmTopic topic2 = (WmTopic) (viaReference ? fromReference(topic) : serialized(topic));
            assertEquals("jmstopic:/orders.*@eventType=ev1", topic2.getTopicName());
            assertTrue(topic2.isWildCard());
        }
        // ObjectFactory returns null, not an exception, for an object that is not a Reference.
        assertNull(new ObjectFactory().getObjectInstance("not a reference", null, null, null));

        WmConnectionFactory composite = WmJMSFactory.getConnectionFactory();
        // Child factories are held in a CopyOnWriteArrayList; serializing the composite carries
        // each child and its broker cluster with it.
        composite.setCompositeChildConnFactories(new CopyOnWriteArrayList<>(List.of((WmConnectionFactory) cf)));
        assertEquals("[b1@h1:7001, b2@h2:7002]",
                     String.valueOf(serialized(composite).getCompositeChildConnFactories().get(0).getBrokerCluster()));
        // The property string is XML with a version attribute; elements with no whitespace between
        // them still parse.
        WmDestinationImpl unindented = WmDestinationImpl.fromPropertyString(
            "<queue version=\"3.0\"><properties><entry key=\"name\" value=\"q1\"/></properties></queue>");
        assertEquals("q1", unindented.getName());
        // A document cut off after the root start tag yields null, not an exception, for both
        // destinations and connection factories.
        assertNull(WmDestinationImpl.fromPropertyString("<queue version=\"3.0\">"));
        assertNull(WmConnectionFactoryImpl.fromPropertyString("<connection-factory version=\"3.0\">"));
    }

    @Test
    void destinationsWithTheDefaultEventTypeSetAreEqualBothWays() throws Exception {
        // Setting a topic's event type to its own name matches the default, so the two topics are
        // equal in either order and share a hash code; a different event type makes them unequal.
        WmTopic plain = WmJMSFactory.getTopic("t1"), typed = WmJMSFactory.getTopic("t1");
        typed.setEventType("t1");
        assertEquals(typed, plain);
        assertEquals(plain.hashCode(), typed.hashCode());
        typed.setEventType("ev1");
        assertNotEquals(plain, typed);
    }

    /** A JNDI provider that answers every lookup with the name it was given. */
    public static class EchoContextFactory implements InitialContextFactory {
        /**
         * Every Context call goes to one handler: lookup returns "found " plus its first argument,
         * getEnvironment returns the env given here, and all other methods return null.
         */
        public Context getInitialContext(Hashtable<?, ?> env) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> method.getName().equals("lookup") ? "found " + args[0]
                    : method.getName().equals("getEnvironment") ? env : null);
        }
    }

    @Test
    void ldapContextLooksNamesUpAsCnKeys() throws Exception {
        // An ou= key comes back with cn= in its place (ou=q1,o=x gives cn=q1,o=x), and getPlainKey
        // takes cn=q1,o=x back to q1.
        assertEquals("cn=q1,o=x", JndiContextUtil.getCompleteLDAPKey("ou=q1,o=x"));
        assertEquals("q1", JndiContextUtil.getPlainKey("cn=q1,o=x"));
        Hashtable<String, String> env = new Hashtable<String, String>();
        // The environment names EchoContextFactory by class name, which is why that class is
        // public and static.
        env.put(Context.INITIAL_CONTEXT_FACTORY, EchoContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, "ldap://x");
        JndiContextUtil ldap = JndiContextUtil.getInstance(env, "c1");
        assertTrue(ldap.isLDAPContext());
        assertEquals("found cn=q1", ldap.lookup("q1"));
        env.put(Context.PROVIDER_URL, "file:/x");
        // With a file: URL the same name is passed unchanged.
        assertEquals("found q1", JndiContextUtil.getInstance(env, "c1").lookup("q1"));
    }

    // Rules and error paths the jobs rest on

    @Test
    void badPortsAndBadDestinationNamesAreRejected() {
        // A non-numeric port fails with code 4012 at the start of the message, and a port of 0 is
        // refused too.
        JMSException bad = assertThrows(JMSException.class, () -> new BrokerURL("b1@h:x1"));
        assertTrue(bad.getMessage().startsWith("[BRM.10.4012]"), bad.getMessage());
        assertThrows(JMSException.class, () -> new BrokerURL("h:0"));
        // A two-part path, a name starting with a digit and a blank name are all refused as
        // destinations; shared-state ordering 1 is accepted elsewhere in this class but 3 is not.
        assertThrows(InvalidDestinationException.class, () -> WmJMSFactory.getQueue("/terr1/q1"));
        assertThrows(InvalidDestinationException.class, () -> WmJMSFactory.getQueue("1q"));
        assertThrows(InvalidDestinationException.class, () -> WmJMSFactory.getTopic("  "));
        assertThrows(IllegalArgumentException.class, () -> WmJMSFactory.getTopic("t1").setSharedStateOrdering(3));
    }

    @Test
    void unknownMessageCodeGivesQuestionMark() {
        // An unknown code still gets the "[BRM.10.0000] JMS:" prefix, with "?" as the text.
        assertEquals("[BRM.10.0000] JMS: ?", JMSResources.getMessage("10", "0000"));
    }
}
