/*
 * Tests WmJMSAdmin against the broker that AdminTestBase provides: admin sessions, brokers and
 * territories, client groups and permissions, destinations, durable subscribers and clients, and
 * transaction defaults. Tests get admins, factories and connections through the base class helpers
 * admin(), factory(...) and connect(...), and host() gives the address of broker b1. Some tests
 * start extra StandInBroker instances and stop them in a finally block. Several checks pair an
 * admin call with ordinary JMS traffic, so the effect of the admin change is seen from the client
 * side.
 */
package com.talrero.jms.admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.jms.WmDestination;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmQueueConnectionFactory;
import com.talrero.jms.WmTopicConnectionFactory;
import com.talrero.jms.util.JmsUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.InvalidDestinationException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.jupiter.api.Test;

import standin.broker.StandInBroker;

/** Administering the broker through WmJMSAdmin. */
class AdminApiTest extends AdminTestBase {

    @Test
    void opensAnAdminSession() throws Exception {
        // The second argument is the broker name; passed as null, the session still reports broker
        // b1 at the test broker's port.
        WmJMSAdmin admin = WmJMSAdminFactory.create(host(), null);
        assertEquals(StandInBroker.VERSION, admin.getVersion());
        assertEquals("b1", admin.getBrokerName());
        assertEquals(broker.port(), admin.getBrokerPort());
        // Closing twice does not throw, but after close getBroker fails with WmJMSAdminException.
        admin.close();
        admin.close();
        assertThrows(WmJMSAdminException.class, admin::getBroker);
    }

    @Test
    void administersBrokersAndTerritories() throws Exception {
        WmJMSAdmin admin = admin();
        // Creating b2 a second time throws the already-exists exception, and getTerritory throws
        // the does-not-exist exception because no territory has been made yet.
        admin.createBroker("b2", "second", false);
        assertEquals(List.of("b1", "b2"), List.of(admin.getBrokers()));
        assertThrows(WmJMSAdminAlreadyExistsException.class, () -> admin.createBroker("b2", "again", false));
        assertThrows(WmJMSAdminDoesNotExistException.class, admin::getTerritory);
        admin.createTerritory("t1");
        assertEquals("t1", admin.getTerritory());
        // Once t1 exists it lists b1 by its full name, "b1@" plus host().
        assertArrayEquals(new String[] {"b1@" + host()}, admin.getTerritoryBrokerFullNames());
        // At this point destroyBroker on b1 fails with WmJMSAdminException.
        assertThrows(WmJMSAdminException.class, admin::destroyBroker);

        // A third broker is started with port 0 and its actual port is read back with port().
        StandInBroker b3 = StandInBroker.start(0, "b3");
        try {
            String b3Host = "127.0.0.1:" + b3.port();
            // After b3 is destroyed, opening an admin to it fails with error code 4007, while a
            // new admin to b1 still sees territory t1.
            WmJMSAdminFactory.create(b3Host, "b3").destroyBroker();
            assertEquals("4007", assertThrows(WmJMSAdminException.class,
                    () -> WmJMSAdminFactory.create(b3Host, "b3")).getErrorCode());
            assertEquals("t1", admin().getTerritory());
        } finally {
            b3.stop();
        }
    }

    /** For include-all-brokers cluster factories: the brokers of a territory. */
    @Test
    void listsEveryBrokerOfTheTerritory() throws Exception {
        // b2 joins b1's territory through b2's own admin; getAllBrokers, given only b2's URL, must
        // then return both brokers.
        admin().createTerritory("t1");
        StandInBroker b2 = StandInBroker.start(0, "b2");
        try {
            WmJMSAdmin admin2 = WmJMSAdminFactory.create("127.0.0.1:" + b2.port(), "b2");
            admin2.joinTerritory(host(), "b1");
            admin2.close();
            String[] brokers = JmsUtil.getAllBrokers("c1", "admin",
                    new CopyOnWriteArrayList<>(List.of("b2@127.0.0.1:" + b2.port())), false);
            // The result is sorted before comparison, so the test does not depend on the order
            // getAllBrokers returns.
            Arrays.sort(brokers);
            assertArrayEquals(new String[] {"b1@" + host(), "b2@127.0.0.1:" + b2.port()}, brokers);
        } finally {
            b2.stop();
        }
    }

    @Test
    void administersClientGroupsAndPermissions() throws Exception {
        WmJMSAdmin admin = admin();
        WmQueueConnectionFactory factory = factory(WmJMSFactory.getQueueConnectionFactory(), "g1");
        // Group g1 does not exist until createConnectionFactory makes it, with send and receive
        // permission for JMS::Temporary::Queue only.
        assertFalse(admin.connectionFactoryExists(factory));
        admin.createConnectionFactory(factory);
        assertTrue(admin.clientGroupExists("g1"));
        assertEquals(List.of("JMS::Temporary::Queue"), List.of(admin.getSendPermissions("g1")));
        assertEquals(List.of("JMS::Temporary::Queue"), List.of(admin.getReceivePermissions("g1")));
        Topic topic = WmJMSFactory.getTopic("t51");
        admin.createDestination(topic);
        // Permissions can be given by factory and destination or by group name and event type
        // name; after the temporary queue is removed from sends, g1 may send to t51 only and
        // receive from both.
        admin.addSendPermission(factory, topic);
        admin.addReceivePermission("g1", "t51");
        admin.removeSendPermission("g1", "JMS::Temporary::Queue");
        assertEquals(List.of("t51"), List.of(admin.getSendPermissions("g1")));
        assertEquals(List.of("JMS::Temporary::Queue", "t51"), List.of(admin.getReceivePermissions("g1")));
        // With null as first argument and t51 as second, getClientGroups lists g1.
        assertEquals(List.of("g1"), List.of(admin.getClientGroups(null, "t51")));
    }

