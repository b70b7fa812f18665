package com.talrero.jms.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

import org.junit.jupiter.api.Test;

/** Jobs 24 and 25: publishing to a topic and subscribing to it. */
class TopicJobsTest extends BrokerTestBase {

    /** Jobs 24 and 25. */
    @Test
    void publishedMessageReachesEverySubscriber() throws Exception {
        Session session = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("t1");
        MessageConsumer first = session.createConsumer(topic);
        MessageConsumer second = session.createConsumer(topic);
        session.createProducer(topic).send(session.createTextMessage("news"));
        assertEquals("news", text(first.receive(5000)));
        assertEquals("news", text(second.receive(5000)));
    }

    /** Job 25. */
    @Test
    void noLocalSubscriberGetsNothingFromItsOwnConnection() throws Exception {
        Connection own = connect();
        Session ownSession = own.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session otherSession = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = ownSession.createTopic("t25");
        MessageConsumer noLocal = ownSession.createConsumer(topic, null, true);
        ownSession.createProducer(topic).send(ownSession.createTextMessage("own"));
        otherSession.createProducer(topic).send(otherSession.createTextMessage("other"));
        assertEquals("other", text(noLocal.receive(5000)));
        assertNull(noLocal.receiveNoWait());
    }
}
