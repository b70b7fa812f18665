/*
 * Checks delivery rules against a fresh broker b1 for each test: selectors on a shared queue,
 * priority order and expiry, negative acknowledgement, wildcard topic subscriptions, refusal of
 * sends to a missing queue, and client ID uniqueness. BrokerTestBase turns on auto queue creation
 * for the class, so a queue exists only after its first consumer is created. For that reason each
 * queue test creates its consumer before its producer sends. The missing-queue test depends on no
 * consumer ever being opened for its queue. All connections pass through track or connect so the
 * base class can close them.
 */
package com.talrero.jms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmMessage;
import com.talrero.jms.WmMessageConsumer;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

/** Rules of the broker the jobs rest on: selection, ordering, expiry, redelivery and refusals. */
class BrokerRulesTest extends BrokerTestBase {

    @Test
    void selectorsOfQueueReceiversLeaveOtherMessagesQueued() throws Exception {
        Connection connection = connect();
        Session redSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session blueSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = redSession.createQueue("colours");
        // Two consumers in separate sessions share one queue, each with its own selector.
        MessageConsumer red = redSession.createConsumer(queue, "colour = 'red'");
        MessageConsumer blue = blueSession.createConsumer(queue, "colour = 'blue'");
        MessageProducer producer = redSession.createProducer(queue);
        for (String colour : new String[] {"blue", "red"}) {
            Message message = redSession.createTextMessage(colour);
            message.setStringProperty("colour", colour);
            producer.send(message);
        }
        // Blue was sent first, yet the red consumer gets red. The non-matching blue message ahead
        // of it is skipped and kept queued rather than consumed, which is why the blue consumer
        // still receives it.
        assertEquals("red", text(red.receive(5000)));
        assertEquals("blue", text(blue.receive(5000)));
    }

    @Test
    void higherPriorityComesFirstWhileExpiredAndClearedMessagesAreDropped() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("ordered");
        MessageConsumer consumer = session.createConsumer(queue);
        MessageProducer producer = session.createProducer(queue);
        // Priority 9 with a 1000 ms time to live would normally be delivered first, but it has
        // expired by the end of the 1500 ms sleep below.
        producer.send(session.createTextMessage("expires"), DeliveryMode.PERSISTENT, 9, 1000);
        producer.send(session.createTextMessage("low"), DeliveryMode.PERSISTENT, 1, 0);
        producer.send(session.createTextMessage("high"), DeliveryMode.PERSISTENT, 8, 0);
        Thread.sleep(1500); // lets the time to live of the first pass
        // available() reports 2, not 3, so the expired message is already left out of the count
        // before any receive.
        assertEquals(2, ((WmMessageConsumer) consumer).available());
        // The message with priority 8 overtakes the one with priority 1, even though it was sent
        // later.
        assertEquals("high", text(consumer.receive(5000)));
        assertEquals("low", text(consumer.receive(5000)));
        // clear() on the next line discards this message before any receive, so receiveNoWait then
        // returns null.
        producer.send(session.createTextMessage("cleared"));
        ((WmMessageConsumer) consumer).clear();
        assertNull(consumer.receiveNoWait());
    }

    @Test
    void negativelyAcknowledgedMessageIsRedeliveredAtOnce() throws Exception {
        // Client-acknowledge mode keeps the received message unacknowledged, which is what lets
        // negativeAcknowledge hand it back.
        Session session = connect().createSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue queue = session.createQueue("nacked");
        MessageConsumer consumer = session.createConsumer(queue);
        session.createProducer(queue).send(session.createTextMessage("again"));
        ((WmMessage) consumer.receive(5000)).negativeAcknowledge();
        // After negativeAcknowledge, the same consumer receives the message again with the
        // redelivered flag set, without the session being closed or recovered.
        Message redelivered = consumer.receive(5000);
        assertEquals("again", text(redelivered));
        assertTrue(redelivered.getJMSRedelivered());
    }

    @Test
    void wildcardSubscriberGetsEveryMatchingTopic() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageConsumer consumer = session.createConsumer(session.createTopic("news*"));
        // The pattern news* matches news.a and newsb but not weather. The two matches arrive in
        // send order, and the final receiveNoWait confirms that weather was not delivered.
        for (String topic : new String[] {"news.a", "weather", "newsb"}) {
            session.createProducer(session.createTopic(topic)).send(session.createTextMessage(topic));
        }
        assertEquals("news.a", text(consumer.receive(5000)));
        assertEquals("newsb", text(consumer.receive(5000)));
        assertNull(consumer.receiveNoWait());
    }

    @Test
    void sendingToAMissingQueueIsRefused() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        MessageProducer producer = session.createProducer(session.createQueue("nowhere"));
        // No consumer was ever created on nowhere, so the queue does not exist. The send fails
        // with InvalidDestinationException, while creating the producer did not.
        assertThrows(InvalidDestinationException.class, () -> producer.send(session.createTextMessage("lost")));
    }

    @Test
    void clientIdServesOneConnectionAtATime() throws Exception {
        WmConnectionFactory factory = factory();
        // A fixed client ID is held by one open connection at a time. A second connection with it
        // fails until the first is closed, after which a new connection succeeds.
        factory.setClientID("once");
        Connection first = track(factory.createConnection());
        assertThrows(InvalidClientIDException.class, factory::createConnection);
        first.close();
        track(factory.createConnection());
        // Setting " spaced " on one fresh connection is accepted, but "spaced" on another is then
        // refused, so the two IDs count as the same one.
        track(factory().createConnection()).setClientID(" spaced ");
        assertThrows(InvalidClientIDException.class, () -> track(factory().createConnection()).setClientID("spaced"));
    }
}
