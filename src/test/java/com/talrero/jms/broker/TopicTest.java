/*
 * Exercises topic delivery against a running broker: each test creates its consumers before
 * publishing, then checks what every consumer receives and that nothing extra is left behind.
 * sendColours is the shared sender, and it tags each text message with a "color" property so that
 * selector tests can filter on it. Durable tests go through durableConnection, which sets a client
 * id on the factory before the connection exists. The shared-state tests set flags on the topic
 * object before creating consumers from it. One of them then reads a static table of
 * WmSessionSubscriber by reflection to check that closing a session removes its entry.
 */
package com.talrero.jms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmDestination;
import com.talrero.jms.impl.WmSessionSubscriber;

import java.lang.reflect.Field;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.Test;

/** Selectors, publishing to a topic, and plain, durable and shared-state subscriptions. */
class TopicTest extends BrokerTestBase {

    @Test
    void publishedMessageReachesEverySubscriber() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("t1");
        // Both consumers exist before the send, so each gets its own copy of the one published
        // message.
        MessageConsumer first = session.createConsumer(topic);
        MessageConsumer second = session.createConsumer(topic);
        session.createProducer(topic).send(session.createTextMessage("news"));
        assertEquals("news", text(first.receive(5000)));
        assertEquals("news", text(second.receive(5000)));
    }

    @Test
    void noLocalSubscriberGetsNothingFromItsOwnConnection() throws Exception {
        // Kept in a variable because the no-local consumer and the first producer must share this
        // connection, while the second session comes from a separate connection.
        Connection own = connect();
        Session ownSession = own.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session otherSession = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = ownSession.createTopic("t25");
        // The third argument is noLocal, so messages published on own's connection are not
        // delivered here; the null selector means no filtering.
        MessageConsumer noLocal = ownSession.createConsumer(topic, null, true);
        ownSession.createProducer(topic).send(ownSession.createTextMessage("own"));
        otherSession.createProducer(topic).send(otherSession.createTextMessage("other"));
        // "own" was sent first but is skipped, so "other" is the first to arrive; receiveNoWait
        // then shows "own" was dropped rather than merely delayed.
        assertEquals("other", text(noLocal.receive(5000)));
        assertNull(noLocal.receiveNoWait());
    }

    @Test
    void selectorsLetOnlyMatchingMessagesThrough() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q23");
        Topic topic = session.createTopic("t23");
        // The same selector on a queue receiver and on a topic subscriber shows that filtering
        // works for both destination kinds.
        MessageConsumer receiver = session.createConsumer(queue, "color = 'red'");
        MessageConsumer subscriber = session.createConsumer(topic, "color = 'red'");
        for (Destination destination : new Destination[] {queue, topic}) {
            // Each destination gets "blue" then "red"; if blue slipped through the selector, the
            // first receive would return it and fail.
            sendColours(session, destination, "blue", "red");
        }
        assertEquals("red", text(receiver.receive(5000)));
        assertEquals("red", text(subscriber.receive(5000)));
        // Nothing is waiting after red, so the blue messages were filtered out rather than queued.
        assertNull(receiver.receiveNoWait());
        assertNull(subscriber.receiveNoWait());
        // An incomplete expression is refused when the consumer is created, before any message is
        // checked against it.
        assertThrows(InvalidSelectorException.class, () -> session.createConsumer(queue, "color ="));
    }

    @Test
    void durableSubscriberGetsWhatWasPublishedWhileItWasClosed() throws Exception {
        Session session = durableConnection("c26").createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("t26");
        // Creating the subscriber registers the durable subscription "d1"; closing it at once
        // leaves the subscription, and the three sends below are stored for it.
        session.createDurableSubscriber(topic, "d1").close();
        MessageProducer producer = session.createProducer(topic);
        for (int i = 0; i < 3; i++) {
            producer.send(session.createTextMessage("m" + i));
        }
        // Reopening under the same name and topic returns the stored messages in send order, m0 to
        // m2.
        TopicSubscriber d1 = session.createDurableSubscriber(topic, "d1");
        for (int i = 0; i < 3; i++) {
            assertEquals("m" + i, text(d1.receive(5000)));
        }
        // Unsubscribing is refused while a subscriber under that name is still open.
        assertThrows(JMSException.class, () -> session.unsubscribe("d1"));
        d1.close();
        // After close, unsubscribe deletes the subscription together with anything stored for it.
        session.unsubscribe("d1");
        producer.send(session.createTextMessage("unheard"));
        // This "d1" is a new subscription created after "unheard" was sent, so it has nothing to
        // deliver.
        assertNull(session.createDurableSubscriber(topic, "d1").receiveNoWait());
    }

    @Test
    void sharedStateSubscribersOfOneSessionGetOnlyTheirOwnMessages() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("t27");
        ((WmDestination) topic).setSharedState(true);
        ((WmDestination) topic).setSharedStateOrdering(WmDestination.SHARED_STATE_ORDERING_SESSION);
        // Shared state and session ordering are set on the topic before these consumers are made
        // from it, and each consumer must still see only messages its own selector matches.
        MessageConsumer red = session.createConsumer(topic, "color = 'red'");
        MessageConsumer blue = session.createConsumer(topic, "color = 'blue'");
        sendColours(session, topic, "blue", "red");
        assertEquals("red", text(red.receive(5000)));
        assertEquals("blue", text(blue.receive(5000)));
        assertNull(red.receiveNoWait());
        assertNull(blue.receiveNoWait());
        session.close();
        // _sessionTable is static, hence get(null); the closed session must no longer be one of
        // its keys.
        Field table = WmSessionSubscriber.class.getDeclaredField("_sessionTable");
        table.setAccessible(true);
        assertFalse(((Map<?, ?>) table.get(null)).containsKey(session), "a closed session stays in the subscriber table");
    }

    @Test
    void durableNameServesOneSubscriberAtATimeAndANewSelectorStartsAfresh() throws Exception {
        Connection connection = durableConnection("rules");
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session other = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("durable");
        // A durable subscriber with a red selector and noLocal false; while it is open, the name
        // "d" is taken.
        TopicSubscriber red = session.createDurableSubscriber(topic, "d", "color = 'red'", false);
        // Even another session of the same connection may not open a second subscriber under "d"
        // at the same time.
        assertThrows(InvalidDestinationException.class, () -> other.createDurableSubscriber(topic, "d"));
        red.close();
        // Sent while "d" is closed, and it matches the old selector.
        sendColours(session, topic, "red");
        // Reopening "d" with no selector replaces the subscription, so the stored red message is
        // gone and receiveNoWait finds nothing.
        TopicSubscriber all = session.createDurableSubscriber(topic, "d");
        assertNull(all.receiveNoWait());
        // Blue would not have matched the old selector, so receiving it shows the new subscription
        // takes everything.
        sendColours(session, topic, "blue");
        assertEquals("blue", text(all.receive(5000)));
    }

    @Test
    void sharedStateMessageMatchingTwoSubscribersReachesBoth() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("both");
        ((WmDestination) topic).setSharedState(true);
        ((WmDestination) topic).setSharedStateOrdering(WmDestination.SHARED_STATE_ORDERING_SESSION);
        MessageConsumer red = session.createConsumer(topic, "color = 'red'");
        MessageConsumer all = session.createConsumer(topic);
        // One red message matches both the red selector and the consumer with no selector, and
        // each of them gets it.
        sendColours(session, topic, "red");
        assertEquals("red", text(red.receive(5000)));
        assertEquals("red", text(all.receive(5000)));
    }

    /** A started connection with a client id, as durable subscriptions need. */
    private Connection durableConnection(String clientId) throws JMSException {
        // The client id is set on a fresh factory before createConnection, so the connection
        // carries it.
        WmConnectionFactory factory = factory();
        factory.setClientID(clientId);
        Connection connection = track(factory.createConnection());
        // Started so that durable subscribers on it can receive.
        connection.start();
        return connection;
    }

    /** Sends a text message per colour, with the colour also in property "color". */
    static void sendColours(Session session, Destination destination, String... colours) throws JMSException {
        MessageProducer producer = session.createProducer(destination);
        for (String colour : colours) {
            Message message = session.createTextMessage(colour);
            // Selectors such as "color = 'red'" test this property, not the body.
            message.setStringProperty("color", colour);
            producer.send(message);
        }
    }
}
