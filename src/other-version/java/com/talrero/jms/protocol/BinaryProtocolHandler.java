/*
 * Implements a binary, frame-based request and reply protocol for a JMS client on top of the
 * inherited ProtocolHandler transport. Each request method builds a BinaryProtocol frame and
 * appends typed parameters. The frame's header holds a magic number, frame length, session id,
 * request id, command, parameter count and flags. The method stamps a fresh request id, sends the
 * frame through sendWithReply, sendWithNoReply or sendWithCb, and maps error replies to specific
 * JMS exceptions or passes them to handleError. dispatch works the other way, cutting complete
 * frames out of the shared receive buffer, parsing each one and handing it to dispatchReply, while
 * keeping partial frames for the next read. connect and reconnect send a compatibility sequence
 * first, and dispatch recognises a text error reply to it; static helpers escape, brace-quote and
 * parse text strings and count-prefixed name lists.
 */
package com.talrero.jms.protocol;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.marshal.impl.WmBrokerEventWrapperImpl;
import com.talrero.jms.resources.JMSResources;

import java.io.IOException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * Inherited fields hold the shared state. _buffer and _bufferPos hold received bytes for dispatch,
 * and _url appears in connection error messages. _clientID and _clientGroup are filled from the
 * initializeConnection reply, and _clientGroup is later quoted in permission errors.
 */
public class BinaryProtocolHandler extends ProtocolHandler
{
  /**
   * Written as the first eight bytes of every outgoing frame and checked at the start of every
   * incoming one; dispatch treats input without it as a framing error unless it is the
   * compatibility text reply.
   */
  private static final long MAGIC = -81686022216368401L;

  /**
   * Command codes sit in the two-byte header field at offset 20. Outgoing frames carry the
   * requested operation, and replies are told apart by comparing getType with COMMAND_ERROR, or
   * with COMMAND_EVENT in the parsing constructor.
   */
  private static final int COMMAND_INIT = 1;

  private static final int COMMAND_RESULT = 2;

  private static final int COMMAND_ERROR = 3;

  private static final int COMMAND_NOP = 4;

  private static final int COMMAND_EVENT = 5;

  private static final int COMMAND_ALIVE = 6;

  private static final int COMMAND_ALIVE_REPLY = 7;

  private static final int COMMAND_PUBLISH = 0x10;

  private static final int COMMAND_RECEIVE = 0x11;

  private static final int COMMAND_CANCEL_RECEIVE = 0x12;

  private static final int COMMAND_SET_FILTER = 0x13;

  private static final int COMMAND_ACK = 0x20;

  private static final int COMMAND_NACK = 0x21;

  private static final int COMMAND_SUBSCRIBE = 0x30;

  private static final int COMMAND_UNSUBSCRIBE = 0x31;

  private static final int COMMAND_CAN_SUBSCRIBE = 0x32;

  private static final int COMMAND_CAN_PUBLISH = 0x33;

  private static final int COMMAND_SUBSCRIPTIONS = 0x34;

  private static final int COMMAND_START_TRANSACTION = 0x40;

  private static final int COMMAND_SET_TRANSACTION_ID = 0x41;

  private static final int COMMAND_END_TRANSACTION = 0x42;

  private static final int COMMAND_PREPARE_TRANSACTION = 0x43;

  private static final int COMMAND_FINISH_TRANSACTION = 0x44;

  private static final int COMMAND_RECOVER_TRANSACTION = 0x45;

  private static final int COMMAND_FORGET_TRANSACTION = 0x46;

  private static final int COMMAND_GET_BROKER_NAME = 0x80;

  private static final int COMMAND_GET_QUEUE_LENGTH = 0x81;

  private static final int COMMAND_CLEAR_QUEUE = 0x82;

  private static final int COMMAND_GET_UNIQUE_ID = 0x83;

  private static final int COMMAND_GET_CLIENT_STATS = 0x84; // not used

  private static final int COMMAND_SET_CLIENT_INFO = 0x85;

  private static final int COMMAND_SET_SESSION_INFO = 0x86; // not used

  private static final int COMMAND_GET_TERRITORY = 0x87;

  private static final int COMMAND_BEGIN_BROWSE = 0x90;

  private static final int COMMAND_SET_BROWSE_FILTER = 0x91;

  private static final int COMMAND_BROWSE = 0x92;

  private static final int COMMAND_END_BROWSE = 0x93;

  private static final int COMMAND_DISCONNECT = 0xFE;

  private static final int COMMAND_DESTROY = 0xFF;

  // flags
  private static final int COMMAND_NO_REPLY = 0x01;

  private static final int COMMAND_ERROR_REPLY_ONLY = 0x02;

  // init flags
  private static final int INIT_AS_CLIENT = 0x01;

  /**
   * Each INIT flag is a distinct single bit, so the + used to combine them in the init methods
   * gives the same value as a bitwise OR.
   */
  private static final int INIT_RECONNECT_CLIENT = 0x02;

  private static final int INIT_SHARED_QUEUE = 0x04;

  private static final int INIT_PRIORITY_QUEUE = 0x08;

  private static final int INIT_FORCED_RECONNECT = 0x10;

  private static final int INIT_VOLATILE_SEQUENCE_NUMBERS = 0x20;

  private static final int INIT_REDELIVERY_COUNT_AUTOMATIC = 0x40;

  private static final int INIT_REDELIVERY_COUNT_MANUAL = 0x80;

  private static final int INIT_RECONNECT_ACCEPT_SERVER_SIDE_OPTIONS = 0x100;

  private static final int INIT_ACCESS_LABEL_HINT = 0x10000; // not used

  /**
   * INIT_LIFECYCLE, INIT_STORAGE_TYPE, INIT_LOCALE, INIT_KEEP_ALIVE and INIT_EVENT_ORDERING each
   * announce an optional INIT parameter. The init methods set each of these flags exactly when
   * they write the matching value, so a flag and its parameter must be changed together.
   */
  private static final int INIT_LIFECYCLE = 0x20000;

  private static final int INIT_STORAGE_TYPE = 0x40000;

  private static final int INIT_LOCALE = 0x80000;

  private static final int INIT_KEEP_ALIVE = 0x100000;

  private static final int INIT_EVENT_ORDERING = 0x200000;

  // send flags
  private static final int DELIVER_RETURN_ERRORS = 0x01;

  // receive flags
  private static final int RECEIVE_SYNCHRONOUS = 0x01;

  // acknowledge modes
  private static final int ACKNOWLEDGE_NONE = 0;

  /**
   * THROUGH is followed by a single sequence number, both in ACK frames and in the acknowledge
   * part of RECEIVE frames; SELECTIVE ACK frames instead list individual sequence numbers after
   * the transaction id.
   */
  private static final int ACKNOWLEDGE_THROUGH = 1;

  private static final int ACKNOWLEDGE_SELECTIVE = 2;

  private static final int ACKNOWLEDGE_AUTO = 4;

  // transaction flags;
  private static final int TX_USE_EXTERNAL_ID = 1;

  // finish transaction
  // action
  private static final int TX_STATE_ACTION_COMMIT = 1;

  private static final int TX_STATE_ACTION_ABORT = 2;

  // flags
  private static final int TX_MUST_NOT_EXIST = 1;

  /**
   * startTransaction with an external id writes TX_MUST_EXIST when join is true and
   * TX_MUST_NOT_EXIST otherwise.
   */
  private static final int TX_MUST_EXIST = 2;

  private static final int VERSION_MAJOR = 7;

  private static final int VERSION_MINOR = 0;

  /**
   * Written raw to the link by connect and reconnect, right after the inherited connect step and
   * before any binary frame.
   */
  private static final byte[] COMPATIBILITY_SEQUENCE =
    { 'i', 'n', 'i', 't', ' ', 'B', '.', 'B', ' ', '1', '\n', '\000' };

  /**
   * Text prefix that dispatch looks for at offset 0 of the receive buffer when the magic number is
   * missing; the text after it, up to a newline, becomes the message of a locally built error
   * reply.
   */
  private static final String COMPATIBILITY_ERROR = "error 0 1 24";

