/*
 * Tests how a cluster connection picks among the three test brokers and how it reacts when they
 * stop or restart. Most tests set up per-broker receivers on a queue and send a numbered batch
 * through a factory from cluster(...) under some policy setting. They then read routes(...) back
 * as broker labels such as "b1" or "b1+b2" to check where each message went. When a broker stops,
 * the exception listener receives a JMSException, and the test then sends through a new session
 * rather than the old one.
 */
package com.talrero.jms.cluster;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmMessage;
import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;
import com.talrero.jms.util.WeightedRoundRobin;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

/**
 * Opening a cluster connection and the broker each policy sends to. A
 * cluster connection tells its exception listener when a broker goes down or comes back and then
 * closes, as any connection does, so the application opens it again.
 */
class ClusterPolicyTest extends ClusterTestBase {

    /** The sweeper makes its first round a minute after start. */
    @Test
    void opensWithTheBrokersUpAndTheSweeperReportsOneComingUp() throws Exception {
        // Broker 3 is down before the connection opens, so the connection lists only the first two
        // URLs.
        brokers[2].stop();
        BlockingQueue<JMSException> exceptions = new LinkedBlockingQueue<>();
        WmClusterConnectionImpl connection = (WmClusterConnectionImpl) open(cluster(urls), exceptions);
        assertEquals(List.of(urls[0], urls[1]), connection.getBrokerCluster());
        restart(2);
        // Ninety seconds covers the sweeper's first round, a minute after start.
        JMSException up = exceptions.poll(90, SECONDS);
        assertTrue(up.getMessage().contains("come up on URL " + urls[2]), up.getMessage());
        // A connection opened after the restart lists all three URLs in order.
        assertEquals(List.of(urls), ((WmClusterConnectionImpl) track(cluster(urls).createConnection())).getBrokerCluster());
    }

    @Test
    void noBrokerUpGives9003() {
        for (int i = 0; i < brokers.length; i++) {
            brokers[i].stop();
        }
        JMSException e = assertThrows(JMSException.class, () -> cluster(urls).createConnection());
        // With every broker down, the error code is "9003" and the message names the last URL.
        assertEquals("9003", e.getErrorCode());
        assertTrue(e.getMessage().contains(urls[2]), e.getMessage());
    }

    @Test
    void includeAllBrokersTakesTheTerritoryOfTheFirstBrokerThatAnswers() throws Exception {
        // Broker 1 is down, so among urls[0] and urls[1] the first to answer is broker 2, whose
        // territory t37 is shared with broker 3.
        brokers[0].stop();
        for (int i = 1; i < brokers.length; i++) {
            brokers[i].setTerritory("t37");
        }
        WmConnectionFactory factory = cluster(urls[0], urls[1]);
        // With include-all set, broker 3 joins through the territory even though its URL was not
        // given; order is not asserted, hence the set comparison.
        factory.setIncludeAllBrokers(true);
        WmClusterConnectionImpl connection = (WmClusterConnectionImpl) track(factory.createConnection());
        assertEquals(Set.of(urls[1], urls[2]), Set.copyOf(connection.getBrokerCluster()));
    }

    @Test
    void roundRobinTakesTheBrokersInTurnAndSkipsAStoppedOne() throws Exception {
        MessageConsumer[] at = receivers("q38");
        BlockingQueue<JMSException> exceptions = new LinkedBlockingQueue<>();
        Session session = open(cluster(urls), exceptions).createSession(false, Session.AUTO_ACKNOWLEDGE);
        send(session, "q38", 6);
        // routes labels each of the six messages with the broker that received it.
        String[] routes = routes(6, at);
        // The first broker is not fixed: for "b2", charAt(1) - '1' gives index 1, and the loop
        // then expects b2, b3, b1, b2, b3, b1.
        int first = routes[0].charAt(1) - '1';
        for (int i = 0; i < 6; i++) {
            assertEquals("b" + ((first + i) % 3 + 1), routes[i]);
        }
        brokers[2].stop();
        // Stopping a broker in use reports code "4008" to the listener within 10 s.
        assertEquals("4008", exceptions.poll(10, SECONDS).getErrorCode());
        // A session from a new factory then alternates between the two live brokers, two messages
        // each.
        send(session(cluster(urls), Session.AUTO_ACKNOWLEDGE), "q38", 4);
        routes = routes(4, at[0], at[1]);
        assertEquals(2, count(routes, "b1"));
        assertEquals(2, count(routes, "b2"));
    }