    /** A queue made by the admin API serves JMS receivers that do not create queues. */
    @Test
    void administersDestinations() throws Exception {
        WmJMSAdmin admin = admin();
        WmQueueConnectionFactory factory = factory(WmJMSFactory.getQueueConnectionFactory(), "g1");
        admin.createConnectionFactory(factory);
        Session session = connect(factory).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = WmJMSFactory.getQueue("q52");
        // receivers do not create queues (autoQueueCreate is off)
        assertThrows(InvalidDestinationException.class, () -> session.createConsumer(queue));
        admin.createQueue(factory, queue);
        assertTrue(admin.queueExists("q52"));
        MessageProducer producer = session.createProducer(queue);
        // The first message is sent before clearQueue and is removed by it; only the second is
        // received, and a short second receive returns null.
        producer.send(session.createTextMessage("cleared"));
        admin.clearQueue(queue);
        producer.send(session.createTextMessage("kept"));
        MessageConsumer consumer = session.createConsumer(queue);
        assertEquals("kept", ((TextMessage) consumer.receive(5000)).getText());
        assertNull(consumer.receive(200));
        consumer.close();
        // queueExists takes either a queue name or a Queue object.
        admin.destroyQueue("q52");
        assertFalse(admin.queueExists(queue));

        admin.createTopic("t52");
        assertTrue(admin.topicExists("t52"));
        // A queue's event type is not reported as a topic.
        assertFalse(admin.topicExists(((WmDestination) queue).getEventType()));
        Topic topic = WmJMSFactory.getTopic("d52");
        assertFalse(admin.destinationExists(topic));
        admin.createDestination(topic);
        assertTrue(admin.destinationExists(topic));
        // getEventTypes lists topics made by createTopic and by createDestination alike.
        assertTrue(List.of(admin.getEventTypes()).containsAll(List.of("t52", "d52")));
        admin.destroyTopic("t52");
        assertFalse(admin.eventTypeExists("t52"));
    }

    /** A durable subscriber made by the admin API keeps what is published for it. */
    @Test
    void administersClientsAndDurableSubscribers() throws Exception {
        WmJMSAdmin admin = admin();
        WmTopicConnectionFactory factory = factory(WmJMSFactory.getTopicConnectionFactory(), "g1");
        // Client id c53 and subscription name d1 together form the client name c53##d1, used by
        // getClientSubscriptions, getClients and closeClient.
        factory.setClientID("c53");
        admin.createConnectionFactory(factory);
        Topic topic = WmJMSFactory.getTopic("t53");
        admin.createDurableSubscriber(factory, topic, "d1", "color = 'red'", false);
        assertTrue(admin.durableSubscriberExists("c53", "d1"));
        assertEquals(List.of("t53"), List.of(admin.getClientSubscriptions("c53##d1")));

        WmTopicConnectionFactory publishing = factory(WmJMSFactory.getTopicConnectionFactory(), "g1");
        Session session = connect(publishing).createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer(topic);
        // Blue then red are published before the subscriber connects; the subscription's selector
        // keeps only red, which is delivered once.
        for (String color : new String[] {"blue", "red"}) {
            TextMessage message = session.createTextMessage(color);
            message.setStringProperty("color", color);
            producer.send(message);
        }
        Connection subscribing = connect(factory);
        MessageConsumer subscriber = subscribing.createSession(false, Session.AUTO_ACKNOWLEDGE)
                .createDurableSubscriber(topic, "d1", "color = 'red'", false);
        assertEquals("red", ((TextMessage) subscriber.receive(5000)).getText());
        assertNull(subscriber.receive(200));
        assertTrue(List.of(admin.getClients("g1", "t53")).contains("c53##d1"));
        subscribing.close();

        // closeClient leaves the client in place; only destroyDurableSubscriber removes it, after
        // which closeClient throws the does-not-exist exception.
        admin.closeClient("c53##d1");
        assertTrue(admin.clientExists("c53##d1"));
        admin.destroyDurableSubscriber("c53", "d1");
        assertFalse(admin.durableSubscriberExists("c53", "d1"));
        assertThrows(WmJMSAdminDoesNotExistException.class, () -> admin.closeClient("c53##d1"));
    }

    @Test
    void setsTransactionDefaults() throws Exception {
        WmJMSAdmin admin = admin();
        // Each transaction default is set and then read back with the same value.
        admin.setRecoverMode(WmJMSAdmin.RECOVER_GLOBAL);
        admin.setPrepareTimeoutAction(WmJMSAdmin.TRANSACTION_COMMIT);
        admin.setPrepareTimeout(30);
        admin.setTransactionTimeout(120);
        assertEquals(WmJMSAdmin.RECOVER_GLOBAL, admin.getRecoverMode());
        assertEquals(WmJMSAdmin.TRANSACTION_COMMIT, admin.getPrepareTimeoutAction());
        assertEquals(30, admin.getPrepareTimeout());
        assertEquals(120, admin.getTransactionTimeout());
    }
}
