package com.talrero.jms.protocol;

import com.talrero.jms.Version;
import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.marshal.impl.WmBrokerEventWrapperImpl;
import com.talrero.jms.protocol.link.LinkSsl;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.util.Base64;
import com.talrero.jms.util.SSLInfo;

import java.io.IOException;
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
 * State specific to this handler is the negotiated protocol index _currentVersion and the access
 * label hint. Both are written during the handshake and read by later requests on the same
 * instance.
 */
public class BinaryProtocolHandler extends ProtocolHandler {
  /**
   * Every outgoing and incoming frame begins with this 8-byte value. When dispatch does not find
   * it, it accepts only the textual compatibility error and otherwise treats the stream as
   * corrupt.
   */
  private static final long MAGIC = -81686022216368401L;

  /**
   * Command codes are stored as a short at header offset 20. Replies come back as COMMAND_RESULT,
   * COMMAND_ERROR or COMMAND_EVENT, and callers tell them apart through getType.
   */
  private static final int // commands
    COMMAND_INIT          = 1,
    COMMAND_RESULT        = 2,
    COMMAND_ERROR         = 3,
    COMMAND_NOP           = 4,
    COMMAND_EVENT         = 5,
    COMMAND_ALIVE         = 6,
    COMMAND_ALIVE_REPLY   = 7,
    
    COMMAND_PUBLISH       = 16,
    COMMAND_RECEIVE       = 17,
    COMMAND_CANCEL_RECEIVE= 18,
    COMMAND_SET_FILTER    = 19,
    
    COMMAND_ACK           = 32,
    COMMAND_NACK          = 33,
    COMMAND_PREACK        = 34,
  
    COMMAND_SUBSCRIBE     = 48,
    COMMAND_UNSUBSCRIBE   = 49,
    COMMAND_CAN_SUBSCRIBE = 50,
    COMMAND_CAN_PUBLISH   = 51,
    COMMAND_SUBSCRIPTIONS = 52,
    
    COMMAND_START_TRANSACTION = 64,
    COMMAND_SET_TRANSACTION_ID = 65,
    COMMAND_END_TRANSACTION = 66,
    COMMAND_PREPARE_TRANSACTION = 67,
    COMMAND_FINISH_TRANSACTION = 68,
    COMMAND_RECOVER_TRANSACTION = 69,
    COMMAND_FORGET_TRANSACTION = 70,
    COMMAND_SET_TRANSACTION_TIMEOUT = 71,
    
    COMMAND_GET_BROKER_NAME = 128,
    COMMAND_GET_QUEUE_LENGTH = 129,
    COMMAND_CLEAR_QUEUE = 130,
    COMMAND_GET_UNIQUE_ID = 131,
    COMMAND_GET_CLIENT_STATS = 132,
    COMMAND_SET_CLIENT_INFO = 133,
    COMMAND_SET_SESSION_INFO = 134,
    COMMAND_GET_TERRITORY = 135,
    COMMAND_GET_ACCESS_LABEL = 136,
    COMMAND_REQUEST_ACCESS_LABEL = 137,

    COMMAND_BEGIN_BROWSE = 144,
    COMMAND_SET_BROWSE_FILTER = 145,
    COMMAND_BROWSE = 146,
    COMMAND_END_BROWSE = 147,
    COMMAND_GET_PUBLISH_PROCESSING_STATE = 148,
    
    COMMAND_DISCONNECT    = 254,
    COMMAND_DESTROY       = 255;

  /**
   * Written into the header flags short at offset 24 by setFlags. COMMAND_NO_REPLY is set whenever
   * a request is sent through sendWithNoReply.
   */
  private static final int // result command flags
    COMMAND_NO_REPLY = 1,
    COMMAND_ERROR_REPLY_ONLY = 2;

  /**
   * Bits OR-ed into the flags int of an init request. Several optional bits also decide whether a
   * matching field is appended to the init payload. Setting a bit without writing its field, or
   * reordering the conditional writes, therefore changes the payload layout.
   */
  private static final int // init flags
    INIT_AS_CLIENT = 1,
    INIT_RECONNECT_CLIENT = 2,
    INIT_SHARED_QUEUE = 4,
    INIT_PRIORITY_QUEUE = 8,
    INIT_FORCED_RECONNECT = 16,
    INIT_VOLATILE_SEQUENCE_NUMBERS = 32,
    INIT_REDELIVERY_COUNT_AUTOMATIC = 64,
    INIT_REDELIVERY_COUNT_MANUAL = 128,
    INIT_RECONNECT_ACCEPT_SERVER_SIDE_OPTIONS = 256,
    INIT_ACCESS_LABEL_HINT = 0x10000,
    INIT_LIFECYCLE = 0x20000,
    INIT_STORAGE_TYPE = 0x40000,
    INIT_LOCALE = 0x80000,
    INIT_KEEP_ALIVE = 0x100000,
    INIT_EVENT_ORDERING = 0x200000,
    INIT_ACCESS_LABEL_AUTOMATIC = 0x400000,
    INIT_BASIC_AUTH = 0x800000,
    INIT_CLIENT_IDENTIFICATION_ID = 0x1000000;

  private static final int // deliver flags
    DELIVER_RETURN_ERRORS = 1;

  private static final int // receive flags
    RECEIVE_SYNCHRONOUS = 1;

  /**
   * The acknowledge mode is the first int of an ACK request, and receive writes it after the
   * synchronous flag.
   */
  private static final int // acknowledge type
    ACKNOWLEDGE_NONE = 0,
    ACKNOWLEDGE_THROUGH = 1,
    ACKNOWLEDGE_SELECTIVE = 2,
    ACKNOWLEDGE_AUTO = 4;
    
  /**
   * preAcknowledge writes PRE_ACKNOWLEDGE_CONFIRMED into the header flags.
   */
  private static final int // preacknowledge type
    PRE_ACKNOWLEDGE_TENTATIVE = 0,
    PRE_ACKNOWLEDGE_CONFIRMED = 1;
    
  /**
   * Tells the broker whether the transaction is identified by the external string or by the
   * internal long that follows in the payload.
   */
  private static final int // external id usage
    TX_USE_EXTERNAL_ID = 1,
    TX_DO_NOT_USE_EXTERNAL_ID = 0;

  /**
   * Action int written first in END_TRANSACTION and second in FINISH_TRANSACTION.
   */
  private static final int // tx state change action
    TX_STATE_ACTION_COMMIT = 1,
    TX_STATE_ACTION_ABORT = 2;
    
  /**
   * Written by the external-id startTransaction; the timeout-only overload writes 0, which sets
   * neither bit.
   */
  private static final int // tx state change flags
    TX_MUST_NOT_EXIST = 1,
    TX_MUST_EXIST = 2;

  /**
   * Raw bytes written to the link right after connect and reconnect, before any framed request is
   * sent.
   */
  private static final byte[] COMPATIBILITY_SEQUENCE = {
    (byte)'i',(byte)'n',(byte)'i',(byte)'t',(byte)' ',
    (byte)'B',(byte)'.',(byte)'B',(byte)' ',
    (byte)'1', '\n', (byte)0 };

  /**
   * Prefix that dispatch looks for at the start of _buffer when the magic number is absent. The
   * characters after it, up to a newline, are logged as the broker's supported versions and
   * forwarded in a synthetic error reply.
   */
  private static final String COMPATIBILITY_ERROR = "error 0 1 24";

  // Versions of the binary protocol, oldest first; 10.5 carries the client license
  protected static final String[] SUPPORTED_VERSIONS = { "7.0", "8.2", "9.0", "10.5" };
  /**
   * Indexes into SUPPORTED_VERSIONS that are compared with _currentVersion. For example, recover
   * sends the last retrieved id only when _currentVersion >= VERSION_82.
   */
  public static final int VERSION_70 = 0;
  public static final int VERSION_82 = 1;
  public static final int VERSION_90 = 2;
  public static final int VERSION_105 = 3;

  /**
   * Starts at the newest entry, index 3 ("10.5"), and is changed only by initializeConnection,
   * which decrements it on a wrong-version error. It is never reset, so later handshakes and
   * version checks on this instance use the downgraded value.
   */
  protected int _currentVersion = (SUPPORTED_VERSIONS.length-1);

  /**
   * Set by initializeConnection from its argument. When it is non-null, both init methods set
   * INIT_ACCESS_LABEL_HINT, write the hint into the payload and afterwards request an access
   * label.
   */
  private String _accessLabelHint;

  /**
   * Passes a null connection to ProtocolHandler. initializeConnection calls
   * _connection.getFactory(), so it relies on the connection passed to the other constructor.
   */
  public BinaryProtocolHandler( SSLInfo sslInfo ) throws JMSException {
    super(null, sslInfo);
  }

  public BinaryProtocolHandler(WmConnectionImpl connection, SSLInfo sslinfo) throws JMSException
  {
    super(connection, sslinfo);
  }

