package com.talrero.jms.protocol;

import com.talrero.jms.Version;
import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.marshal.impl.WmBrokerEventWrapperImpl;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.util.Base64;
import com.talrero.jms.util.SSLInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.jms.DeliveryMode;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * The ASCII protocol handler handles the low level broker communications for versions 6.0 through 9.0 and 10.5 of
 * the broker.
 *
 * In general, the protocol consists of two parts: normal commands and responses and events.  Normal commands are
 * issued to the broker with data appended on for the command.  A reply (success or error) is then sent back from
 * the broker.  The two are paired together through request ids assigned by the protocol handler.  This
 * request ID is sent back with the corresponding reply to allow the handler to pair the request with the
 * response.  Events, on the other hand, carry JMS message data and any associated subscription IDs for the
 * consumer.
 *
 * The dispatch method reads one reply at a time from the input buffer, separating normal replies from events, and
 * hands it on for delivery to the pending requestor or consumer.
 */
public class AsciiProtocolHandler extends ProtocolHandler {

    /**
     * Order matters: the VERSION_ constants index into this array, and initializeConnection walks
     * it downward on error 24.
     */
    protected static final String[] SUPPORTED_VERSIONS = { "6.0",
                                                           "6.1",
                                                           "6.2",
                                                           "6.3",
                                                           "6.4",
                                                           "6.5",
                                                           "6.6",
                                                           "7.1",
                                                           "8.0",
                                                           "8.2",
                                                           "9.0",
                                                           "10.5" };

    /**
     * These must match positions in SUPPORTED_VERSIONS, and tests such as >= VERSION_65 rely on
     * ascending order.
     */
    protected static final int VERSION_60 = 0;
    protected static final int VERSION_61 = 1;
    protected static final int VERSION_62 = 2;
    protected static final int VERSION_63 = 3;
    protected static final int VERSION_64 = 4;
    protected static final int VERSION_65 = 5;
    protected static final int VERSION_66 = 6;
    protected static final int VERSION_71 = 7;
    protected static final int VERSION_80 = 8;
    protected static final int VERSION_82 = 9;
    protected static final int VERSION_90 = 10;
    protected static final int VERSION_105 = 11;

    /**
     * Starts at the newest version. It is static and never reset here, so a downgrade on one
     * connection carries over to every later handler.
     */
    protected static int _currentVersion = ( SUPPORTED_VERSIONS.length - 1 );

    /**
     * Sent as the event type field in every publish and multipub header.
     */
    protected static final String EVENT_TYPE_PLACEHOLDER = "JMS";

    /**
     * Constructs a protocol handler used for connecting to the broker but without an attached connection.
     *
     * @param info SSL information to be used for connecting securely.
     *
     * @exception JMSException if there was an error initializing the protocol handler
     */
    public AsciiProtocolHandler(SSLInfo info) throws JMSException {
        super(info);
    }

    /**
     * Constructs a protocol handler used for connecting to the broker.  The given connection is used to handle the
     * lower level communications.
     *
     * @param connection adaptor for the low level broker communications
     * @param info SSL information to be used for connecting securely.
     *
     * @exception JMSException if there was an error initializing the protocol handler
     */
    public AsciiProtocolHandler(WmConnectionImpl connection, SSLInfo info) throws JMSException {
        super(connection, info);
    }

    /**
     * Reads the next available reply from the reply stream and dispatches it to the user or pending requestor.
     */
    protected void dispatch() throws IOException, JMSException {
        // Parse out one reply from the stream
        AsciiReply reply = null;
        // found is never cleared. Once it is true, reply is non-null, so the terminator search
        // does not run again for this reply.
        boolean complete = false;
        boolean found = false;
        while (!complete) {
            // The header is only searched for while no header is held. After a header with a
            // nonzero size is parsed, later passes go to the body branch, and _bufferEol keeps
            // pointing at that header's terminator.
            if (reply == null && _bufferPos > 0) {
                // Look for a newline (0x0a) or a null byte (0x00)
                _bufferEol = 0;
                while (_bufferEol < _bufferPos) {
                    // A header ends at the first newline or NUL byte. The bytes before it go to
                    // AsciiReply; the terminator itself does not.
                    if ((_buffer[_bufferEol] == 10) || (_buffer[_bufferEol] == 0)) {
                        found = true;
                        break;
                    }
                    _bufferEol++;
                }
                // No terminator is buffered yet, so more is read and the scan restarts from index
                // 0, because _bufferEol is reset on every pass.
                if (!found) {
                    read();
                    continue;
                }
                // Found one, so parse out the reply header
                reply = new AsciiReply(_buffer, 0, _bufferEol);
                // Size 0 means a reply without a body. The header and its terminator are dropped
                // by shifting the rest forward. For example, with _bufferEol 12 and _bufferPos 40,
                // bytes 13..39 move to 0..26 and _bufferPos becomes 27.
                if (reply.getSize() == 0) {
                    // We have a complete reply, so pack the data and return
                    complete = true;
                    // This holds whenever a terminator was found, and it keeps the copy length
                    // from going negative.
                    if (_bufferEol < _bufferPos) {
                        System.arraycopy(_buffer, _bufferEol + 1, _buffer, 0, _bufferPos - _bufferEol - 1);
                        _bufferPos -= (_bufferEol + 1);
                    }
                }
            } else if ((reply != null) && ((long)_bufferPos >= (long)reply.getSize() + _bufferEol + 1)) {
                int size = reply.getSize();
                // setData copies the body out of _buffer before the buffer is compacted below.
                // Without the copy, the next read would overwrite the event's bytes.
                reply.setData(_buffer, _bufferEol + 1, size);
                // Moves whatever follows the body to the front of the buffer, which may be the
                // start of the next reply.
                System.arraycopy(_buffer, _bufferEol + size + 1, _buffer, 0, _bufferPos - (size + _bufferEol + 1));
                _bufferPos -= (size + _bufferEol + 1);
                // We have a complete reply, so return
                complete = true;
            } else {
                // Get more data from the input stream
                read();
            }
        }

        // Exactly one reply is consumed per call; any further bytes stay in _buffer for the next
        // call.
        dispatchReply(reply);
    }

    /**
     * Returns the reply that should be dispatched in the event of a reconnect.
     *
     * @return a reply indicating that a reconnect occurred
     */
    public Reply getReconnectReply() {
        // Parses as an error reply (type 3) with session 0, request 0 and error code 1.
        String s = "error 0 0 1";
        try {
            return new AsciiReply(s.getBytes(), 0, s.length());
        } catch (JMSException ex) {
            // Reached only if the fixed string fails to parse, in which case callers get null.
            return null;
        }
    }

    /**
     * Sends a request to the broker to get a unique id for the given session.
     *
     * @param sessionID The session identification.
     *
     * @return Unique id for the session.
     *
     * @exception JMSException
     */
    public String getUniqueID(int sessionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("cl.getuniqueid ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
        return reply.getReplyString();
    }

    /**
     * Not supported by this protocol; always throws.
     *
     * @param sessionID The session identification.
     * @return Never returns normally.
     *
     * @exception JMSException always
     */
    public short[] getAccessLabel(int sessionID) throws JMSException {
        throw new JMSException(JMSResources.getMessage("10", "4004", _url), "4004");
    }

    /**
     * Not supported by this protocol; always throws.
     *
     * @param sessionID The session identification.
     * @return Never returns normally.
     *
     * @exception JMSException always
     */
    public int getPublishProcessState(int sessionID) throws JMSException {
        throw new JMSException(JMSResources.getMessage("10", "4004", _url), "4004");
    }

    /**
     * Starts a new local transaction.
     *
     * @param sessionID The session identification.
     * @return The transaction identification.
     *
     * @exception JMSException
     */
    public long startTransaction(int sessionID) throws JMSException {
        return startTransaction(sessionID, 0);
    }

    /**
     * Starts a new local transaction.
     *
     * @param sessionID The session identification.
     * @param timeout Transaction timeout.
     * @return The transaction identification.
     *
     * @exception JMSException
     */
    public long startTransaction(int sessionID,
                                 int timeout) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.start ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        // "{}" sends an empty external id with mode 0. The global overload sends 1 to start and 2
        // to join.
        cmd.append(" {} 0");
        cmd.append(' ');
        cmd.append(timeout);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
        try {
            // A non-numeric reply becomes JMSException 4004.
            return Long.parseLong(reply.getReplyString());
        } catch (NumberFormatException ex) {
            throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
        }

    }

