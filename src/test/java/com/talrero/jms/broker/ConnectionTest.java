/*
 * Checks the connection lifecycle against the broker from BrokerTestBase. It covers start, stop
 * and close; error codes once no broker can be reached; fail-over through an ordered broker list;
 * reported broker name, territory and metadata; and the exception and notification listeners.
 * Several tests stop brokers themselves to trigger failures. ConnectionTest casts to
 * WmConnectionImpl to reach methods outside the javax.jms interface.
 */
package com.talrero.jms.broker;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.notification.WmNotification;
import com.talrero.jms.notification.WmReconnectNotification;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.Connection;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

import standin.broker.StandInBroker;

/** Connecting, fail-over, broker information, connection loss and notifications. */
class ConnectionTest extends BrokerTestBase {

    @Test
    void connectsStartsStopsAndCloses() throws Exception {
        // This connection is not tracked, because the test closes it itself before asserting.
        Connection connection = factory().createConnection();
        connection.start();
        connection.stop();
        connection.start();
        connection.close();
        // After close, createSession fails with javax.jms.IllegalStateException, which the import
        // selects over the java.lang class of the same name.
        assertThrows(IllegalStateException.class, () -> connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
        broker.stop();
        // With the broker stopped, creating a new connection fails with error code 4011.
        assertEquals("4011", assertThrows(JMSException.class, () -> factory().createConnection()).getErrorCode());
    }

    @Test
    void failsOverToTheNextBrokerOfTheList() throws Exception {
        // A second broker b2 on its own free port. b1 is stopped next, so the first entry of the
        // list points at a port with no broker.
        StandInBroker second = StandInBroker.start(0, "b2");
        try {
            broker.stop();
            WmConnectionFactory factory = WmJMSFactory.getConnectionFactory();
            factory.setBrokerList("b1@127.0.0.1:" + broker.port() + ",b2@127.0.0.1:" + second.port());
            // LIST order makes the factory try the entries as written: b1 fails, and the
            // connection ends up on b2.
            factory.setBrokerListOrder("LIST");
            Connection connection = factory.createConnection();
            assertEquals("b2", ((WmConnectionImpl) connection).getBrokerName());
            connection.close();
            second.stop();
            // With both brokers stopped, the code 4013 is checked within the message text rather
            // than through getErrorCode.
            JMSException e = assertThrows(JMSException.class, factory::createConnection);
            assertTrue(e.getMessage().contains("4013"), e.getMessage());
        } finally {
            // b2 is stopped here even if an assertion failed, because the base class stops only
            // its own broker.
            second.stop();
        }
    }

    @Test
    void reportsBrokerNameTerritoryAndMetaData() throws Exception {
        // The territory is set on the broker before the connection is made, and the connection
        // then reports it.
        broker.setTerritory("t1");
        WmConnectionImpl connection = (WmConnectionImpl) connect();
        assertEquals("b1", connection.getBrokerName());
        assertEquals("t1", connection.getTerritory());
        // getBroker returns the broker in name@address form, so it starts with b1@.
        assertTrue(connection.getBroker().startsWith("b1@"), connection.getBroker());
        connection.ping();
        assertEquals(0, connection.getPublishProcessState());
        assertEquals("1.1", connection.getMetaData().getJMSVersion());
    }

    @Test
    void exceptionListenerHearsOfADroppedConnection() throws Exception {
        Connection connection = connect();
        CompletableFuture<JMSException> heard = new CompletableFuture<>();
        // The listener completes the future with the JMSException it receives. Stopping the broker
        // must produce that call within 10 seconds.
        connection.setExceptionListener(heard::complete);
        broker.stop();
        assertNotNull(heard.get(10, SECONDS));
        // the connection closes itself once the listener has run
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 20 ms for up to 10 seconds until createSession throws IllegalStateException.
        // Any session that does open is closed straight away before the next try.
        while (true) {
            try {
                connection.createSession(false, Session.AUTO_ACKNOWLEDGE).close();
            } catch (IllegalStateException closed) {
                break;
            }
            assertTrue(System.currentTimeMillis() < end, "connection not closed");
            Thread.sleep(20);
        }
    }

    @Test
    void notificationListenerHearsUntilClose() throws Exception {
        WmConnectionImpl connection = (WmConnectionImpl) connect();
        BlockingQueue<WmNotification> heard = new LinkedBlockingQueue<>();
        connection.setNotificationListener(heard::add);
        WmReconnectNotification notification = new WmReconnectNotification();
        // The notification is invoked from another thread. poll waits up to 10 seconds, and the
        // listener must receive the very same object.
        Thread notifier = new Thread(() -> connection.invokeNotificationListener(notification));
        notifier.start();
        assertSame(notification, heard.poll(10, SECONDS));
        notifier.join();
        connection.close();
        // This call runs on the test thread after close. Since the queue is still empty right
        // afterwards, a closed connection no longer passes notifications to its listener.
        connection.invokeNotificationListener(new WmReconnectNotification());
        assertTrue(heard.isEmpty());
    }
}