  /**
   * Reads what the link has delivered into _buffer and splits it into frames. Each frame is 8
   * bytes of magic, a 4-byte total length that includes the header, and then the body. bufferPtr
   * marks the start of the first frame not yet dispatched. Example: 300 buffered bytes hold a
   * complete 200-byte frame and the first 100 bytes of a 150-byte frame. The first frame is
   * dispatched, bufferPtr becomes 200, and the 100-byte tail is moved to the front to wait for the
   * rest.
   */
  protected void dispatch() throws IOException, JMSException {
    read();

    int bufferPtr = 0;
    BrokerStream stream = BrokerStream.wrap(_buffer,0,_bufferPos);

    // Reading the magic and the length needs more than 12 bytes; with 12 or fewer the method waits
    // for the next read.
    while (stream.available() > 12) {
      // check magic number
      long magic = stream.readLong();
      if (magic!=MAGIC) {
        // currently the only valid string that can come here
        if (!COMPATIBILITY_ERROR.equals(new String(_buffer,0,COMPATIBILITY_ERROR.length()))) {
          Log.error(6, "magic number not found", stream);
          throw new IOException(JMSResources.getMessage("10","2223"));
        }

        // Collects the characters after the prefix, stopping at a newline or at the end of the
        // buffered data.
        StringBuffer replyString = new StringBuffer();
        for(int i = COMPATIBILITY_ERROR.length(); i < _bufferPos && _buffer[i] != '\n'; i++)
          replyString.append((char)_buffer[i]);

        if (_isLoggable)
          Log.debug(6, 
            "Binary protocol not supported. Supported versions: " +
            replyString.toString());
        // Builds an error reply with session 0, request 1 and error 24 that carries the version
        // text. The pending handshake receives it like any broker reply. The loop then stops
        // without advancing bufferPtr.
        BinaryProtocol reply = new BinaryProtocol(COMMAND_ERROR);
        reply.setSessionID(0);
        reply.setRequestID(1);
        reply.setError(24);
        reply.writeUCS(replyString.toString());
        dispatchReply(reply);
        break;
      }

      // read message length
      int length = stream.readInt();
      // An incomplete frame is not consumed. bufferPtr stays at its start, so the compaction below
      // keeps it for the next call.
      if (bufferPtr+length>_bufferPos) break;

      // dispatch
      BinaryProtocol reply = new BinaryProtocol(_buffer, bufferPtr, length);
      bufferPtr+=length;
      
      dispatchReply(reply);
      // The stream has already read the 12 bytes of magic and length. Skipping length-12 bytes
      // therefore lands on the magic of the next frame.
      if (stream.available()<length-12) break;
      stream.skipRead(length-12);
    }

    // if there still is something left in the buffer
    // move it to the head
    if (bufferPtr>0) {
      // Moves the unconsumed tail to index 0 and shrinks _bufferPos accordingly, so the next read
      // appends after it and frame offsets restart at 0.
      System.arraycopy(_buffer, bufferPtr, _buffer, 0, _bufferPos-bufferPtr);
      _bufferPos-=bufferPtr;
    }
  }

  /**
   * Builds a local error-type reply with error code 1 that is never sent to the broker. No session
   * or request id is set on it.
   */
  public Reply getReconnectReply() {
    BinaryProtocol reply = new BinaryProtocol(COMMAND_ERROR);
    reply.setError(1);
    return reply;
  }

  /**
   * Follows the pattern used by most request methods. It takes a fresh request id and stamps it
   * with the session id into the header, appends any parameters, and blocks in sendWithReply for
   * the reply with that id. If no reply arrives it throws 4001; error codes go to handleError.
   * Here the result is the single UCS string in the reply.
   */
  public String getUniqueID(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_GET_UNIQUE_ID);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
    