  public BinaryProtocolHandler(String userName, String password,
    String keystore, boolean encryption) throws JMSException
  {
    super(null, userName, password, keystore, encryption);
  }

  public BinaryProtocolHandler(WmConnectionImpl connection, String userName,
    String password, String keystore, boolean encryption) throws JMSException
  {
    super(connection, userName, password, keystore, encryption);
  }

  /**
   * Parses as many complete frames as the buffer holds and dispatches them in arrival order. The
   * loop stops at the first frame whose bytes have not all arrived, so later frames are never
   * dispatched ahead of it. Framing errors end the call with an IOException.
   */
  protected void dispatch() throws IOException, JMSException
  {
    read();
    // Offset of the next unparsed frame. At the top of each pass it equals the stream's read
    // position, because a pass reads 8 bytes of magic and 4 of length and then skips length minus
    // 12, consuming exactly one frame.
    int bufferPtr = 0;
    BrokerStream stream = BrokerStream.wrap(_buffer, 0, _bufferPos);
    // The loop runs only while more than 12 bytes remain; a shorter tail is left for the next
    // call.
    while (stream.available() > 12)
    {
      // check for magic number
      long magic = stream.readLong();
      // A wrong magic number is accepted only when the buffer itself begins with
      // COMPATIBILITY_ERROR. That check looks at offset 0 of _buffer rather than at the stream
      // position, and any other mismatch is fatal.
      if (magic != MAGIC)
      {
        if (!COMPATIBILITY_ERROR.equals(new String(_buffer, 0,
          COMPATIBILITY_ERROR.length())))
        {
          Log.error(6,
            "magic number not found", stream);
          throw new IOException("magic number not found");
        }
        StringBuffer replyString = new StringBuffer();
        // Copies the bytes after the prefix, one char each, up to the first newline or the end of
        // received data, so the text excludes both the prefix and the newline.
        for (int i = COMPATIBILITY_ERROR.length(); i < _bufferPos
          && _buffer[i] != '\n'; i++)
          replyString.append((char)(_buffer[i]));
        if (_isLoggable)
          Log.debug(6,
            "Binary protocol not supported. Supported versions: "
              + replyString.toString());
        // Builds an error reply locally with session 0, request 1 and error 24, holding the
        // collected text, and passes it through dispatchReply like a received reply. The loop then
        // ends with bufferPtr still 0, so the compaction step below is skipped.
        BinaryProtocol reply = new BinaryProtocol(COMMAND_ERROR);
        reply.setSessionID(0);
        reply.setRequestID(1);
        reply.setError(24); // unsupported protocol version
        reply.writeUCS(replyString.toString());
        dispatchReply(reply);
        break;
      }
      int length = stream.readInt();
      // The length counts the whole frame, including its 12-byte magic and length prefix, so a
      // value below 12 cannot describe a frame.
      if (length < 12)
      {
        Log.error(6,
          "invalid frame length", stream);
        throw new IOException("invalid frame length");
      }
      // Example: with _bufferPos 100, bufferPtr 60 and a frame length of 80, 60 + 80 = 140 exceeds
      // 100, so the loop stops and the final 40 bytes wait for more data.
      if ((bufferPtr + length) > _bufferPos)
        break; // reply not yet complete
      // The frame is parsed from the raw buffer slice starting at bufferPtr; the stream only
      // serves to find frame boundaries.
      BinaryProtocol reply = new BinaryProtocol(_buffer, bufferPtr, length);
      bufferPtr += length;
      dispatchReply(reply);
      // Skipping the body puts the stream's next readLong on the following frame's magic number.
      if (stream.available() < (length - 12))
        break;
      stream.skipRead(length - 12);
    }
    // move pending data in buffer
    if (bufferPtr > 0)
    {
      // Moves the bytes of a partial frame to the front of _buffer so that new data lands after
      // them. For example, bufferPtr 60 and _bufferPos 100 leave 40 bytes at offsets 0 to 39 and
      // set _bufferPos to 40.
      System.arraycopy(_buffer, bufferPtr, _buffer, 0, _bufferPos - bufferPtr);
      _bufferPos -= bufferPtr;
    }
  }

  /**
   * Builds an error reply with code 1 and returns it without sending anything; its session and
   * request ids are never set.
   */
  public Reply getReconnectReply()
  {
    BinaryProtocol reply = new BinaryProtocol(COMMAND_ERROR);
    reply.setError(1);
    return reply;
  }