    @Test
    void stickyStaysOnOneBrokerUntilItFails() throws Exception {
        MessageConsumer[] at = receivers("q39");
        WmConnectionFactory factory = cluster(urls);
        // Policy number 1 here keeps all ten sends on b1, the first URL.
        factory.setClusterPolicy(1);
        BlockingQueue<JMSException> exceptions = new LinkedBlockingQueue<>();
        send(open(factory, exceptions).createSession(false, Session.AUTO_ACKNOWLEDGE), "q39", 10);
        assertArrayEquals(new String[] {"b1", "b1", "b1", "b1", "b1", "b1", "b1", "b1", "b1", "b1"}, routes(10, at));
        brokers[0].stop();
        // Any exception will do; the listener only has to hear that b1 stopped.
        assertNotNull(exceptions.poll(10, SECONDS));
        Session session = session(factory, Session.AUTO_ACKNOWLEDGE);
        send(session, "q39", 3);
        // null stands for b1, which is down; every message goes to b2, the next URL.
        assertArrayEquals(new String[] {"b2", "b2", "b2"}, routes(3, null, at[1], at[2]));
        // b1 comes back and gets its own consumer, yet this session stays on b2.
        restart(0);
        Session b1 = plainSession(0);
        at[0] = b1.createConsumer(b1.createQueue("q39"));
        send(session, "q39", 3);
        assertArrayEquals(new String[] {"b2", "b2", "b2"}, routes(3, at));
    }

    @Test
    void randomReachesEveryBroker() throws Exception {
        MessageConsumer[] at = receivers("q40");
        WmConnectionFactory factory = cluster(urls);
        // Across 300 sends each broker's expected share is 100; more than 60 each leaves room for
        // chance.
        factory.setClusterPolicyName("RANDOM");
        send(session(factory, Session.AUTO_ACKNOWLEDGE), "q40", 300);
        String[] routes = routes(300, at);
        for (String broker : new String[] {"b1", "b2", "b3"}) {
            assertTrue(count(routes, broker) > 60, broker + " " + count(routes, broker));
        }
    }

    @Test
    void weightedRoundRobinSendsAsManyInARowAsTheWeight() throws Exception {
        MessageConsumer[] at = receivers("q41");
        WmConnectionFactory factory = cluster(urls);
        factory.setClusterPolicy(3);
        // b1 has weight 3 and b2 weight 1; b3 is not in the list.
        factory.setWeightedRoundRobinList(new CopyOnWriteArrayList<>(List.of(weight(urls[0], 3), weight(urls[1], 1))));
        send(session(factory, Session.AUTO_ACKNOWLEDGE), "q41", 10);
        String[] routes = routes(10, at);
        // The cycle can start anywhere, so the scan finds the first "b1" that follows a non-"b1",
        // where a run of b1 begins; the next five must be b1, b1, b1, b2, b3, so b3 is visited
        // once though it has no weight.
        int start = 1;
        while (!routes[start].equals("b1") || routes[start - 1].equals("b1")) {
            start++;
        }
        assertEquals(List.of("b1", "b1", "b1", "b2", "b3"), List.of(routes).subList(start, start + 5));
    }

    private static WeightedRoundRobin weight(String broker, int weight) {
        WeightedRoundRobin entry = new WeightedRoundRobin();
        entry.setBrokerName(broker);
        entry.setWeight(weight);
        return entry;
    }

