package com.talrero.jms.cluster;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmJMSFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.broker.StandInBroker;

/**
 * Runs each test against three stand-in brokers b1, b2 and b3 on free ports of 127.0.0.1, named
 * in cluster lists as "bN@127.0.0.1:port", and closes the connections the test opened. What
 * reached each broker is read back through a plain connection to it.
 */
abstract class ClusterTestBase {

    private static boolean autoQueueCreate;

    protected final StandInBroker[] brokers = new StandInBroker[3];
    protected final String[] urls = new String[3];
    private final List<Connection> connections = new ArrayList<>();

    @BeforeAll
    static void createQueuesOnFirstReceiver() {
        autoQueueCreate = WmJMSConfig.getAutoQueueCreate();
        WmJMSConfig.setAutoQueueCreate(true);
    }

    @AfterAll
    static void restoreQueueCreation() {
        WmJMSConfig.setAutoQueueCreate(autoQueueCreate);
    }

    @BeforeEach
    void startBrokers() throws IOException {
        for (int i = 0; i < brokers.length; i++) {
            brokers[i] = StandInBroker.start(0, "b" + (i + 1));
            urls[i] = "b" + (i + 1) + "@127.0.0.1:" + brokers[i].port();
        }
    }

    @AfterEach
    void stopBrokers() {
        for (Connection connection : connections) {
            try {
                connection.close();
            } catch (JMSException e) {
                // already closed or broken
            }
        }
        for (StandInBroker broker : brokers) {
            broker.stop();
        }
    }

    /** Starts broker i again on its port, with nothing queued. */
    protected void restart(int i) throws IOException {
        brokers[i] = StandInBroker.start(brokers[i].port(), "b" + (i + 1));
    }

    /** A factory for a cluster of the given broker URLs. */
    protected static WmConnectionFactory cluster(String... brokerUrls) throws JMSException {
        WmConnectionFactory factory = WmJMSFactory.getConnectionFactory();
        factory.setBrokerCluster(brokerUrls);
        return factory;
    }

    /** Closes connection after the test. */
    protected <C extends Connection> C track(C connection) {
        connections.add(connection);
        return connection;
    }

    /** A started connection from factory that hands its exceptions to exceptions, if not null. */
    protected Connection open(WmConnectionFactory factory, BlockingQueue<JMSException> exceptions) throws JMSException {
        Connection connection = track(factory.createConnection());
        if (exceptions != null) {
            connection.setExceptionListener(exceptions::add);
        }
        connection.start();
        return connection;
    }

    /** A session of a started connection from factory, closed after the test. */
    protected Session session(WmConnectionFactory factory, int acknowledgeMode) throws JMSException {
        return open(factory, null).createSession(false, acknowledgeMode);
    }

    /** A session of a plain started connection to broker i alone. */
    protected Session plainSession(int i) throws JMSException {
        WmConnectionFactory factory = WmJMSFactory.getConnectionFactory();
        factory.setBrokerHost("127.0.0.1:" + brokers[i].port());
        return session(factory, Session.AUTO_ACKNOWLEDGE);
    }

    /** A plain receiver of queue on every broker; the first one creates the queue there. */
    protected MessageConsumer[] receivers(String queue) throws JMSException {
        MessageConsumer[] receivers = new MessageConsumer[brokers.length];
        for (int i = 0; i < brokers.length; i++) {
            Session session = plainSession(i);
            receivers[i] = session.createConsumer(session.createQueue(queue));
        }
        return receivers;
    }

    /** Sends text messages "0" to "n-1" to queue through session. */
    protected static void send(Session session, String queue, int n) throws JMSException {
        MessageProducer producer = session.createProducer(session.createQueue(queue));
        for (int i = 0; i < n; i++) {
            producer.send(session.createTextMessage(String.valueOf(i)));
        }
    }

    /**
     * Takes what the receivers hold of messages "0" to "n-1" and tells, for each, the brokers it
     * reached, as "b2" or "b1+b3"; a null receiver is skipped.
     */
    protected static String[] routes(int n, MessageConsumer... receivers) throws JMSException {
        String[] routes = new String[n];
        for (int i = 0; i < receivers.length; i++) {
            for (Message m = receivers[i] == null ? null : receivers[i].receiveNoWait(); m != null; m = receivers[i].receiveNoWait()) {
                int index = Integer.parseInt(text(m));
                routes[index] = (routes[index] == null ? "" : routes[index] + "+") + "b" + (i + 1);
            }
        }
        return routes;
    }

    /** How many of routes went to broker, alone or with others. */
    protected static long count(String[] routes, String broker) {
        return Arrays.stream(routes).filter(r -> r != null && Arrays.asList(r.split("\\+")).contains(broker)).count();
    }

    protected static String text(Message message) throws JMSException {
        return message == null ? null : ((TextMessage) message).getText();
    }
}