    /**
     * Starts or joins a global transaction.
     *
     * @param sessionID The session identification.
     * @param transactionID The external transaction id.
     * @param timeout Transaction timeout.
     * @param join True to join an existing transaction; false to start a new one.
     * @return The transaction identification.
     *
     * @exception JMSException
     */
    public long startTransaction(int sessionID,
                                 String transactionID,
                                 int timeout,
                                 boolean join) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.start ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.appendANSI(transactionID);
        cmd.append(' ');
        cmd.append(join ? 2 : 1);
        cmd.append(' ');
        cmd.append(timeout);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
        try {
            return Long.parseLong(reply.getReplyString());
        } catch (NumberFormatException ex) {
            throw new JMSException(JMSResources.getMessage("10", "4004"));
        }
    }

    /**
     * Assigns a global transaction ID to a local transaction.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction identification.
     * @param xid The transaction id to associate with the given local transaction.
     *
     * @exception JMSException
     */
    public void setTransactionID(int sessionID,
                                 long transactionID,
                                 String xid) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.setextid ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(transactionID);
        cmd.append(' ');
        cmd.appendANSI(xid);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Completes a local transaction.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction identification.
     * @param commit Complete by committing all changes if true; complete by rollback changes if false.
     *
     * @exception JMSException
     */
    public void endTransaction(int sessionID,
                               long transactionID,
                               boolean commit) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.endtr ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        // 1 commits and 2 rolls back.
        cmd.append(commit ? 1 : 2);
        cmd.append(" 1 ");
        cmd.append(transactionID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Commits a previously prepared global transaction.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction identification.
     *
     * @exception JMSException
     */
    public void commit(int sessionID,
                       long transactionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.end ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append('1');
        cmd.append(' ');
        cmd.append('1');
        cmd.append(' ');
        cmd.append(transactionID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Commits a previously prepared global transaction.
     *
     * @param sessionID The session identification.
     * @param xid The global transaction id to commit in string form.
     *
     * @exception JMSException
     */
    public void commit(int sessionID,
                       String xid) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.endext ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append('1');
        cmd.append(' ');
        cmd.append('1');
        cmd.append(' ');
        cmd.appendANSI(xid);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Rollback a previously prepared global transaction.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction identification.
     *
     * @exception JMSException
     */
    public void rollback(int sessionID,
                         long transactionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.end ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append('2');
        cmd.append(' ');
        cmd.append('1');
        cmd.append(' ');
        cmd.append(transactionID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Rollback a previously prepared global transaction.
     *
     * @param sessionID The session identification.
     * @param xid The global transaction id to rollback in string form.
     *
     * @exception JMSException
     */
    public void rollback(int sessionID,
                         String xid) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.endext ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append('2');
        cmd.append(' ');
        cmd.append('1');
        cmd.append(' ');
        cmd.appendANSI(xid);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Gets a list of XA transactions that encountered some failure.
     *
     * @param sessionID The session identification.
     * @param flags Ignored flags for XAResource functionality.
     * @param lastRetrivedTxId The last transaction id already retrieved.
     *
     * @return An array of transaction ids.
     *
     * @exception JMSException
     */
    public String[] recover(int sessionID,
                            int flags,
                            long lastRetrivedTxId) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.recover ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);

        // Newer protocol versions also take the last retrieved transaction id
        if (_currentVersion >= VERSION_82) {
            // Brokers older than 8.2 get only the session and request id.
            cmd.append(' ');
            cmd.append(lastRetrivedTxId);
        }
        cmd.append('\n');

        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
        StringTokenizer tokenizer = new StringTokenizer(reply.getReplyString());
        // Number of the transaction returned.
        int count;
        try {
            count = Integer.parseInt(tokenizer.nextToken());
        }
        catch(RuntimeException ex) {
            throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
        }
        // Each transaction takes two tokens, so a count above half the remaining tokens is
        // rejected before the array is allocated.
        if ((count < 0) || (count > tokenizer.countTokens() / 2))
            throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
        String[] transactionIDs = new String[count * 2];
        try {
            // Reply pairs are the local id then the external id. External ids fill the first half
            // of the result and local ids the second. For example, "2 L1 X1 L2 X2" gives [X1, X2,
            // L1, L2].
            for (int i = 0; i < count; i++) {
                transactionIDs[i + count] = tokenizer.nextToken();    // Localid
                transactionIDs[i] = tokenizer.nextToken();        // external id
            }
        }
        catch(NoSuchElementException ex) {
            throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
        }
        // Tokens left over after the expected pairs make the reply malformed.
        if (tokenizer.hasMoreTokens())
            throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
        return transactionIDs;
    }

    /**
     * Removes transaction information about a previous failed global transaction.
     *
     * @param sessionID The session identification.
     * @param xid The global transaction id to find and forget in string form.
     *
     * @exception JMSException
     */
    public void forget(int sessionID,
                       String xid) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.forgetext ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(" 1 ");
        cmd.appendANSI(xid);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Sets a transaction timeout.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction id to set timeout.
     * @param seconds Timeout value.
     *
     * @exception JMSException
     */
    public void setTransactionTimeout(int sessionID,
                                      long transactionID,
                                      int seconds) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.settimeout ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(transactionID);
        cmd.append(' ');
        cmd.append(seconds);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Prepares the global transaction identified by xid for commit.
     *
     * @param sessionID The session identification.
     * @param xid The global transaction id to prepare.
     *
     * @exception JMSException
     */
    public void prepare(int sessionID,
                        String xid) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.prepareext ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(" 1 ");
        cmd.appendANSI(xid);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Prepares the global transaction identified by xid for commit.
     *
     * @param sessionID The session identification.
     * @param transactionID The global transaction id to prepare.
     *
     * @exception JMSException
     */
    public void prepare(int sessionID,
                        long transactionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("tx.prepareext ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(" 1 ");
        cmd.append(transactionID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Returns the length of the queue.
     *
     * @param sessionID The session identification.
     *
     * @return The length of the queue
     *
     * @exception JMSException
     */
    public long getQueueLength(int sessionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("qsize ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
        return Long.parseLong(reply.getReplyString());
    }

    /**
     * Clears the queue.
     *
     * @param sessionID The session identification.
     *
     * @exception JMSException
     */
    public void clearQueue(int sessionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("clearq ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Requests events for the session; the reply is delivered through the given callback.
     */
    public Notification receive(int sessionID,
                                long transactionID,
                                int max,
                                long ack,
                                boolean synchronous,
                                ReplyCb cb) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("events ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(max);
        cmd.append(' ');
        cmd.append(transactionID);
        // " 1" marks a synchronous request, and ack is appended only when it is non-negative. The
        // reply goes to cb and is not returned here.
        if (synchronous)
            cmd.append(" 1");
        if (ack >= 0) {
            cmd.append(' ');
            cmd.append(ack);
        }
        cmd.append('\n');
        return sendWithCb(cmd, reqID, cb);
    }

    /**
     * Cancel a pending receive.
     *
     * @param sessionID The session identification.
     * @param pendingRequestID The request id of the receive to cancel.
     *
     * @exception JMSException
     */
    public void cancelReceive(int sessionID,
                              int pendingRequestID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("canreq ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(pendingRequestID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    }

    /**
     * Acknowledges a set of events received on a single event request.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction in which these events will be acknowledged to.
     * @param sequence The last sequence number this client wishes to consider as received.
     * @param confirm True if an actual confirmed should be sent; false if no response should be given.
     *
     * @exception JMSException
     */
    public void acknowledgeThrough(int sessionID,
                                   long transactionID,
                                   long sequence,
                                   boolean confirm) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("ack ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(sequence);
        cmd.append(' ');
        cmd.append(transactionID);
        cmd.append('\n');
        // Without confirm the command gets no reply, though its request id is still consumed.
        if (confirm) {
            AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
            if (reply == null)
                throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
            if (reply.getType() == Reply.REPLY_ERROR)
                handleError(reply.getError());
        } else {
            sendWithNoReply(cmd);
        }
    }

    /**
     * Selectively acknowledges a single event.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction in which an event request will receive these events.
     * @param sequence The sequence number of an event to be selected into in the receive reply list.
     *
     * @exception JMSException
     */
    public void acknowledge(int sessionID,
                            long transactionID,
                            long sequence) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("selack ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(transactionID);
        // 1 is the count of sequence numbers, matching the array overload, which sends
        // sequence.length in this place.
        cmd.append(" 1 ");
        cmd.append(sequence);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Acknowledges a list of sequence numbers on a selective acknowledge.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction in which an event request will receive these events.
     * @param sequence Array of sequences to be selected into the receive reply list.
     *
     * @exception JMSException
     */
    public void acknowledge(int sessionID,
                            long transactionID,
                            long[] sequence) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("selack ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(transactionID);
        cmd.append(' ');
        // An empty array sends a count of 0 and no sequence numbers.
        cmd.append(sequence.length);
        for (int i = 0; i < sequence.length; i++) {
            cmd.append(' ');
            cmd.append(sequence[i]);
        }
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Negatively acknowledges one or more events.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction in which an event request will receive these events.
     * @param sequence Array of sequences to be selected into the receive reply list.
     *
     * @exception JMSException
     */
    public void negativeAcknowledge(int sessionID,
                                    long transactionID,
                                    long[] sequence) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("nack ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(transactionID);
        cmd.append(' ');
        cmd.append(sequence.length);
        for (int i = 0; i < sequence.length; i++) {
            cmd.append(' ');
            cmd.append(sequence[i]);
        }
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Negatively acknowledges a single event.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction in which an event request will receive these events.
     * @param sequence The sequence number of an event to be unselected into in the receive reply list.
     *
     * @exception JMSException
     */
    public void negativeAcknowledge(int sessionID,
                                    long transactionID,
                                    long sequence) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("nack ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(transactionID);
        // 1 is the count of sequence numbers, as in the array overload.
        cmd.append(" 1 ");
        cmd.append(sequence);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Sends a destroy request for the session to the broker.
     *
     * @param sessionID The session identification.
     *
     * @exception JMSException
     */
    public void destroy(int sessionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("destroy ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('\n');
        // The reply is waited for but its type is not examined, so broker errors are not raised.
        sendWithReply(cmd, reqID);
    }

    /**
     * Disconnects the session from the server.
     *
     * @param sessionID The session identification.
     *
     * @exception JMSException
     */
    public void disconnect(int sessionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("close ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('\n');
        // The reply is waited for but its type is not examined.
        sendWithReply(cmd, reqID);
    }

    /**
     * Determines if the current user is allowed to subscribe to the given destination (receive operation).
     *
     * @param sessionID The session identification.
     * @param destName The destination name.
     *
     * @exception InvalidDestinationException if the destinationName was invalid
     * @exception JMSSecurityException if the user does not have permission
     */
    public void canSubscribe(int sessionID,
                             String destName) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("cansub ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.appendANSI(destName);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR) {
            // Error 108 is reported as an invalid destination; other errors go through
            // handleError.
            if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN)
                throw new InvalidDestinationException(JMSResources.getMessage("10", "2200", destName));
            else
                handleError(reply.getError());
        }
        // Boolean.valueOf accepts "true" in any case. Anything else, including null, denies
        // permission.
        if (!Boolean.valueOf(reply.getReplyString()))
            throw new JMSSecurityException(JMSResources.getMessage("10", "5002", new Object[] { destName, _clientGroup }));
    }

    /**
     * Determines if the current user is allowed to publish to the given destination (send operation).
     *
     * @param sessionID The session identification.
     * @param destName The destination name.
     *
     * @exception InvalidDestinationException if the destinationName was invalid
     * @exception JMSSecurityException if the user does not have permission
     */
    public void canPublish(int sessionID,
                           String destName) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("canpub ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.appendANSI(destName);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR) {
            if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN)
                throw new InvalidDestinationException(JMSResources.getMessage("10", "2200", destName));
            else
                handleError(reply.getError());
        }
        if (!Boolean.valueOf(reply.getReplyString()))
            throw new JMSSecurityException(JMSResources.getMessage("10", "5001", new Object[] { destName, _clientGroup }));
    }

    /**
     * Creates a filter on which events for the session will be filtered.
     *
     * @param sessionID The session identification.
     * @param filter The filter to be used to filter events for the session.
     *
     * @exception InvalidSelectorException if the filter was invalid
     * @exception JMSException
     */
    public void setFilter(int sessionID,
                          String filter) throws JMSException {
        // The filter is always set on the event type "*".
        String eventType = "*";
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("setfilter ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(1);
        cmd.append(' ');
        cmd.appendANSI(eventType);
        cmd.append(' ');
        cmd.appendANSIQuoted(filter);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR) {
            // The error 42 reply string is "0 * keyword", optionally followed by a braced
            // description. The first two tokens are skipped, and the keyword names the failure.
            if (reply.getError() == ProtocolError.AWPR_ERROR_INVALID_SUBSCRIPTION) {
                // The filter was set for the "*" event type, so the error detail tells which part failed.
                String err;
                String desc = "";

                String errString = reply.getReplyString();
                StringTokenizer tokenizer = new StringTokenizer( errString );
                tokenizer.nextToken( );     // skip "0"
                tokenizer.nextToken( );     // skip "*"
                err = tokenizer.nextToken( );

                if( tokenizer.hasMoreTokens() ) {
                    int index = errString.indexOf( '{' );
                    desc = parseQuotedStringFromString( errString, index );
                }

                // An existing filter is treated as success.
                if( "filterexist".equals( err )) {
                    // acceptable
                } else if( "etunknown".equals( err )) {
                    // The EType "*" is unknown to the broker.
                    throw new InvalidDestinationException(JMSResources.getMessage("10", "2200", eventType));
                } else if( "noperm".equals( err )) {
                    // No permission to set a filter on the EType "*".
                    throw new JMSSecurityException(JMSResources.getMessage("10", "5002", new Object[]{ eventType, _clientGroup }));
                } else {
                    throw new InvalidSelectorException(JMSResources.getMessage("10", "1100", desc));
                }
            } else if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN) {
                throw new InvalidDestinationException(JMSResources.getMessage("10", "2200", reply.getReplyString()));
            } else if (reply.getError() == ProtocolError.AWPR_ERROR_INVALID_VALUE) {
                // Error 44 is reported with the caller's filter text.
                throw new InvalidSelectorException(JMSResources.getMessage("10", "1100", filter));
            } else {
                handleError(reply.getError());
            }
        }
    }

    /**
     * Adds a subscription to filter.
     *
     * @param sessionID The session identification.
     * @param destinationName The destination name.
     * @param filter The filter to be used to filter events for the session.
     * @param subscriptionID A unique id to associated with the subscription.
     *
     * @exception InvalidDestinationException if the destinationName was invalid
     * @exception JMSSecurityException if the user does not have permission
     * @exception InvalidSelectorException if the filter was invalid
     * @exception JMSException
     */
    public void subscribe(int sessionID,
                          String destinationName,
                          String filter,
                          int subscriptionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("newsubs ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(subscriptionID);
        cmd.append(' ');
        cmd.appendANSI(destinationName);
        cmd.append(' ');
        cmd.appendANSIQuoted(filter);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null) {
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        }
        if (reply.getType() == Reply.REPLY_ERROR) {
            // The same reply layout as setFilter's error 42, with the subscription id in the
            // second field.
            if (reply.getError() == ProtocolError.AWPR_ERROR_INVALID_SUBSCRIPTION) {
                String err;
                String errString = reply.getReplyString();
                StringTokenizer tokenizer = new StringTokenizer( errString );
                tokenizer.nextToken( );     // skip "0"
                tokenizer.nextToken( );     // skip "subId"
                err = tokenizer.nextToken( );

                if( tokenizer.hasMoreTokens() ) {
                    int index = errString.indexOf( '{' );
                    parseQuotedStringFromString( errString, index );
                }

                // An existing subscription is treated as success.
                if( "subexist".equals( err )) {
                    // acceptable
                } else if( "etunknown".equals( err )) {
                    throw new InvalidDestinationException(JMSResources.getMessage("10", "2200", destinationName));
                } else if( "noperm".equals( err )) {
                    throw new JMSSecurityException(JMSResources.getMessage("10", "5002", new Object[]{ destinationName, _clientGroup }));
                } else {
                    throw new InvalidSelectorException(JMSResources.getMessage("10", "1100", filter));
                }
            } else {
                handleError(reply.getError());
            }
        }
    }

    /**
     * Removes a subscription to filter.
     *
     * @param sessionID The session identification.
     * @param destinationName The destination name.
     * @param filter The filter of the subscription to remove.
     *
     * @exception JMSException
     */
    public void unsubscribe(int sessionID,
                            String destinationName,
                            String filter) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("delsubs ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.appendANSI(destinationName);
        cmd.append(' ');
        cmd.appendANSIQuoted(filter);
        cmd.append('\n');
        // The reply is waited for but its type is not examined.
        sendWithReply(cmd, reqID);
    }

    /**
     * Returns a list of event queue subscriptions.
     *
     * @param sessionID The session identification.
     *
     * @return A list of event queue subscriptions.
     *
     * @exception JMSException
     */
    public Subscription[] subscriptions(int sessionID) throws JMSException {
        Subscription[] subscriptions = null;
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("subs ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
        String replyString = reply.getReplyString();
        // A null or empty reply string returns null, not an empty array.
        if (replyString != null && replyString.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(replyString);
            int count = Integer.parseInt(tokenizer.nextToken());
            if ((count < 0) || (count > replyString.length()))
                throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
            subscriptions = new Subscription[count];
            for (int i = 0; i < count; i++) {
                int subID = Integer.parseInt(tokenizer.nextToken());
                String name = tokenizer.nextToken();
                // Each nextToken(delim) call replaces the tokenizer's delimiter set. The third
                // call restores whitespace so the next subscription ID and name tokenize normally.
                tokenizer.nextToken("{"); // skip to first brace (ignore filter type)
                String filter = tokenizer.nextToken("}");
                tokenizer.nextToken(" \t\n\r\f"); // skip creation time
                subscriptions[i] = new Subscription(subID, name, filter);
            }
        }
        return subscriptions;
    }

    /**
     * Publishes a JMS message to the event queue.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction identification.
     * @param message The JMS message to publish
     * @param deliveryMode Requested delivery mode (persistent/non-persistent).
     * @param deliver Attempt to deliver the message directly to a single consumer
     * @param confirmDelivery Request a confirmation from the broker for persistent messages
     *
     * @exception JMSException
     */
    public void publish(int sessionID,
                        long transactionID,
                        WmMessageImpl message,
                        int deliveryMode,
                        boolean deliver,
                        boolean confirmDelivery) throws JMSException {
        // Confirmation is requested only when the caller asks for it, the handler's
        // _confirmDelivery is set, and the message is persistent. Otherwise " -R0" is sent and no
        // reply is waited for.
        boolean confirm = (confirmDelivery && _confirmDelivery && (deliveryMode == DeliveryMode.PERSISTENT));
        byte[] messageData = null;
        // The marshalled binary form is used when a marshaller is set and returns an event;
        // otherwise the message's own transport bytes are sent.
        if (_marshalOut != null) {
            WmBrokerEventWrapperImpl event = marshal(message);
            if (event != null) {
                try {
                    messageData = event.toBinData();
                } catch (Exception exc) {
                    throw new JMSException(JMSResources.getMessage("10", "6048", exc.getLocalizedMessage()), "6048");
                }
            }
        }
        if (messageData == null)
            messageData = message.getTransportData();
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest(64);
        cmd.append(deliver ? "deliver " : "publish ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        // The request id, '.' and the body length form the same "id.size" pair that the reply
        // parser reads for events.
        cmd.append('.');
        cmd.append(messageData.length);
        cmd.append(' ');
        cmd.append(EVENT_TYPE_PLACEHOLDER);
        cmd.append(" 0 ");
        cmd.append(transactionID);
        if (!confirm)
            cmd.append(" -R0");
        // Pads with spaces so the header, including its newline, is a multiple of 4 bytes. A
        // 29-char header gets 2 spaces (29 + 2 + 1 = 32), a 31-char one gets none, and a 32-char
        // one gets 3 (making 36).
        int add = 3 - (cmd.length() % 4);
        for (int i = 0; i < add; i++)
            cmd.append(' ');
        cmd.append('\n');
        // Without confirmation the request id is still consumed, but no reply is matched to it.
        if (!confirm) {
            sendWithNoReply(cmd, messageData);
        } else {
            AsciiReply reply = (AsciiReply)sendWithReply(cmd, messageData, reqID);
            if (reply == null)
                throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
            if (reply.getType() == Reply.REPLY_ERROR) {
                // Errors 53 and 46 become an invalid destination, reported by type name and by
                // destination id respectively. Error 13 becomes a security error, and anything
                // else goes to handleError.
                if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN_TYPE) {
                    throw new InvalidDestinationException(JMSResources.getMessage("10", "2200", message.getTransportTypeName()));
                } else if (reply.getError() == ProtocolError.AWPR_ERROR_NO_PERMISSION) {
                    throw new JMSSecurityException(JMSResources.getMessage("10", "5001", new Object[] { message.getTransportTypeName(), _clientGroup }));
                } else if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN_CLIENT) {
                    throw new InvalidDestinationException(JMSResources.getMessage("10", "2201", message.getDestinationId()));
                } else {
                    handleError(reply.getError());
                }
            }
        }
    }

    /**
     * Publishes an array of JMS messages to the event queue.
     *
     * @param sessionID The session identification.
     * @param transactionID The transaction identification.
     * @param messages The array of JMS messages to publish.
     * @param deliveryMode Requested delivery mode (persistent/non-persistent).
     * @param deliver Attempt to deliver the message directly to the consumer
     * @param confirmDelivery Request a confirmation from the broker for persistent messages
     *
     * @exception JMSException
     */
    public void publish(int sessionID,
                        long transactionID,
                        WmMessageImpl[] messages,
                        int deliveryMode,
                        boolean deliver,
                        boolean confirmDelivery) throws JMSException {
        // With a marshaller set, messages go out one at a time through the five-argument overload,
        // which passes confirmDelivery as true. The batch header below is used only for raw
        // transport data.
        if (_marshalOut != null) {
            for (int i = 0; i < messages.length; i++)
                publish(sessionID, transactionID, messages[i], deliveryMode, deliver);
            return;
        }
        boolean confirm = (confirmDelivery && _confirmDelivery && (deliveryMode == DeliveryMode.PERSISTENT));
        int reqID = nextRequestID();
        // total is the sum of all body lengths and goes in the "id.size" field. The per-message
        // lengths in msgBuf tell the broker where each body ends.
        int total = 0;
        StringBuffer msgBuf = new StringBuffer();
        byte[][] messageData = new byte[messages.length][];
        for (int i = 0; i < messages.length; i++) {
            messageData[i] = messages[i].getTransportData();
            msgBuf.append(' ');
            msgBuf.append(EVENT_TYPE_PLACEHOLDER);
            msgBuf.append(" 0 ");
            msgBuf.append(messageData[i].length);
            total += messageData[i].length;
        }
        AsciiRequest cmd = new AsciiRequest("multipub ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('.');
        cmd.append(total);
        cmd.append(' ');
        cmd.append(transactionID);
        if (!confirm)
            cmd.append(" -R0");
        cmd.append(' ');
        cmd.append(messages.length);
        cmd.append(msgBuf);
        // The same 4-byte header alignment as the single-message publish.
        int add = 3 - (cmd.length() % 4);
        for (int i = 0; i < add; i++)
            cmd.append(' ');
        cmd.append('\n');
        if (!confirm) {
            sendWithNoReply(cmd, messageData);
        } else {
            AsciiReply reply = (AsciiReply)sendWithReply(cmd, messageData, reqID);
            if (reply == null)
                throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
            if (reply.getType() == Reply.REPLY_ERROR) {
                // Batch errors are reported against the first message's type name or destination
                // id.
                if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN_TYPE) {
                    throw new InvalidDestinationException(JMSResources.getMessage("10", "2200", messages[0].getTransportTypeName()));
                } else if (reply.getError() == ProtocolError.AWPR_ERROR_NO_PERMISSION) {
                    throw new JMSSecurityException(JMSResources.getMessage("10", "5001", new Object[] { messages[0].getTransportTypeName(), _clientGroup }));
                } else if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN_CLIENT) {
                    throw new InvalidDestinationException(JMSResources.getMessage("10", "2201", messages[0].getDestinationId()));
                } else {
                    handleError(reply.getError());
                }
            }
        }
    }

    /**
     * @see com.talrero.jms.protocol.ProtocolHandler#publish(int, long, WmMessageImpl, int, boolean)
     */
    public void publish(int sessionID,
                        long transactionID,
                        WmMessageImpl message,
                        int deliveryMode,
                        boolean deliver) throws JMSException {
        publish(sessionID, transactionID, message, deliveryMode, deliver, true);
    }

    /**
     * @see com.talrero.jms.protocol.ProtocolHandler#publish(int, long, WmMessageImpl[], int, boolean)
     */
    public void publish(int sessionID,
                        long transactionID,
                        WmMessageImpl[] messages,
                        int deliveryMode,
                        boolean deliver) throws JMSException {
        publish(sessionID, transactionID, messages, deliveryMode, deliver, true);
    }

    /**
     * Returns the broker name.
     *
     * @param sessionID The session identification.
     *
     * @return The broker name.
     *
     * @exception JMSException
     */
    public String getBrokerName(int sessionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("broker ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
        try {
            // The name may come back braced or bare.
            return parseQuotedStringFromString(reply.getReplyString(), 0);
        } catch (NumberFormatException ex) {
            throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
        }
    }

    /**
     * Returns the territory name.
     *
     * @param sessionID The session identification.
     *
     * @return The territory name.
     *
     * @exception JMSException
     */
    public String getTerritory(int sessionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("getterr ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
        try {
            return parseQuotedStringFromString(reply.getReplyString(), 0);
        } catch (NumberFormatException ex) {
            throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
        }
    }

    /**
     * Sends a NOP to the broker.
     *
     * @param sessionID The session identification.
     *
     * @exception JMSException
     */
    public void sendKeepAlive(int sessionID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("nop ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        // A null reply is not an error here, unlike other requests.
        if ((reply != null) && (reply.getType() == Reply.REPLY_ERROR))
            handleError(reply.getError());
    }

    /**
     * Initializes a session with the broker.
     *
     * @param clientName Client identification to associate with the session.
     * @param queue True if the ClientID is to be instantiate by a queue; false otherwise.
     * @param priorityOrdering Set explicit priority ordering
     * @param clientGroup ClientGroup identification.
     * @param application Application identification.
     * @param persistent Set Guaranteed storage
     * @param ackNonPersistent Set Acknowledge Nonpersistent
     * @param sharedState Set SharedQueue state
     * @param sharedOrder SharedQueue ordering
     * @param reconnect Force client reconnection with the same ClientID and ClientGroup
     * @param acceptExistingQueue Accepts an existing queue with the same ClientID and different ClientGroup
     *
     *
     * @return The session identification.
     *
     * @exception JMSException
     */
    public int initializeSession(String clientName,
                                 boolean queue,
                                 boolean priorityOrdering,
                                 String clientGroup,
                                 String application,
                                 boolean persistent,
                                 boolean ackNonPersistent,
                                 boolean sharedState,
                                 int sharedOrder,
                                 boolean reconnect,
                                 boolean acceptExistingQueue) throws JMSException {
        int sessionID = 0;
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("init ");
        // Uses whatever version initializeConnection settled on; this method does not fall back on
        // error 24.
        cmd.append(SUPPORTED_VERSIONS[_currentVersion]);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.appendANSIQuoted(_url.getBroker());
        cmd.append(' ');
        // "get" reattaches to an existing client and needs a name; otherwise "new" is sent.
        if (reconnect && clientName != null)
            cmd.append("get ");
        else
            cmd.append("new ");
        cmd.appendANSIQuoted(clientName);
        cmd.append(' ');
        cmd.appendANSIQuoted(clientGroup);
        cmd.append(' ');
        cmd.appendANSIQuoted(application);
        if (sharedState) {
            cmd.append(" -shared_queue");

            // Only ordering 0 sends an explicit "-event_order None"; other values leave the
            // broker's default.
            if( sharedOrder == 0 ) {
                cmd.append(" -event_order None");
                // for any other ordering no event order is specified
            }
        }
        // Priority, ack-volatile, storage and lifecycle options are sent only to 6.5 and later.
        if (_currentVersion >= VERSION_65) {
            if (priorityOrdering) {
                cmd.append(" -priority");
            }
            if (ackNonPersistent) {
                cmd.append(" -ack_volatile");
            }
            if (persistent) {
                cmd.append(" -storage Guaranteed");
                cmd.append(" -lifecycle ExplicitDestroy");
            }
            else {
                cmd.append(" -storage Volatile");
                cmd.append(" -lifecycle DestroyOnDisconnect");
            }
        }
        // Always force automatic redelivery count mode
        cmd.append(" -redelivery_count Automatic");
        cmd.append(" -locale ");
        cmd.append(getPosixFromLocale(Locale.getDefault()));
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR) {
            switch (reply.getError()) {
                case 24: throw new JMSException(JMSResources.getMessage("10", "4005", reply.getReplyString()), "4005");
                case 45: {
                    if (_url.getBroker() == null)
                        throw new JMSException(JMSResources.getMessage("10", "4006", _url), "4006");
                    else
                        throw new JMSException(JMSResources.getMessage("10", "4007", _url), "4007");
                }
                case 46: {
                    if (queue) {
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2201", clientName));
                    } else {
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2207", clientName));
                    }
                }
                case 47: throw new JMSException(JMSResources.getMessage("10", "2219", clientGroup), "2219");
                case 64: throw new JMSSecurityException(JMSResources.getMessage("10", "5003", clientGroup), "5003");
                // Unlike initializeConnection, the values shown here come from this call's
                // arguments.
                case 67: {
                    String reason = reply.getReplyString();
                    String value = null;
                    if ("ClientGroup".equals(reason))
                        value = clientGroup;
                    else if ("SharedQueue".equals(reason)) {
                        reason = "SharedState";
                        value = Boolean.toString(sharedState);
                    }
                    else if ("EnforcedEventOrder".equals(reason)) {
                        reason = "SharedStateOrdering";
                        value = sharedOrder == 0 ? "None" : "Publisher";
                    }
                    else if ("ForcedReconnect".equals(reason))
                        value = "false";
                    else if ("RedeliveryCountMode".equals(reason))
                        value = "Automatic";
                    else if ("AckVolatile".equals(reason))
                        value = Boolean.toString(ackNonPersistent);
                    else if ("ClientLifeCycle".equals(reason))
                        value = persistent ? "ExplicitDestroy" : "DestroyOnDisconnect";
                    else if ("ClientStorage".equals(reason))
                        value = persistent ? "Guaranteed" : "Volatile";
                    else if ("PriorityOrdering".equals(reason))
                        value = Boolean.toString(priorityOrdering);
                    Object[] args = new Object[] {clientName, reason, value};
                    if (queue) {
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2205", args));
                    } else {
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2211", args));
                    }
                }
                case 72: {
                    if (queue)
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2203", clientName));
                    else
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2209", clientName));
                }
                case 75:
                    if (queue)
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2204", clientName));
                    else
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2210", clientName));
                case 104:
                    if (queue)
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2202", clientName));
                    else
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2208", clientName));
                case 106:
                    if (queue)
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2206", clientName));
                    else
                        throw new InvalidDestinationException(JMSResources.getMessage("10", "2212", clientName));
                default: {
                    handleError(reply.getError());
                }
            }
        } else {
            // The session id comes from the reply header. Client ID and group are parsed but not
            // kept.
            sessionID = reply.getSessionID();
            String replyString = reply.getReplyString();
            int pos = 0;
            parseQuotedStringFromString(replyString, pos); // ClientID
            pos = findQuotedStringEnd(replyString, pos);
            parseQuotedStringFromString(replyString, pos); // ClientGroup
        }
        return sessionID;
    }

    /**
     * Initializes a connection with the broker.
     *
     * @param clientID Client identification to associate with the connection.
     * @param clientGroup ClientGroup identification.
     * @param application Application identification.
     * @param sharedState Set SharedQueue state
     * @param reconnect Force client reconnection with the same ClientID and ClientGroup
     *
     *
     * @return The session identification.
     *
     * @exception JMSException
     */
    public int initializeConnection(String clientID,
                                    String clientGroup,
                                    String application,
                                    boolean sharedState,
                                    boolean reconnect) throws JMSException {
        return initializeConnection(clientID, clientGroup, application, sharedState, reconnect, null, null);
    }

    /**
     * Initializes a connection with the broker.
     *
     * @param clientID Client identification to associate with the connection.
     * @param clientGroup ClientGroup identification.
     * @param application Application identification.
     * @param sharedState Set SharedQueue state
     * @param reconnect Force client reconnection with the same ClientID and ClientGroup
     * @param username Username identification.
     * @param password Password identification.
     *
     *
     * @return The session identification.
     *
     * @exception JMSException
     */
    public int initializeConnection(String clientID,
                                    String clientGroup,
                                    String application,
                                    boolean sharedState,
                                    boolean reconnect,
                                    String username,
                                    String password) throws JMSException {
        int sessionID = 0;
        int reqID = nextRequestID();
        // The keep-alive settings are read once and sent unchanged on every attempt.
        int keepAliveInterval = WmJMSConfig.getBrokerKeepAliveInterval();
        int keepAliveTimeout = WmJMSConfig.getBrokerKeepAliveTimeout();
        int keepAliveAttempts = WmJMSConfig.getBrokerKeepAliveAttempts();
        boolean connected = false;

        // Retry with a lower protocol version until the broker accepts one
        do {
            // The loop repeats only after error 24. Every other error throws, and success sets
            // connected. The same reqID is reused on each attempt, and the command is rebuilt
            // because its options depend on _currentVersion.
            AsciiRequest cmd = new AsciiRequest("init ");
            cmd.append(SUPPORTED_VERSIONS[_currentVersion]);
            cmd.append(' ');
            cmd.append(reqID);
            cmd.append(' ');
            cmd.appendANSIQuoted(_url.getBroker());
            if (reconnect && clientID != null)
                cmd.append(" get ");
            else
                cmd.append(" new ");
            cmd.appendANSIQuoted(clientID);
            cmd.append(' ');
            cmd.appendANSIQuoted(clientGroup);
            cmd.append(' ');
            cmd.appendANSIQuoted(application);
            if (sharedState) {
                cmd.append(" -shared_queue");
            }
            // Keep-alive is negotiated only when a timeout is configured. An interval of 0 is sent
            // as -1.
            if (keepAliveTimeout > 0) {
                cmd.append(" -keep_alive ");
                cmd.append(keepAliveInterval == 0 ? -1 : keepAliveInterval);
                cmd.append(' ');
                cmd.append(keepAliveTimeout);
                cmd.append(' ');
                cmd.append(keepAliveAttempts);
            }
            // Storage and lifecycle options are sent only to version 6.5 and later.
            if (_currentVersion >= VERSION_65) {
                cmd.append(" -storage Volatile");
                cmd.append(" -lifecycle DestroyOnDisconnect");
            }
            // Credentials are sent only to 8.2 and later, and only when a username is given. The
            // password is Base64-encoded, which is an encoding, not encryption.
            if (_currentVersion >= VERSION_82 && username != null) {
                cmd.append(" -auth_username ");
                cmd.appendANSIQuoted(username);
                cmd.append(" -auth_password ");
                cmd.append(Base64.encode(password));
            }
            // Send locale as part of initializing the connection
            cmd.append(" -locale ");
            cmd.append(getPosixFromLocale(Locale.getDefault()));

            // The license id is sent only from 10.5 on, and only when processClientLicense leaves
            // a non-empty id.
            if (_currentVersion >= VERSION_105) {
                processClientLicense();
                if (_clientLicenseID != null && !_clientLicenseID.isEmpty())
                {
                    cmd.append(" -clientlicenseid ");
                    cmd.append(_clientLicenseID);
                }
            }

            String osHardware = System.getProperty("os.arch");
            String osName = System.getProperty("os.name");
            String osVersion = System.getProperty("os.version");
            // When both values are known, OS is sent as the name and version joined by a space.
            if (osName != null && osVersion != null) {
                osName = osName + ' ' + osVersion;
            }

            // The count of key/value pairs that follow: AdapterLang, AdapterLangVersion, OS and
            // Hardware.
            cmd.append(" 4 ");
            cmd.append(" AdapterLang ");
            cmd.append("JMSAdmin");
            cmd.append(" AdapterLangVersion ");
            cmd.append(Version.getNumber());
            cmd.append(" OS ");
            cmd.appendANSIQuoted(osName);
            cmd.append(" Hardware ");
            cmd.appendANSIQuoted(osHardware);
            cmd.append('\n');


            AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
            if (reply == null) {
                throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
            }
            if (reply.getType() == Reply.REPLY_ERROR) {
                switch (reply.getError()) {
                    case 24:
                        // The reply lists the versions the broker accepts. _currentVersion steps
                        // down to the highest SUPPORTED_VERSIONS entry found in that list by
                        // substring match, and init is retried. Because _currentVersion is static,
                        // the lowered version stays in effect for later connections and sessions
                        // in this JVM.
                        String brokerversions = reply.getReplyString();
                        // For example, a reply naming "8.2" and "9.0" moves _currentVersion from
                        // VERSION_105 to VERSION_90.
                        while( ( _currentVersion >= 0 ) && ( -1 == brokerversions.indexOf( SUPPORTED_VERSIONS[ _currentVersion ] ))) {
                            _currentVersion--;
                        }
                        // break leaves only the switch. connected is still false, so the do-while
                        // resends init with the lower version.
                        if (_currentVersion >= 0) {
                            break;
                        } else {
                            throw new JMSException(JMSResources.getMessage("10", "4005", brokerversions), "4005");
                        }
                    case 45: {
                        if (_url.getBroker() == null) {
                            throw new JMSException(JMSResources.getMessage("10", "4006", _url), "4006");
                        } else {
                            throw new JMSException(JMSResources.getMessage("10", "4007", _url), "4007");
                        }
                    }
                    case 46:
                        throw new InvalidClientIDException(JMSResources.getMessage("10", "2004", clientID));
                    case 47:
                        throw new JMSException(JMSResources.getMessage("10", "2219", clientGroup), "2219");
                    case 64:
                        throw new JMSSecurityException(JMSResources.getMessage("10", "5003", clientGroup), "5003");
                    // Error 67's reply string names a broker-side setting that conflicts with an
                    // existing client. It is renamed to the client-side property name and shown
                    // with a fixed value in the message.
                    case 67:
                        String reason = reply.getReplyString();
                        String value = null;
                        if ("ClientGroup".equals(reason)) {
                            value = clientGroup;
                        } else if ("SharedQueue".equals(reason)) {
                            reason = "SharedState";
                            value = "false";
                        } else if ("EnforcedEventOrder".equals(reason)) {
                            reason = "SharedStateOrdering";
                            value = "Publisher";
                        } else if ("ForcedReconnect".equals(reason)) {
                            value = "false";
                        } else if ("RedeliveryCountMode".equals(reason)) {
                            value = "Disabled";
                        } else if ("AckVolatile".equals(reason)) {
                            value = "false";
                        } else if ("ClientLifeCycle".equals(reason)) {
                            value = "DestroyOnDisconnect";
                        } else if ("ClientStorage".equals(reason)) {
                            value = "Volatile";
                        } else if ("PriorityOrdering".equals(reason)) {
                            value = Boolean.toString(false);
                        }
                        Object[] args = new Object[] {clientID, reason, value};
                        throw new InvalidClientIDException(JMSResources.getMessage("10", "2005", args));
                    case 72:
                        throw new InvalidClientIDException(JMSResources.getMessage("10", "2002", clientID));
                    case 75:
                        throw new InvalidClientIDException(JMSResources.getMessage("10", "2003", clientID));
                    case 104:
                        throw new InvalidClientIDException(JMSResources.getMessage("10", "2002", clientID));
                    case 106:
                        throw new InvalidClientIDException(JMSResources.getMessage("10", "2001", clientID));
                    case 536:
                        throw new JMSException(JMSResources.getMessage("10", "5076", username), "5076");
                    default:
                        handleError(reply.getError());
                }
            } else {
                sessionID = reply.getSessionID();
                String replyString = reply.getReplyString();
                int pos = 0;
                // Client ID and group come back as two quoted or bare fields; findQuotedStringEnd
                // steps past the first one.
                _clientID = parseQuotedStringFromString(replyString, pos);
                pos = findQuotedStringEnd(replyString, pos);
                _clientGroup = parseQuotedStringFromString(replyString, pos);

                // Keep only the part of the client ID after the last '/'.
                int index = _clientID.lastIndexOf('/');

                // Only the part after the last '/' is kept, and only when '/' is not the first
                // char. For example, "grp/abc" becomes "abc", while "/abc" stays unchanged.
                if( index > 0 ) {
                    _clientID = _clientID.substring( index + 1 );
                }

                connected = true;
            }
        }
        while (!connected);

        return sessionID;
    }

    /**
     * Sets information for a session.
     *
     * @param sessionID The session identification.
     * @param info Information to add to the session.
     *
     * @exception JMSException
     */
    public void setInfo(int sessionID,
                        String info) throws JMSException {
        // The info travels as the ClientType property of an otherwise empty JMS message. Its
        // transport bytes follow the header, sized by the "id.size" field.
        WmMessageImpl message = new WmMessageImpl();
        message.setTransportTypeName("JMS");
        message.setStringProperty("ClientType", info);
        byte[] infoBytes = message.getTransportData();
        int len = infoBytes.length;
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("cl.setinfo ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append('.');
        cmd.append(len);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, infoBytes, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Sends a keep alive response.
     *
     * @exception JMSException
     */
    public void sendKeepAliveResponse() throws JMSException {
        // A fixed "ok" line with session and request id 0; no reply is expected.
        AsciiRequest cmd = new AsciiRequest("ok 0 0\n");
        sendWithNoReply(cmd);
    }

    /**
     * Starts an event queue browse.
     *
     * @param sessionID The session identification.
     * @param destName The destination name.
     *
     * @return The browse id.
     *
     * @exception JMSException
     */
    public int beginBrowse(int sessionID,
                           String destName) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("qb.begin ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.appendANSIQuoted(destName);
        cmd.append(" 0\n");
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
        // The browse id is the first token; a missing or non-numeric token gives 4004.
        StringTokenizer tokenizer = new StringTokenizer(reply.getReplyString());
        try {
            return Integer.parseInt(tokenizer.nextToken());
        } catch (RuntimeException ex) {
            throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
        }
    }

    /**
     * Ends an event queue browse.
     *
     * @param sessionID The session identification.
     * @param destName The destination name.
     * @param browseID The browse id.
     *
     * @exception JMSException
     */
    public void endBrowse(int sessionID,
                          String destName,
                          int browseID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("qb.end ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(browseID);
        cmd.append(' ');
        cmd.appendANSIQuoted(destName);
        cmd.append('\n');
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Filters messages on a queue browse.
     *
     * @param sessionID The session identification.
     * @param destName The destination name.
     * @param browseID The browse id.
     * @param filter The filter to be used to filter events for the browse.
     *
     * @exception JMSException
     */
    public void setBrowseFilter(int sessionID,
                                String destName,
                                int browseID,
                                String filter) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("qb.setfilter ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(browseID);
        cmd.append(' ');
        cmd.appendANSIQuoted(destName);
        cmd.append(" 1 * ");
        cmd.appendANSIQuoted(filter);
        cmd.append(" 0\n");
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR)
            handleError(reply.getError());
    }

    /**
     * Retrieves the next message in a queue browse.
     *
     * @param sessionID The session identification.
     * @param destName The destination name.
     * @param browseID The browse id.
     *
     * @return Next message in the browse, or null if there are no more.
     *
     * @exception JMSException
     */
    public WmMessageImpl browse(int sessionID,
                                String destName,
                                int browseID) throws JMSException {
        int reqID = nextRequestID();
        AsciiRequest cmd = new AsciiRequest("qb.browse ");
        cmd.append(sessionID);
        cmd.append(' ');
        cmd.append(reqID);
        cmd.append(' ');
        cmd.append(browseID);
        cmd.append(' ');
        cmd.appendANSIQuoted(destName);
        cmd.append(" 1\n");
        AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
        if (reply == null)
            throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
        if (reply.getType() == Reply.REPLY_ERROR) {
            // Error 464 marks the end of the browse and yields null instead of an exception.
            if (reply.getError() == ProtocolError.AWPR_ERROR_QUEUE_EXHAUSTED)
                return null;
            else
                handleError(reply.getError());
        }
        return reply.getMessage();
    }

    /**
     * Parses a quoted string from a broker reply.
     *
     * @param st Broker reply string
     * @param start Starting index of the quoted string
     *
     * @return The quoted string parse from the broker reply
     */
    static String parseQuotedStringFromString(String st, int start) {
        // Leading spaces are skipped, and an all-space input gives "". A bare value ends at the
        // next space. A braced value ends at the first unescaped '}', with "\n" and "\r" turned
        // back into newline and CR. An unterminated brace returns what was read, and a backslash
        // as the very last char throws inside and yields "".
        int len = st.length();
        try {
            while ((start < len) && (st.charAt(start) == ' '))
                start++;
            if (start >= len)
                return "";
            if (st.charAt(start) != '{') {
                int index = st.indexOf(' ', start);
                if (index == -1)
                    return st.substring(start);
                else
                    return st.substring(start, index);
            }
            start++;
            StringBuffer new_st = new StringBuffer();
            while (start < len) {
                char c = st.charAt(start);
                if (c == '\\') {
                    start++;
                    c = st.charAt(start);
                    if (c == 'n')
                        new_st.append('\n');
                    else if (c == 'r')
                        new_st.append('\r');
                    else if (c == 'u') {
                        new_st.append("\\u");
                    } else {
                        new_st.append(c);
                    }
                } else {
                    if (c == '}') {
                        return new_st.toString();
                    }
                    new_st.append(c);
                }
                start++;
            }
            return new_st.toString();
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Finds the end of a quoted string from a broker reply.
     *
     * @param st Broker reply string
     * @param start Starting index for the search
     *
     * @return The end index of the quoted string
     */
    static int findQuotedStringEnd(String st, int start) {
        // Returns the index just past a closing brace, the space after a bare value, or len. For
        // example, for "{a b} grp" it returns 5, and parsing again from 5 gives "grp".
        int len = st.length();
        try {
            while ((start < len) && (st.charAt(start) == ' '))
                start++;
            if (start >= len)
                return start;
            if (st.charAt(start) != '{') {
                int index = st.indexOf(' ', start);
                if (index == -1)
                    return len;
                else
                    return index;
            }
            start++;

            while (start < len) {
                char c = st.charAt(start);
                // The char after a backslash is skipped, so "\}" does not end the field.
                if (c == '\\') {
                    start++;
                }
                else {
                    if (c == '}') {
                        return start + 1;
                    }
                }
                start++;
            }
            return len;
        }
        catch (Exception ex) {
        }
        return start;
    }

    /**
     * Returns the length of a string in ANSI quoted format.
     *
     * @param c Characters of the string to be formatted
     *
     * @return The length of the string in ANSI quoted format
     */
    private static int getANSILength(char[] c) {
        int n = 0;
        for (int i = 0; i < c.length; i++) {
            if (((short)c[i] & 0xff00) != 0)
                n += 6;
            else if (c[i] == '\\') {
                if ((i + 1 < c.length) && (c[i + 1] == 'u')) {
                    n += 4;
                    i++;
                } else
                    n++;
            } else
                n++;
        }
        return n;
    }

    /**
     * Hex digits used for ANSI quoting.
     */
    private static final char[] hex_chars = new char[] { '0',
                                                         '1',
                                                         '2',
                                                         '3',
                                                         '4',
                                                         '5',
                                                         '6',
                                                         '7',
                                                         '8',
                                                         '9',
                                                         'a',
                                                         'b',
                                                         'c',
                                                         'd',
                                                         'e',
                                                         'f' };

    /**
     * Returns a character array containing a string in ANSI quoted format.
     *
     * @param s String to be formatted in ANSI quoted format
     *
     * @return The characters in ANSI quoted format
     */
    private static char[] toANSI(String s) {
        char[] c = s.toCharArray();
        // getANSILength must predict exactly the number of chars written below, or the data array
        // overflows.
        int len = getANSILength(c);
        // Nothing needed escaping, so the input's own char array is returned.
        if (len == c.length)
            return c;
        char[] data = new char[len];
        int index = 0;
        for (int i = 0; i < c.length; i++) {
            short v = (short)c[i];
            // The short cast sign-extends chars from 0x8000 up. The 0xff00 test and the 0x000f
            // masks still select the right bits.
            if ((v & 0xff00) != 0) {
                data[index] = '\\';
                data[index + 1] = 'u';
                data[index + 2] = hex_chars[(v >> 12) & 0x000f];
                data[index + 3] = hex_chars[(v >> 8) & 0x000f];
                data[index + 4] = hex_chars[(v >> 4) & 0x000f];
                data[index + 5] = hex_chars[v & 0x000f];
                index += 6;
            } else if ((c[i] == '\\') && (i + 1 < c.length) && (c[i + 1] == 'u')) {
                data[index] = '\\';
                data[index + 1] = 'u';
                data[index + 2] = '\\';
                data[index + 3] = 'u';
                index += 4;
                i++;
            } else {
                data[index] = c[i];
                index++;
            }
        }
        return data;
    }

    /**
     * Parses a reply of the form "count name1 name2 ..." where names may be quoted.
     */
    protected String[] parseNameList(String nameList) throws JMSException {
        int count = 0;
        String[] tokens;
        try {
            // Splits once into the count and the rest of the line.
            tokens = nameList.split("\\s+", 2);
            count = Integer.parseInt(tokens[0]);
        } catch (RuntimeException ex) {
            throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
        }
        List<String> names = new ArrayList<String>();
        if (tokens.length > 1) {
            String tempList = tokens[1];
            // Each name is read, then removed together with the one separator char after it.
            for (int i = 0; i < count; i++) {
                try {
                    names.add(parseQuotedStringFromString(tempList, 0));
                    int pos = findQuotedStringEnd(tempList, 0);
                    if (pos < tempList.length())
                        tempList = tempList.substring(pos + 1);
                } catch (RuntimeException ex) {
                    throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
                }
            }
        }
        // A wrong number of names, including any negative count, is a malformed reply (4004). A
        // count of 0 with no names returns an empty array.
        if (names.size() != count)
            throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
        String[] namesArray = new String[count];
        return names.toArray(namesArray);
    }

    /**
     * Request implementation for the ASCII protocol.  This class provides a simple StringBuffer wrapper to manage
     * the construction of the ASCII command.
     */
    protected class AsciiRequest implements Request {

        /**
         * String buffer used to manage the command
         */
        private StringBuffer _buf;

        /**
         * Constructs an empty request.
         */
        public AsciiRequest() {
            _buf = new StringBuffer(256);
        }

        /**
         * Constructs a request with the given initial capacity.
         *
         * @param length Initial capacity of the buffer
         */
        public AsciiRequest(int length) {
            _buf = new StringBuffer(length);
        }

        /**
         * Constructs a request from a given string.
         *
         * @param str String to load into the buffer
         */
        public AsciiRequest(String str) {
            _buf = new StringBuffer(str);
        }

        /**
         * Appends a string to the current buffer.
         *
         * @param str String to append to the buffer
         */
        public void append(String str) {
            _buf.append(str);
        }

        /**
         * Appends a character to the current buffer.
         *
         * @param c Character to append
         */
        public void append(char c) {
            _buf.append(c);
        }

        /**
         * Appends an integer to the current buffer.
         *
         * @param i Integer to append
         */
        public void append(int i) {
            _buf.append(i);
        }

        /**
         * Appends a long to the current buffer.
         *
         * @param l Long to append
         */
        public void append(long l) {
            _buf.append(l);
        }

        /**
         * Appends a string buffer to the current buffer.
         *
         * @param buf StringBuffer to append
         */
        public void append(StringBuffer buf) {
            _buf.append(buf);
        }

        /**
         * Appends an ANSI quoted string to the current buffer.
         *
         * @param str ANSI string to append
         */
        public void appendANSI(String str) {
            // Null or empty appends nothing, leaving an empty field between the surrounding
            // spaces.
            if ((str == null) || (str.length() == 0))
                return;
            _buf.append(toANSI(str));
        }

        /**
         * Appends an ANSI quoted string with quotation marks to the current buffer.
         *
         * @param str ANSI string to append
         */
        public void appendANSIQuoted(String str) {
            // Null and empty are both sent as "{}", so the broker cannot tell them apart.
            if ((str == null) || (str.length() == 0)) {
                _buf.append("{}");
                return;
            }
            // A value with no space, brace, backslash, CR or LF is sent bare; any one of these
            // forces the braced form.
            int index = str.indexOf(' ');
            if (index == -1) {
                index = str.indexOf('{');
                if (index == -1) {
                    index = str.indexOf('}');
                    if (index == -1) {
                        index = str.indexOf('\\');
                        if (index == -1) {
                            index = str.indexOf('\n');
                            if (index == -1) {
                                index = str.indexOf('\r');
                                if (index == -1) {
                                    _buf.append(toANSI(str));
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            _buf.append("{");
            int len = str.length();
            StringBuffer tmp = new StringBuffer(len);
            // Inside braces, backslash and '}' are escaped so the closing brace is unambiguous.
            // Newline and CR become "\n" and "\r", which parseQuotedStringFromString turns back. A
            // NUL ends the value and drops the rest.
            for (int i = 0; i < len; i++) {
                char c = str.charAt(i);
                if ((c == '\\') || (c == '}')) {
                    tmp.append('\\');
                    tmp.append(c);
                } else if (c == '\n')
                    tmp.append("\\n");
                else if (c == '\r')
                    tmp.append("\\r");
                else if (c == '\0')
                    break;
                else
                    tmp.append(c);
            }
            _buf.append(toANSI(tmp.toString()));
            _buf.append("}");
        }

        /**
         * Returns the length of the buffer
         *
         * @return The length of the current buffer
         */
        public int length() {
            return _buf.length();
        }

        /**
         * @see com.talrero.jms.protocol.Request#getBytes()
         */
        @Override
        public byte[] getBytes() {
            // Encodes with the platform default charset. Only text added through appendANSI or
            // appendANSIQuoted has had chars above 0xff escaped.
            return _buf.toString().getBytes();
        }

        /**
         * Returns the buffer contents as a string without the trailing newline character.
         *
         * @return The string representation without \n
         */
        public String toString() {
            // Cuts at the last newline, dropping the terminator and anything after it.
            String str = _buf.toString();
            int newline = str.lastIndexOf('\n');
            if (newline == -1)
                return str;
            return str.substring(0, newline);
        }
    }

    /**
     * Reply implementation for the ASCII protocol.  This implementation parses the ASCII message and extracts the
     * relevant information to form a normal reply (success, error or event).
     */
    protected class AsciiReply implements Reply {

        /**
         * The type of reply received (success, error, event)
         */
        private int _type;

        /**
         * The returned session identification
         */
        private int _sessionID;

        /**
         * The returned request id matching the request sent
         */
        private int _requestID;

        /**
         * The specific error for an error reply
         */
        private int _error;

        /**
         * Any returned reply string from the broker
         */
        private String _replyString;

        /**
         * Size of an incoming event
         */
        private int _size;

        /**
         * Data of an incoming event
         */
        private byte[] _event;

        /**
         * Sequence number of an incoming event
         */
        private long _sequenceNumber;

        /**
         * Delivery count of an incoming event
         */
        private int _deliveryCount;

        /**
         * Message count reported with an incoming event
         */
        private int _count;

        /**
         * Subscription IDs for an incoming event
         */
        private int[] _subIDs;

        /**
         * Construct a general ASCII protocol reply from the given data.
         *
         * @param reply The ASCII reply data
         * @param off The start of the reply data
         * @param len The length of the reply data
         *
         * @exception JMSException if the reply was unparsable
         */
        public AsciiReply(byte[] reply,
                          int off,
                          int len) throws JMSException {
            // Malformed input throws JMSException 4000 from parse before anything is logged.
            parse(reply, off, len);
            if (_isLoggable)
                Log.debug(6, "Reply: " + getANSIString(reply, off, len));
        }


        /**
         *
         * @see com.talrero.jms.protocol.Reply#getType()
         */
        public int getType() {
            return _type;
        }

        /**
         * Stores the event data for this reply.
         */
        public void setData(byte[] data,
                            int off,
                            int len) {
            // The copy keeps the event independent of the shared read buffer.
            _event = new byte[len];
            System.arraycopy(data, off, _event, 0, len);
        }

        /**
         * Returns the size of the event data following the reply header.
         */
        public int getSize() {
            return _size;
        }

        /**
         * @see com.talrero.jms.protocol.Reply#getMessage()
         */
        public WmMessageImpl getMessage() {
            WmMessageImpl message = null;
            try {
                // On failure the error is logged and null is returned.
                message = createMessage(_event, 0, _event.length, _deliveryCount, _sequenceNumber, _subIDs);
            } catch (JMSException ex) {
                Log.error(6, "Unable to instantiate message.", ex);
            }
            return message;
        }

        /**
         * @see com.talrero.jms.protocol.Reply#getMessageCount()
         */
        public int getMessageCount() {
            return _count;
        }

        /**
         * Returns the subscription IDs of the event.
         */
        public int[] getMessageSubscriptionIDs() {
            return _subIDs;
        }

        /**
         * @see com.talrero.jms.protocol.Reply#getSessionID()
         */
        public int getSessionID() {
            return _sessionID;
        }

        /**
         * @see com.talrero.jms.protocol.Reply#getRequestID()
         */
        public int getRequestID() {
            return _requestID;
        }

        /**
         * @see com.talrero.jms.protocol.Reply#getError()
         */
        public int getError() {
            return _error;
        }

        /**
         * Returns the reply string sent by the broker.
         */
        public String getReplyString() {
            return _replyString;
        }

        /**
         * Returns the sequence number of the event.
         */
        public long getEventSequenceNumber() {
            return _sequenceNumber;
        }

        /**
         * Returns the delivery count of the event.
         */
        public int getEventDeliveryCount() {
            return _deliveryCount;
        }

        /**
         * Returns this reply as a String.
         *
         * @return The information of this reply as a String
         */
        public String toString() {
            StringBuffer buf = new StringBuffer(getClass().getName());
            buf.append('[');
            buf.append("sessID=");
            buf.append(_sessionID);
            buf.append(" reqID=");
            buf.append(_requestID);
            buf.append(" type=");
            buf.append(_type);
            if (_type == REPLY_ERROR) {
                buf.append(" error=");
                buf.append(_error);
            }
            if (_replyString != null) {
                buf.append(" replyString=");
                buf.append(_replyString);
            }
            buf.append(']');
            return buf.toString();
        }

        /**
         * Parses the reply data.
         *
         * @param data The ASCII reply data
         * @param off The start of the reply data
         * @param len The length of the reply data
         *
         * @exception JMSException if the reply was unparsable
         */
        private void parse(byte[] data,
                           int off,
                           int len) throws JMSException {
            try {
                int index = off;
                // Only the first byte picks the reply kind. The rest of the keyword is not
                // checked; the fixed skips of 6 or 7 bytes assume the keyword plus its trailing
                // space has exactly that length.
                int ch = data[index] & 0x00ff;
                switch (ch) {
                    case 'a':
                        _type = REPLY_KEEP_ALIVE;
                        index += 6;
                        break;
                    case 'r':
                        _type = REPLY_RESULT;
                        index += 7;
                        break;
                    case 'e':
                        _type = REPLY_ERROR;
                        index += 6;
                        break;
                    default:
                        throw new JMSException(JMSResources.getMessage("10", "4004"), "4004");
                }
                // A type 6 reply has no further fields parsed, so session, request id and error
                // stay 0.
                if( _type != REPLY_KEEP_ALIVE ) {
                    ReplyTokenizer tokenizer = new ReplyTokenizer( data, index, len - index );
                    _sessionID = tokenizer.nextInt();
                    _requestID = tokenizer.nextInt();

                    // A '.' directly after the request id marks an event header of the form
                    // "reqID.size", the same form publish and setInfo send. This must be tested
                    // before the next nextInt, which would skip the '.' as a separator.
                    boolean isEvent = ( tokenizer._currentPosition < tokenizer._maxPosition ) &&
                        ( tokenizer._data[ tokenizer._currentPosition ] == '.' );
                    // An error reply carries the error code, then the rest of the line as the
                    // reply string.
                    if (_type == REPLY_ERROR) {
                        _error = tokenizer.nextInt();
                        _replyString = tokenizer.remainder();
                    } else if( isEvent ) { // Incoming event
                        // Events are retyped to 5 whatever their first keyword was.
                        _type = REPLY_EVENT;
                        _size = tokenizer.nextInt();
                        // A negative size is rejected here; otherwise it would reach dispatch's
                        // length check and the array allocation in setData.
                        if (_size < 0) {
                            throw new NumberFormatException("for event size " + _size);
                        }
                        // The fields after the size are optional. A bare "reqID.size" header
                        // leaves the count, sequence number and delivery count at 0 and the
                        // subscription IDs null.
                        if( tokenizer.hasNextToken()) {
                            _count = tokenizer.nextInt();
                            if( tokenizer.hasNextToken()) {
                                tokenizer.skipNextToken(); // field before the sequence number is not used
                                _sequenceNumber = tokenizer.nextLong();
                                tokenizer.skipNextToken(); // creation time not used in the client at this moment.
                                int numSubIDs = tokenizer.nextInt(); // number of subscriptions in the event.
                                // Each subscription ID needs at least one byte, so a count larger
                                // than the bytes left cannot be valid. This check bounds the array
                                // allocation when a header is corrupt.
                                if (numSubIDs < 0 || numSubIDs > tokenizer._maxPosition - tokenizer._currentPosition) {
                                    throw new NumberFormatException("for subscription count " + numSubIDs);
                                }
                                _subIDs = new int[numSubIDs];
                                for( int i = 0; i < numSubIDs ; i++ ) {
                                    _subIDs[i] = tokenizer.nextInt(); // SubID
                                }
                                // The broker's value is stored plus one, so 0 becomes a delivery
                                // count of 1. Any result below 1 is raised to 1.
                                _deliveryCount = tokenizer.nextInt() + 1;
                                if (_deliveryCount < 1) {
                                    _deliveryCount = 1;
                                }
                            }
                        }
                    } else
                        _replyString = tokenizer.remainder();
                }
            }
            catch (Exception ex) {
                // Any parse failure is logged and rethrown as JMSException 4000 with the decoded
                // header text, keeping the original exception as the linked exception. This covers
                // tokenizer NumberFormatExceptions and index errors on short headers.
                String reply = getANSIString( data, off, len );
                if( reply.endsWith( "\n")) {
                    reply = reply.substring( 0, reply.length() - 2 );
                }
                Log.debug(6, "Unable to parse reply: " + reply, ex);
                JMSException jmsEx = new JMSException(JMSResources.getMessage("10", "4000", reply), "4000");
                jmsEx.setLinkedException(ex);
                throw jmsEx;
            }
        }

        /**
         * Decodes ANSI quoted bytes into a string.
         *
         * @param data The ANSI quoted bytes
         * @param index Start of the bytes to decode
         * @param length Number of bytes to decode
         *
         * @return The decoded string
         */
        private String getANSIString( byte[] data, int index, int length ) {
            char[] c = new char[length];
            int actual_length = 0;
            for( int i = 0; i < length; i++ ) {
                // Each byte is taken as a char from 0 to 255 unless it starts an escape.
                short s = (short)(( short ) data[ index + i ] & 0xff );
                char v = ( char )s;
                if(v == '\\')  {
                    if( i + 3 < length && (char)data[index + i + 1] == 'u' && (char)data[index + i + 2] == '\\' && (char)data[index + i + 3] == 'u')  {
                        // it is already ANSI quoted twice
                        c[ actual_length++ ] = '\\';
                        v = 'u';
                        i += 3;
                    } else if( i + 1 < length && (char)data[index + i + 1] == 'u' ) {
                        i++;
                        s = 0;
                        // hexChars holds the digits twice, upper case then lower case. Masking the
                        // index with 0x0f maps both halves to 0..15, so either case decodes.
                        int x = hexChars.indexOf(( char ) data[index + i + 1] );
                        if( i + 1 < length && x >= 0 ) {
                            s = (short)(x & 0x0f);
                            i++;
                            x = hexChars.indexOf(( char ) data[index + i + 1] );
                            if( i + 1 < length && x >= 0 ) {
                                s = (short)((s << 4) + (x & 0x0f) );
                                i++;
                                x = hexChars.indexOf(( char ) data[index + i + 1] );
                                if( i + 1 < length && x >= 0 ) {
                                    s = (short)((s << 4) + (x & 0x0f));
                                    i++;
                                    x = hexChars.indexOf(( char ) data[index + i + 1] );
                                    if( i + 1 < length && x >= 0 ) {
                                        s = (short)((s << 4) + (x & 0x0f) );
                                        i++;
                                    }
                                }
                            }
                        }
                        v = ( char )s;
                    }
                }
                c[actual_length++] = v;
            }
            return new String( c, 0, actual_length );
        }

        /**
         * Upper-case digits first, then lower-case; getANSIString relies on both halves lining up
         * under a 0x0f mask.
         */
        private static final String hexChars = "0123456789ABCDEF0123456789abcdef";

        /**
         * The ReplyTokenizer class provides functionality to tokenize a reply received from the broker.
         */
        final class ReplyTokenizer {

            /**
             * Current position within the tokenizer
             */
            private int _currentPosition;

            /**
             * End position of the data to tokenize
             */
            private int _maxPosition;

            /**
             * Reply data being tokenized
             */
            private byte[] _data;

            /**
             * Creates a tokenizer for the given byte array.
             *
             * @param str The byte array to tokenize
             * @param offset Starting position of the tokenizer
             * @param count Number of characters to tokenize
             */
            ReplyTokenizer(byte[] str,
                           int offset,
                           int count) {
                // Positions are absolute indexes into str, not offsets from offset.
                _currentPosition = offset;
                _maxPosition = offset + count;
                _data = str;
            }

            /**
             * Skips leading separators and then one token without decoding it, for fields the
             * client ignores.
             */
            void skipNextToken() {
                _currentPosition = skip(_currentPosition);
                if (_currentPosition < _maxPosition) {
                    _currentPosition = find(_currentPosition);
                }
            }

            /**
             * Returns true if there is at least one more token in the tokenizer
             *
             * @return True if there are more tokens
             */
            boolean hasNextToken() {
                _currentPosition = skip(_currentPosition);
                return (_currentPosition < _maxPosition);
            }

            /**
             * Returns the next token as an ANSI decoded string.
             *
             * @return The next string token
             */
            String nextString() {
                _currentPosition = skip(_currentPosition);
                if (_currentPosition >= _maxPosition) {
                    return null;
                }
                int start = _currentPosition;
                _currentPosition = find(_currentPosition);
                return getANSIString(_data, start, _currentPosition - start);
            }

            /**
             * Returns the next token as an integer.
             *
             * @return The next integer token
             */
            int nextInt() {
                _currentPosition = skip(_currentPosition);
                if (_currentPosition >= _maxPosition) {
                    // Integer.parseInt(null) throws NumberFormatException, so a missing token
                    // fails the same way as a malformed one, and parse() reports both as error
                    // 4000.
                    return Integer.parseInt(null);
                }
                int start = _currentPosition;
                _currentPosition = find(_currentPosition);
                int i = 0;
                int result = 0;
                boolean negative = false;
                // Digits are accumulated in an int until the token ends at the next space or '.';
                // any other non-digit throws NumberFormatException.
                for (i = start; i < _currentPosition; i++) {
                    int ch = _data[i] & 0x00ff;
                    if (ch == '-') {
                        negative = true;
                    } else if ((ch < '0') || (ch > '9'))
                        throw new NumberFormatException("for character " + (char)_data[i]);
                    else {
                        result *= 10;
                        result += ch - '0';
                    }
                }
                if (negative) {
                    if (i > 1)
                        return -result;
                    else
                        throw new NumberFormatException("for character -");
                }
                return result;
            }

            /**
             * Returns the next token as a long.
             *
             * @return The next long token
             */
            long nextLong() {
                _currentPosition = skip(_currentPosition);
                if (_currentPosition >= _maxPosition) {
                    // A missing token is handled as in nextInt, here through Long.parseLong(null).
                    return Long.parseLong(null);
                }
                int start = _currentPosition;
                _currentPosition = find(_currentPosition);
                int i = 0;
                long result = 0;
                boolean negative = false;
                for (i = start; i < _currentPosition; i++) {
                    int ch = _data[i] & 0x00ff;
                    if (ch == '-')
                        negative = true;
                    else if ((ch < '0') || (ch > '9'))
                        throw new NumberFormatException("for character " + (char)_data[i]);
                    else {
                        result *= 10;
                        result += (ch - '0');
                    }
                }
                if (negative) {
                    if (i > 1)
                        return -result;
                    else
                        throw new NumberFormatException("for character -");
                }
                return result;
            }

            /**
             * Returns the remainder of the string as an ANSI decoded string up to the newline character.
             *
             * @return The remaining portion of the string
             */
            String remainder() {
                // The text ends at the last newline found before _maxPosition; without one, it
                // runs to _maxPosition. Returns null when only separators remain.
                _currentPosition = skip(_currentPosition);
                if (_currentPosition >= _maxPosition)
                    return null;
                int endPos = _maxPosition;
                for (int i = _maxPosition - 1; i >= 0; i--) {
                    int ch = _data[i] & 0x00ff;
                    if (ch == '\n') {
                        endPos = i;
                        break;
                    }
                }
                return getANSIString(_data, _currentPosition, endPos - _currentPosition);
            }

            /**
             * Finds the end of the current token
             *
             * @param startPos Starting position of the search
             *
             * @return The position of the first separator at or after startPos
             */
            private int find(int startPos) {
                int position;
                // Both ' ' and '.' end a token, which is how "reqID.size" splits into two numbers.
                for (position = startPos; position < _maxPosition; position++) {
                    int c = _data[position] & 0x00ff;
                    if ((c != ' ') && (c != '.'))
                        continue;
                    break;
                }
                return position;
            }

            /**
             * Skips separator characters
             *
             * @param startPos Starting position of the search
             *
             * @return The new position after the skip
             */
            private int skip(int startPos) {
                int position;
                // A run of separators is skipped as one. A result equal to _maxPosition means no
                // token is left.
                for (position = startPos; position < _maxPosition; position++) {
                    int c = _data[position] & 0x00ff;
                    if ((c == ' ') || (c == '.')) {
                        continue;
                    }
                    break;
                }
                return position;
            }
        }
    }
}
