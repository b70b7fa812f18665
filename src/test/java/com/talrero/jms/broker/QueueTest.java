/*
 * Sends messages through queues of the broker and checks how they come back. It covers plain send
 * and receive, redelivery after an unacknowledged session closes, listeners under connection stop,
 * request and reply over a temporary queue, every message type plus a compressed one, batch sends
 * that include a foreign message implementation, queue browsers, and connection consumers feeding
 * a ServerSessionPool. Auto queue creation is on via BrokerTestBase, and a queue exists only once
 * it has a receiver. Each test therefore opens its consumer before anything is sent. The helpers
 * pool and texts build a round-robin pool of sessions and read a browser into a list of texts.
 */
package com.talrero.jms.broker;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.jms.WmMessage;
import com.talrero.jms.WmMessageProducer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** Messages through a queue of the broker, and browsing it. */
class QueueTest extends BrokerTestBase {

    @Test
    void sendsToAQueue() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q20");
        MessageConsumer consumer = session.createConsumer(queue);
        TextMessage message = session.createTextMessage("hello");
        session.createProducer(queue).send(message);
        // send writes the assigned message ID into the sender's own message object, which is why
        // it can be read here. The ID starts with "ID:", and the received copy carries the same
        // ID.
        assertTrue(message.getJMSMessageID().startsWith("ID:"), message.getJMSMessageID());
        Message received = consumer.receive(5000);
        assertEquals("hello", text(received));
        assertEquals(message.getJMSMessageID(), received.getJMSMessageID());
    }

    @Test
    void unacknowledgedMessageComesBackWhenTheConsumerIsReopened() throws Exception {
        Connection connection = connect();
        Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue queue = session.createQueue("q21");
        MessageConsumer consumer = session.createConsumer(queue);
        // On an empty queue, receiveNoWait returns null at once instead of waiting.
        assertNull(consumer.receiveNoWait());
        session.createProducer(queue).send(session.createTextMessage("once"));
        // The first delivery carries no redelivered flag.
        assertFalse(consumer.receive(5000).getJMSRedelivered());
        // the unacknowledged message stays with its session until the session closes
        session.close();
        session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        // A new session and consumer on the same queue get the message back. It is now flagged
        // redelivered, and JMSXDeliveryCount is 2, one for each delivery.
        consumer = session.createConsumer(queue);
        Message again = consumer.receive(5000);
        assertEquals("once", text(again));
        assertTrue(again.getJMSRedelivered());
        assertEquals(2, again.getIntProperty("JMSXDeliveryCount"));
        // The message is acknowledged and its consumer closed, so the fresh consumer created after
        // them finds the queue empty.
        again.acknowledge();
        consumer.close();
        assertNull(session.createConsumer(queue).receiveNoWait());
    }

    @Test
    void listenerGetsEveryMessageAndPausesWhileStopped() throws Exception {
        Connection connection = connect();
        Session listening = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session sending = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = sending.createQueue("q22");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // The listener records each text, or the exception text if reading fails. A bad message
        // then shows up as a mismatch rather than a timeout.
        listening.createConsumer(queue).setMessageListener(m -> {
            try {
                heard.add(text(m));
            } catch (JMSException e) {
                heard.add(e.toString());
            }
        });
        MessageProducer producer = sending.createProducer(queue);
        for (int i = 0; i < 10; i++) {
            producer.send(sending.createTextMessage("m" + i));
        }
        for (int i = 0; i < 10; i++) {
            // All ten messages reach the listener in send order, each within 5 seconds.
            assertEquals("m" + i, heard.poll(5, SECONDS));
        }
        // While the connection is stopped, the listener must not run: "later" is not heard within
        // 300 ms, and it arrives only after start resumes delivery.
        connection.stop();
        producer.send(sending.createTextMessage("later"));
        assertNull(heard.poll(300, MILLISECONDS));
        connection.start();
        assertEquals("later", heard.poll(5, SECONDS));
    }

    @Test
    void requestGetsItsReplyThroughATemporaryQueue() throws Exception {
        Connection connection = connect();
        Session server = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session client = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue requests = server.createQueue("requests");
        MessageConsumer requestsIn = server.createConsumer(requests);
        // The client session creates the temporary queue and opens its consumer before the request
        // goes out, so the reply has somewhere to land.
        TemporaryQueue replies = client.createTemporaryQueue();
        MessageConsumer repliesIn = client.createConsumer(replies);
        TextMessage request = client.createTextMessage("ping");
        request.setJMSReplyTo(replies);
        client.createProducer(requests).send(request);

        Message received = requestsIn.receive(5000);
        // A producer with no fixed destination sends wherever each call names, here the request's
        // JMSReplyTo.
        MessageProducer replier = server.createProducer(null);
        replier.send(received.getJMSReplyTo(), server.createTextMessage("pong"));
        assertEquals("pong", text(repliesIn.receive(5000)));

        repliesIn.close();
        // The consumer is closed before delete. After deletion, a send to the temporary queue
        // fails with JMSException.
        replies.delete();
        assertThrows(JMSException.class, () -> replier.send(replies, server.createTextMessage("late")));
    }

    @Test
    void everyMessageTypeAndACompressedOneArriveIntact() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q12");
        MessageConsumer consumer = session.createConsumer(queue);
        TextMessage text = session.createTextMessage("text");
        text.setIntProperty("n", 7);
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeBytes(new byte[] {1, 2, 3});
        MapMessage map = session.createMapMessage();
        map.setString("k", "v");
        // The list is wrapped in an ArrayList so it can be serialized, and the equality check at
        // the end compares elements only.
        ObjectMessage object = session.createObjectMessage(new ArrayList<>(List.of("o")));
        StreamMessage stream = session.createStreamMessage();
        stream.writeInt(42);
        Message plain = session.createMessage();
        plain.setStringProperty("p", "q");
        // A 100,000-character body is sent with compression switched on, and it must come back
        // whole as plain text.
        TextMessage compressed = session.createTextMessage("z".repeat(100_000));
        ((WmMessage) compressed).setCompression(true);
        MessageProducer producer = session.createProducer(queue);
        // The seven messages are sent in this order and read back in the same order, each cast to
        // the type expected at that position.
        for (Message m : List.of(text, bytes, map, object, stream, plain, compressed)) {
            producer.send(m);
        }

        TextMessage t = (TextMessage) consumer.receive(5000);
        assertEquals("text", t.getText());
        assertEquals(7, t.getIntProperty("n"));
        byte[] body = new byte[3];
        // readBytes returns the number of bytes it read, which is 3 for the three-byte body.
        assertEquals(3, ((BytesMessage) consumer.receive(5000)).readBytes(body));
        assertArrayEquals(new byte[] {1, 2, 3}, body);
        assertEquals("v", ((MapMessage) consumer.receive(5000)).getString("k"));
        assertEquals(List.of("o"), ((ObjectMessage) consumer.receive(5000)).getObject());
        assertEquals(42, ((StreamMessage) consumer.receive(5000)).readInt());
        assertEquals("q", consumer.receive(5000).getStringProperty("p"));
        assertEquals("z".repeat(100_000), text(consumer.receive(5000)));
    }

    @Test
    void batchSendKeepsAForeignBodyAndClearsAnEarlierExpiration() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("qbatch");
        MessageConsumer consumer = session.createConsumer(queue);
        WmMessageProducer producer = (WmMessageProducer) session.createProducer(queue);
        TextMessage mine = session.createTextMessage("mine");
        // This first send uses a 60 second time to live, which leaves a non-zero JMSExpiration on
        // mine.
        producer.send(mine, DeliveryMode.NON_PERSISTENT, 4, 60_000);
        // A TextMessage built as a dynamic proxy rather than by this library. It answers getText,
        // an empty property list and non-persistent mode, and any other call returns false, 0, 0L
        // or null according to its return type.
        TextMessage foreign = (TextMessage) Proxy.newProxyInstance(TextMessage.class.getClassLoader(), new Class<?>[] {TextMessage.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getText" -> "foreign";
                case "getPropertyNames" -> Collections.emptyEnumeration();
                case "getJMSDeliveryMode" -> DeliveryMode.NON_PERSISTENT;
                // The (Object) casts prevent numeric promotion in the nested conditional. Without
                // them, the int branch would yield a Long, and unboxing it to int would fail.
                default -> method.getReturnType() == boolean.class ? (Object) false : method.getReturnType() == int.class ? (Object) 0
                    : method.getReturnType() == long.class ? (Object) 0L : null;
            });
        // The batch send uses a time to live of 0 for both the foreign message and mine, in array
        // order.
        producer.send(new Message[] {foreign, mine}, DeliveryMode.NON_PERSISTENT, 4, 0);
        // A time to live of 0 resets the expiration that mine kept from its earlier send.
        assertEquals(0L, mine.getJMSExpiration());
        // The copy of mine from the single send arrives first, then the batch in array order.
        assertEquals("mine", text(consumer.receive(5000)));
        assertEquals("foreign", text(consumer.receive(5000)));
        assertEquals("mine", text(consumer.receive(5000)));
    }

    @Test
    void browsingListsTheQueueInOrderAndLeavesItAsItWas() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("q29");
        MessageConsumer consumer = session.createConsumer(queue);
        MessageProducer producer = session.createProducer(queue);
        for (int i = 0; i < 3; i++) {
            Message message = session.createTextMessage("m" + i);
            message.setIntProperty("n", i);
            producer.send(message);
        }
        // An unfiltered browser lists all three messages in send order, while the browser with
        // selector n = 1 lists only m1.
        assertEquals(List.of("m0", "m1", "m2"), texts(session.createBrowser(queue)));
        assertEquals(List.of("m1"), texts(session.createBrowser(queue, "n = 1")));
        // Browsing removed nothing: the consumer still receives all three messages in order.
        for (int i = 0; i < 3; i++) {
            assertEquals("m" + i, text(consumer.receive(5000)));
        }
    }

    @Test
    void connectionConsumerHandsEveryQueueMessageToThePool() throws Exception {
        Connection connection = connect();
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // A pool of two non-transacted sessions whose listener records each text.
        ServerSessionPool pool = pool(connection, false, (session, m) -> heard.add(text(m)));
        Session sending = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = sending.createQueue("q35");
        // No selector is given, and at most 5 messages are loaded into a server session per
        // handoff.
        ConnectionConsumer consumer = connection.createConnectionConsumer(queue, null, pool, 5);
        MessageProducer producer = sending.createProducer(queue);
        for (int i = 0; i < 20; i++) {
            producer.send(sending.createTextMessage("m" + i));
        }
        for (int i = 0; i < 20; i++) {
            // All twenty messages must come out in send order, even though the pool alternates
            // between its two sessions.
            assertEquals("m" + i, heard.poll(5, SECONDS));
        }
        consumer.close();
    }

    @Test
    void messageRolledBackInATransactedServerSessionComesAgain() throws Exception {
        Connection connection = connect();
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        AtomicBoolean rolledBack = new AtomicBoolean();
        ServerSessionPool pool = pool(connection, true, (session, m) -> {
            heard.add(text(m));
            // compareAndSet ensures only the first delivery of m1 is rolled back; its redelivery
            // and every other message are committed.
            if (text(m).equals("m1") && rolledBack.compareAndSet(false, true)) {
                session.rollback();
            } else {
                session.commit();
            }
        });
        Session sending = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = sending.createQueue("q35t");
        ConnectionConsumer consumer = connection.createConnectionConsumer(queue, null, pool, 5);
        MessageProducer producer = sending.createProducer(queue);
        for (int i = 0; i < 3; i++) {
            producer.send(sending.createTextMessage("m" + i));
        }
        List<String> texts = new ArrayList<>();
        // Four texts are expected: the three messages sent plus the redelivered m1.
        for (int i = 0; i < 4; i++) {
            texts.add(heard.poll(5, SECONDS));
        }
        consumer.close();
        // The texts are sorted because the redelivered m1 may arrive before or after m2.
        Collections.sort(texts);
        assertEquals(List.of("m0", "m1", "m1", "m2"), texts);
    }

    /**
     * A message listener that also receives its session, so it can commit or roll back, and that
     * may throw JMSException.
     */
    interface SessionListener {
        void onMessage(Session session, Message message) throws JMSException;
    }

    /** A pool of two sessions of the connection that run the listener on their own messages. */
    private static ServerSessionPool pool(Connection connection, boolean transacted, SessionListener listener)
            throws JMSException {
        List<ServerSession> sessions = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Session session = connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE);
            // The listener wraps any JMSException in the unchecked IllegalStateException, because
            // MessageListener.onMessage cannot throw checked exceptions.
            session.setMessageListener(m -> {
                try {
                    listener.onMessage(session, m);
                } catch (JMSException e) {
                    throw new IllegalStateException(e);
                }
            });
            sessions.add(new ServerSession() {
                @Override
                public Session getSession() {
                    return session;
                }

                @Override
                public void start() {
                    // start calls the session's run, which hands the messages the connection
                    // consumer loaded into this session to the listener set above.
                    session.run();
                }
            });
        }
        AtomicInteger next = new AtomicInteger();
        // Each call takes the next counter value modulo the pool size of 2, so the pool hands out
        // session 0, then 1, then 0 again.
        return () -> sessions.get(next.getAndIncrement() % sessions.size());
    }

    @Test
    void browserListsMessagesDeliveredButNotYetAcknowledged() throws Exception {
        Session session = connect().createSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue queue = session.createQueue("held");
        MessageConsumer consumer = session.createConsumer(queue);
        session.createProducer(queue).send(session.createTextMessage("held"));
        Message held = consumer.receive(5000);
        // In client-acknowledge mode, a message that has been received but not acknowledged is
        // still listed by a browser; once it is acknowledged, the browser lists nothing.
        assertEquals(List.of("held"), texts(session.createBrowser(queue)));
        held.acknowledge();
        assertEquals(List.of(), texts(session.createBrowser(queue)));
    }

    /** The texts of the messages a browser lists. */
    private static List<String> texts(QueueBrowser browser) throws JMSException {
        List<String> texts = new ArrayList<>();
        // Collections.list drains the whole enumeration into a list before the browser is closed
        // below.
        for (Object message : Collections.list(browser.getEnumeration())) {
            texts.add(text((Message) message));
        }
        browser.close();
        return texts;
    }
}