  /**
   * Shows the pattern most request methods follow. It takes a fresh request id, stamps it and the
   * session id into the header, writes the parameters and waits through sendWithReply with that
   * same id. A missing reply throws message 4001 naming _url, and an error code goes to
   * handleError. Here the result is the reply's first string parameter.
   */
  public String getUniqueID(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_GET_UNIQUE_ID);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
    return reply.readUCS();
  }

  /**
   * Sends a null external id, flags 0 and a timeout of -1, and returns the numeric transaction id
   * from the reply's first long.
   */
  public long startTransaction(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_START_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeUCS(null);
    protocol.writeInt(0);
    protocol.writeInt(-1); // transaction timeout
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
    return reply.readLong();
  }

  /**
   * Same frame layout as the other overload, but it carries the caller's external id and timeout,
   * and join chooses the existence flag.
   */
  public long startTransaction(int sessionID, String transactionID,
    int timeout, boolean join) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_START_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeUCS(transactionID);
    protocol.writeInt(join ? TX_MUST_EXIST : TX_MUST_NOT_EXIST);
    protocol.writeInt(timeout);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
    return reply.readLong();
  }

  /**
   * Sends the numeric transaction id followed by the external string id; the reply carries no
   * value and only an error reply is acted on.
   */
  public void setTransactionID(int sessionID, long transactionID,
    String externalID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SET_TRANSACTION_ID);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeLong(transactionID);
    protocol.writeUCS(externalID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * The action int comes first (commit when success is true, abort otherwise), then
   * TX_USE_EXTERNAL_ID, then the numeric id.
   */
  public void endTransaction(int sessionID, long transactionID, boolean success)
    throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_END_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(success ? TX_STATE_ACTION_COMMIT : TX_STATE_ACTION_ABORT);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeLong(transactionID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * Writes 0, TX_USE_EXTERNAL_ID and TX_STATE_ACTION_COMMIT before the numeric id. Compared with
   * the string overload, the leading int is 0 when a numeric id follows and TX_USE_EXTERNAL_ID
   * when a string id follows.
   */
  public void commit(int sessionID, long transactionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_FINISH_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(0);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeInt(TX_STATE_ACTION_COMMIT);
    protocol.writeLong(transactionID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  public void commit(int sessionID, String transactionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_FINISH_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeInt(TX_STATE_ACTION_COMMIT);
    protocol.writeUCS(transactionID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * Uses the same command as commit; after the leading 0 it writes TX_STATE_ACTION_ABORT, then the
   * literal 1, then the numeric id.
   */
  public void rollback(int sessionID, long transactionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_FINISH_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(0);
    protocol.writeInt(TX_STATE_ACTION_ABORT);
    protocol.writeInt(1);
    protocol.writeLong(transactionID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * Writes TX_USE_EXTERNAL_ID, TX_STATE_ACTION_ABORT and the literal 1, in that order, before the
   * external string id.
   */
  public void rollback(int sessionID, String transactionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_FINISH_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeInt(TX_STATE_ACTION_ABORT);
    protocol.writeInt(1);
    protocol.writeUCS(transactionID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * Returns the external ids listed in the reply. Each entry is a long, which is read and dropped,
   * followed by the string id.
   */
  public String[] recover(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_RECOVER_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
    // readCount(8) rejects counts that cannot fit, since every entry has at least its 8-byte long;
    // with 40 bytes left after the count, at most 5 entries are accepted. A count of 0 yields an
    // empty array.
    int num = reply.readCount(8);
    String[] transactionIDs = new String[num];
    for (int i = 0; i < num; i++)
    {
      reply.readLong(); // value not used
      transactionIDs[i] = reply.readUCS();
    }
    return transactionIDs;
  }

  /**
   * Writes TX_USE_EXTERNAL_ID twice and then the external id; prepare below uses the same layout
   * under its own command code.
   */
  public void forget(int sessionID, String transactionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_FORGET_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeUCS(transactionID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  public void prepare(int sessionID, String transactionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_PREPARE_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeUCS(transactionID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  public long getQueueLength(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_GET_QUEUE_LENGTH);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
    return reply.readLong();
  }

  public void clearQueue(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_CLEAR_QUEUE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * Parameters are max, the transaction id, the synchronous flag and an acknowledge section whose
   * form depends on ack.
   */
  public Notification receive(int sessionID, long transactionID, int max,
    long ack, boolean synchronous, ReplyCb cb) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_RECEIVE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(max);
    protocol.writeLong(transactionID);
    protocol.writeInt(synchronous ? RECEIVE_SYNCHRONOUS : 0);
    // Example: ack 57 sends ACKNOWLEDGE_THROUGH followed by 57; ack 0 sends ACKNOWLEDGE_AUTO
    // alone; any negative ack sends ACKNOWLEDGE_NONE alone.
    if (ack > 0)
    {
      protocol.writeInt(ACKNOWLEDGE_THROUGH);
      protocol.writeLong(ack);
    }
    else if (ack == 0)
    {
      protocol.writeInt(ACKNOWLEDGE_AUTO);
    }
    else
    {
      protocol.writeInt(ACKNOWLEDGE_NONE);
    }
    // This request does not wait on sendWithReply. It passes cb to sendWithCb and returns the
    // Notification from that call.
    return sendWithCb(protocol, reqID, cb);
  }

  /**
   * pendingRequestID is the only parameter. A missing reply still throws, while an error reply is
   * not inspected.
   */
  public void cancelReceive(int sessionID, int pendingRequestID)
    throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_CANCEL_RECEIVE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(pendingRequestID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    // errors are ignored
  }

  /**
   * With confirm false the frame is sent through sendWithNoReply and no error from the peer can
   * surface. With confirm true the call waits for the reply and passes any error to handleError.
   */
  public void acknowledgeThrough(int sessionID, long transactionID,
    long sequenceNumber, boolean confirm) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_ACK);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // The header flag and the send path below are both chosen by confirm and must stay in step.
    if (!confirm)
      protocol.setFlags(COMMAND_NO_REPLY);
    protocol.writeInt(ACKNOWLEDGE_THROUGH);
    protocol.writeLong(transactionID);
    protocol.writeLong(sequenceNumber);
    if (confirm)
    {
      BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
      if (reply == null)
        throw new JMSException(JMSResources.getMessage(
          "10","4001",_url));
      if (reply.getType() == COMMAND_ERROR)
        handleError(reply.getError());
    }
    else
    {
      sendWithNoReply(protocol);
    }
  }

  public void acknowledge(int sessionID, long transactionID,
    long sequenceNumber) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_ACK);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(ACKNOWLEDGE_SELECTIVE);
    protocol.writeLong(transactionID);
    protocol.writeLong(sequenceNumber);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * No count is written. The number of sequence numbers is implied only by the header's parameter
   * count, which grows by one per writeLong; three sequence numbers give five parameters: mode,
   * transaction id and the three numbers.
   */
  public void acknowledge(int sessionID, long transactionID,
    long[] sequenceNumbers) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_ACK);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(ACKNOWLEDGE_SELECTIVE);
    protocol.writeLong(transactionID);
    for (int i = 0; i < sequenceNumbers.length; i++)
      protocol.writeLong(sequenceNumbers[i]);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * NACK frames have no mode int, only the transaction id followed by the sequence numbers, whose
   * number is again implied by the parameter count.
   */
  public void negativeAcknowledge(int sessionID, long transactionID,
    long[] sequenceNumbers) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_NACK);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeLong(transactionID);
    for (int i = 0; i < sequenceNumbers.length; i++)
      protocol.writeLong(sequenceNumbers[i]);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  public void negativeAcknowledge(int sessionID, long transactionID,
    long sequenceNumber) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_NACK);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeLong(transactionID);
    protocol.writeLong(sequenceNumber);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * The reply, or its absence, is ignored; only exceptions raised inside sendWithReply reach the
   * caller. disconnect below behaves the same way.
   */
  public void destroy(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_DESTROY);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    sendWithReply(protocol, reqID);
    // errors are ignored
  }

  public void disconnect(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_DISCONNECT);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    sendWithReply(protocol, reqID);
    // errors are ignored
  }

  /**
   * Error 108 becomes message 2200 with the name. Error 13 becomes a JMSSecurityException with
   * message 5002 built from the name and _clientGroup. Every other code goes to handleError.
   */
  public void canSubscribe(int sessionID, String name) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_CAN_SUBSCRIBE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeUCS(name);

    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage("10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
    {
      int error = reply.getError();
      if (error == 108)
      {
        // Invalid topic name
        throw new JMSException(JMSResources.getMessage("10","2200",name));
      }
      else
      if (error == 13)
      {
        // Permission denied
        Object[] args = new Object[] { name, _clientGroup };
        throw new JMSSecurityException(JMSResources.getMessage("10","5002",args));
      }
      else
      {
        handleError(error);
      }
    }
  }

  /**
   * Same checks as canSubscribe, except that a permission failure uses message 5001 instead of
   * 5002.
   */
  public void canPublish(int sessionID, String name) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_CAN_PUBLISH);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeUCS(name);

    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage("10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
    {
      int error = reply.getError();
      if (error == 108)
      {
        // Invalid topic name
        throw new JMSException(JMSResources.getMessage("10","2200",name));
      }
      else
      if (error == 13)
      {
        // Permission denied
        Object[] args = new Object[] { name, _clientGroup };
        throw new JMSSecurityException(JMSResources.getMessage("10","5001",args));
      }
      else
      {
        handleError(error);
      }
    }
  }

  /**
   * The event type is always "*", and that same "*" is the name quoted in the destination and
   * permission errors below.
   */
  public void setFilter(int sessionID, String filter) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SET_FILTER);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    String eventType = "*";
    protocol.writeUCS(eventType);
    protocol.writeUCS(filter);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
    {
      int error = reply.getError();
      // Error 42 carries two ints and then a string naming the kind of failure. The ints must be
      // read first so that the string is taken from the right position.
      if (error == 42)
      {
        reply.readInt(); // not used
        reply.readInt(); // not used
        String errorType = reply.readUCS();
        if ("filterexist".equals(errorType))
        {
          // ignore this error
        }
        else
        if ("etunknown".equals(errorType))
        {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10","2200",eventType));
        }
        else
        if ("noperm".equals(errorType))
        {
          Object[] args = new Object[] {eventType, _clientGroup};
          throw new JMSSecurityException(JMSResources.getMessage("10","5002",args));
        }
        else
        {
          // Any other kind reads one more string from the reply and reports it as the rejected
          // selector in message 1100.
          throw new InvalidSelectorException(JMSResources.getMessage(
            "10","1100",reply.readUCS()));
        }
      }
      else
      if (error == 44)
      {
        // Error 44 reports the caller's own filter text as the rejected selector.
        throw new InvalidSelectorException(JMSResources.getMessage(
          "10","1100",filter));
      }
      else
      {
        handleError(error);
      }
    }
  }

  /**
   * Parameters are the caller-chosen subscription id, the name and the filter. Error 42 is decoded
   * as in setFilter, except that "subexist" is the kind that is silently accepted.
   */
  public void subscribe(int sessionID, String name, String filter, int subID)
    throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SUBSCRIBE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(subID);
    protocol.writeUCS(name);
    protocol.writeUCS(filter);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
    {
      int error = reply.getError();
      if (error == 42)
      {
        reply.readInt(); // not used
        reply.readInt(); // not used
        String errorType = reply.readUCS();
        if ("subexist".equals(errorType))
        {
          // ignore this error
        }
        else
        if ("etunknown".equals(errorType))
        {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10","2200",name));
        }
        else
        if ("noperm".equals(errorType))
        {
          Object[] args = new Object[] {name, _clientGroup};
          throw new JMSSecurityException(JMSResources.getMessage("10","5002",args));
        }
        else
        {
          // Unlike setFilter, no further string is read here; the caller's filter goes into
          // message 1100.
          throw new InvalidSelectorException(JMSResources.getMessage(
            "10","1100",filter));
        }
      }
      else
      {
        handleError(error);
      }
    }
  }

  /**
   * Errors and a missing reply are both ignored; only exceptions from sendWithReply itself escape.
   */
  public void unsubscribe(int sessionID, String name, String filter)
    throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_UNSUBSCRIBE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeUCS(name);
    protocol.writeUCS(filter);
    sendWithReply(protocol, reqID);
    // ignore any errors
  }

  public Subscription[] subscriptions(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SUBSCRIPTIONS);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
    // readCount(4) bounds the count by the remaining bytes divided by 4, since each entry starts
    // with a 4-byte id; with 10 bytes left, at most 2 entries are accepted.
    int num = reply.readCount(4);
    Subscription[] subscriptions = new Subscription[num];
    for (int i = 0; i < num; i++)
    {
      int id = reply.readInt();
      String name = reply.readUCS();
      String filter = reply.readUCS();
      subscriptions[i] = new Subscription(id, name, filter);
    }
    return subscriptions;
  }

  /**
   * The message bytes come from the marshaller when one is set and returns an event, and otherwise
   * from the message's own transport data. They travel after the frame as additional bytes, not as
   * a parameter.
   */
  public void publish(int sessionID, long transactionID, WmMessageImpl message,
    int deliveryMode, boolean deliver) throws JMSException
  {
    // Only deliveryMode 2, the value of DeliveryMode.PERSISTENT in the JMS API, waits for a reply.
    // Any other mode is sent without one, so its errors never reach the caller.
    boolean confirm = deliveryMode == 2;
    byte[] messageData = null;
    if (_marshalOut != null)
    {
      WmBrokerEventWrapperImpl event = marshal(message);
      if (event != null)
      {
        try
        {
          // A failure while serialising the marshalled event is reported as message 6048 with the
          // exception's text.
          messageData = event.toBinData();
        }
        catch (Exception exc)
        {
          throw new JMSException(JMSResources.getMessage(
            "10","6048",exc.getLocalizedMessage()));
        }
      }
    }
    // Covers both cases: no marshaller, and a marshaller that returned null.
    if (messageData == null)
      messageData = message.getTransportData();
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_PUBLISH);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    if (!confirm)
      protocol.setFlags(COMMAND_NO_REPLY);
    // With a transaction id of 0 or less and deliver false, the frame has no parameters and
    // consists of the header plus the message bytes. Otherwise it carries the transaction id, the
    // DELIVER_RETURN_ERRORS flag, an int 0, a long 0 and the message length.
    if (transactionID > 0 || deliver)
    {
      protocol.writeLong(transactionID);
      protocol.writeInt(deliver ? DELIVER_RETURN_ERRORS : 0);
      protocol.writeInt(0);
      protocol.writeLong(0);
      protocol.writeInt(messageData.length);
    }
    // getBytes adds this count to the header length, so the frame length covers the message sent
    // after it; a stream of n bytes plus a 500-byte message gives a length of n + 500.
    protocol.addAdditionalBytes(messageData.length);

    // send
    if (!confirm)
    {
      sendWithNoReply(protocol, messageData);
    }
    else
    {
      BinaryProtocol reply = (BinaryProtocol)sendWithReply(
        protocol, messageData, reqID);
      if (reply == null)
        throw new JMSException(JMSResources.getMessage(
          "10","4001",_url));
      if (reply.getType() == COMMAND_ERROR)
      {
        int error = reply.getError();
        // Error 53 becomes message 2200 with the transport type name. Error 13 becomes permission
        // message 5001 with that name and _clientGroup, and error 46 becomes message 2201 with the
        // destination id. Anything else goes to handleError.
        if (error == 53)
        {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10","2200",message.getTransportTypeName()));
        }
        else
        if (error == 13)
        {
          Object[] args = new Object[] {
            message.getTransportTypeName(), _clientGroup};
          throw new JMSSecurityException(JMSResources.getMessage(
            "10","5001",args));
        }
        else
        if (error == 46)
        {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10","2201",message.getDestinationId()));
        }
        else
        {
          handleError(error);
        }
      }
    }
  }

  /**
   * Sends all messages in one frame when no marshaller is set.
   */
  public void publish(int sessionID, long transactionID,
    WmMessageImpl[] messages, int deliveryMode, boolean deliver)
    throws JMSException
  {
    // With a marshaller, each message becomes its own request through the single publish. An
    // exception stops the loop, and any earlier messages have already been sent.
    if (_marshalOut != null)
    {
      // revert to single sends for marshalling
      for (int i=0; i<messages.length; i++)
        publish(sessionID,transactionID,messages[i],deliveryMode,deliver);
      return;
    }
    // collect transport data
    byte[][] messageData = new byte[messages.length][];
    int len = 0;
    for (int i = 0; i < messages.length; i++)
    {
      messageData[i] = messages[i].getTransportData();
      len += messageData[i].length;
    }
    boolean confirm = deliveryMode == 2;
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_PUBLISH);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    if (!confirm)
      protocol.setFlags(COMMAND_NO_REPLY);
    // Unlike the single publish, the batch frame always carries the transaction id, flag and 0
    // fields, even without a transaction.
    protocol.writeLong(transactionID);
    protocol.writeInt(deliver ? DELIVER_RETURN_ERRORS : 0);
    protocol.writeInt(0);
    // Each message gets a long 0 and its length, in the same order as the bytes sent after the
    // frame.
    for (int i = 0; i < messageData.length; i++)
    {
      protocol.writeLong(0);
      protocol.writeInt(messageData[i].length);
    }
    // Example: messages of 100 and 250 bytes produce entries with lengths 100 and 250 and 350
    // additional bytes.
    protocol.addAdditionalBytes(len);

    // send
    if (!confirm)
    {
      sendWithNoReply(protocol, messageData);
    }
    else
    {
      BinaryProtocol reply = (BinaryProtocol)sendWithReply(
        protocol, messageData, reqID);
      if (reply == null)
        throw new JMSException(JMSResources.getMessage(
          "10","4001",_url));
      if (reply.getType() == COMMAND_ERROR)
      {
        int error = reply.getError();
        // Same error mapping as the single publish, but the type name and destination id are
        // always taken from the first message in the array.
        if (error == 53)
        {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10","2200",messages[0].getTransportTypeName()));
        }
        else
        if (error == 13)
        {
          Object[] args = new Object[] {
            messages[0].getTransportTypeName(), _clientGroup};
          throw new JMSSecurityException(JMSResources.getMessage(
            "10","5001",args));
        }
        else
        if (error == 46)
        {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10","2201",messages[0].getDestinationId()));
        }
        else
        {
          handleError(error);
        }
      }
    }
  }

  public String getBrokerName(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_GET_BROKER_NAME);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply == null || reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
    return reply.readUCS();
  }

  public String getTerritory(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_GET_TERRITORY);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply == null || reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
    return reply.readUCS();
  }

  /**
   * Unlike the other requests, this returns quietly when no reply arrives; only an error reply is
   * escalated.
   */
  public void sendKeepAlive(int sessionID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_NOP);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      return;
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * Opens a client session and returns the session id from the reply header. With acceptExisting,
   * the flags are a fixed reconnect set and the lifecycle, storage and ordering parameters are
   * left out. Otherwise the flags follow each boolean argument.
   */
  public int initializeSession(String clientName, boolean queue,
    boolean priorityOrdering, String clientGroup, String application,
    boolean guaranteed, boolean ackNonPersistent, boolean sharedState,
    int sharedStateOrdering, boolean reconnect, boolean acceptExisting)
    throws JMSException
  {
    int sessionID = 0;
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_INIT);
    protocol.setRequestID(reqID);
    int flags = 0;
    // Example: without acceptExisting, with priorityOrdering true and the other booleans false,
    // flags are 0x01 + 0x40 + 0x20000 + 0x40000 + 0x80000 + 0x08 = 0xE0049.
    if (acceptExisting)
      flags = INIT_AS_CLIENT + INIT_RECONNECT_CLIENT + INIT_LOCALE +
       INIT_RECONNECT_ACCEPT_SERVER_SIDE_OPTIONS;
    else
      flags = INIT_AS_CLIENT + INIT_REDELIVERY_COUNT_AUTOMATIC +
        INIT_LIFECYCLE + INIT_STORAGE_TYPE + INIT_LOCALE +
        (priorityOrdering ? INIT_PRIORITY_QUEUE : 0) +
        (ackNonPersistent ? INIT_VOLATILE_SEQUENCE_NUMBERS : 0) +
        (sharedState ? INIT_EVENT_ORDERING : 0) +
        (sharedState ? INIT_SHARED_QUEUE : 0) +
        (reconnect ? INIT_RECONNECT_CLIENT : 0);
    // The fields go in this order: major version, minor version, flags, broker name from _url,
    // client name, client group and application, followed by the optional strings, the locale and
    // possibly the ordering string. They carry no tags, only positions, so this order must be
    // kept.
    protocol.writeShort(VERSION_MAJOR);
    protocol.writeShort(VERSION_MINOR);
    protocol.writeInt(flags);
    protocol.writeUCS(_url.getBroker());
    protocol.writeUCS(clientName);
    protocol.writeUCS(clientGroup);
    protocol.writeUCS(application);
    if (!acceptExisting)
    {
      // guaranteed selects both the lifecycle and the storage string; the same pair is echoed in
      // the error 67 message below.
      protocol.writeUCS(guaranteed ? "ExplicitDestroy" : "DestroyOnDisconnect");
      protocol.writeUCS(guaranteed ? "Guaranteed" : "Volatile");
    }
    // The default JVM locale goes in POSIX form; both flag branches set INIT_LOCALE for it.
    protocol.writeUCS(getPosixFromLocale(Locale.getDefault()));
    // Written exactly when INIT_EVENT_ORDERING was set; sharedStateOrdering 0 means "None" and any
    // other value "Publisher".
    if (!acceptExisting && sharedState)
      protocol.writeUCS(sharedStateOrdering == 0 ? "None" : "Publisher");
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
    {
      int error = reply.getError();
      // Most cases pick a queue or a non-queue message id depending on queue, and all of them
      // report clientName.
      switch (error)
      {
        // Error 24 carries a string from the peer, which message 4005 reports.
        case 24:
          throw new JMSException(
            JMSResources.getMessage("10","4005",reply.readUCS()));
        // Message 4006 is used when _url names no broker, and 4007 when it does.
        case 45:
          if (_url.getBroker() == null)
            throw new JMSException(
              JMSResources.getMessage("10","4006",_url));
          throw new JMSException(
            JMSResources.getMessage("10","4007",_url));
        case 46:
        {
          if (queue)
            throw new InvalidDestinationException(
              JMSResources.getMessage("10","2201",clientName));
          throw new InvalidDestinationException(
            JMSResources.getMessage("10","2207",clientName));
        }
        case 47:
          throw new JMSException(
            JMSResources.getMessage("10","2219",clientGroup));
        case 64:
          throw new JMSSecurityException(
            JMSResources.getMessage("10","5003",clientGroup));
        // Error 67 names a conflicting setting. Two names are translated to this API's terms:
        // SharedQueue becomes SharedState and EnforcedEventOrder becomes SharedStateOrdering. Each
        // known name is paired with the value this call requested, and an unknown name is reported
        // with a null value.
        case 67:
        {
          String reason = reply.readUCS();
          String value = null;
          if ("ClientGroup".equals(reason))
          {
            value = clientGroup;
          }
          else
          if ("SharedQueue".equals(reason))
          {
            reason = "SharedState";
            value = Boolean.toString(sharedState);
          }
          else
          if ("EnforcedEventOrder".equals(reason))
          {
            reason = "SharedStateOrdering";
            value = sharedStateOrdering == 0 ? "None" : "Publisher";
          }
          else
          if ("ForcedReconnect".equals(reason))
          {
            value = "false";
          }
          else
          if ("RedeliveryCountMode".equals(reason))
          {
            value = "Automatic";
          }
          else
          if ("AckVolatile".equals(reason))
          {
            value = Boolean.toString(ackNonPersistent);
          }
          else
          if ("ClientLifeCycle".equals(reason))
          {
            value = guaranteed ? "ExplicitDestroy" : "DestroyOnDisconnect";
          }
          else
          if ("ClientStorage".equals(reason))
          {
            value = guaranteed ? "Guaranteed" : "Volatile";
          }
          else
          if ("PriorityOrdering".equals(reason))
          {
            value = Boolean.toString(priorityOrdering);
          }
          Object[] args = new Object[] {
            clientName,
            reason,
            value
          };
          if (queue)
            throw new InvalidDestinationException(
              JMSResources.getMessage("10","2205",args));
          throw new InvalidDestinationException(
            JMSResources.getMessage("10","2211",args));
        }
        case 72:
        {
          if (queue)
            throw new InvalidDestinationException(
              JMSResources.getMessage("10","2203",clientName));
          throw new InvalidDestinationException(
            JMSResources.getMessage("10","2209",clientName));
        }
        case 75:
        {
          if (queue)
            throw new InvalidDestinationException(
              JMSResources.getMessage("10","2204",clientName));
          throw new InvalidDestinationException(
            JMSResources.getMessage("10","2210",clientName));
        }
        case 104:
        {
          if (queue)
            throw new InvalidDestinationException(
              JMSResources.getMessage("10","2202",clientName));
          throw new InvalidDestinationException(
            JMSResources.getMessage("10","2208",clientName));
        }
        case 106:
        {
          if (queue)
            throw new InvalidDestinationException(
              JMSResources.getMessage("10","2206",clientName));
          throw new InvalidDestinationException(
            JMSResources.getMessage("10","2212",clientName));
        }
        default:
          handleError(error);
      }
    }
    else
    {
      sessionID = reply.getSessionID();
    }
    return sessionID;
  }

  /**
   * Opens the connection-level session. Lifecycle and storage are always "DestroyOnDisconnect" and
   * "Volatile", and keep-alive settings from WmJMSConfig are added when a timeout is configured.
   * On success, the client id and group from the reply are stored in _clientID and _clientGroup.
   */
  public int initializeConnection(String clientName, String clientGroup,
    String application, boolean sharedState, boolean reconnect)
    throws JMSException
  {
    int sessionID = 0;
    int reqID = nextRequestID();
    int keepAliveInterval = WmJMSConfig.getBrokerKeepAliveInterval();
    int keepAliveTimeout = WmJMSConfig.getBrokerKeepAliveTimeout();
    int keepAliveAttempts = WmJMSConfig.getBrokerKeepAliveAttempts();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_INIT);
    protocol.setRequestID(reqID);
    // INIT_RECONNECT_CLIENT is set only when a client name is also given.
    int flags = INIT_AS_CLIENT + INIT_LIFECYCLE + INIT_STORAGE_TYPE +
       INIT_LOCALE +
       (sharedState ? INIT_SHARED_QUEUE : 0) +
       ((reconnect && clientName != null) ? INIT_RECONNECT_CLIENT : 0) +
       ((keepAliveTimeout > 0) ? INIT_KEEP_ALIVE : 0);
    protocol.writeShort(VERSION_MAJOR);
    protocol.writeShort(VERSION_MINOR);
    protocol.writeInt(flags);
    protocol.writeUCS(_url.getBroker());
    protocol.writeUCS(clientName);
    protocol.writeUCS(clientGroup);
    protocol.writeUCS(application);
    protocol.writeUCS("DestroyOnDisconnect");
    protocol.writeUCS("Volatile");
    protocol.writeUCS(getPosixFromLocale(Locale.getDefault()));
    // Interval, timeout and attempts follow the locale, in that order, and only when
    // INIT_KEEP_ALIVE is set.
    if (keepAliveTimeout > 0)
    {
      // Example: a configured interval of 0, timeout of 30 and 3 attempts are sent as -1, 30 and
      // 3.
      protocol.writeInt(keepAliveInterval == 0 ? -1 : keepAliveInterval);
      protocol.writeInt(keepAliveTimeout);
      protocol.writeInt(keepAliveAttempts);
    }

    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
    {
      int error = reply.getError();
      // Handles the same error codes as initializeSession, but most become
      // InvalidClientIDException with 2000-series messages about clientName.
      switch (error)
      {
        case 24:
          throw new JMSException(
            JMSResources.getMessage("10","4005",reply.readUCS()));
        case 45:
          if (_url.getBroker() == null)
            throw new JMSException(
              JMSResources.getMessage("10","4006",_url));
          // Unlike initializeSession, message 4007 here gets the broker name instead of the whole
          // _url.
          throw new JMSException(
            JMSResources.getMessage("10","4007",_url.getBroker()));
        case 46:
          throw new InvalidClientIDException(
            JMSResources.getMessage("10","2004",clientName));
        case 47:
          throw new JMSException(
            JMSResources.getMessage("10","2219",clientGroup));
        case 64:
          throw new JMSSecurityException(
            JMSResources.getMessage("10","5003",clientGroup));
        // The reported values are fixed, except ClientGroup and SharedState, which come from the
        // arguments; EnforcedEventOrder reports "Publisher".
        case 67:
        {
          String reason = reply.readUCS();
          String value = null;
          if ("ClientGroup".equals(reason))
          {
            value = clientGroup;
          }
          else
          if ("SharedQueue".equals(reason))
          {
            reason = "SharedState";
            value = Boolean.toString(sharedState);
          }
          else
          if ("EnforcedEventOrder".equals(reason))
          {
            reason = "SharedStateOrdering";
            value = "Publisher";
          }
          else
          if ("ForcedReconnect".equals(reason))
          {
            value = Boolean.toString(false);
          }
          else
          if ("RedeliveryCountMode".equals(reason))
          {
            value = "Disabled";
          }
          else
          if ("AckVolatile".equals(reason))
          {
            value = Boolean.toString(false);
          }
          else
          if ("ClientLifeCycle".equals(reason))
          {
            value = "DestroyOnDisconnect";
          }
          else
          if ("ClientStorage".equals(reason))
          {
            value = "Volatile";
          }
          else
          if ("PriorityOrdering".equals(reason))
          {
            value = Boolean.toString(false);
          }
          Object[] args = new Object[] {
            clientName,
            reason,
            value
          };
          throw new InvalidClientIDException(
            JMSResources.getMessage("10","2005",args));
        }
        // Errors 72 and 104 both produce message 2002.
        case 72:
          throw new InvalidClientIDException(
            JMSResources.getMessage("10","2002",clientName));
        case 75:
          throw new InvalidClientIDException(
            JMSResources.getMessage("10","2003",clientName));
        case 104:
          throw new InvalidClientIDException(
            JMSResources.getMessage("10","2002",clientName));
        case 106:
          throw new InvalidClientIDException(
            JMSResources.getMessage("10","2001",clientName));
        default:
          handleError(error);
      }
    }
    else
    {
      sessionID = reply.getSessionID();
      // The client id and then the client group are read, in that order, from the reply
      // parameters.
      _clientID = reply.readUCS();
      _clientGroup = reply.readUCS();
      // Keeps only the part after the last '/', so "a/b/c" becomes "c". A lone '/' at position 0
      // is kept because index must be above 0, so "/x" stays "/x".
      int index = _clientID.lastIndexOf('/');
      if (index > 0)
        _clientID = _clientID.substring(index+1);
    }
    return sessionID;
  }

  /**
   * Sends client information as a serialised JMS message carrying a ClientType string property.
   * The frame has no parameters, only the message bytes after it.
   */
  public void setInfo(int sessionID, String clientType) throws JMSException
  {
    WmMessageImpl info = new WmMessageImpl();
    info.setTransportTypeName("JMS");
    info.setStringProperty("ClientType", clientType);
    byte[] infoBytes = info.getTransportData();
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SET_CLIENT_INFO);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // Without this, the header length would not cover the message bytes sent with the frame.
    protocol.addAdditionalBytes(infoBytes.length);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, infoBytes, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * The browse id comes from the reply's first int; endBrowse, setBrowseFilter and browse take it
   * back.
   */
  public int beginBrowse(int sessionID, String clientID) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_BEGIN_BROWSE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
    return reply.readInt();
  }

  public void endBrowse(int sessionID, String clientID, int browseID)
    throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_END_BROWSE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(browseID);
    protocol.writeUCS(clientID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * Parameters are the browse id, the client id, an event type count of 1, the type "*" and the
   * filter.
   */
  public void setBrowseFilter(int sessionID, String clientID, int browseID,
    String filter) throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SET_BROWSE_FILTER);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(browseID);
    protocol.writeUCS(clientID);
    protocol.writeInt(1); // 1 event type: *
    protocol.writeUCS("*");
    protocol.writeUCS(filter);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR)
      handleError(reply.getError());
  }

  /**
   * The reply's message is set only for event frames. An error 464 reply therefore reaches the
   * return and yields null.
   */
  public WmMessageImpl browse(int sessionID, String clientID, int browseID)
    throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_BROWSE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(browseID);
    protocol.writeUCS(clientID);
    protocol.writeInt(1); // only 1 request
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply == null)
      throw new JMSException(JMSResources.getMessage(
        "10","4001",_url));
    if (reply.getType() == COMMAND_ERROR && reply.getError() != 464)
      handleError(reply.getError());
    // error 464 is ignored
    return reply.getMessage();
  }

  /**
   * Sent in answer to the peer's keep-alive. Session and request ids are not set and no reply is
   * awaited.
   */
  public void sendKeepAliveResponse() throws JMSException
  {
  	BinaryProtocol protocol = new BinaryProtocol(COMMAND_ALIVE_REPLY);
  	sendWithNoReply(protocol);
  }

  /**
   * Any failure writing the compatibility sequence becomes message 4008 naming _url, and the
   * original exception is not linked to it.
   */
  public void connect(BrokerURL url) throws JMSException
  {
    super.connect(url);
    try
    {
      _link.send(COMPATIBILITY_SEQUENCE,0,COMPATIBILITY_SEQUENCE.length);
    }
    catch (Exception ex)
    {
      throw new JMSException(
        JMSResources.getMessage("10","4008",_url));
    }
  }

  /**
   * Repeats the compatibility write after the inherited reconnect, with the same 4008 mapping as
   * connect.
   */
  public void reconnect() throws JMSException
  {
    super.reconnect();
    try
    {
      _link.send(COMPATIBILITY_SEQUENCE,0,COMPATIBILITY_SEQUENCE.length);
    }
    catch (Exception ex)
    {
      throw new JMSException(
        JMSResources.getMessage("10","4008",_url));
    }
  }

  /**
   * Reads one token at start after skipping spaces. A bare token ends at the next space, while a
   * token opening with '{' runs to the first unescaped '}' with backslash escapes undone. Example:
   * "  {a\}b} c" yields "a}b" and "ab cd" yields "ab"; empty or all-space input yields "".
   */
  static String parseQuotedStringFromString(String st,int start)
  {
    int len = st.length();
    try
    {
      while (start<len && st.charAt(start) == ' ') start++;
      if (start >= len) return "";
      if (st.charAt(start) != '{')
      {
        int index = st.indexOf(' ',start);
        if (index == -1) return st.substring(start);
        return st.substring(start,index);
      }
      start++;
      StringBuffer new_st = new StringBuffer();
      while (start < len)
      {
        char c = st.charAt(start);
        // A backslash takes the next character literally, except that n and r become newline and
        // carriage return and u is kept as the two characters backslash-u.
        if (c == '\\')
        {
          start++;
          // A backslash as the last character makes charAt throw, which the catch below turns into
          // "".
          c = st.charAt(start);
          if (c == 'n')
          {
            new_st.append('\n');
          }
          else if (c == 'r')
          {
            new_st.append('\r');
          }
          else if (c == 'u')
          {
            new_st.append("\\u");
          }
          else
          {
            new_st.append(c);
          }
        }
        else if (c == '}')
          return new_st.toString();
        else
          new_st.append(c);
        start++;
      }
      // An opening brace without a closing one returns everything read so far.
      return new_st.toString();
    }
    catch (Exception ex)
    {
      return "";
    }
  }

  /**
   * Returns the index just past the token that parseQuotedStringFromString reads at the same
   * start. Example: "{a b} x" from 0 gives 5, and "ab cd" gives 2.
   */
  static int findQuotedStringEnd(String st,int start)
  {
    int len = st.length();
    try
    {
      while (start<len && st.charAt(start) == ' ') start++;
      if (start >= len) return start;
      if (st.charAt(start) != '{')
      {
        int index = st.indexOf(' ',start);
        if (index == -1) return len;
        return index;
      }
      start++;
      while (start < len)
      {
        char c = st.charAt(start);
        // A backslash skips the next character, so an escaped '}' does not end the token.
        if (c == '\\') start++;
        else if (c == '}') return start+1;
        start++;
      }
      return len;
    }
    catch (Exception ex)
    {
      return start;
    }
  }

  static void appendANSIString(StringBuffer buf,String st)
  {
    if (st == null || st.length() == 0) return;
    buf.append(toANSI(st));
  }

  /**
   * Writes st as one token in the form parseQuotedStringFromString reads. Null or empty becomes
   * "{}", and text without special characters is written bare. Anything else goes in braces with
   * backslash, '}', newline and carriage return escaped, so "a b}" becomes "{a b\}}".
   */
  static void appendANSIQuoted(StringBuffer buf,String st)
  {
    if (st == null || st.length() == 0)
    {
      buf.append("{}");
      return;
    }
    // The chain only asks whether any of space, '{', '}', backslash, newline or carriage return
    // occurs; the index itself is not used afterwards.
    int index = st.indexOf(' ');
    if (index == -1) index = st.indexOf('{');
    if (index == -1) index = st.indexOf('}');
    if (index == -1) index = st.indexOf('\\');
    if (index == -1) index = st.indexOf('\n');
    if (index == -1) index = st.indexOf('\r');
    if (index == -1)
    {
      buf.append(toANSI(st));
      return;
    }


    buf.append("{");
    int len = st.length();
    StringBuffer tmp = new StringBuffer(len);
    for (int i = 0; i < len; i++)
    {
      char c = st.charAt(i);
      // '{' needs no escape inside braces, because the parser looks only for '}' and backslash.
      if (c == '\\' || c == '}')
      {
        tmp.append('\\').append(c);
      }
      else if (c == '\n')
      {
        tmp.append("\\n");
      }
      else if (c == '\r')
      {
        tmp.append("\\r");
      }
      else if (c == '\0')
      {
        // A NUL character ends the copied text, and anything after it is dropped.
        break;
      }
      else
      {
        tmp.append(c);
      }
    }
    buf.append(toANSI(tmp.toString())).append("}");
  }

  private static int getANSILength(char[] c)
  {
    int n = 0;
    for (int i = 0; i < c.length; i++)
      if (((short)c[i] & 0xFF00) != 0)
        n += 6;
      else if (c[i] == '\\' && i + 1 < c.length && c[i + 1] == 'u')
      {
        n += 4;
        i++;
      }
      else
        n++;
    return n;
  }

  private static final char[] hex_chars =
    { '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  private static char[] toANSI(String s)
  {
    char[] c = s.toCharArray();
    int len = getANSILength(c);
    // Every escape is longer than its input, so an equal length means nothing needs escaping and
    // the input array is returned unchanged.
    if (len == c.length)
      return c;

    char[] data = new char[len];
    int index = 0;
    for (int i = 0; i < c.length; i++)
    {
      // The short cast keeps all 16 bits. A char such as U+8000 becomes negative, but each shift
      // is masked with 0xF, so sign extension cannot change the digits.
      short v = (short)c[i];
      if ((v & 0xFF00) != 0)
      {
        data[index] = '\\';
        data[index + 1] = 'u';
        data[index + 2] = hex_chars[(v >> 12) & 0xF];
        data[index + 3] = hex_chars[(v >> 8) & 0xF];
        data[index + 4] = hex_chars[(v >> 4) & 0xF];
        data[index + 5] = hex_chars[v & 0xF];
        index += 6;
      }
      else if (c[i] == '\\' && i + 1 < c.length && c[i + 1] == 'u')
      {
        // Both input chars are consumed, matching the 4 that getANSILength counted for the pair.
        data[index] = '\\';
        data[index + 1] = 'u';
        data[index + 2] = '\\';
        data[index + 3] = 'u';
        index += 4;
        i++;
      }
      else
      {
        data[index] = c[i];
        index++;
      }
    }
    return data;
  }
  
  /**
   * Parses a list whose first token is the number of names that follow, so "2 a b" gives a and b.
   * A missing or non-numeric count, too few names or extra tokens all raise message 4004.
   */
  protected String[] parseNameList(String nameList) throws JMSException
  {
    StringTokenizer tokenizer = new StringTokenizer(nameList);
	int count;
	try
	{
	  // NumberFormatException for a bad number and NoSuchElementException for empty input are both
	  // RuntimeExceptions, so one catch covers both.
	  count = Integer.parseInt(tokenizer.nextToken());
	}
	catch (RuntimeException ex)
	{
	  throw new JMSException(JMSResources.getMessage("10","4004"));
	}
	// countTokens counts only the tokens after the count, so "3 a b" fails here, and a negative
	// count fails too.
	if (count < 0 || count > tokenizer.countTokens())
	  throw new JMSException(JMSResources.getMessage("10","4004"));
	String[] names = new String[count];
	for (int i=0; i<count; i++)
	{
	  try
	  {
	  	names[i] = tokenizer.nextToken();
	  }
	  catch (NoSuchElementException ex)
	  {
	  	throw new JMSException(JMSResources.getMessage("10","4004"));
	  }
	}
	// Extra tokens are rejected as well, so "1 a b" fails.
	if (tokenizer.hasMoreTokens())
	  throw new JMSException(JMSResources.getMessage("10","4004"));
  	return names;
  }

  /**
   * Serves both directions. Built from a command, it writes an outgoing frame whose header fields
   * are patched in place, with the length and parameter count filled in by getBytes. Built from
   * received bytes, it parses the header and keeps either an event message or a stream over the
   * remaining parameters, which the read methods consume in order.
   */
  public class BinaryProtocol implements Request, Reply
  {
    private int _sessionID;

    private int _requestID;

    private int _command;

    /**
     * For outgoing frames this counts each written parameter; for incoming ones it holds the value
     * read from the header.
     */
    private int _numParameters;

    private int _flags;

    private int _error;

    /**
     * Set only for event frames; it stays null if building the message fails.
     */
    private WmMessageImpl _message;

    private int _messageCount;

    /**
     * For an outgoing frame this holds the whole frame from the magic number on. For a reply it
     * holds only the parameter bytes and stays null when there are none.
     */
    private BrokerStream _stream;

    /**
     * Bytes sent after this frame's own bytes; they count toward the header length but are not
     * stored in _stream.
     */
    private int _additionalBytes;

    /**
     * Writes the magic number and puts the command at offset 20, then moves the write position
     * past the header so that parameters follow it. Session id, request id and flags are patched
     * later by position.
     */
    public BinaryProtocol(int command)
    {
      _command = command;
      _stream = new BrokerStream(256);
      _stream.startWriting();
      _stream.writeLong(MAGIC); // magic number
      _stream.writeShortAt(_command, 20);
      _stream.skipWrite(24);
    }
    
    /**
     * Parses one received frame of len bytes at off. After magic and length, the header holds
     * session id, request id, command, parameter count and flags, followed by 6 skipped bytes.
     */
    public BinaryProtocol(byte[] b, int off, int len) throws JMSException
    {
      BrokerStream stream = BrokerStream.wrap(b, off, len);
      try
      {
        stream.skipRead(12); // skip magic & length
        _sessionID = stream.readInt();
        _requestID = stream.readInt();
        _command = stream.readShort();
        _numParameters = stream.readShort();
        _flags = stream.readShort();
        stream.skipRead(6);
        // Event bodies hold message size, message count, sequence number, 4 skipped bytes, a
        // delivery count, the subscription ids and then the message bytes.
        if (_command == COMMAND_EVENT)
        {
          // handle event message
          int messageSize = stream.readInt();
          _messageCount = stream.readInt();
          long sequenceNumber = stream.readLong();
          stream.skipRead(4);
          // The stored count is raised by one and clamped to at least 1: a stored 0 gives 1, 2
          // gives 3, and -5 gives -4, which is clamped to 1.
          int deliveryCount = stream.readInt() + 1;
          if (deliveryCount < 1)
            deliveryCount = 1;
          int numsubids = stream.readInt();
          // Each id takes 4 bytes, so a count above the remaining bytes divided by 4 cannot fit
          // and is rejected before the array is allocated; with 20 bytes left, at most 5 ids are
          // allowed.
          if (numsubids < 0 || numsubids > stream.available() / 4)
            throw new IOException("invalid subscription count");
          int[] subIDs = new int[numsubids];
          for (int i = 0; i < numsubids; i++)
            subIDs[i] = stream.readInt();
          try
          {
            // The message is built straight from the stream's backing array at the current read
            // position; the messageSize bytes starting there form the body.
            _message = createMessage(
              stream._data, stream._pos, messageSize, deliveryCount,
              sequenceNumber, subIDs);              
          }
          catch (JMSException ex)
          {
            // A message that cannot be built is only logged; the frame is still consumed and
            // _message stays null.
            Log.error(6,
              "Unable to instantiate message.",ex);
          }
          stream.skipRead(messageSize); // skip the message itself
        }
        else
        {
          if (_command == COMMAND_ERROR)
            _error = stream.readInt();
          // The remaining bytes are copied into a new array owned by this reply, so reading them
          // does not depend on _buffer, which dispatch compacts afterwards.
          int available = stream.available();
          if (available > 0)
          {
            byte[] parameters = new byte[available];
            stream.read(parameters);
            _stream = new BrokerStream(parameters, 0, available);
          }
        }
      }
      catch (IOException ex)
      {
        // Any read past the end of the frame becomes message 4000 carrying the frame stream's
        // text, with the IOException linked.
        JMSException jmsEx = new JMSException(JMSResources.getMessage(
          "10","4000",stream.toString()));
        jmsEx.setLinkedException(ex);
        throw jmsEx;
      }
      if (BinaryProtocolHandler.this._isLoggable)
        Log.debug(6,"Reply: " + this);
    }

    public void setError(int error)
    {
      _error = error;
    }

    public int getError()
    {
      return _error;
    }

    public WmMessageImpl getMessage()
    {
      return _message;
    }

    public final int getType()
    {
      return _command;
    }

    /**
     * The id is also written into the header at offset 12, so this call may come before or after
     * the parameter writes.
     */
    public final void setSessionID(int sessionID)
    {
      _sessionID = sessionID;
      _stream.writeIntAt(_sessionID, 12);
    }

    public final int getSessionID()
    {
      return _sessionID;
    }

    public final void setRequestID(int requestID)
    {
      _requestID = requestID;
      _stream.writeIntAt(_requestID, 16);
    }

    public final int getRequestID()
    {
      return _requestID;
    }

    public final int getNumParameters()
    {
      return _numParameters;
    }

    /**
     * Written at offset 24; it replaces any earlier flags instead of combining with them.
     */
    public final void setFlags(int flags)
    {
      _flags = flags;
      _stream.writeShortAt(_flags, 24);
    }

    public final int getFlags()
    {
      return _flags;
    }

    /**
     * Every write counts as one parameter whatever its size, so a short, a long and a string each
     * raise the count by one.
     */
    public final void writeShort(int v)
    {
      _stream.writeShort(v);
      _numParameters++;
    }

    public final void writeInt(int v)
    {
      _stream.writeInt(v);
      _numParameters++;
    }

    public final void writeLong(long v)
    {
      _stream.writeLong(v);
      _numParameters++;
    }

    public final void writeUCS(String str)
    {
      _stream.writeUCS(str);
      _numParameters++;
    }

    /**
     * Each read wrapper turns running out of parameter data into message 4004; values must be read
     * in the order the peer wrote them.
     */
    public final short readShort() throws JMSException
    {
      try
      {
        return _stream.readShort();
      }
      catch (IOException ex)
      {
        throw new JMSException(
          JMSResources.getMessage("10","4004"));
      }
    }

    public final int readInt() throws JMSException
    {
      try
      {
        return _stream.readInt();
      }
      catch (IOException ex)
      {
        throw new JMSException(
          JMSResources.getMessage("10","4004"));
      }
    }

    public final long readLong() throws JMSException
    {
      try
      {
        return _stream.readLong();
      }
      catch (IOException ex)
      {
        throw new JMSException(
          JMSResources.getMessage("10","4004"));
      }
    }

    public final String readUCS() throws JMSException
    {
      try
      {
        return _stream.readUCS();
      }
      catch (IOException ex)
      {
        throw new JMSException(
          JMSResources.getMessage("10","4004"));
      }
    }

    /**
     * Reads a count and bounds it by the remaining bytes divided by minEntrySize, so a corrupt
     * count fails before any array of that size is made; negative counts fail too.
     */
    private int readCount(int minEntrySize) throws JMSException
    {
      try
      {
        int count = _stream.readInt();
        if (count < 0 || count > _stream.available() / minEntrySize)
          throw new IOException("invalid count");
        return count;
      }
      catch (IOException ex)
      {
        throw new JMSException(
          JMSResources.getMessage("10","4004"));
      }
    }

    /**
     * Finalises the frame. The length at offset 8 is the stream length plus _additionalBytes, and
     * the parameter count goes to offset 22. It must run after the last write and after
     * addAdditionalBytes, and the copy covers only the bytes used.
     */
    public final byte[] getBytes()
    {
      _stream.writeIntAt(_stream.getLength() + _additionalBytes, 8);
      _stream.writeShortAt(_numParameters, 22);
      int len = _stream.getLength();
      byte[] result = new byte[len];
      System.arraycopy(_stream.getData(), 0, result, 0, len);
      return result;
    }

    /**
     * Replaces any earlier value rather than adding to it.
     */
    public void addAdditionalBytes(int additionalBytes)
    {
      _additionalBytes = additionalBytes;
    }

    public BrokerStream getStream()
    {
      return _stream;
    }
    
    public int getMessageCount()
    {
      return _messageCount;
    }

    /**
     * Used for the debug log of each parsed reply; the error code is shown only for error frames.
     */
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("sessID=" + _sessionID);
      buf.append(" reqID=" + _requestID);
      buf.append(" command=" + _command);
      buf.append(" numParms=" + _numParameters);
      buf.append(" flags=" + _flags);
      if (_command == COMMAND_ERROR)
        buf.append(" error=" + _error);
      return buf.toString();
    }
  }
}
