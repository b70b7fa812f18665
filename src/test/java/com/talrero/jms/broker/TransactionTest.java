/*
 * Checks local transactions and XA branches against a running broker. The local test sends and
 * receives on one transacted session, so a commit or a rollback covers sends and receipts
 * together. The XA tests drive an XAResource directly, through start, end, prepare, commit or
 * rollback and recover, and watch a plain auto-acknowledge consumer on the same queue to see which
 * sends became visible. xaSession builds each XA connection from the XA factory. TestXid gives
 * branches predictable ids, and assertXaError checks the code of a refused call.
 */
package com.talrero.jms.broker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmJMSFactory;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Local and XA transactions, and the rules of their states. */
class TransactionTest extends BrokerTestBase {

    @Test
    void rollbackSendsNothingAndRedeliversWhileCommitDelivers() throws Exception {
        Session session = connect().createSession(true, Session.SESSION_TRANSACTED);
        Queue queue = session.createQueue("q30");
        MessageConsumer consumer = session.createConsumer(queue);
        MessageProducer producer = session.createProducer(queue);
        producer.send(session.createTextMessage("one"));
        producer.send(session.createTextMessage("two"));
        // Rolling back discards both sends, so the queue stays empty.
        session.rollback();
        assertNull(consumer.receiveNoWait());
        producer.send(session.createTextMessage("one"));
        producer.send(session.createTextMessage("two"));
        // Commit makes both sends visible at once.
        session.commit();
        assertEquals("one", text(consumer.receive(5000)));
        // Rolling back the receipt of "one" returns it to the queue, so it comes again with
        // JMSRedelivered set and is still followed by "two".
        session.rollback();
        Message again = consumer.receive(5000);
        assertEquals("one", text(again));
        assertTrue(again.getJMSRedelivered());
        assertEquals("two", text(consumer.receive(5000)));
        // This commit acknowledges both receipts, so nothing is left.
        session.commit();
        assertNull(consumer.receiveNoWait());
    }

    @Test
    void xaResourceCommitsRollsBackAndRecoversAsATransactionManagerDrivesIt() throws Exception {
        // A non-transacted consumer on another connection sees only what the XA branches commit.
        Session plain = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = plain.createQueue("q34");
        MessageConsumer consumer = plain.createConsumer(queue);
        XASession session = xaSession();
        XAResource resource = session.getXAResource();
        // Sends through the inner session belong to whichever branch is currently started on
        // resource.
        MessageProducer producer = session.getSession().createProducer(queue);
        // Format ids 1, 2 and 3 give global ids "g1", "g2" and "g3", and bodies "tx1" to "tx3"
        // that name their branches.
        Xid committed = new TestXid(1), rolledBack = new TestXid(2), inDoubt = new TestXid(3);
        for (Xid xid : new Xid[] {committed, rolledBack, inDoubt}) {
            resource.start(xid, XAResource.TMNOFLAGS);
            producer.send(session.createTextMessage("tx" + xid.getFormatId()));
            resource.end(xid, XAResource.TMSUCCESS);
            // Branch 2 is rolled back after end without a prepare; branches 1 and 3 are prepared
            // and left undecided.
            if (xid == rolledBack) {
                resource.rollback(xid);
            } else {
                assertEquals(XAResource.XA_OK, resource.prepare(xid));
            }
        }
        Xid active = new TestXid(4);
        // Branch 4 is started while 1 and 3 are still prepared, and committing branch 1 must work
        // even so.
        resource.start(active, XAResource.TMNOFLAGS);
        resource.commit(committed, false);
        assertEquals("tx1", text(consumer.receive(5000)));
        // Sent inside active branch 4, so it stays hidden until that branch is ended and
        // committed.
        producer.send(session.createTextMessage("tx4"));
        assertNull(consumer.receive(500));
        resource.end(active, XAResource.TMSUCCESS);
        // onePhase true commits branch 4 without a separate prepare.
        resource.commit(active, true);
        assertEquals("tx4", text(consumer.receive(5000)));
        // The scan from start to end returns only branch 3, because 1 and 4 were committed and 2
        // was rolled back.
        Xid[] recovered = resource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        assertEquals(1, recovered.length);
        // Compared by global id and branch qualifier bytes rather than as objects.
        assertArrayEquals(inDoubt.getGlobalTransactionId(), recovered[0].getGlobalTransactionId());
        assertArrayEquals(inDoubt.getBranchQualifier(), recovered[0].getBranchQualifier());
        resource.commit(recovered[0], false);
        assertEquals("tx3", text(consumer.receive(5000)));
    }

    @Test
    void xaRefusesWhatTheStateOfATransactionForbids() throws Exception {
        Session plain = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = plain.createQueue("xa");
        MessageConsumer consumer = plain.createConsumer(queue);
        XASession session = xaSession();
        // other belongs to a second XA connection, yet it is refused below on branch 1 because
        // resource has started it.
        XAResource resource = session.getXAResource(), other = xaSession().getXAResource();
        Xid failed = new TestXid(1), prepared = new TestXid(2);
        // Joining a branch that nobody has started fails with XAER_NOTA.
        assertXaError(XAException.XAER_NOTA, () -> other.start(failed, XAResource.TMJOIN));
        resource.start(failed, XAResource.TMNOFLAGS);
        // Once resource has started branch 1, starting it again elsewhere is a duplicate id.
        assertXaError(XAException.XAER_DUPID, () -> other.start(failed, XAResource.TMNOFLAGS));
        session.getSession().createProducer(queue).send(session.createTextMessage("failed"));
        // TMFAIL ends the branch as failed, so prepare is refused with XA_HEURRB, and after that
        // the branch is unknown to commit.
        resource.end(failed, XAResource.TMFAIL);
        assertXaError(XAException.XA_HEURRB, () -> resource.prepare(failed));
        assertXaError(XAException.XAER_NOTA, () -> resource.commit(failed, true));
        resource.start(prepared, XAResource.TMNOFLAGS);
        resource.end(prepared, XAResource.TMSUCCESS);
        resource.prepare(prepared);
        // A second prepare of a branch that is already prepared is a protocol error.
        assertXaError(XAException.XAER_PROTO, () -> resource.prepare(prepared));
        // The failed branch's message never reached the queue, and the prepared branch sent
        // nothing.
        assertNull(consumer.receiveNoWait());
    }

    private static void assertXaError(int errorCode, Executable call) {
        // assertThrows returns the thrown exception so that its public errorCode can be compared.
        assertEquals(errorCode, assertThrows(XAException.class, call).errorCode);
    }

    /** An XA session of a new started XA connection to broker b1. */
    XASession xaSession() throws Exception {
        WmConnectionFactory factory = WmJMSFactory.getXAConnectionFactory();
        factory.setBrokerHost("127.0.0.1:" + broker.port());
        // The cast is needed because createXAConnection is declared by XAConnectionFactory.
        XAConnection connection = track(((XAConnectionFactory) factory).createXAConnection());
        connection.start();
        return connection.createXASession();
    }

    /** A transaction branch as a transaction manager names it: format id n, global id "g"+n, branch "b". */
    record TestXid(int getFormatId) implements Xid {

        @Override
        public byte[] getGlobalTransactionId() {
            // For format id 3 this is the bytes of "g3"; equal ids give equal arrays, which is
            // what the recover check compares.
            return ("g" + getFormatId).getBytes();
        }

        @Override
        public byte[] getBranchQualifier() {
            return "b".getBytes();
        }
    }
}
