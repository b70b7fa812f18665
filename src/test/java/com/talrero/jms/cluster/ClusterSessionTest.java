/*
 * Drives cluster connections, transacted sessions and XA resources against the three brokers that
 * ClusterTestBase starts for each test, then reads back what each broker holds through plain
 * per-broker connections. Messages are seeded with sendTwoToEachBroker or send, consumed or
 * produced through the cluster session, and checked with routes, which drains per-broker receivers
 * and names the brokers each numbered message reached. Output receivers on o47 or q42 are made
 * before any send, so the queue exists on every broker and a null route means nothing was
 * delivered. The static 1PC log destination is set inside a try and reset in its finally block.
 */
package com.talrero.jms.cluster;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.impl.WmXid;
import com.talrero.jms.loadbalance.connection.WmClusterXASessionImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Consuming from a cluster, and transactions across its brokers. */
class ClusterSessionTest extends ClusterTestBase {

    /** Puts messages "bNa" and "bNb" on queue of every broker N through a plain connection. */
    private void sendTwoToEachBroker(String queue) throws JMSException {
        // Broker index i gives names b1 to b3, so with three brokers this puts six messages, the
        // ones listed in SIX.
        for (int i = 0; i < brokers.length; i++) {
            Session session = plainSession(i);
            for (String suffix : new String[] {"a", "b"}) {
                // A producer is made per message on the same session; the text "b" + (i + 1) +
                // suffix, e.g. i=1 and "b" gives "b2b", tells which broker holds it.
                session.createProducer(session.createQueue(queue)).send(session.createTextMessage("b" + (i + 1) + suffix));
            }
        }
    }

    /**
     * The six texts sendTwoToEachBroker leaves on three brokers; tests compare sets because the
     * cluster gives no order across brokers.
     */
    private static final Set<String> SIX = Set.of("b1a", "b1b", "b2a", "b2b", "b3a", "b3b");

    @Test
    void oneReceiverGetsTheMessagesOfEveryBrokerAndAcknowledgesThemThere() throws Exception {
        // CLIENT_ACKNOWLEDGE so that one acknowledge at the end covers messages received from all
        // brokers.
        Session session = session(cluster(urls), Session.CLIENT_ACKNOWLEDGE);
        // Creating the consumer first makes the queue exist on each broker, with auto queue
        // creation on in the base class, before the plain sessions send to it.
        MessageConsumer receiver = session.createConsumer(session.createQueue("q46"));
        sendTwoToEachBroker("q46");
        Set<String> browsed = new TreeSet<>();
        // A browser on the cluster session enumerates the queue on all brokers without consuming,
        // so all six must show before any receive.
        for (Enumeration<?> e = session.createBrowser(session.createQueue("q46")).getEnumeration(); e.hasMoreElements();) {
            browsed.add(text((Message) e.nextElement()));
        }
        assertEquals(SIX, browsed);
        Set<String> received = new TreeSet<>();
        Message last = null;
        // Exactly six receives of up to 5 seconds each; a timed-out receive adds null and fails
        // the set comparison.
        for (int i = 0; i < 6; i++) {
            last = receiver.receive(5000);
            received.add(text(last));
        }
        assertEquals(SIX, received);
        // Nothing beyond the six is left anywhere in the cluster.
        assertNull(receiver.receiveNoWait());
        // In client acknowledge mode acknowledging the last message covers all six, so every
        // broker must drop its two.
        last.acknowledge();
        // The session is closed before the check, so any message left unacknowledged would go back
        // to its broker and show up on the plain receivers.
        session.close();
        MessageConsumer[] at = receivers("q46");
        // Each broker's own receiver must find nothing, proving the acknowledge reached every
        // broker and not just the one that delivered the last message.
        for (MessageConsumer left : at) {
            assertNull(left.receiveNoWait());
        }
    }

