package com.talrero.jms.broker;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmJMSFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.broker.StandInBroker;

/**
 * Runs each test against a stand-in broker "b1" on a free port of 127.0.0.1 and closes the
 * connections the test opened. Queues are created by their first receiver (autoQueueCreate), as
 * no admin is involved.
 */
abstract class BrokerTestBase {

    private static boolean autoQueueCreate;

    protected StandInBroker broker;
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
    void startBroker() throws IOException {
        broker = StandInBroker.start(0, "b1");
    }

    @AfterEach
    void stopBroker() {
        for (Connection connection : connections) {
            try {
                connection.close();
            } catch (JMSException e) {
                // already closed or broken
            }
        }
        broker.stop();
    }

    /** A factory for broker b1. */
    protected WmConnectionFactory factory() throws JMSException {
        WmConnectionFactory factory = WmJMSFactory.getConnectionFactory();
        factory.setBrokerHost("127.0.0.1:" + broker.port());
        return factory;
    }

    /** Closes connection after the test. */
    protected <C extends Connection> C track(C connection) {
        connections.add(connection);
        return connection;
    }

    /** A started connection to broker b1, closed after the test. */
    protected Connection connect() throws JMSException {
        Connection connection = track(factory().createConnection());
        connection.start();
        return connection;
    }

    protected static String text(Message message) throws JMSException {
        return message == null ? null : ((TextMessage) message).getText();
    }
}