    return reply.readUCS();
  }

  public long startTransaction(int sessionID) throws JMSException {
    // Delegates with a timeout of 0, which is written to the broker unchanged.
    return startTransaction(sessionID, 0);
  }
  
  /** starts a transaction with a timeout
  */
  public long startTransaction(int sessionID, int timeout) throws JMSException {
    // Parameters are a null external id, 0 as the state flags and the timeout. The reply's first
    // long is the transaction id. Unlike the external-id overload, this one does not reset the
    // completed marker.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_START_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeUCS(null); // no external id
    protocol.writeInt(0);
    protocol.writeInt(timeout);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
      
    return reply.readLong();
  }

  /** starts transaction with external id
  */
  public long startTransaction(int sessionID, String externalID,
    int timeout, boolean join) throws JMSException {
    // join selects TX_MUST_EXIST; otherwise TX_MUST_NOT_EXIST is sent. The timeout follows the
    // flag.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_START_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeUCS(externalID);
    protocol.writeInt(join ? TX_MUST_EXIST : TX_MUST_NOT_EXIST);
    protocol.writeInt(timeout);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
      
    // Reset to false only after the reply has been received and checked. The commit, rollback,
    // prepare and endTransaction methods set it back to true.
    setTransactionCompleted(false);
    
    return reply.readLong();
  }

  /** set transaction ID to be used when committing or aborting transaction
  */
  public void setTransactionID(int sessionID, long transactionID, String externalID) throws JMSException {
    // Binds an internal long id to an external string id in one request: the long is written
    // first, then the UCS string.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SET_TRANSACTION_ID);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeLong(transactionID);
    protocol.writeUCS(externalID);
    BinaryProtocol reply= 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }
                  

  public void endTransaction(int sessionID, long transactionID,
    boolean commit) throws JMSException {
    // once a commit or rollback is issued can't do another
    setTransactionCompleted(true);

    // The completed marker above is set before anything is sent, so a failed send still leaves the
    // transaction marked completed. The payload is the action, the TX_USE_EXTERNAL_ID value, then
    // the long transaction id.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_END_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(commit ?
      TX_STATE_ACTION_COMMIT : TX_STATE_ACTION_ABORT);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeLong(transactionID);

    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  public void commit(int sessionID, long transactionID) throws JMSException {
    // once a commit or rollback is issued can't do another
    setTransactionCompleted(true);
    // FINISH_TRANSACTION layout shared by commit and rollback: an id-kind int, an action int, the
    // value 1, then the long id or the UCS external id as the first int selects. Here the internal
    // long id is used.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_FINISH_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_DO_NOT_USE_EXTERNAL_ID);
    protocol.writeInt(TX_STATE_ACTION_COMMIT);
    protocol.writeInt(1);
    protocol.writeLong(transactionID);

    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  /** commit transaction using external ID
  */
  public void commit(int sessionID, String externalID) throws JMSException {
    // once a commit or rollback is issued can't do another
    setTransactionCompleted(true);

    // Same layout, but with TX_USE_EXTERNAL_ID and the external id string as the last parameter.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_FINISH_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeInt(TX_STATE_ACTION_COMMIT);
    protocol.writeInt(1);
    protocol.writeUCS(externalID);

    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  public void rollback(int sessionID, long transactionID) throws JMSException {
    // once a commit or rollback is issued can't do another
    setTransactionCompleted(true);

    // Differs from the internal-id commit only in the action int, TX_STATE_ACTION_ABORT.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_FINISH_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_DO_NOT_USE_EXTERNAL_ID);
    protocol.writeInt(TX_STATE_ACTION_ABORT);
    protocol.writeInt(1);
    protocol.writeLong(transactionID);

    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  /** roll back transaction using external ID
  */
  public void rollback(int sessionID, String externalID) throws JMSException {
    // once a commit or rollback is issued can't do another
    setTransactionCompleted(true);

    // Abort by external id: the same four parameters as the external commit, with the abort
    // action.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_FINISH_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeInt(TX_STATE_ACTION_ABORT);
    protocol.writeInt(1);
    protocol.writeUCS(externalID);

    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  /**
  * @param sessionID .
  * @param flags not used
  * @param lastRetrivedTxId the last transaction ID retrived by a previous call to recover
  * @return String[] with the external IDs in the first half and the transaction IDs in the second half
  * @exception  JMSException .
  */
  public String[] recover(int sessionID, int flags, long lastRetrivedTxId)
    throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_RECOVER_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // Below VERSION_82 the request has no parameters at all, so lastRetrivedTxId is ignored for
    // older brokers.
    if (_currentVersion >= VERSION_82)
    {
        protocol.writeLong(lastRetrivedTxId);//version 8.2 or above have
                                             //this extra parameter
    }
    BinaryProtocol reply =
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }

    // Each entry in the reply is a long followed by a UCS string, so the count is bounded at 8
    // bytes per entry. External ids fill indexes 0..num-1 and the decimal transaction ids fill
    // num..2num-1. For example, num=2 gives [ext0, ext1, "id0", "id1"].
    int num = reply.readCount(8);
    String[] transactionIDs = new String[num*2];
    
    for(int i=0;i<num;i++) {
        long temp = reply.readLong();
        transactionIDs[num + i] = Long.toString(temp);
        transactionIDs[i] = reply.readUCS();
    }
    return transactionIDs;
  }

  /**
  * forget transaction
  * @param sessionID .
  * @param externalID The External Transaction ID to forget.
  * @exception  JMSException .
  */
  public void forget(int sessionID, String externalID) throws JMSException {
    // The payload is TX_USE_EXTERNAL_ID, the value 1, then the external id string.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_FORGET_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeInt(1);
    protocol.writeUCS(externalID);

    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }    
  }

  /**
  * Set the timeout of an existing transaction
  * @param sessionID .
  * @param transactionID the transactionID
  * @param timeoutInSeconds timeout in seconds
  * @exception JMSException .
  */
  public void setTransactionTimeout(int sessionID, long transactionID, int timeoutInSeconds)
    throws JMSException
  {
    // Returns silently when the negotiated version is below 8.2, so the caller gets no error even
    // though no timeout is set.
    if (_currentVersion < VERSION_82)
        return;

    int reqID = nextRequestID();

    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SET_TRANSACTION_TIMEOUT);

    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeLong(transactionID);
    protocol.writeInt(timeoutInSeconds);

    BinaryProtocol reply =
      (BinaryProtocol)sendWithReply(protocol, reqID);

    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");

    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  public void prepare(int sessionID, String externalID)
    throws JMSException
  {
    // once a commit or rollback is issued can't do another
    this.setTransactionCompleted(true);

    // Prepare also sets the completed marker before sending. Its parameters mirror forget: the id
    // kind, the value 1, then the external id.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_PREPARE_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_USE_EXTERNAL_ID);
    protocol.writeInt(1);
    protocol.writeUCS(externalID);

    BinaryProtocol reply =
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  public void prepare(int sessionID, long internalID)
    throws JMSException
  {
    // once a commit or rollback is issued can't do another
    this.setTransactionCompleted(true);

    // Prepare by internal id: TX_DO_NOT_USE_EXTERNAL_ID, the value 1, then the long id.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_PREPARE_TRANSACTION);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(TX_DO_NOT_USE_EXTERNAL_ID);
    protocol.writeInt(1);
    protocol.writeLong(internalID);

    BinaryProtocol reply =
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  public long getQueueLength(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_GET_QUEUE_LENGTH);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    // The exception for a missing reply is built here without the 4001 error-code argument; the
    // length is the reply's first long.
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
      
    return reply.readLong();
  }

  public void clearQueue(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_CLEAR_QUEUE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  /*
  * notifies the broker of a message receive request. A positive sequence
  * number is acknowledged through, zero requests automatic acknowledgement.
  */
  public Notification receive(int sessionID, long transactionID, int max, long seqNum, boolean synchronous,
    ReplyCb cb) throws JMSException {
    // The payload is max, the transaction id, the synchronous flag, the ack mode and, optionally,
    // the sequence number. For example, seqNum 42 sends ACKNOWLEDGE_THROUGH followed by 42; seqNum
    // 0 sends ACKNOWLEDGE_AUTO alone; seqNum -1 sends ACKNOWLEDGE_NONE alone.
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_RECEIVE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeInt(max);
    protocol.writeLong(transactionID);
    protocol.writeInt(synchronous?RECEIVE_SYNCHRONOUS:0);
    // sending the sequenceNumber
    if(seqNum > 0)
    {
      protocol.writeInt(ACKNOWLEDGE_THROUGH);
      protocol.writeLong(seqNum);
    }
    else if(seqNum == 0)
    {
      protocol.writeInt(ACKNOWLEDGE_AUTO);
    }
    else
    {
      protocol.writeInt(ACKNOWLEDGE_NONE);
    }

    try {
      // Does not block for a reply here: reqID and cb go to sendWithCb. Its JMSException is logged
      // when logging is enabled and then rethrown unchanged.
      return sendWithCb(protocol, reqID, cb);
    }
    catch(JMSException jmse) {
      if (_isLoggable) {
        Log.logApi("BinaryProtocolHandler.receice()>> Error while receiving...JMSErrorCode:"+jmse.getErrorCode());
      }
      throw jmse;
    }
  }

  /**
  * cancels a pending asynchronous receive request.
  * @param pendingRequestID request ID of the receive to be canceled.
  * @exception  JMSException .
  */
  public void cancelReceive(int sessionID, int pendingRequestID)
    throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_CANCEL_RECEIVE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // The id written is the request id of the earlier receive. Afterwards only the absence of a
    // reply raises an exception; an error reply is not inspected.
    protocol.writeInt(pendingRequestID);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
  }

  /**
  * acknowledge all messages through the given sequence number.
  * Waits for the broker's reply only when sync is set.
  */
  public void acknowledgeThrough(int sessionID, long transactionID, long seqNumber, boolean sync)
    throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_ACK);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // When sync is false the header gets COMMAND_NO_REPLY and the method returns right after
    // sending, so the caller learns nothing of a broker-side failure.
    if (!sync) protocol.setFlags(COMMAND_NO_REPLY);
    protocol.writeInt(ACKNOWLEDGE_THROUGH);
    protocol.writeLong(transactionID);
    protocol.writeLong(seqNumber);
    if (sync) {
      BinaryProtocol reply = 
        (BinaryProtocol)sendWithReply(protocol, reqID);
      if (reply==null)
        throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
      if (reply.getType()==COMMAND_ERROR) {
        handleError(reply.getError());
      }
        
    } else {
      sendWithNoReply(protocol);
    }
  }

  /**
  * acknowledge a single message selectively.
  */
  public void acknowledge(int sessionID, long transactionID, long seqNumber)
    throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_ACK);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // A selective ack of one message: the mode, the transaction id, then the sequence number.
    protocol.writeInt(ACKNOWLEDGE_SELECTIVE);
    protocol.writeLong(transactionID);
    protocol.writeLong(seqNumber);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  /**
  * acknowledge a list of messages selectively.
  */
  public void acknowledge(int sessionID, long transactionID, long[] seqIDs)
    throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_ACK);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // The number of ids is carried only by the header parameter count. For example, three ids give
    // 5 parameters: the mode, the transaction id and the three ids.
    protocol.writeInt(ACKNOWLEDGE_SELECTIVE);
    protocol.writeLong(transactionID);
    for (int i=0; i<seqIDs.length; i++) {
      protocol.writeLong(seqIDs[i]);
    }
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  /**
  * negatively acknowledge a list of messages.
  */
  public void negativeAcknowledge(int sessionID, long transactionID, long[] seqIDs)
    throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_NACK);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // NACK has no mode int: the transaction id comes first, then the sequence numbers. Two ids
    // therefore make 3 parameters.
    protocol.writeLong(transactionID);
    for (int i=0; i<seqIDs.length; i++) {
      protocol.writeLong(seqIDs[i]);
    }
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  /**
  * negatively acknowledge a single message.
  */
  public void negativeAcknowledge(int sessionID, long transactionID, long seqNumber)
    throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_NACK);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // Single-message form: the transaction id and one sequence number.
    protocol.writeLong(transactionID);
    protocol.writeLong(seqNumber);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
  }

  public void preAcknowledge(int sessionID, long seqID, boolean confirmed, String transactionID)
    throws JMSException {
      int reqID = nextRequestID();
      BinaryProtocol protocol = new BinaryProtocol(COMMAND_PREACK);
      protocol.setSessionID(sessionID);
      protocol.setRequestID(reqID);
      // Sent without waiting for a reply. The header flags are set to PRE_ACKNOWLEDGE_CONFIRMED.
      // confirmed chooses the id-kind int written before the transaction id string.
      protocol.writeLong(seqID);
      protocol.setFlags(PRE_ACKNOWLEDGE_CONFIRMED);
      
      protocol.writeInt(confirmed ? TX_USE_EXTERNAL_ID : TX_DO_NOT_USE_EXTERNAL_ID);
      protocol.writeUCS(transactionID);
      
      sendWithNoReply(protocol);
  }

  public void destroy(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    // Waits for the reply but ignores its content, whether it is null or an error.
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_DESTROY);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    sendWithReply(protocol, reqID);
  }

  public void disconnect(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    // Like destroy, this waits for the reply and ignores its content.
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_DISCONNECT);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    sendWithReply(protocol, reqID);
  }

  public void canSubscribe(int sessionID, String dest) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_CAN_SUBSCRIBE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeUCS(dest);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    // AWPR_ERROR_UNKNOWN becomes message 2200 for the destination. NO_PERMISSION becomes a
    // JMSSecurityException that names the destination and _clientGroup. Any other code goes to
    // handleError.
    if (reply.getType()==COMMAND_ERROR) {
      int error = reply.getError();
      if (error==ProtocolError.AWPR_ERROR_UNKNOWN) {
        throw new JMSException(JMSResources.getMessage("10","2200", dest));
      } else if (error==ProtocolError.AWPR_ERROR_NO_PERMISSION) {
        Object[] args = new String[] {dest, _clientGroup};
        throw new JMSSecurityException(JMSResources.getMessage("10","5002", args));
      }
      handleError(error);
    }
  }

  public void canPublish(int sessionID, String dest) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_CAN_PUBLISH);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeUCS(dest);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    // Same mapping as canSubscribe; only the permission message key differs (5001 instead of
    // 5002).
    if (reply.getType()==COMMAND_ERROR) {
      int error = reply.getError();
      if (error==ProtocolError.AWPR_ERROR_UNKNOWN) {
        throw new JMSException(JMSResources.getMessage("10","2200", dest));
      } else if (error==ProtocolError.AWPR_ERROR_NO_PERMISSION) {
        Object[] args = new String[] {dest, _clientGroup};
        throw new JMSSecurityException(JMSResources.getMessage("10","5001", args));
      }
      handleError(error);
    }
  }

  /** set the overall filter for a session, applied to every event type.
  * @param sessionID .
  * @param filter .
  * @exception  JMSException .
  * @exception  InvalidSelectorException if the filter is rejected by the broker
  */
  public void setFilter(int sessionID, String filter) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SET_FILTER);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // Registers the filter for every event type by sending "*" as the type name; the same name
    // appears in the error messages below.
    String eventType = "*";
    protocol.writeUCS(eventType);
    protocol.writeUCS(filter);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      int error = reply.getError();
      // INVALID_SUBSCRIPTION replies carry two ints, which are skipped, then a reason string.
      // "filterexist" is tolerated. "etunknown" and "noperm" map to destination and permission
      // exceptions. Any other reason reads one more string as the text of the
      // InvalidSelectorException.
      if (error==ProtocolError.AWPR_ERROR_INVALID_SUBSCRIPTION) {
        reply.readInt(); reply.readInt();
        String errorType = reply.readUCS();

        // an already existing filter is not an error
        if (!"filterexist".equals(errorType)) {
          if ("etunknown".equals(errorType)) {
            throw new InvalidDestinationException(JMSResources.getMessage("10","2200", eventType));
          }
          else 
          if ("noperm".equals(errorType)) {
            Object[] args = new String[] {eventType, _clientGroup};
            throw new JMSSecurityException(JMSResources.getMessage("10","5002", args));
          }
          else 
            throw new InvalidSelectorException(JMSResources.getMessage("10","1100", reply.readUCS()));
        }
      } else {
        // A plain INVALID_VALUE error is reported against the filter the caller passed.
        if (error==ProtocolError.AWPR_ERROR_INVALID_VALUE) {
          throw new InvalidSelectorException(
            JMSResources.getMessage("10", "1100", filter));
        }
        handleError(error);
      }
    }
  }

  /**
  * subscribes to the given service.
  * @param serviceName
  * @param filterString .
  * @param optSubID .
  * @exception  JMSException .
  */
  public void subscribe(int sessionID, String serviceName,
    String filterString, int optSubID) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SUBSCRIBE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // Payload order is the subscription id, the service name, then the filter.
    protocol.writeInt(optSubID);
    protocol.writeUCS(serviceName);
    protocol.writeUCS(filterString);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      int error=reply.getError();
      // Decoded like setFilter's error reply, except that "subexist" is tolerated and an unknown
      // reason is reported against filterString without reading any more.
      if (error == ProtocolError.AWPR_ERROR_INVALID_SUBSCRIPTION) {
        reply.readInt(); reply.readInt();
        String errorType = reply.readUCS();
        // an already existing subscription is not an error
        if (!"subexist".equals(errorType)) {
          if ("etunknown".equals(errorType)) {
            throw new InvalidDestinationException(JMSResources.getMessage("10","2200", serviceName));
          }
          else 
          if ("noperm".equals(errorType)) {
            Object[] args = new String[] {serviceName, _clientGroup};
            throw new JMSSecurityException(JMSResources.getMessage("10","5002", args));
          }
          else  throw new InvalidSelectorException(
              JMSResources.getMessage("10", "1100", filterString));
        }
      }
      else
      handleError(error);
    }
  }

  /**
  * unsubscribes from the given service
  * @param serviceName
  * @param filterString .
  * @exception  JMSException .
  */
  public void unsubscribe(int sessionID, String serviceName,
    String filterString) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_UNSUBSCRIBE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.writeUCS(serviceName);
    protocol.writeUCS(filterString);
    // Waits for the reply but does not check it for absence or an error.
    sendWithReply(protocol, reqID);
  }

  /**
  * list all subscriptions for the broker side filter
  * @exception  JMSException .
  */
  public Subscription[] subscriptions(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SUBSCRIPTIONS);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }
      
    // Each entry is an int id plus two strings, so the count is bounded at 4 bytes per entry
    // before the array is allocated.
    int num = reply.readCount(4);
    Subscription[] subscriptions = new Subscription[num];
    for (int i=0; i<num; i++) {
      int id = reply.readInt();
      String name = reply.readUCS();
      String filter = reply.readUCS();
      subscriptions[i] = new Subscription(id, name, filter);
    }
    return subscriptions;
  }

  /**
  * publishes a message. The broker's reply is awaited only when delivery
  * confirmation is requested and enabled for a persistent message.
  * @param sessionID 
  * @param transactionID .
  * @param message .
  * @param deliveryMode .
  * @param deliver sets the DELIVER_RETURN_ERRORS flag
  * @param confirmDelivery .
  * @exception  JMSException .
  */
  public void publish(int sessionID, long transactionID,
    WmMessageImpl message, int deliveryMode, boolean deliver,
    boolean confirmDelivery)
    throws JMSException {
    // Confirmation needs all three conditions: the caller's confirmDelivery, the handler-wide
    // _confirmDelivery and PERSISTENT mode. Otherwise the publish is sent with COMMAND_NO_REPLY
    // and no error can come back.
    boolean confirm = confirmDelivery && _confirmDelivery &&
      deliveryMode==DeliveryMode.PERSISTENT;

    byte[] messageData = null;
    // With an outbound marshaller the message is converted to an event, and that event's binary
    // form is sent. A conversion failure is reported as message 6048. A null event falls through
    // to the message's own transport data.
    if (_marshalOut!=null) {
      WmBrokerEventWrapperImpl event = marshal(message);
      if (event!=null) {
        try {
          messageData = event.toBinData();
        } catch (Exception exc) {
          throw new JMSException(JMSResources.getMessage("10", "6048", exc.getLocalizedMessage()));
        }
      }
    }
    if (messageData==null)
      messageData = message.getTransportData();

    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_PUBLISH);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    if (!confirm) protocol.setFlags(COMMAND_NO_REPLY);

    // The parameter block is written only for a transacted or deliver publish; otherwise the frame
    // is just the header followed by the payload. The block holds the transaction id, the deliver
    // flag, a zero int, a zero long and the payload length.
    if (transactionID>0 || deliver) {
      protocol.writeLong(transactionID);
      protocol.writeInt(deliver ? DELIVER_RETURN_ERRORS : 0);
      protocol.writeInt(0);
      protocol.writeLong(0);
      protocol.writeInt(messageData.length);
    }
    // The payload is sent after the header bytes instead of being written into the stream.
    // Counting it here makes getBytes put header plus payload into the length field. For example,
    // a 32-byte header, a 28-byte block and a 200-byte payload give 260.
    protocol.addAdditionalBytes(messageData.length);
    
    if (!confirm) {
      sendWithNoReply(protocol, messageData);
    } else {
      BinaryProtocol reply=(BinaryProtocol)sendWithReply(protocol, messageData,reqID);
      if (reply==null)
        throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
      if (reply.getType()==COMMAND_ERROR) {
        // Errors are reported with the message's transport type name or destination id. LABEL_PERM
        // is handled only by this single-message form.
        int error = reply.getError();
        if (error==ProtocolError.AWPR_ERROR_UNKNOWN_TYPE) {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2200", message.getTransportTypeName()));
        } else if (error==ProtocolError.AWPR_ERROR_NO_PERMISSION) {
          Object[] args = new String[] {message.getTransportTypeName(), _clientGroup};
          throw new JMSSecurityException(JMSResources.getMessage("10","5001", args));
        } else if (error==ProtocolError.AWPR_ERROR_UNKNOWN_CLIENT) {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2201", message.getDestinationId()));
        } else if (error==ProtocolError.AWPR_ERROR_LABEL_PERM) {
          throw new JMSException(JMSResources.getMessage("10", "6056", message.getDestinationId()));
        }
        handleError(error);
      }
    }
  }

  /**
  * publishes several messages in one request, or one by one when an
  * outbound marshaller is set.
  * @param sessionID 
  * @param transactionID .
  * @param messages .
  * @param deliveryMode .
  * @param deliver sets the DELIVER_RETURN_ERRORS flag
  * @param confirmDelivery .
  * @exception  JMSException .
  */
  public void publish(int sessionID, long transactionID,
    WmMessageImpl[] messages, int deliveryMode, boolean deliver,
    boolean confirmDelivery)
    throws JMSException {
    // With a marshaller, each message is published separately through the five-argument overload,
    // which always passes confirmDelivery=true. This call's confirmDelivery value is not
    // forwarded.
    if (_marshalOut!=null) {
      for (int i = 0; i < messages.length; i++)
        publish(sessionID, transactionID, messages[i], deliveryMode, deliver);
      return;
    }

    // Collects each message's transport data and sums the sizes into len for the length field.
    byte[][] messageData = new byte[messages.length][];
    int len=0;
    for(int i=0; i<messages.length; i++) {
      messageData[i]=messages[i].getTransportData();
      len+=messageData[i].length;
    }

    boolean confirm = confirmDelivery && _confirmDelivery &&
      deliveryMode==DeliveryMode.PERSISTENT;

    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_PUBLISH);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    if (!confirm) protocol.setFlags(COMMAND_NO_REPLY);

    // Always writes the transaction block, then a zero long and the length for each message. For
    // example, messages of 100, 50 and 10 bytes add 36 bytes of descriptors after the 16-byte
    // block. len is then 160, so the frame length is 32+16+36+160=244.
    protocol.writeLong(transactionID);
    protocol.writeInt(deliver ? DELIVER_RETURN_ERRORS : 0);
    protocol.writeInt(0);
    for(int i=0; i<messageData.length; i++) {
      protocol.writeLong(0);
      protocol.writeInt(messageData[i].length);
    }
    protocol.addAdditionalBytes(len);
    
    if (!confirm) {
      sendWithNoReply(protocol, messageData);
    } else {
      BinaryProtocol reply=(BinaryProtocol)sendWithReply(protocol,
       messageData, reqID);

      if (reply==null)
        throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
      if (reply.getType()==COMMAND_ERROR) {
        // Error messages name only the first message's type and destination, whichever message
        // caused the failure.
        int error = reply.getError();
        if (error==ProtocolError.AWPR_ERROR_UNKNOWN_TYPE) {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2200", messages[0].getTransportTypeName()));
        } else if (error==ProtocolError.AWPR_ERROR_NO_PERMISSION) {
          Object[] args = new String[] {messages[0].getTransportTypeName(), _clientGroup};
          throw new JMSSecurityException(JMSResources.getMessage("10","5001", args));
        } else if (error==ProtocolError.AWPR_ERROR_UNKNOWN_CLIENT) {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2201", messages[0].getDestinationId()));
        }
        handleError(error);
      }
    }
  }

  /**
  * publishes a message with delivery confirmation requested.
  */
  public void publish(int sessionID, long transactionID,
    WmMessageImpl message, int deliveryMode, boolean deliver)
    throws JMSException {
    // Passes confirmDelivery=true. Whether a reply is awaited still depends on _confirmDelivery
    // and on PERSISTENT mode.
    publish(sessionID, transactionID, message, deliveryMode, deliver, true);
  }

  /**
  * publishes several messages with delivery confirmation requested.
  */
  public void publish(int sessionID, long transactionID,
    WmMessageImpl[] messages, int deliveryMode, boolean deliver)
    throws JMSException {
    // Batch form with confirmation requested; the same additional conditions apply.
    publish(sessionID, transactionID, messages, deliveryMode, deliver, true);
  }

  public String getBrokerName(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_GET_BROKER_NAME);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply==null || reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }

    // The broker name is the first UCS string of the reply.
    return reply.readUCS();
  }

  /** Returns the current Territory value of the broker connected to
  * This is done by sending a GetTerritory command to the broker and returning the result
  *
  * @exception  JMSException .
  * @return  the String Territory value.
  */
  public String getTerritory( int sessionID ) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_GET_TERRITORY);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply =
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply==null || reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }

    // The territory is likewise the reply's first string.
    return reply.readUCS();
  }

  /** Returns the current Publish Processing state of the connected broker.
  * This is done by sending a GetPublishProcessingState command to the broker
  *
  * @exception  JMSException .
  * @return  the int Publish Processing state value.
  */
  public int getPublishProcessState( int sessionId ) throws JMSException {
    int reqId = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_GET_PUBLISH_PROCESSING_STATE);
    protocol.setSessionID(sessionId);
    protocol.setRequestID(reqId);
    BinaryProtocol reply =
      (BinaryProtocol)sendWithReply(protocol, reqId);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }

    // The state is the reply's first int, passed on unchanged.
    return reply.readInt();
  }
  
  //= access label ===============================================================

  /** .
   * @return short[] containing the access label entries sent by the broker
   * @exception JMSException .
   */
  public short[] getAccessLabel( int sessionID ) throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_GET_ACCESS_LABEL);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply =
      (BinaryProtocol)sendWithReply(protocol, reqID);

    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");

    if (reply.getType()==COMMAND_ERROR) {
      handleError(reply.getError());
    }

    // Each entry arrives as an int and is narrowed to a short, which keeps the low 16 bits. For
    // example, 70000 becomes 4464.
    int num = reply.readCount(4);
    short[] accessLabel = new short[num];
    for(int i=0; i<num; i++)
      accessLabel[i]=(short)reply.readInt();
    return accessLabel;
  }

  /** Requests an access label from the broker using the access label hint.
  */
  private void requestAccessLabel( int sessionID )
    throws JMSException {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_REQUEST_ACCESS_LABEL);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    // Sends the hint stored by initializeConnection. Only the absence of a reply raises an
    // exception; an error reply is not examined.
    protocol.writeUCS(_accessLabelHint);
    BinaryProtocol reply =
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
  }

  /**
  * Session keep alive with the broker
  * @exception  JMSException .
  */
  public void sendKeepAlive(int sessionID) throws JMSException {
    long currentTime = System.currentTimeMillis();
    // Seconds since the last broker response; the integer division truncates, so 59999 ms counts
    // as 59. When that is below WmJMSConfig.getKeepAliveInterval(), no NOP is sent.
    long timeElapsed = (currentTime - _lastResponseFromBroker)/1000;

    // If some other request went through, then no need to send Keep Alive.
    if(timeElapsed < WmJMSConfig.getKeepAliveInterval())
      return;

    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_NOP);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    BinaryProtocol reply =
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null)
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");

    if(reply!=null && reply.getType()==COMMAND_ERROR)
      handleError(reply.getError());
  }


  //= handshake ===============================================================

  public int initializeSession(
    String clientName, boolean queue, boolean priorityOrdering,
    String clientGroup, String productCode,
    boolean lifeCycle, boolean storageLevel,
    boolean sharedState, int eventOrdering,
    boolean reconnect,
    boolean acceptExisting)
    throws JMSException {
    // Delegates with a null user name and password, so INIT_BASIC_AUTH stays off.
    return initializeSession(clientName, queue, priorityOrdering, clientGroup, productCode,
                      lifeCycle, storageLevel, sharedState, eventOrdering, reconnect, acceptExisting, 
                      null, null);
  }

  public int initializeSession(
    String clientName, boolean queue, boolean priorityOrdering,
    String clientGroup, String productCode,
    boolean lifeCycle, boolean storageLevel,
    boolean sharedState, int eventOrdering,
    boolean reconnect,
    boolean acceptExisting, String userName, String password)
    throws JMSException {
    // Sends a single init for a session using the already negotiated _currentVersion. Unlike
    // initializeConnection, it does not step down to older versions.
    int sessionID = 0;
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_INIT);
    protocol.setRequestID(reqID);

    int flags = 0;
    if(acceptExisting)
    {
       // With acceptExisting, INIT_LIFECYCLE, INIT_STORAGE_TYPE, INIT_EVENT_ORDERING and the queue
       // option bits are left out. The matching lifecycle, storage and ordering fields are
       // therefore not written below.
       flags = INIT_AS_CLIENT | 
                (_accessLabelHint != null ? INIT_ACCESS_LABEL_HINT : 0) |
                INIT_LOCALE |
                INIT_RECONNECT_CLIENT |
                INIT_RECONNECT_ACCEPT_SERVER_SIDE_OPTIONS |
                (userName != null && userName.length() > 0 ? INIT_BASIC_AUTH : 0);
    }
    else
    {
       // sharedState sets both INIT_EVENT_ORDERING and INIT_SHARED_QUEUE. The identification bit
       // may still be added after the version check.
       flags = INIT_AS_CLIENT | 
                (_accessLabelHint != null ? INIT_ACCESS_LABEL_HINT : 0) |
                INIT_LIFECYCLE |
                INIT_STORAGE_TYPE |
                INIT_LOCALE |
                INIT_REDELIVERY_COUNT_AUTOMATIC |
                (priorityOrdering ? INIT_PRIORITY_QUEUE : 0) |
                (storageLevel ? INIT_VOLATILE_SEQUENCE_NUMBERS : 0) |
                (sharedState ? INIT_EVENT_ORDERING : 0) |
                (sharedState ? INIT_SHARED_QUEUE : 0) |
                (reconnect ? INIT_RECONNECT_CLIENT : 0) |
                (userName != null && userName.length() > 0 ? INIT_BASIC_AUTH : 0);
    }

    // protocol version
    String currentVersion = SUPPORTED_VERSIONS[_currentVersion];
    // Splits the version text at the dot: "10.5" gives major 10 and minor 5, and "8.2" gives 8 and
    // 2.
    int index1 = currentVersion.indexOf('.');
    String majorVersion = currentVersion.substring(0,index1);
    String minorVersion = currentVersion.substring(index1+1,
                                                   currentVersion.length());
    
    short major = Short.valueOf(majorVersion).shortValue();
    short minor = Short.valueOf(minorVersion).shortValue();

    if ( major >= 10 && minor >= 5 ) { // Client license added in 10.5

    // prepare the license-id for sending
    processClientLicense();
    // processClientLicense prepares _clientLicenseID. The identification bit is set only when that
    // id is non-empty, and its field is then written last.
    flags |= _clientLicenseID != null && !_clientLicenseID.isEmpty() ? INIT_CLIENT_IDENTIFICATION_ID : 0;

    }

    // The order below is fixed: versions, flags, broker, client name, group and product code. Then
    // come the hint, lifecycle and storage fields if flagged, the locale, ordering, credentials
    // and the license id.
    protocol.writeShort(major); // major version
    protocol.writeShort(minor); // minor version
    protocol.writeInt(flags);
    protocol.writeUCS(_url.getBroker());
    protocol.writeUCS(clientName);
    protocol.writeUCS(clientGroup);
    protocol.writeUCS(productCode);
    if ((flags & INIT_ACCESS_LABEL_HINT) == INIT_ACCESS_LABEL_HINT) {
      protocol.writeUCS(_accessLabelHint);
    }
    if( (flags & INIT_LIFECYCLE) == INIT_LIFECYCLE) {
    protocol.writeUCS(lifeCycle ?
       /* lifeCycle persistent*/ "ExplicitDestroy" : 
       /* lifeCycle volatile*/    "DestroyOnDisconnect");
    }
    if( (flags & INIT_STORAGE_TYPE) == INIT_STORAGE_TYPE) {
    protocol.writeUCS(lifeCycle ?
       /* storage persistent */ "Guaranteed" :
       /* storage volatile */   "Volatile");    
    }
    // client locale
    protocol.writeUCS(getPosixFromLocale(Locale.getDefault()));

    // eventOrdering 0 maps to "None"; any other value maps to "Publisher".
    if((flags & INIT_EVENT_ORDERING) == INIT_EVENT_ORDERING)
    {
      // set the broker event ordering policy to be used for the session
      protocol.writeUCS(eventOrdering == 0 ? "None" : "Publisher");
    }
    if((flags & INIT_BASIC_AUTH) == INIT_BASIC_AUTH)
    {
      protocol.writeUCS(userName);
      // The password is sent Base64-encoded, directly after the user name.
      protocol.writeUCS(Base64.encode(password));
    }

    if ((flags & INIT_CLIENT_IDENTIFICATION_ID) == INIT_CLIENT_IDENTIFICATION_ID) {
      protocol.writeUCS(_clientLicenseID);
    }

    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR) {
      // Known error codes become specific exceptions. For client-related codes, the queue argument
      // picks between two message keys that both name clientName.
      int error = reply.getError();
      if (error==ProtocolError.AWPR_ERROR_WRONG_VERSION) {
        throw new JMSException(JMSResources.getMessage("10","4005", reply.readUCS()));
      } else if (error==ProtocolError.AWPR_ERROR_UNKNOWN_BROKER) {
        if (_url.getBroker()==null) {
          throw new JMSException(JMSResources.getMessage("10","4006",_url));
        } else {
          throw new JMSException(JMSResources.getMessage("10","4007",_url));
        }
      } else if (error==ProtocolError.AWPR_ERROR_UNKNOWN_CLIENT) {
        if (queue) {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2201", clientName));
        } else {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2207", clientName));
        }
      } else if (error==ProtocolError.AWPR_ERROR_UNKNOWN_CLIENTGROUP) {
        throw new JMSException(JMSResources.getMessage("10", "2219", clientGroup));
      } else if (error==ProtocolError.AWPR_ERROR_GROUP_ENCRYPT) {
        throw new JMSSecurityException(JMSResources.getMessage("10","5003", clientGroup));
      } else if (error==ProtocolError.AWPR_ERROR_INVALID_CLIENT_VALUE) {
        // the broker names the client setting that conflicts with the existing client
        String reason = reply.readUCS();
        // The broker's setting name is translated into the name and value the caller configured.
        // For example, "SharedQueue" is reported as "SharedState" with the sharedState value. An
        // unrecognised name is reported with a null value.
        String value = null;
        if ("ClientGroup".equals(reason)) {
          value = clientGroup;
        } else if ("SharedQueue".equals(reason)) {
          reason = "SharedState";
          value = Boolean.toString(sharedState);
        } else if ("EnforcedEventOrder".equals(reason)) {
          reason = "SharedStateOrdering";
          value = eventOrdering == 0 ? "None" : "Publisher";
        } else if ("ForcedReconnect".equals(reason)) {
          value = "false";
        } else if ("RedeliveryCountMode".equals(reason)) {
          value = "Automatic";
        } else if ("AckVolatile".equals(reason)) {
          value = Boolean.toString(storageLevel);
        } else if ("ClientLifeCycle".equals(reason)) {
          value = lifeCycle ? "ExplicitDestroy" : "DestroyOnDisconnect";
        } else if ("ClientStorage".equals(reason)) {
          value = lifeCycle ? "Guaranteed" : "Volatile";
        } else if ("PriorityOrdering".equals(reason)) {
          value = Boolean.toString(priorityOrdering);
        }
        Object[] args = new String[] {clientName, reason, value};
        if (queue) {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2205", args));
        } else {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2211", args));
        }
      } else if (error==ProtocolError.AWPR_ERROR_CLIENT_CONTENTION) {
        if (queue) {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2203", clientName));
        } else {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2209", clientName));
        }
      } else if (error==ProtocolError.AWPR_ERROR_CLIENT_NO_SHARE) {
        if (queue) {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2204", clientName));
        } else {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2210", clientName));
        }
      } else if (error==ProtocolError.AWPR_ERROR_EXISTS) {
        if (queue) {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2202", clientName));
        } else {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2208", clientName));
        }
      } else if (error==ProtocolError.AWPR_ERROR_INVALID_NAME) {
        if (queue) {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2206", clientName));
        } else {
          throw new InvalidDestinationException(JMSResources.getMessage("10","2212", clientName));
        }
      }

      handleError(error);

    } else {
      // The session id comes from the reply header; no body fields are read here.
      sessionID = reply.getSessionID();
    }

    try {
       // Platform info is best effort: a failure is logged and the session id is still returned.
       setPlatformInfo(sessionID);
    }
    catch (JMSException ex) {
       Log.error("Error setting platform information", ex);
    }

    // The access label is requested only when a hint was sent, and only after the session id is
    // known.
    if ((flags & INIT_ACCESS_LABEL_HINT) == INIT_ACCESS_LABEL_HINT) {
      initAccessLabel(sessionID);
    }
    return sessionID;
  }

  public int initializeConnection(String clientName, String clientGroup,
                                  String productCode, boolean fwdAcksEnabled, boolean reconnect)
    throws JMSException 
  {
    // Delegates with no access label hint and no credentials.
    return initializeConnection(clientName, clientGroup, productCode,
        fwdAcksEnabled, reconnect, null, null, null);
  }

  public int initializeConnection(String clientName, String clientGroup,
                                  String productCode, boolean fwdAcksEnabled, boolean reconnect,
                                  String userName, String password)
    throws JMSException 
  {
    // Delegates with credentials but no hint.
    return initializeConnection(clientName, clientGroup, productCode,
        fwdAcksEnabled, reconnect, null, userName, password);
  }
  
  public int initializeConnection(String clientName, String clientGroup,
                                  String productCode, boolean fwdAcksEnabled, boolean reconnect,
                                  String accessLabelHint)
    throws JMSException 
  {
    // Delegates with a hint but no credentials.
    return initializeConnection(clientName, clientGroup, productCode,
        fwdAcksEnabled, reconnect, accessLabelHint, null, null);
  }
  
  public int initializeConnection(String clientName, String clientGroup,
                                  String productCode, boolean fwdAcksEnabled, 
                                  boolean reconnect, String accessLabelHint,
                                  String userName, String password)
    throws JMSException 
  {
    int sessionID = 0;
    // Keep-alive values come from WmJMSConfig and are sent only when the timeout is positive.
    int keepAliveInterval = WmJMSConfig.getBrokerKeepAliveInterval();
    int keepAliveTimeout  = WmJMSConfig.getBrokerKeepAliveTimeout();
    int keepAliveAttempts = WmJMSConfig.getBrokerKeepAliveAttempts();
    // The factory's automatic control label setting becomes INIT_ACCESS_LABEL_AUTOMATIC. The cast
    // requires the connection's factory to be a WmConnectionFactoryImpl.
    boolean autoAccessLabel = 
      ((WmConnectionFactoryImpl)_connection.getFactory()).getAutomaticControlLabel();

    // Stored on the handler so that requestAccessLabel can send it after the handshake.
    _accessLabelHint = accessLabelHint;
    
    boolean connected = false;
    // Becomes true after a version rejection, so the retried init reuses the same request id.
    boolean reuseRequestID = false;
    int reqID = 0;

    // Flags are computed once, before the loop; only the identification bit changes per attempt.
    // INIT_RECONNECT_CLIENT needs both reconnect and a non-null client name.
    int flags = 
      INIT_AS_CLIENT | 
      (_accessLabelHint != null ? INIT_ACCESS_LABEL_HINT : 0) |
      INIT_LIFECYCLE |
      INIT_STORAGE_TYPE |
      INIT_LOCALE |
      (fwdAcksEnabled ? INIT_SHARED_QUEUE : 0) |
      ((reconnect && clientName!=null) ? INIT_RECONNECT_CLIENT : 0) |
      (keepAliveTimeout>0 ? INIT_KEEP_ALIVE : 0) |
      (autoAccessLabel ? INIT_ACCESS_LABEL_AUTOMATIC : 0) |
      (userName != null && userName.length() > 0 ? INIT_BASIC_AUTH : 0);

    // prepare the license-id for sending
    processClientLicense();

    //
    // retry with an older protocol version while the broker rejects the
    // current one
    //
    do {
      if ( !reuseRequestID )
        reqID = nextRequestID();

      BinaryProtocol protocol = new BinaryProtocol(COMMAND_INIT);
      protocol.setRequestID(reqID);

      // set the major and minor versions
      String currentVersion = SUPPORTED_VERSIONS[_currentVersion]; 
      int index1 = currentVersion.indexOf('.');
      String majorVersion = currentVersion.substring(0,index1);
      String minorVersion = currentVersion.substring(index1+1,
                                                     currentVersion.length());
      short major = Short.valueOf(majorVersion).shortValue();
      short minor = Short.valueOf(minorVersion).shortValue();

      // At 10.5 the bit is added when a license id exists. On a downgraded retry it is cleared, so
      // that field is left out for older versions.
      if ( major >= 10 && minor >= 5 ) { // Client license added in 10.5
        flags |= _clientLicenseID != null && !_clientLicenseID.isEmpty() ? INIT_CLIENT_IDENTIFICATION_ID : 0;
      }
      else {
        flags &= ~INIT_CLIENT_IDENTIFICATION_ID;
      }

      protocol.writeShort(major);
      protocol.writeShort(minor);
      protocol.writeInt(flags);

      protocol.writeUCS(_url.getBroker());
      protocol.writeUCS(clientName);
      protocol.writeUCS(clientGroup);
      protocol.writeUCS(productCode);
      if ((flags & INIT_ACCESS_LABEL_HINT) == INIT_ACCESS_LABEL_HINT) {
        protocol.writeUCS(_accessLabelHint);
      }
    
      // Connection-level init always writes these two values, regardless of the arguments.
      protocol.writeUCS("DestroyOnDisconnect"); // lifeCycle volatile
      protocol.writeUCS("Volatile"); // storageLevel volatile
      // client locale
      protocol.writeUCS(getPosixFromLocale(Locale.getDefault()));
     
      if ((flags&INIT_KEEP_ALIVE)==INIT_KEEP_ALIVE) {
        // An interval of 0 is sent as -1; the timeout and the attempt count follow unchanged.
        protocol.writeInt(keepAliveInterval==0 ? -1 : keepAliveInterval);
        protocol.writeInt(keepAliveTimeout);
        protocol.writeInt(keepAliveAttempts);
      }
      
      if( (flags & INIT_BASIC_AUTH) == INIT_BASIC_AUTH)
      {
        protocol.writeUCS(userName);
        protocol.writeUCS(Base64.encode(password));
      }

      if ((flags & INIT_CLIENT_IDENTIFICATION_ID) == INIT_CLIENT_IDENTIFICATION_ID) {
        protocol.writeUCS(_clientLicenseID);
      }

      BinaryProtocol reply = 
        (BinaryProtocol)sendWithReply(protocol, reqID);
      if (reply==null) 
        throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
      if (reply.getType()==COMMAND_ERROR) {
        int error = reply.getError();
        if (error==ProtocolError.AWPR_ERROR_WRONG_VERSION) {
          // Steps back one entry in SUPPORTED_VERSIONS and loops. For example, a broker that
          // rejects "10.5" and "9.0" is then tried with "8.2". Once "7.0" is rejected as well the
          // index reaches -1 and message 4047 is thrown.
          _currentVersion--;
          reuseRequestID = true;

          // if we didn't get set in the right protocol version, bail.
          if ( _currentVersion < 0 )
            throw new JMSException( JMSResources.getMessage( "10", "4047" ) );

        } else if (error==ProtocolError.AWPR_ERROR_UNKNOWN_BROKER) {
          if (_url.getBroker()==null) {
            throw new JMSException(JMSResources.getMessage("10","4006",_url));
          } else {
            throw new JMSException(JMSResources.getMessage("10","4007",_url.getBroker()));
          }
        } else if (error==ProtocolError.AWPR_ERROR_UNKNOWN_CLIENT) {
          throw new InvalidClientIDException(JMSResources.getMessage("10","2004", clientName));
        } else if (error==ProtocolError.AWPR_ERROR_UNKNOWN_CLIENTGROUP) {
          throw new JMSException(JMSResources.getMessage("10", "2219", clientGroup));
        } else if (error==ProtocolError.AWPR_ERROR_GROUP_ENCRYPT) {
          throw new JMSSecurityException(JMSResources.getMessage("10","5003", clientGroup));
        } else if (error==ProtocolError.AWPR_ERROR_INVALID_CLIENT_VALUE) {
          // the broker names the client setting that conflicts with the existing client
          String reason = reply.readUCS();
          // Reports the fixed value this method always requests. For example, "ClientLifeCycle" is
          // reported as "DestroyOnDisconnect" and "RedeliveryCountMode" as "Disabled".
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
          Object[] args = new String[] {clientName, reason, value};
          throw new InvalidClientIDException(JMSResources.getMessage("10","2005", args));
        } else if (error==ProtocolError.AWPR_ERROR_CLIENT_CONTENTION) {
          throw new InvalidClientIDException(JMSResources.getMessage("10","2002", clientName));
        } else if (error==ProtocolError.AWPR_ERROR_CLIENT_NO_SHARE) {
          throw new InvalidClientIDException(JMSResources.getMessage("10","2003", clientName));
        } else if (error==ProtocolError.AWPR_ERROR_EXISTS) {
          throw new InvalidClientIDException(JMSResources.getMessage("10","2002", clientName));
        } else if (error==ProtocolError.AWPR_ERROR_INVALID_NAME) {
          throw new InvalidClientIDException(JMSResources.getMessage("10","2001", clientName));
        } else if (error==ProtocolError.AWPR_ERROR_LABEL_ERROR_REPLY) {
          throw new JMSException(JMSResources.getMessage("10","6055", clientGroup));
        } else if (error==ProtocolError.AWPR_ERROR_BASIC_AUTH_FAILURE) {
          throw new JMSSecurityException( JMSResources.getMessage("10","5076",userName), "5076");
        } else {
          handleError(error);
        }

      } else {
        sessionID = reply.getSessionID();
        // The reply carries the client id and group. Only the part after the last '/' is kept, so
        // "a/b/c" becomes "c". An id whose only slash is at index 0 is left whole.
        _clientID = reply.readUCS();        
        _clientGroup = reply.readUCS();
        int index = _clientID.lastIndexOf('/');
        if(index > 0)
          _clientID = _clientID.substring(index+1);
        connected = true;        
      }
    }
    while ( !connected );

    try
    {
       // As in initializeSession, a failure to send platform info is logged and not thrown.
       setPlatformInfo(sessionID);
    }
    catch(JMSException ex)
    {
       Log.error("Error setting platform information", ex);
    }

    if ((flags & INIT_ACCESS_LABEL_HINT) == INIT_ACCESS_LABEL_HINT) {
      initAccessLabel(sessionID);
    }
    return sessionID;
  }
  public void initAccessLabel(int sessionID) throws JMSException
  {
    // access labels are only requested over SSL links
    if (_link instanceof LinkSsl) {
      try {
        requestAccessLabel(sessionID);
      } 
      catch (JMSException ex) {
          Log.error("Error in requestAccessLabel", ex);
      }
    }
  }
  public void setPlatformInfo(int sessionID) throws JMSException
  {
    // Sent as name/value string pairs: AdapterLang, AdapterLangVersion, OS and Hardware. OS is the
    // name and version joined by a space when both are present.
    String osHardware = System.getProperty("os.arch");
    String osName = System.getProperty("os.name");
    String osVersion = System.getProperty("os.version");
    
    if(osName != null && osVersion != null)
      osName += " " + osVersion;

    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SET_SESSION_INFO);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    
    protocol.writeUCS("AdapterLang"); protocol.writeUCS("JMS");
    protocol.writeUCS("AdapterLangVersion"); protocol.writeUCS(Version.getNumber());
    protocol.writeUCS("OS"); protocol.writeUCS(osName);
    protocol.writeUCS("Hardware"); protocol.writeUCS(osHardware);

    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);

    // A null reply is ignored here; only an error reply is passed to handleError.
    if(reply!=null && reply.getType()==COMMAND_ERROR)
      handleError(reply.getError());    
  }
  public void setInfo(int sessionID, String alternativeClientId) throws JMSException
  {
    // The client info travels as the serialized form of a message whose only property is
    // ClientType. It is sent as payload after the header.
    WmMessageImpl info = new WmMessageImpl();
    info.setTransportTypeName("JMS");
    info.setStringProperty("ClientType", alternativeClientId);
    byte[] infoBytes = info.getTransportData();

    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SET_CLIENT_INFO);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    protocol.addAdditionalBytes(infoBytes.length);
    
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, infoBytes, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR)
      handleError(reply.getError());
  }

  public int beginBrowse(int sessionID, String clientID)
      throws JMSException 
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_BEGIN_BROWSE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);
    
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR)
      handleError(reply.getError());

    // Returns the reply's first int as the browse id, which is passed later to setBrowseFilter and
    // browse.
    return reply.readInt();
  }

  public void endBrowse(int sessionID, String clientID, int browseType)
    throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_END_BROWSE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);

    // endBrowse takes a browse type rather than a browse id; it is written before the client id.
    protocol.writeInt(browseType);
    protocol.writeUCS(clientID);    
    
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR)
      handleError(reply.getError());

  }

  public void setBrowseFilter(int sessionID, String clientID, int browseID, String filter)
    throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_SET_BROWSE_FILTER);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);

    protocol.writeInt(browseID);
    protocol.writeUCS(clientID);
    // The value 1 precedes a single pair made of the "*" type name and the filter.
    protocol.writeInt(1);
    protocol.writeUCS("*");
    protocol.writeUCS(filter);
    
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    if (reply.getType()==COMMAND_ERROR)
      handleError(reply.getError());
  }

  public WmMessageImpl browse(int sessionID, String clientID, int browseID)
    throws JMSException
  {
    int reqID = nextRequestID();
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_BROWSE);
    protocol.setSessionID(sessionID);
    protocol.setRequestID(reqID);

    protocol.writeInt(browseID);
    protocol.writeUCS(clientID);
    // Writes the value 1 after the browse id and the client id.
    protocol.writeInt(1);    
    
    BinaryProtocol reply = 
      (BinaryProtocol)sendWithReply(protocol, reqID);
    if (reply==null) 
      throw new JMSException(JMSResources.getMessage("10", "4001", _url), "4001");
    // might get eventBrowseFail, in which case we're done.
    if (reply.getType()==COMMAND_ERROR &&
        reply.getError()!=ProtocolError.AWPR_ERROR_QUEUE_EXHAUSTED) {
      handleError(reply.getError());
    }
    
    return reply.getMessage();
  }

  public void sendKeepAliveResponse() throws JMSException
  {
    // Carries no session or request id and expects no answer.
    BinaryProtocol protocol = new BinaryProtocol(COMMAND_ALIVE_REPLY);
    
    sendWithNoReply(protocol);    
  }

  public void connect(BrokerURL url)
    throws JMSException {
    // Once the parent has opened the link, the compatibility bytes are sent first. A send failure
    // calls setBrokerInactive(false) and is reported as message 4008.
    super.connect(url);
    try {
      _link.send(COMPATIBILITY_SEQUENCE, 0, COMPATIBILITY_SEQUENCE.length);
    } catch (Exception ex) {
      setBrokerInactive(false);
      throw new JMSException(JMSResources.getMessage("10","4008", _url),
        "4008");
    }
  }

  public void reconnect()
    throws JMSException {
    // Repeats the opening sequence of connect on every reconnect, with the same failure handling.
    super.reconnect();
    try {
      _link.send(COMPATIBILITY_SEQUENCE, 0, COMPATIBILITY_SEQUENCE.length);
    } catch (Exception ex) {
      setBrokerInactive(false);
      throw new JMSException(JMSResources.getMessage("10","4008", _url),
        "4008");
    }
  }

  static String parseQuotedStringFromString(String st, int start) {
    int len = st.length();
    try {
      while (start<len && st.charAt(start)==' ') start++;
      if (start>=len) return "";
      if (st.charAt(start)!='{') {
        int index = st.indexOf(' ',start);
        if (index==-1) return st.substring(start);
        return st.substring(start,index);
      }
      start++;

      StringBuffer new_st = new StringBuffer();
      while(start<len) {
        char c = st.charAt(start);
        if (c=='\\') {
          start++;
          c=st.charAt(start);
          if (c=='n') {
            new_st.append('\n');
          } else if (c=='r') {
            new_st.append('\r');
          } else if (c=='u'){
            new_st.append("\\u");
          } else {
            new_st.append(c);
          }
        } else if (c=='}') {
          return new_st.toString();
        } else {
          new_st.append(c);
        }
        start++;
      }
      return new_st.toString();
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Returns the index just past the token that parseQuotedStringFromString would read, so the
   * caller can continue from there. For example, "{ab} x" from 0 returns 4 and "ab cd" from 0
   * returns 2. A token that runs to the end returns the length.
   */
  static int findQuotedStringEnd(String st, int start) {
    int len = st.length();
    try {
      while (start<len && st.charAt(start)==' ') start++;
      if (start>=len) return start;
      if (st.charAt(start)!='{') {
        int index = st.indexOf(' ',start);
        if (index==-1) return len;
        return index;
      }
      start++;
      while(start<len) {
        char c = st.charAt(start);
        if (c=='\\') {
          start++;
        } else if (c=='}') {
          return start+1;
        }
        start++;
      }
      return len;
    } catch (Exception ex) {
      return start;
    }
  }

  static void appendANSIString(StringBuffer buf, String st) {
    if (st==null || st.length()==0) return;
    buf.append(toANSI(st));
  }

  /**
   * Writes a string as a token that parseQuotedStringFromString can read back. Null or empty
   * becomes "{}". A string without space, brace, backslash, CR or LF is written bare. Anything
   * else is wrapped in braces, with backslash and '}' escaped and CR/LF written as \r and \n.
   * Example: "a b}" becomes "{a b\}}". Characters from a NUL onward are dropped.
   */
  static void appendANSIQuoted(StringBuffer buf, String st) {
    if (st==null || st.length()==0) {
      buf.append("{}");
      return;
    }

    int index = st.indexOf(' ');
    if (index==-1) index = st.indexOf('{');
    if (index==-1) index = st.indexOf('}');
    if (index==-1) index = st.indexOf('\\');
    if (index==-1) index = st.indexOf('\n');
    if (index==-1) index = st.indexOf('\r');
    if (index==-1) {
      buf.append(toANSI(st));
      return;
    }
    buf.append("{");
    int len  = st.length();
    StringBuffer tmp = new StringBuffer(len);
    for(int i=0; i<len; i++) {
      char c = st.charAt(i);
      if (c=='\\' || c=='}') {
        tmp.append('\\');
        tmp.append(c);
      } else if (c=='\n') {
        tmp.append("\\n");
      } else if (c=='\r') {
        tmp.append("\\r");
      } else if (c=='\0') {
        break;
      } else {
        tmp.append(c);
      }
    }
    buf.append(toANSI(tmp.toString()));
    buf.append("}");
  }


  private static int getANSILength(char[] c) {
    int n = 0;
    for(int i=0; i<c.length; i++) {
      if (((short)c[i] & 0xFF00) != 0) {
        n+=6;
      } else if (c[i] == '\\' && i+1<c.length && c[i+1]=='u') {
        n += 4;
        i++;
      } else {
        n++;
      }
    }
    return n;
  }

  private static final char[] hex_chars = {
    '0','1','2','3','4','5','6','7',
    '8','9','a','b','c','d','e','f' };

  private static char[] toANSI(String s) {
    char[] c = s.toCharArray();
    int len = getANSILength(c);
    if (len==c.length) return c;

    char[] data = new char[len];
    int index = 0;

    for(int i=0; i<c.length; i++) {
      short v = (short)c[i];
      if ((v & 0xFF00) != 0) {
        data[index] = '\\';
        data[index+1] = 'u';
        data[index+2] = hex_chars[(v >> 12) & 0x0F];
        data[index+3] = hex_chars[(v >> 8) & 0x0F];
        data[index+4] = hex_chars[(v >> 4) & 0x0F];
        data[index+5] = hex_chars[v & 0x0F];
        index+=6;
      } else if (c[i] == '\\' && i+1<c.length && c[i+1]=='u') {
        data[index] = '\\';
        data[index+1] = 'u';
        data[index+2] = '\\';
        data[index+3] = 'u';
        index += 4;
        i++;
      } else {
        data[index] = c[i];
        index++;
      }
    }
    return data;
  }

  /** parses a list of the form "count name1 name2 ..."
  */
  protected String[] parseNameList(String nameList) throws JMSException {
    // Expects the count first, so "2 a b" gives {"a","b"}. A non-numeric first token, too few
    // names or any extra token produce message 4004.
    StringTokenizer tokenizer = new StringTokenizer(nameList);
    int count;
    try {
      count = Integer.parseInt(tokenizer.nextToken());
    } catch (RuntimeException ex) {
      throw new JMSException(JMSResources.getMessage("10","4004"));
    }
    String[] names = new String[count];
    int i = 0;
    while (i<count) {
      try {
        names[i] = tokenizer.nextToken();
        i++;
      } catch (NoSuchElementException ex) {
        throw new JMSException(JMSResources.getMessage("10","4004"));
      }
    }
    if (tokenizer.hasMoreTokens()) {
      throw new JMSException(JMSResources.getMessage("10","4004"));
    }
    return names;
  }

  //--------------------------- BinaryProtocol --------------------------------

  public class BinaryProtocol implements Request, Reply {
    /**
     * One class serves both directions. Built from a command it is an outgoing request whose
     * header fields are patched into _stream at fixed offsets: session 12, request 16, command 20,
     * parameter count 22, flags 24, with the header ending at 32. Built from received bytes it is
     * a parsed reply whose remaining parameters are read from _stream.
     */
    private int _sessionID;
    private int _requestID;
    private int _command;
    /**
     * For requests, each write increments this count and getBytes stamps it at offset 22. For
     * replies, it is read from the header.
     */
    private int _numParameters;
    private int _flags;
    private int _error;
    private WmMessageImpl _message;
    /**
     * Set only for event replies, from the count field that follows the message length.
     */
    private int _messageCount;

    private BrokerStream _stream;
    /**
     * Size of payload that the caller sends after the header bytes. It is counted in the length
     * field only.
     */
    private int _additionalBytes;

    public BinaryProtocol(int command) {
      _command = command;

      // The magic fills offsets 0-7 and offset 8 is left for the length. Skipping to 32 after
      // placing the command means parameters start right after the header.
      _stream = new BrokerStream(256);
      _stream.startWriting();
      _stream.writeLong(MAGIC); // magic number
      _stream.writeShortAt(_command, 20);
      _stream.skipWrite(24);
    }

    public BinaryProtocol(byte[] bytes, int offset, int length)
      throws JMSException {
      // Parses one frame: after the magic and length come the session id, request id, command,
      // parameter count and flags, then 6 unused bytes, so the body starts at offset 32.
      BrokerStream stream = BrokerStream.wrap(bytes, offset, length);
      try {
        stream.skipRead(12); // magic and length
        _sessionID = stream.readInt();
        _requestID = stream.readInt();
        _command = stream.readShort();
        _numParameters = stream.readShort();
        _flags = stream.readShort();
        stream.skipRead(6);
	
        if (_command == COMMAND_EVENT) {
          // message length, message count, sequence number, then 4 skipped bytes
          int messageSize = stream.readInt();
          _messageCount = stream.readInt();
          long sequenceNumber = stream.readLong();
          stream.skipRead(4);

          // The wire value is incremented and clamped to at least 1. For example, 2 becomes 3 and
          // any negative value becomes 1.
          int deliveryCount = stream.readInt() + 1;
          if(deliveryCount < 1) deliveryCount = 1;

          int numsubids = stream.readInt();
          // The subscription id count is checked against the remaining bytes, 4 per id, before
          // allocating. A corrupt count therefore raises the parse error instead of allocating a
          // huge array.
          if (numsubids < 0 || numsubids > stream.available() / 4) {
            throw new IOException(JMSResources.getMessage("10","4004"));
          }
          int []subIDs = new int[numsubids];
          for(int i=0;i<numsubids;i++)
          {
             subIDs[i] = stream.readInt();
          }

          try {
            // A creation failure is logged and _message stays null; the reply is still built and
            // dispatched.
            _message = createMessage(stream._data, stream._pos, messageSize,
                                      deliveryCount, sequenceNumber, subIDs );
          } catch (JMSException ex) {
            Log.error(6, "Unable to instantiate message.", ex);
          }
          stream.skipRead(messageSize);
        } else {
          if (_command == COMMAND_ERROR) {
            // Error replies carry the error code as the first body int, before any parameters.
            _error = stream.readInt();
          }
          int available = stream.available();
          // When nothing follows, _stream stays null, so the read methods must not be called on
          // such a reply.
          if (available>0) {
            // copy the parameters instead of wrapping the shared buffer
            byte[] parameters = new byte[available];
            stream.read(parameters);
            _stream = new BrokerStream(parameters,0,available);
          }
        }
      } catch (IOException ex) {
        // Any parse failure is wrapped as message 4000, with the stream text and the IOException
        // linked.
        JMSException jmsEx = new JMSException(
          JMSResources.getMessage("10","4000", stream.toString()));
        jmsEx.setLinkedException(ex);
        throw jmsEx;
      }

      if (_isLoggable) {
        Log.debug(6, "Reply: " + this);
      }
    }

    public void setError(int error) {
      _error = error;
    }

    public int getError() {
      return _error;
    }

    public WmMessageImpl getMessage() {
      return _message;
    }

    //--------------------------- Request ---------------------------------------

    public final int getType() {
      return _command;
    }

    public final void setSessionID(int sessionID) {
      _sessionID = sessionID;
      // Header fields are written into the stream immediately, so setters may run in any order
      // before getBytes.
      _stream.writeIntAt(_sessionID, 12);
    }

    public final int getSessionID() {
      return _sessionID;
    }

    public final void setRequestID(int requestID) {
      _requestID = requestID;
      _stream.writeIntAt(_requestID, 16);
    }

    public final int getRequestID() {
      return _requestID;
    }

    public final int getNumParameters() {
      return _numParameters;
    }

    public final void setFlags(int flags) {
      _flags = flags;
      _stream.writeShortAt(_flags, 24);
    }

    public final int getFlags() {
      return _flags;
    }

    public final void writeShort(int v) {
      _stream.writeShort(v);
      // Each write counts as one parameter regardless of its width.
      _numParameters++;
    }

    public final void writeInt(int v) {
      _stream.writeInt(v);
      _numParameters++;
    }

    public final void writeLong(long v) {
      _stream.writeLong(v);
      _numParameters++;
    }

    /** write UCS string value
    * @param str String to write
    */
    public final void writeUCS(String str) {
      // A string also counts as one parameter, including a null string.
      _stream.writeUCS(str);
      _numParameters++;
    }

    public final short readShort()
      throws JMSException {
      // Read failures on reply parameters are reported uniformly as message 4004.
      try {
        return _stream.readShort();
      } catch (IOException ex) {
        throw new JMSException(JMSResources.getMessage("10","4004"));
      }
    }

    public final int readInt()
      throws JMSException {
      try {
        return _stream.readInt();        
      } catch (IOException ex) {
        throw new JMSException(JMSResources.getMessage("10","4004"));
      }
    }

    public final long readLong()
      throws JMSException {
      try {
        return _stream.readLong();        
      } catch (IOException ex) {
        throw new JMSException(JMSResources.getMessage("10","4004"));
      }
    }

    private int readCount(int entrySize)
      throws JMSException {
      int count = readInt();
      // Keeps counts taken from replies safe to use as array sizes. The count may not be negative
      // or exceed the remaining bytes divided by entrySize. For example, 40 bytes left with
      // entrySize 8 allows at most 5.
      if (count < 0 || count > (_stream._data.length - _stream._pos) / entrySize) {
        throw new JMSException(JMSResources.getMessage("10","4004"));
      }
      return count;
    }

    /** read UCS string value
    */
    public final String readUCS()
      throws JMSException {
      try {
        return _stream.readUCS();        
      } catch (IOException ex) {
        throw new JMSException(JMSResources.getMessage("10","4004"));
      }
    }

    public final byte[] getBytes() {
      // Finalises the header just before sending. It writes the length (bytes written plus
      // _additionalBytes) at offset 8 and the parameter count at 22, then returns a copy trimmed
      // to the written length.
      _stream.writeIntAt(_stream.getLength()+_additionalBytes, 8);
      _stream.writeShortAt(_numParameters, 22);

      int len = _stream.getLength();
      byte[] result = new byte[len];
      System.arraycopy(_stream.getData(), 0, result, 0, len);
      return result;
    }

    public void addAdditionalBytes(int additionalBytes) {
      // Replaces the previous value rather than adding to it, so the last call wins.
      _additionalBytes = additionalBytes;
    }

    public BrokerStream getStream() {
      return _stream;
    }

    //--------------------------- Reply -----------------------------------------

    public int getMessageCount() {
      return _messageCount;
    }

    //--------------------------- Object ----------------------------------------

    public String toString() {
      // Used by the debug log of each reply; the error code is appended only for error replies.
      StringBuffer buf = new StringBuffer();
      buf.append("sessID=");
      buf.append(_sessionID);
      buf.append(" reqID=");
      buf.append(_requestID);
      buf.append(" command=");
      buf.append(_command);
      buf.append(" numParms=");
      buf.append(_numParameters);
      buf.append(" flags=");
      buf.append(_flags);
      if (_command==COMMAND_ERROR) {
        buf.append(" error=");
        buf.append(_error);
      }
      return buf.toString();
    }
  }
}
