package com.talrero.jms.admin;

import com.talrero.jms.WmConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.broker.StandInBroker;

/**
 * Runs each test against a stand-in broker "b1" on a free port of 127.0.0.1 and closes the admin
 * sessions and connections the test opened.
 */
abstract class AdminTestBase {

    protected StandInBroker broker;
    private final List<AutoCloseable> opened = new ArrayList<>();

    @BeforeEach
    void startBroker() throws IOException {
        broker = StandInBroker.start(0, "b1");
    }

    @AfterEach
    void stopBroker() {
        for (AutoCloseable closeable : opened) {
            try {
                closeable.close();
            } catch (Exception e) {
                // already closed or broken
            }
        }
        broker.stop();
    }

    protected String host() {
        return "127.0.0.1:" + broker.port();
    }

    /** An admin session on broker b1, closed after the test. */
    protected WmJMSAdmin admin() throws WmJMSAdminException {
        WmJMSAdmin admin = WmJMSAdminFactory.create(host(), "b1");
        opened.add(admin::close);
        return admin;
    }

    /** factory pointed at broker b1 with the given client group. */
    protected <F extends WmConnectionFactory> F factory(F factory, String group) throws JMSException {
        factory.setBrokerHost(host());
        factory.setClientGroup(group);
        return factory;
    }

    /** A started connection of factory, closed after the test. */
    protected Connection connect(WmConnectionFactory factory) throws JMSException {
        Connection connection = factory.createConnection();
        opened.add(connection::close);
        connection.start();
        return connection;
    }
}
