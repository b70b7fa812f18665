/*
 * Checks a composite connection factory over two child cluster factories, one for b1 and b2 and
 * one for b3, on the brokers the base class starts. Sends go through the composite session and are
 * read back per broker with routes; the tests check that sends alternate between the children,
 * keep going with a child down, and that certain policy settings are refused when a connection is
 * created.
 */
package com.talrero.jms.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSFactory;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

/** Composite connections over the child clusters {b1, b2} and {b3}. */
class CompositeClusterTest extends ClusterTestBase {

    private WmConnectionFactory composite() throws JMSException {
        WmConnectionFactory factory = WmJMSFactory.getConnectionFactory();
        // The refusal test below changes a child's policy through getCompositeChildConnFactories
        // on this factory.
        factory.setCompositeChildConnFactories(new CopyOnWriteArrayList<>(List.of(cluster(urls[0], urls[1]), cluster(urls[2]))));
        return factory;
    }

    @Test
    void publishesAlternateBetweenTheChildClustersAndItsConsumerHearsBoth() throws Exception {
        MessageConsumer[] at = receivers("q48");
        Session session = session(composite(), Session.AUTO_ACKNOWLEDGE);
        send(session, "q48", 6);
        String[] routes = routes(6, at);
        for (int i = 1; i < 6; i++) {
            // Neighbouring messages must differ in whether they landed on b3, so sends alternate
            // between the {b1, b2} child and the {b3} child; the joined routes are the failure
            // message.
            assertNotEquals(routes[i - 1].equals("b3"), routes[i].equals("b3"), String.join(" ", routes));
        }

        MessageConsumer consumer = session.createConsumer(session.createQueue("q48"));
        send(session, "q48", 4);
        Set<String> received = new TreeSet<>();
        // The first six were already drained by routes, so only these four remain; the first wait
        // is 5 seconds and later ones 500 ms.
        for (Message m = consumer.receive(5000); m != null; m = consumer.receive(500)) {
            received.add(text(m));
        }
        assertEquals(Set.of("0", "1", "2", "3"), received);
    }

    @Test
    void publishingGoesOnWithAChildClusterDown() throws Exception {
        MessageConsumer[] at = receivers("q48");
        // With b3 stopped, only the {b1, b2} child can take sends.
        brokers[2].stop();
        send(session(composite(), Session.AUTO_ACKNOWLEDGE), "q48", 4);
        // b3's receiver is left out, its broker being stopped.
        String[] routes = routes(4, at[0], at[1]);
        assertEquals(4, count(routes, "b1") + count(routes, "b2"));
    }

    @Test
    void weightedRoundRobinAndAGuaranteedMultiSendChildAreRefused() throws Exception {
        WmConnectionFactory factory = composite();
        factory.setClusterPolicy(3);
        // Policy 3 on the composite is refused with a message containing "9036".
        assertTrue(assertThrows(JMSException.class, factory::createConnection).getMessage().contains("9036"));
        factory.setClusterPolicy(0);
        // Back to policy 0 on the composite; policy 4 on the second child is then refused with
        // "9037".
        factory.getCompositeChildConnFactories().get(1).setClusterPolicy(4);
        assertTrue(assertThrows(JMSException.class, factory::createConnection).getMessage().contains("9037"));
    }
}