    @Test
    void bestEffortMultiSendPutsEachMessageOnTwoBrokersAndTheConsumerSeesItOnce() throws Exception {
        MessageConsumer[] at = receivers("q43");
        WmConnectionFactory factory = cluster(urls);
        // Policy number 5 with multi-send count 2 puts each message on two brokers.
        factory.setClusterPolicy(5);
        factory.setMultiSendCount(2);
        Session session = session(factory, Session.AUTO_ACKNOWLEDGE);
        send(session, "q43", 6);
        letEachBrokerTakeTheCopies(session);
        String[] routes = routes(6, at);
        for (String route : routes) {
            // A label such as "b1+b2" splits on "+" into its two brokers.
            assertEquals(2, route.split("\\+").length, route);
        }
        for (String broker : new String[] {"b1", "b2", "b3"}) {
            // 6 messages with 2 copies each make 12 copies, 4 for each of the 3 brokers.
            assertEquals(4, count(routes, broker), broker);
        }

        // A consumer on the cluster session itself must see each message once, though two brokers
        // hold a copy.
        WmMessageConsumer consumer = (WmMessageConsumer) session.createConsumer(session.createQueue("q43"));
        consumer.setMaxReceive(1);
        send(session, "q43", 6);
        letEachBrokerTakeTheCopies(session);
        Set<String> seen = new TreeSet<>();
        // The first wait is longer, and after it 500 ms with nothing arriving ends the loop; a
        // duplicate makes seen.add return false and fails.
        for (Message m = consumer.receive(2000); m != null; m = consumer.receive(500)) {
            assertTrue(seen.add(text(m)), "twice: " + text(m));
        }
        assertEquals(Set.of("0", "1", "2", "3", "4", "5"), seen);
    }

    @Test
    void bestEffortMultiSendGoesOnWithABrokerDownButNotUnderXA() throws Exception {
        MessageConsumer[] at = receivers("q43");
        brokers[2].stop();
        WmConnectionFactory factory = cluster(urls);
        factory.setClusterPolicy(5);
        factory.setMultiSendCount(2);
        Session session = session(factory, Session.AUTO_ACKNOWLEDGE);
        send(session, "q43", 2);
        letEachBrokerTakeTheCopies(session);
        // With b3 down, every message still goes out, its two copies on b1 and b2.
        assertArrayEquals(new String[] {"b1+b2", "b1+b2"}, routes(2, at[0], at[1]));
        // Under the same settings, an XA connection is refused with "9026".
        assertEquals("9026", assertThrows(JMSException.class, () -> ((WmConnectionFactoryImpl) factory).createXAConnection()).getErrorCode());
    }

    /**
     * The copies after the first go without a reply, and a ping right after a reply sends nothing.
     * Each broker answers a consumer's creation only after the frames sent before it on its link.
     */
    private static void letEachBrokerTakeTheCopies(Session session) throws JMSException {
        session.createConsumer(session.createQueue("q43")).close();
    }

    @Test
    void clusterNodesPropertyNamesTheBroker() throws Exception {
        MessageConsumer[] at = receivers("q45");
        brokers[2].stop();
        WmConnectionFactory factory = cluster(urls);
        // With override set, the cluster-nodes property of a message chooses its broker.
        factory.setClusterPolicyOverride(true);
        Session session = session(factory, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer(session.createQueue("q45"));
        for (int i = 0; i < 3; i++) {
            Message message = session.createTextMessage(String.valueOf(i));
            // Each message names urls[1] alone, so all three go to b2.
            message.setStringProperty(WmMessage.WM_JMS_CLUSTER_NODES, urls[1]);
            producer.send(message);
        }
        assertArrayEquals(new String[] {"b2", "b2", "b2"}, routes(3, at[0], at[1]));

        Message two = session.createTextMessage("two");
        // Naming two URLs at once is refused, with 9041 in the message.
        two.setStringProperty(WmMessage.WM_JMS_CLUSTER_NODES, urls[0] + "/" + urls[1]);
        assertTrue(assertThrows(JMSException.class, () -> producer.send(two)).getMessage().contains("9041"));
        Message down = session.createTextMessage("down");
        down.setStringProperty(WmMessage.WM_JMS_CLUSTER_NODES, urls[2]);
        // Naming a stopped broker is refused, with 9042 in the message.
        assertTrue(assertThrows(JMSException.class, () -> producer.send(down)).getMessage().contains("9042"));
        // None of the refused messages reached b1.
        assertNull(at[0].receiveNoWait());
    }
}