    @Test
    void listenerOfAClusterSubscriberHearsEveryBroker() throws Exception {
        Session session = session(cluster(urls), Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("t46");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // A listener exception is turned into text in the queue, so the failure shows up in the
        // assertion instead of being lost on the delivery thread.
        session.createConsumer(topic).setMessageListener(m -> {
            try {
                heard.add(text(m));
            } catch (JMSException e) {
                heard.add(e.toString());
            }
        });
        // The subscription exists before these publishes; a nondurable subscriber does not hear
        // messages published before it.
        for (int i = 0; i < brokers.length; i++) {
            Session plain = plainSession(i);
            plain.createProducer(plain.createTopic("t46")).send(plain.createTextMessage("b" + (i + 1)));
        }
        Set<String> received = new TreeSet<>();
        for (int i = 0; i < 3; i++) {
            // poll gives null after 5 seconds, which leaves the set short of b1, b2 and b3.
            received.add(heard.poll(5, SECONDS));
        }
        assertEquals(Set.of("b1", "b2", "b3"), received);
    }

    @Test
    void transactedSessionCommitsOnEveryBrokerItUsedAndLogsEachStep(@TempDir Path dir) throws Exception {
        // The log file name is this prefix plus the day in yyyy-MM-dd and ".txt", as read back
        // below.
        WmJMSConfig.setJMSCluster1PCTxLogDestination(dir.resolve("tx-").toString());
        try {
            // Created first so o47 exists on every broker and routes can tell which broker got the
            // committed send.
            MessageConsumer[] out = receivers("o47");
            Session session = open(cluster(urls), null).createSession(true, Session.SESSION_TRANSACTED);
            MessageConsumer receiver = session.createConsumer(session.createQueue("q47"));
            sendTwoToEachBroker("q47");
            // All six messages are received inside the transaction, so the commit must reach all
            // three brokers.
            for (int i = 0; i < 6; i++) {
                receiver.receive(5000);
            }
            send(session, "o47", 1);
            // Before commit the sent message is on no broker.
            assertNull(routes(1, out)[0]);
            session.commit();
            // After commit message "0" is on exactly one broker, whichever the cluster chose;
            // "b[123]" rejects a joined route such as "b1+b2".
            assertTrue(routes(1, out)[0].matches("b[123]"));
            String log = Files.readString(dir.resolve("tx-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt"));
            for (String url : urls) {
                // Every broker the transaction used, here all three, must have each of the four
                // steps as a line of step name, a number and its URL; the step names are matched
                // literally.
                for (String step : new String[] {"PREPARING", "PREPARED", "COMMITING", "COMMITED"}) {
                    assertTrue(Pattern.compile(step + " \\d+ " + Pattern.quote(url) + "\n").matcher(log).find(), log);
                }
            }

            // Second transaction: six more messages, only one received before rolling back.
            sendTwoToEachBroker("q47");
            Message first = receiver.receive(5000);
            send(session, "o47", 1);
            // Rollback drops the send to o47 and gives the received message back to its broker
            // flagged as redelivered.
            session.rollback();
            assertNull(routes(1, out)[0]);
            Set<String> again = new TreeSet<>();
            // The first wait is 5 seconds and later ones 500 ms; the first timeout ends the drain.
            for (Message m = receiver.receive(5000); m != null; m = receiver.receive(500)) {
                again.add(text(m) + (m.getJMSRedelivered() ? " redelivered" : ""));
            }
            // The rolled-back message must come back with its redelivered flag set.
            assertTrue(again.contains(text(first) + " redelivered"), again.toString());
            // Six entries means each message came once; an extra copy of the rolled-back one
            // without the flag would make seven.
            assertEquals(6, again.size());

            Session b2 = plainSession(1);
            // A delayed sender, so receive(0), which waits without limit, is already blocked on
            // the cluster when the message reaches b2.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    send(b2, "q47", 1);
                } catch (Exception e) {
                    // the receive below then times out
                }
            }).start();
            // The preemptive 10-second timeout turns a hang into a failure; "0" is the first text
            // send writes.
            assertEquals("0", text(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> receiver.receive(0))));
        } finally {
            // Reset even if an assertion failed, since the setting is static.
            WmJMSConfig.setJMSCluster1PCTxLogDestination(null);
        }
    }

    /** The cluster XA session is the transaction manager's one resource for all brokers. */
    @Test
    void clusterXAResourceCommitsAndRollsBackOnEveryBroker() throws Exception {
        // Created before the transaction so o47 exists on every broker and routes sees the
        // committed send.
        MessageConsumer[] out = receivers("o47");
        // Policy 0 and no multi-send count; the base class closes the tracked connection after the
        // test.
        XAConnection connection = track(((XAConnectionFactory) xaCluster(0, 0)).createXAConnection());
        connection.start();
        XASession xaSession = connection.createXASession();
        XAResource resource = xaSession.getXAResource();
        // Work is done on the plain Session view of the XA session, while the resource decides its
        // outcome.
        Session session = xaSession.getSession();
        MessageConsumer receiver = session.createConsumer(session.createQueue("q47"));
        MessageProducer producer = session.createProducer(session.createQueue("o47"));
        Session b2 = plainSession(1);
        // One message on b2 alone, received in both transactions: the first rolls it back and the
        // second commits it.
        b2.createProducer(b2.createQueue("q47")).send(b2.createTextMessage("in"));
        for (int tx = 1; tx <= 2; tx++) {
            // The global id byte is the loop count and the branch qualifier stays 1, so each pass
            // uses a new Xid.
            Xid xid = new WmXid(1, new byte[] {(byte) tx}, new byte[] {1});
            resource.start(xid, XAResource.TMNOFLAGS);
            Message received = receiver.receive(5000);
            assertEquals("in", text(received));
            // On pass 1 the message is new; after the rollback it must come back redelivered.
            assertEquals(tx == 2, received.getJMSRedelivered());
            producer.send(session.createTextMessage("0"));
            resource.end(xid, XAResource.TMSUCCESS);
            if (tx == 1) {
                // Rolled back without prepare; the send to o47 must be on no broker.
                resource.rollback(xid);
                assertNull(routes(1, out)[0]);
            } else {
                // Two-phase commit: prepare must vote XA_OK before commit with onePhase false.
                assertEquals(XAResource.XA_OK, resource.prepare(xid));
                resource.commit(xid, false);
                assertTrue(routes(1, out)[0].matches("b[123]"));
            }
        }
    }

    @Test
    void clusterXAPolicyOverrideSendsEachTransactionToTheNamedBroker() throws Exception {
        // With the override on, the test expects the JMS_WMClusterNodes property of each message
        // to pick its broker.
        WmConnectionFactory factory = xaCluster(0, 0);
        factory.setClusterPolicyOverride(true);
        XASession xaSession = track(((XAConnectionFactory) factory).createXAConnection()).createXASession();
        XAResource resource = xaSession.getXAResource();
        Session session = xaSession.getSession();
        MessageConsumer[] out = receivers("o47");
        MessageProducer producer = session.createProducer(session.createQueue("o47"));
        // Pass tx names urls[tx], so pass 1 must land on b2 and pass 2 on b3.
        for (int tx = 1; tx <= 2; tx++) {
            Xid xid = new WmXid(1, new byte[] {(byte) tx}, new byte[] {1});
            resource.start(xid, XAResource.TMNOFLAGS);
            Message message = session.createTextMessage("0");
            message.setStringProperty("JMS_WMClusterNodes", urls[tx]);
            producer.send(message);
            resource.end(xid, XAResource.TMSUCCESS);
            // One-phase commit, with no prepare.
            resource.commit(xid, true);
            // E.g. tx=1 names urls[1], broker b2, so the route is "b2".
            assertEquals("b" + (tx + 1), routes(1, out)[0]);
        }
    }

    @Test
    void guaranteedMultiSendCommitsEachMessageOnTwoBrokersAndRollsBackOnAll() throws Exception {
        // Receivers first, so q42 exists everywhere and routes can see where each send went.
        MessageConsumer[] at = receivers("q42");
        // Policy 4 with multi-send count 2.
        XAConnection connection = track(((XAConnectionFactory) xaCluster(4, 2)).createXAConnection());
        // The cast gives access to getMultiXAResources, which the XASession interface lacks.
        WmClusterXASessionImpl session = (WmClusterXASessionImpl) connection.createXASession();
        Set<String> pairs = new TreeSet<>();
        for (int tx = 0; tx < 5; tx++) {
            // Resources are fetched again each pass; all of them are started, ended, then prepared
            // and committed or rolled back with the same Xid.
            List<XAResource> resources = session.getMultiXAResources();
            Xid xid = new WmXid(1, new byte[] {(byte) tx}, new byte[] {1});
            for (XAResource resource : resources) {
                resource.start(xid, XAResource.TMNOFLAGS);
            }
            session.createProducer(session.createQueue("q42")).send(session.createTextMessage("0"));
            for (XAResource resource : resources) {
                resource.end(xid, XAResource.TMSUCCESS);
            }
            for (XAResource resource : resources) {
                // Pass 3 rolls back on every resource instead of preparing.
                if (tx == 3) {
                    resource.rollback(xid);
                } else {
                    resource.prepare(xid);
                }
            }
            // Commit only after every resource has prepared; on pass 3 the empty list skips it.
            for (XAResource resource : tx == 3 ? List.<XAResource>of() : resources) {
                resource.commit(xid, false);
            }
            String route = routes(1, at)[0];
            if (tx == 3) {
                assertNull(route);
            } else {
                // A committed message reached exactly two brokers, e.g. "b1+b3" splits into 2.
                assertEquals(2, route.split("\\+").length, route);
                pairs.add(route);
            }
        }
        // The four committed passes must show all three pairs three brokers allow, so the pair
        // varies between transactions.
        assertEquals(3, pairs.size(), pairs.toString());
    }

    /** An XA factory for the cluster of all brokers with policy and multi-send count n, if positive. */
    private WmConnectionFactory xaCluster(int policy, int n) throws JMSException {
        WmConnectionFactory factory = WmJMSFactory.getXAConnectionFactory();
        factory.setBrokerCluster(urls);
        factory.setClusterPolicy(policy);
        // A count of 0 or less leaves the factory's multi-send count unset here.
        if (n > 0) {
            factory.setMultiSendCount(n);
        }
        return factory;
    }
}
