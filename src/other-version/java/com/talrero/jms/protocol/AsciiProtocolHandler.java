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
 * This class represents the ASCII protocol for communication with the broker.
 */

public class AsciiProtocolHandler extends ProtocolHandler {

  /**
   * Supported protocol versions in order of lowest to highest.
   */
  protected static final String SUPPORTED_VERSIONS[] = { "6.0", "6.1", "6.2", "6.3", "6.4", "6.5" };
  /**
   * Version 6.5 index.
   */
  protected static final int VERSION_65 = 5;
  /**
   * The current protocol version.
   */
  protected static int _currentVersion = SUPPORTED_VERSIONS.length - 1;
  
  /**
   * The type name used when receiving events.
   */
  protected static final String EVENT_TYPE_PLACEHOLDER = "JMS";

  /**
   * Create an ASCII protocol handler.
   * 
   * @param userName The user name.
   * @param password The password.
   * @param keystore The keystore name.
   * @param encryption Use encryption
   * @exception JMSException
   */
  public AsciiProtocolHandler(String userName, String password, String keystore, boolean encryption) throws JMSException {
    super(userName, password, keystore, encryption);
  }

  /**
   * Create an ASCII protocol handler. This constructor is used to create
   * secondary protocol handlers used for publishing.
   * 
   * @param connection Connection associated with this handler.
   * @param userName The user name.
   * @param password The password.
   * @param keystore The keystore name.
   * @param encryption Use encryption
   * @exception JMSException
   */
  public AsciiProtocolHandler(WmConnectionImpl connection, String userName, String password, String keystore, boolean encryption) throws JMSException {
    super(connection, userName, password, keystore, encryption);
  }

  /**
   * Reads the next complete reply (header line plus any event data) from
   * the input buffer and dispatches it.
   * 
   * @exception IOException, JMSException
   */
  protected void dispatch() throws IOException, JMSException {
    // Assembles one reply from _buffer, whose first _bufferPos bytes are valid. A header line ends
    // at the first '\n' or NUL byte, and its size says how many data bytes follow that terminator.
    // Bytes are only consumed once a whole reply is present, so a partial header or partial data
    // stays in place across read() calls.
    AsciiReply reply = null;
    boolean complete = false;
    boolean found = false;

    while(!complete) {
      // Once the header is parsed, reply stays non-null, so later passes skip this scan and only
      // wait for data. _bufferEol must not move meanwhile, because the data offset is computed
      // from it.
      if (reply == null && _bufferPos > 0) {
        for (_bufferEol = 0, found = false;
             _bufferEol < _bufferPos;
             _bufferEol++) {
          if (_buffer[_bufferEol] == '\n' ||
              _buffer[_bufferEol] == '\000') {
            found = true;
            break;
          }
        }
        // No terminator yet means the header line is incomplete, so more input is read and the
        // scan starts again from index 0.
        if (!found) {
          read();
        } else {
          reply = new AsciiReply(_buffer, 0, _bufferEol);
          // A size of 0 means the header line is the whole reply. AsciiReply sets a size only for
          // event replies, so every other reply ends here.
          if (reply.getSize() == 0) {
            complete = true;
            if (_bufferEol < _bufferPos) {
              // Drops the header and its single terminator byte. With _bufferEol 10 and _bufferPos
              // 30, the 19 bytes from index 11 move to index 0 and _bufferPos becomes 19.
              System.arraycopy(_buffer, _bufferEol + 1,
                _buffer, 0, _bufferPos - _bufferEol - 1);
              _bufferPos -= (_bufferEol + 1);
            }
          }
        }
      } else if (reply != null &&
          _bufferPos >= reply.getSize() + _bufferEol + 1) {
        int size = reply.getSize();
        reply.setData(_buffer, _bufferEol + 1, size);
        // Bytes after the data belong to the next reply and are shifted to the front. With the
        // numbers above, bytes from index 121 move to 0 and _bufferPos drops by 121.
        System.arraycopy(_buffer, _bufferEol + size + 1,
          _buffer, 0, _bufferPos - (size + _bufferEol + 1));
        _bufferPos -= (size + _bufferEol + 1);
        complete = true;
      } else {
        read();
      }
    }
    // The loop only exits after reply has been set, so dispatchReply never gets null from here.
    dispatchReply(reply);
  }

  /**
   * Builds locally the reply that parsing "error 0 0 1" gives: 'e' selects type 3, six bytes are
   * skipped, then session 0, request 0 and error 1. s.length() equals the byte count because the
   * text is ASCII. The catch exists only because the constructor declares JMSException.
   */
  public Reply getReconnectReply() {
    String s = new String("error 0 0 1");
    try {
      return new AsciiReply(s.getBytes(), 0, s.length());
    } catch (JMSException ex) {
      return null;
    }
  }

  /**
   * Retrieve the next unique ID.
   * 
   * @param sessionID The session ID.
   * @return The unique ID.
   * @exception JMSException
   */
  public String getUniqueID(int sessionID) throws JMSException {
    // Request lines take the form "<command> <session ID> <request ID> ..." ending in '\n'. A null
    // reply becomes a JMSException naming the URL, and a type 3 reply's error code goes to
    // handleError. Later methods follow the same pattern.
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("cl.getuniqueid ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }

    return reply.getReplyString();
  }

  /**
   * Start a broker local transaction.
   * 
   * @param sessionID The session ID.
   * @return The transaction ID.
   * @exception JMSException
   */
  public long startTransaction(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("tx.start ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    // This is the layout of the overload below, with an empty braced external ID, 0 in the join
    // slot and -1 in the timeout slot.
    cmd.append(" {} 0 -1\n");

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }

    try {
      // The reply must be a bare decimal long. A null or non-numeric reply string makes parseLong
      // throw, which is reported as a JMSException.
      long txID = Long.parseLong(reply.getReplyString());
      return txID;
    } catch (NumberFormatException ex) {
      throw new JMSException(JMSResources.getMessage("10", "4004"));
    }
  }

  /**
   * Start a transaction.
   * 
   * @param sessionID The session ID.
   * @param externalID The external ID.
   * @param timeout The transaction timeout.
   * @param join Join to an existing transaction.
   * @return The transaction ID.
   * @exception JMSException
   */
  public long startTransaction(int sessionID,
      String externalID, int timeout, boolean join) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("tx.start ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    // appendANSI sends the ID unquoted, so it goes out as a single token only if it has no spaces.
    cmd.appendANSI(externalID);
    cmd.append(' ');
    // 2 joins an existing transaction and 1 starts a new one.
    cmd.append(join ? 2 : 1);
    cmd.append(' ');
    cmd.append(timeout);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }

    try {
      long txID = Long.parseLong(reply.getReplyString());
      return txID;
    } catch (NumberFormatException ex) {
      throw new JMSException(JMSResources.getMessage("10", "4004"));
    }
  }

  /**
   * Set the transaction ID.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @param externalID The external ID.
   * @exception JMSException
   */
  public void setTransactionID(int sessionID, long transactionID,
      String externalID) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("tx.setextid ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(transactionID);
    cmd.append(' ');
    cmd.appendANSI(externalID);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Set a transaction completion status to take place later.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @param completionStatus The completion status.
   * @exception JMSException
   */
  public void endTransaction(int sessionID, long transactionID,
      boolean completionStatus) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("tx.endtr ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    // true sends 1 and false sends 2, the same values commit and rollback send in the slot after
    // the request ID.
    cmd.append(completionStatus ? 1 : 2);
    cmd.append(" 1 ");
    cmd.append(transactionID);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Commit a broker local transaction.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @exception JMSException
   */
  public void commit(int sessionID, long transactionID) throws JMSException {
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
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Commit a transaction.
   * 
   * @param sessionID The session ID.
   * @param externalID The external ID.
   * @exception JMSException
   */
  public void commit(int sessionID, String externalID) throws JMSException {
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
    cmd.appendANSI(externalID);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Rollback a broker local transaction.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @exception JMSException
   */
  public void rollback(int sessionID, long transactionID)
      throws JMSException {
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
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Rollback a transaction.
   * 
   * @param sessionID The session ID.
   * @param externalID The external ID.
   * @exception JMSException
   */
  public void rollback(int sessionID, String externalID) throws JMSException {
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
    cmd.appendANSI(externalID);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Return the external transaction IDs that have been prepared by the XAResource.
   *
   * @param sessionID The session ID.
   * @return An array of external transaction IDs.
   * @exception JMSException
   */
  public String[] recover(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("tx.recover ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }

    // The reply is a count followed by a session ID and an external ID for each entry, so "2 7 x 7
    // y" gives {"x", "y"}. Too few or too many tokens is reported as a JMSException.
    StringTokenizer tokenizer = new StringTokenizer(reply.getReplyString());

    int count;
    try {
      count = Integer.parseInt(tokenizer.nextToken());
    } catch (RuntimeException ex) {
      throw new JMSException(JMSResources.getMessage("10", "4004"));
    }
    String[] transactionIDs = new String[count];

    for (int i = 0; i < count; i++) {
      try {
        tokenizer.nextToken();  // skip session ID
        transactionIDs[i] = tokenizer.nextToken();
      } catch (NoSuchElementException ex) {
        throw new JMSException(JMSResources.getMessage("10", "4004"));
      }
    }
    if (tokenizer.hasMoreTokens()) {
      throw new JMSException(JMSResources.getMessage("10", "4004"));
    }

    return transactionIDs;
  }

  /**
   * Forget a prepared XA transaction.
   *
   * @param sessionID The session ID.
   * @param externalID The external ID.
   * @exception JMSException
   */
  public void forget(int sessionID, String externalID) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("tx.forgetext ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(" 1 ");
    cmd.appendANSI(externalID);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Prepare a XA transaction for commit.
   *
   * @param sessionID The session ID.
   * @param externalID The external ID.
   * @exception JMSException
   */
  public void prepare(int sessionID, String externalID) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("tx.prepareext ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(" 1 ");
    cmd.appendANSI(externalID);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Return the number of messages in the queue.
   * 
   * @param sessionID The session ID.
   * @return The queue length.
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
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }

    return Long.parseLong(reply.getReplyString());
  }

  /**
   * Clear the unmatched messages in the client queue.
   * 
   * @param sessionID The session ID.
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
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Request the next events.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @param select The number of events.
   * @param wait Appended to the request when not negative.
   * @param synchronous This is a synchronous receive.
   * @param cb The callback.
   * @return The notification associated with the receive.
   * @exception JMSException
   */
  public Notification receive(int sessionID, long transactionID, int select,
      long wait, boolean synchronous, ReplyCb cb) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("events ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(select);
    cmd.append(' ');
    cmd.append(transactionID);
    // Optional fields are positional. " 1" is sent only for synchronous receives, then the wait
    // only when it is not negative, so a negative wait omits the field. This method does not wait
    // for a reply; it returns the notification from sendWithCb.
    if (synchronous) {
      cmd.append(" 1");
    }
    if (wait >= 0) {
      cmd.append(' ');
      cmd.append(wait);
    }
    cmd.append('\n');

    return sendWithCb(cmd, reqID, cb);
  }

  /**
   * Cancel a pending receive request.
   * 
   * @param sessionID The session ID.
   * @param pendingRequestID The pending request ID.
   * @exception JMSException
   */
  public void cancelReceive(int sessionID, int pendingRequestID)
      throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("canreq ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(pendingRequestID);
    cmd.append('\n');

    // Only a missing reply raises here; an error reply is not examined.
    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    }
  }

  /**
   * Acknowledge receipt of events.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @param sequenceNumber The sequence number.
   * @param confirm Wait for the broker to confirm the acknowledgement.
   * @exception JMSException
   */
  public void acknowledgeThrough(int sessionID, long transactionID,
      long sequenceNumber, boolean confirm) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("ack ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    // Here the sequence number comes before the transaction ID, the reverse of selack and nack.
    cmd.append(sequenceNumber);
    cmd.append(' ');
    cmd.append(transactionID);
    cmd.append('\n');

    if (confirm) {
      AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
      if (reply == null) {
        throw new JMSException(JMSResources.getMessage("10", "4001", _url));
      } else if (reply.getType() == 3) {
        handleError(reply.getError());
      }
    } else {
      // Without confirm no reply is examined, so a failure is not reported.
      sendWithNoReply(cmd);
    }
  }

  /**
   * Acknowledge receipt of an event.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @param sequenceNumber The sequence number.
   * @exception JMSException
   */
  public void acknowledge(int sessionID, long transactionID, long sequenceNumber)
      throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("selack ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(transactionID);
    // The 1 is the count that the list form below writes as sequenceNumbers.length, so both send
    // the same request for a single number.
    cmd.append(" 1 ");
    cmd.append(sequenceNumber);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Acknowledge receipt of a list of events.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @param sequenceNumbers The list of sequence numbers.
   * @exception JMSException
   */
  public void acknowledge(int sessionID, long transactionID,
      long[] sequenceNumbers) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("selack ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(transactionID);
    cmd.append(' ');
    // An empty array sends a count of 0 and no numbers.
    cmd.append(sequenceNumbers.length);

    for (int i = 0; i < sequenceNumbers.length; i++) {
      cmd.append(' ');
      cmd.append(sequenceNumbers[i]);
    }
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Negatively acknowledge receipt of a list of events.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @param sequenceNumbers The list of sequence numbers.
   * @exception JMSException
   */
  public void negativeAcknowledge(int sessionID, long transactionID,
      long[] sequenceNumbers) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("nack ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(transactionID);
    cmd.append(' ');
    cmd.append(sequenceNumbers.length);

    for (int i = 0; i < sequenceNumbers.length; i++) {
      cmd.append(' ');
      cmd.append(sequenceNumbers[i]);
    }
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Negatively acknowledge receipt of an event.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @param sequenceNumber The sequence number.
   * @exception JMSException
   */
  public void negativeAcknowledge(int sessionID, long transactionID,
      long sequenceNumber) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("nack ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(transactionID);
    cmd.append(" 1 ");
    cmd.append(sequenceNumber);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Initiate destruction of client queue on broker.
   * 
   * @param sessionID The session ID.
   * @exception JMSException
   */
  public void destroy(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("destroy ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append('\n');

    // The reply is waited for but not examined, so neither a missing reply nor an error reply
    // raises here.
    sendWithReply(cmd, reqID);
  }

  /**
   * Disconnect from broker.
   * 
   * @param sessionID The session ID.
   * @exception JMSException
   */
  public void disconnect(int sessionID) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("close ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append('\n');

    // The reply is waited for but not examined, so neither a missing reply nor an error reply
    // raises here.
    sendWithReply(cmd, reqID);
  }

  /**
   * Test if user has permission to subscribe to the supplied event type name.
   * 
   * @param sessionID The session ID.
   * @param eventType Event type name.
   * @exception JMSException
   */
  public void canSubscribe(int sessionID, String eventType)
      throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("cansub ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.appendANSI(eventType);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      if (reply.getError() == 108) {
        throw new InvalidDestinationException(JMSResources.getMessage(
          "10",
          "2200",
          eventType
        ));
      }
      handleError(reply.getError());
    }

    // Boolean.valueOf accepts only "true" in any letter case. Any other text, including null,
    // counts as denied.
    boolean okay = Boolean.valueOf(reply.getReplyString()).booleanValue();
    if (!okay) {
      Object[] args = { eventType, _clientGroup };
      throw new JMSSecurityException(JMSResources.getMessage("10", "5002", args));
    }
  }

  /**
   * Test if user has permission to publish the supplied event type name.
   * 
   * @param sessionID The session ID.
   * @param eventType Event type name.
   * @exception JMSException
   */
  public void canPublish(int sessionID, String eventType)
      throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("canpub ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.appendANSI(eventType);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      if (reply.getError() == 108) {
        throw new InvalidDestinationException(JMSResources.getMessage(
          "10",
          "2200",
          eventType
        ));
      }
      handleError(reply.getError());
    }

    boolean okay = Boolean.valueOf(reply.getReplyString()).booleanValue();
    if (!okay) {
      Object[] args = { eventType, _clientGroup };
      throw new JMSSecurityException(JMSResources.getMessage("10", "5001", args));
    }
  }

  /**
   * Set a client side filter on all event types.
   * 
   * @param sessionID The session ID.
   * @param condition The selector.
   * @exception JMSException
   */
  public void setFilter(int sessionID, String condition)
      throws JMSException {
    final String eventType = "*";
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
    cmd.appendANSIQuoted(condition);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      // Error 42 carries a reason word as the third token after the session and request IDs,
      // optionally followed by a braced description. "filterexist" is treated as success, so
      // setting a condition already in place is not an error. Unlisted words are reported as a
      // selector error carrying the description.
      if (reply.getError() == 42) {
        String errString = reply.getReplyString();
        StringTokenizer tokenizer = new StringTokenizer(errString);
        tokenizer.nextToken();  // skip session ID
        tokenizer.nextToken();  // skip request ID
        String err = tokenizer.nextToken();
        String desc = "";
        if (tokenizer.hasMoreTokens()) {
          int index = errString.indexOf('{');
          desc = parseQuotedStringFromString(errString, index);
        }
        if ("filterexist".equals(err)) {
          // this filter condition is already in use
        } else if ("etunknown".equals(err)) {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10",
            "2200",
            eventType
          ));
        } else if ("noperm".equals(err)) {
          Object[] args = { eventType, _clientGroup };
          throw new JMSSecurityException(JMSResources.getMessage(
            "10",
            "5002",
            args
          ));
        } else {
          throw new InvalidSelectorException(JMSResources.getMessage(
            "10",
            "1100",
            desc
          ));
        }
      } else if (reply.getError() == 108) {
        // This message uses the reply string, not eventType.
        throw new InvalidDestinationException(JMSResources.getMessage(
          "10",
          "2200",
          reply.getReplyString()
        ));
      } else if (reply.getError() == 44) {
        throw new InvalidSelectorException(JMSResources.getMessage(
          "10",
          "1100",
          condition
        ));
      } else {
        handleError(reply.getError());
      }
    }
  }

  /**
   * Subscribe for a given event type name.
   * 
   * @param sessionID The session ID.
   * @param eventType Event type name.
   * @param condition Selector expression.
   * @param subID The client unique subscription ID.
   * @exception JMSException
   */
  public void subscribe(int sessionID, String eventType,
      String condition, int subID) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("newsubs ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(subID);
    cmd.append(' ');
    cmd.appendANSI(eventType);
    cmd.append(' ');
    cmd.appendANSIQuoted(condition);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      if (reply.getError() == 42) {
        String errString = reply.getReplyString();
        StringTokenizer tokenizer = new StringTokenizer(errString);
        tokenizer.nextToken();  // skip session ID
        tokenizer.nextToken();  // skip request ID
        String err = tokenizer.nextToken();
        if (tokenizer.hasMoreTokens()) {
          int index = errString.indexOf('{');
          parseQuotedStringFromString(errString, index);
        }
        // "subexist" is treated as success, so repeating an existing subscription does not fail.
        // Unlisted reason words are reported as a selector error naming the condition.
        if ("subexist".equals(err)) {
          // subscription already exists
        } else if ("etunknown".equals(err)) {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10",
            "2200",
            eventType
          ));
        } else if ("noperm".equals(err)) {
          Object[] args = { eventType, _clientGroup };
          throw new JMSSecurityException(JMSResources.getMessage(
            "10",
            "5002",
            args
          ));
        } else {
          throw new InvalidSelectorException(JMSResources.getMessage(
            "10",
            "1100",
            condition
          ));
        }
      } else {
        handleError(reply.getError());
      }
    }
  }

  /**
   * Unsubscribe for given event type name.
   * 
   * @param sessionID The session ID.
   * @param eventType Event type name.
   * @param condition Selector expression.
   * @exception JMSException
   */
  public void unsubscribe(int sessionID, String eventType,
      String condition) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("delsubs ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.appendANSI(eventType);
    cmd.append(' ');
    cmd.appendANSIQuoted(condition);
    cmd.append('\n');

    sendWithReply(cmd, reqID);
  }

  /**
   * Return all subscriptions associated with a session.
   * 
   * @param sessionID The session ID.
   * @return An array of subscriptions.
   * @exception JMSException
   */
  public Subscription[] subscriptions(int sessionID) throws JMSException {
    Subscription subscriptions[] = null;

    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("subs ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }

    String replyString = reply.getReplyString();
    // A null or empty reply string returns null rather than an empty array. Each entry is a
    // subscription ID, an event type and a braced condition. The delimiter set is switched to read
    // up to the braces, and the last call restores whitespace delimiters for the next entry.
    // Escapes inside the condition are not undone.
    if (replyString != null && replyString.length() > 0) {
      StringTokenizer tokenizer = new StringTokenizer(replyString);
      int count = Integer.parseInt(tokenizer.nextToken());
      subscriptions = new Subscription[count];

      for (int i = 0; i < count; i++) {
        int subID = Integer.parseInt(tokenizer.nextToken());
        String eventType = tokenizer.nextToken();
        tokenizer.nextToken("{");
        String condition = tokenizer.nextToken("}");
        tokenizer.nextToken(" \t\n\r\f");
        subscriptions[i] = new Subscription(subID, eventType, condition);
      }
    }
    return subscriptions;
  }

  /**
   * Publish given event.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @param message The message.
   * @param deliveryMode The delivery mode.
   * @param deliver This a deliver request.
   * @exception JMSException
   */
  public void publish(int sessionID, long transactionID,
      WmMessageImpl message, int deliveryMode, boolean deliver)
      throws JMSException {
    // 2 is the value of DeliveryMode.PERSISTENT. Only persistent sends wait for a reply, so errors
    // for other delivery modes are not reported to the caller.
    boolean confirm = deliveryMode == 2;

    byte[] messageData = null;
    // Marshaled binary data is used when an outbound marshaller is set and returns an event.
    // Otherwise the message's own transport data is sent.
    if (_marshalOut != null) {
      WmBrokerEventWrapperImpl event = marshal(message);
      if (event != null) {
        try {
          messageData = event.toBinData();
        } catch (Exception exc) {
          throw new JMSException(JMSResources.getMessage(
            "10",
            "6048",
            exc.getLocalizedMessage()
          ));
        }
      }
    }
    if (messageData == null) {
      messageData = message.getTransportData();
    }

    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest(64);
    cmd.append(deliver ? "deliver " : "publish ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append('.');  // notice the '.' here instead of ' '
    // As in replies parsed by AsciiReply, the '.' after the request ID introduces the byte length
    // of the data that follows the header line. This is the byte count of messageData, not a
    // character count.
    cmd.append(messageData.length);
    cmd.append(' ');
    cmd.append(EVENT_TYPE_PLACEHOLDER);
    cmd.append(" 0 ");
    cmd.append(transactionID);
    if (!confirm) {
      // " -R0" is added only for unconfirmed sends, which take the sendWithNoReply path below.
      cmd.append(" -R0");
    }

    // pad the header line with spaces
    int add = 3 - (cmd.length() % 4);
    // Pads so that the header plus its '\n' is a multiple of 4 characters. A length of 29 gets 2
    // spaces (29 + 2 + 1 = 32), 31 gets none and 28 gets 3. cmd.length() counts chars, which
    // equals the byte count only because this header holds ASCII digits and fixed words.
    for (int i = 0; i < add; i++) {
      cmd.append(' ');
    }
    cmd.append('\n');

    if (!confirm) {
      sendWithNoReply(cmd, messageData);
    } else {
      AsciiReply reply = (AsciiReply)sendWithReply(cmd, messageData, reqID);
      if (reply == null) {
        throw new JMSException(JMSResources.getMessage("10", "4001", _url));
      } else if (reply.getType() == 3) {
        if (reply.getError() == 53) {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10",
            "2200",
            message.getTransportTypeName()
          ));
        }
        if (reply.getError() == 13) {
          Object[] args = { message.getTransportTypeName(), _clientGroup };
          throw new JMSSecurityException(JMSResources.getMessage("10", "5001", args));
        }
        if (reply.getError() == 46) {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10",
            "2201",
            message.getDestinationId()
          ));
        }
        handleError(reply.getError());
      }
    }
  }

  /**
   * Publish a list of events.
   * 
   * @param sessionID The session ID.
   * @param transactionID The transaction ID.
   * @param messages The messages.
   * @param deliveryMode The delivery mode.
   * @param deliver This a deliver request.
   * @exception JMSException
   */
  public void publish(int sessionID, long transactionID,
      WmMessageImpl[] messages, int deliveryMode, boolean deliver)
      throws JMSException {
    // With a marshaller set, each message goes through the single-message publish, with its own
    // request ID and, for persistent delivery, its own reply. The first failure stops the
    // remaining messages.
    if (_marshalOut != null) {
      for (int i = 0; i < messages.length; i++) {
        publish(sessionID, transactionID, messages[i], deliveryMode, deliver);
      }
      return;
    }

    boolean confirm = deliveryMode == 2;

    int reqID = nextRequestID();
    int total = 0;
    StringBuffer msgBuf = new StringBuffer();
    byte[][] messageData = new byte[messages.length][];
    // For each message, " JMS 0 <length>" is added to the header in array order, and messageData
    // keeps the same order. Two messages of 100 and 40 bytes give a total of 140 and the suffix "
    // 2 JMS 0 100 JMS 0 40".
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
    cmd.append('.');  // notice the '.' here instead of ' '
    cmd.append(total);  // total length of all message data
    cmd.append(' ');
    cmd.append(transactionID);
    if (!confirm) {
      cmd.append(" -R0");
    }
    cmd.append(' ');
    cmd.append(messages.length);  // event/message count
    cmd.append(msgBuf);

    // pad the header line with spaces
    int add = 3 - (cmd.length() % 4);
    // This is the same padding rule as the single publish. However long the per-message suffix is,
    // the header including '\n' ends on a multiple of 4.
    for (int i = 0; i < add; i++) {
      cmd.append(' ');
    }
    cmd.append('\n');

    if (!confirm) {
      sendWithNoReply(cmd, messageData);
     } else {
      AsciiReply reply = (AsciiReply)sendWithReply(cmd, messageData, reqID);
      if (reply == null) {
        throw new JMSException(JMSResources.getMessage("10", "4001", _url));
      } else if (reply.getType() == 3) {
        // Errors are reported with the type name or destination of messages[0] only.
        if (reply.getError() == 53) {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10",
            "2200",
            messages[0].getTransportTypeName()
          ));
        }
        if (reply.getError() == 13) {
          Object[] args = { messages[0].getTransportTypeName(), _clientGroup };
          throw new JMSSecurityException(JMSResources.getMessage("10", "5001", args));
        }
        if (reply.getError() == 46) {
          throw new InvalidDestinationException(JMSResources.getMessage(
            "10",
            "2201",
            messages[0].getDestinationId()
          ));
        }
        handleError(reply.getError());
      }
    }
  }

  /**
   * Retrieve the broker name.
   * 
   * @param sessionID The session ID.
   * @return The broker name.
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
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }

    try {
      return parseQuotedStringFromString(reply.getReplyString(), 0);
    } catch (NumberFormatException ex) {
      throw new JMSException(JMSResources.getMessage("10", "4004"));
    }
  }

  /**
   * Retrieve the territory name.
   * 
   * @param sessionID The session ID.
   * @return The territory name.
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
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }

    try {
      return parseQuotedStringFromString(reply.getReplyString(), 0);
    } catch (NumberFormatException ex) {
      throw new JMSException(JMSResources.getMessage("10", "4004"));
    }
  }

  /**
   * Sends a NOP request to the server.
   * 
   * @param sessionID The session ID.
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
    // A missing reply is tolerated here, unlike in the other requests.
    if (reply != null && reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Initialize session with broker.
   * 
   * @param clientID The ID to use for this client.
   * @param queue Indicates that clientID is to be associated with a queue
   *          rather than subscription.
   * @param priorityOrdering Indicates that priority ordering will be enforced
   *          for every event type the client subscribes to.
   * @param clientGroup The client group.
   * @param application The application.
   * @param guaranteed Indicates that the client has guaranteed quality-of-
   *          service.
   * @param ackNonPersistent Ack events instead of discarding them when
   *          non-persistent.
   * @param sharedState Controls whether or not this is a client state queue
   *          or shared state queue.
   * @param sharedStateOrdering Controls how events are ordered when retrieved
   *          for shared state.
   * @param reconnect Set to true if a connection is being reconnected, or false
   *          if establishing a new connection.
   * @param acceptExisting Set to true to accept or false to reject an existing
   *          client ID association when not reconnecting.
   * @return The session ID.
   * @exception JMSException
   */
  public int initializeSession(String clientID, boolean queue,
      boolean priorityOrdering, String clientGroup, String application,
      boolean guaranteed, boolean ackNonPersistent, boolean sharedState, int
      sharedStateOrdering, boolean reconnect, boolean acceptExisting)
      throws JMSException {

    int sessionID = 0;

    // This uses the same init layout as initializeConnection, but error 24 is reported rather than
    // retried. It uses whatever version an earlier connection settled on.
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("init ");
    cmd.append(SUPPORTED_VERSIONS[_currentVersion]);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.appendANSIQuoted(_url.getBroker());  // broker
    cmd.append(' ');
    // "get" asks for an existing client only when reconnecting with a known client ID. Otherwise
    // "new" is sent, even when a client ID is given.
    if (reconnect && clientID != null) {
      cmd.append("get ");
    } else {
      cmd.append("new ");
    }
    cmd.appendANSIQuoted(clientID);
    cmd.append(' ');
    cmd.appendANSIQuoted(clientGroup);  // client group
    cmd.append(' ');
    cmd.appendANSIQuoted(application);
    if (sharedState) {
      cmd.append(" -shared_queue");
      // The event order option is sent only for shared state with ordering 0. Any other ordering
      // sends no option.
      if (sharedStateOrdering == 0) {
        cmd.append(" -event_order None");
      }
    }

    // These options are sent only from index VERSION_65 upward. At an older negotiated version the
    // priority, ack and storage settings are not sent at all.
    if (_currentVersion >= VERSION_65) {
      if (priorityOrdering) {
        cmd.append(" -priority");
      }
      if (ackNonPersistent) {
        cmd.append(" -ack_volatile");
      }
      if (guaranteed) {
        cmd.append(" -storage Guaranteed");
        cmd.append(" -lifecycle ExplicitDestroy");
      } else {
        cmd.append(" -storage Volatile");
        cmd.append(" -lifecycle DestroyOnDisconnect");
      }
    }

    cmd.append(" -redelivery_count Automatic");

    cmd.append(" -locale ");
    cmd.append(getPosixFromLocale(Locale.getDefault()));
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      switch (reply.getError()) {
        case 24:
          throw new JMSException(JMSResources.getMessage(
            "10",
            "4005",
            reply.getReplyString()
          ));
        case 45:
          if (_url.getBroker() == null) {
            throw new JMSException(JMSResources.getMessage(
              "10", "4006", _url
            ));
          } else {
            throw new JMSException(JMSResources.getMessage(
              "10", "4007", _url
            ));
          }
        case 46:
          if (queue) {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10", "2201", clientID
            ));
          } else {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10", "2207", clientID
            ));
          }
        case 47:
          // Invalid client state name
          throw new JMSException(JMSResources.getMessage(
            "10", "2219", clientGroup
          ));
        case 64:
          throw new JMSSecurityException(JMSResources.getMessage(
            "10",
            "5003",
            clientGroup
          ));
        case 67:  // existing state mismatch
          String reason = reply.getReplyString();
          String value = null;
          // The broker's setting name is translated for the message. SharedQueue and
          // EnforcedEventOrder are renamed to this method's own parameter names, and value is what
          // this session requested. Unlisted names leave value null.
          if ("ClientGroup".equals(reason)) {
            value = clientGroup;
          } else if ("SharedQueue".equals(reason)) {
            reason = "SharedState";
            value = Boolean.toString(sharedState);
          } else if ("EnforcedEventOrder".equals(reason)) {
            reason = "SharedStateOrdering";
            value = sharedStateOrdering == 0 ? "None" : "Publisher";
          } else if ("ForcedReconnect".equals(reason)) {
            value = "false";
          } else if ("RedeliveryCountMode".equals(reason)) {
            value = "Automatic";
          } else if ("AckVolatile".equals(reason)) {
            value = Boolean.toString(ackNonPersistent);
          } else if ("ClientLifeCycle".equals(reason)) {
            value = guaranteed ? "ExplicitDestroy" : "DestroyOnDisconnect";
          } else if ("ClientStorage".equals(reason)) {
            value = guaranteed ? "Guaranteed" : "Volatile";
          } else if ("PriorityOrdering".equals(reason)) {
            value = Boolean.toString(priorityOrdering);
          }
          Object[] args = { clientID, reason, value };
          // Queue and non-queue clients get separate message keys.
          if (queue) {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10", "2205", args
            ));
          } else {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10", "2211", args
            ));
          }
        case 72:
          if (queue) {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10",
              "2203",
              clientID
            ));
          } else {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10",
              "2209",
              clientID
            ));
          }
        case 75:
          if (queue) {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10",
              "2204",
              clientID
            ));
          } else {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10",
              "2210",
              clientID
            ));
          }
        case 104:
          if (queue) {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10",
              "2202",
              clientID
            ));
          } else {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10",
              "2208",
              clientID
            ));
          }
        case 106:
          if (queue) {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10",
              "2206",
              clientID
            ));
          } else {
            throw new InvalidDestinationException(JMSResources.getMessage(
              "10",
              "2212",
              clientID
            ));
          }
        default:
          handleError(reply.getError());
      }
    } else {
      sessionID = reply.getSessionID();
      String replyString = reply.getReplyString();
      int pos = 0;
      // parse version number
      parseQuotedStringFromString(replyString, pos);
      pos = findQuotedStringEnd(replyString, pos);
      // parse allowed capabilities
      parseQuotedStringFromString(replyString, pos);
    }
    return sessionID;
  }

  /**
   * Initialize connection with broker.
   * 
   * @param clientID The ID to use for this client.
   * @param clientGroup The client group.
   * @param application The application.
   * @param sharedState Controls whether or not this is a client state queue
   *          or shared state queue.
   * @param reconnect Set to true if a connection is being reconnected, or false
   *          if establishing a new connection.
   * @return The session ID.
   * @exception JMSException
   */
  public int initializeConnection(String clientID, String clientGroup,
      String application, boolean sharedState, boolean reconnect)
      throws JMSException {

    int sessionID = 0;
    // The request ID is taken once, so every retry of the init loop reuses it. Only error 24 leads
    // to a retry; every other case either throws or passes the code to handleError.
    int reqID = nextRequestID();
    boolean connected = false;
    int keepAliveInterval = WmJMSConfig.getBrokerKeepAliveInterval();
    int keepAliveTimeout = WmJMSConfig.getBrokerKeepAliveTimeout();
    int keepAliveAttempts = WmJMSConfig.getBrokerKeepAliveAttempts();

    do {
      // Unlike most requests, init carries no session ID: the version string comes first and the
      // request ID second. No space follows the broker name here, so " get " and " new " supply
      // it.
      AsciiRequest cmd = new AsciiRequest("init ");
      cmd.append(SUPPORTED_VERSIONS[_currentVersion]);
      cmd.append(' ');
      cmd.append(reqID);
      cmd.append(' ');
      cmd.appendANSIQuoted(_url.getBroker());  // broker
      if (reconnect && clientID != null) {
        cmd.append(" get ");
      } else {
        cmd.append(" new ");
      }
      cmd.appendANSIQuoted(clientID);
      cmd.append(' ');
      cmd.appendANSIQuoted(clientGroup);  // client group
      cmd.append(' ');
      cmd.appendANSIQuoted(application);
      if (sharedState) {
        cmd.append(" -shared_queue");
      }

      // Keep-alive settings are sent only when the configured timeout is positive. An interval of
      // 0 is sent as -1.
      if (keepAliveTimeout > 0) {
        cmd.append(" -keep_alive ");
        cmd.append(keepAliveInterval == 0 ? -1 : keepAliveInterval);  // do not send keep alives
        cmd.append(' ');
        cmd.append(keepAliveTimeout);
        cmd.append(' ');
        cmd.append(keepAliveAttempts);
      }

      if (_currentVersion >= VERSION_65) {
        cmd.append(" -storage Volatile");
        cmd.append(" -lifecycle DestroyOnDisconnect");
      }
      
      cmd.append(" -locale ");
      cmd.append(getPosixFromLocale(Locale.getDefault()));
      cmd.append('\n');

      AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
      if (reply == null) {
        throw new JMSException(JMSResources.getMessage("10", "4001", _url));
      } else if (reply.getType() == 3) {
        switch (reply.getError()) {
          case 24:
            // The protocol version announced by the client is not
            // supported by the broker; fall back to an older version
            // and retry.
            String brokerversions = reply.getReplyString();
            // Lowers _currentVersion to the highest supported entry that appears as a substring of
            // the broker's reply, and the do loop then resends init. For example, starting from
            // index 5, a reply listing 6.0 through 6.3 stops at index 3. The retry then leaves out
            // -storage and -lifecycle because 3 is below VERSION_65. If no entry matches, the
            // error carries the broker's list.
            while (_currentVersion >= 0 &&
                    -1 == brokerversions.indexOf(SUPPORTED_VERSIONS[_currentVersion])) {
              // _currentVersion is static, so a lowered version is shared by all handlers. Later
              // init requests, including those from initializeSession, start from it.
              _currentVersion--;
            }
            if (_currentVersion < 0) {
              throw new JMSException(JMSResources.getMessage(
                "10",
                "4005",
                brokerversions
              ));
            }
            break;
          case 45:
            if (_url.getBroker() == null) {
              throw new JMSException(JMSResources.getMessage(
                "10", "4006", _url
              ));
            } else {
              throw new JMSException(JMSResources.getMessage(
                "10", "4007", _url
              ));
            }
          case 46:
            // Invalid client ID
            throw new InvalidClientIDException(JMSResources.getMessage(
              "10", "2004", clientID
            ));
          case 47:
            // Invalid client state name
            throw new JMSException(JMSResources.getMessage(
              "10", "2219", clientGroup
            ));
          case 64:
            throw new JMSSecurityException(JMSResources.getMessage(
              "10",
              "5003",
              clientGroup
            ));
          case 67:  // existing state mismatch
            String reason = reply.getReplyString();
            String value = null;
            // Values here are fixed strings, except ClientGroup, which echoes the parameter. A
            // setting name not listed leaves value null.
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
            Object[] args = { clientID, reason, value };
            throw new InvalidClientIDException(JMSResources.getMessage(
              "10", "2005", args
            ));
          case 72:
            throw new InvalidClientIDException(JMSResources.getMessage(
              "10",
              "2002",
              clientID
            ));
          case 75:
            // Already connected
            throw new InvalidClientIDException(JMSResources.getMessage(
              "10",
              "2003",
              clientID
            ));
          case 104:
            throw new InvalidClientIDException(JMSResources.getMessage(
              "10",
              "2002",
              clientID
            ));
          case 106:
            // Client ID already in use.
            throw new InvalidClientIDException(JMSResources.getMessage(
              "10",
              "2001",
              clientID
            ));
          default:
            handleError(reply.getError());
        }
      } else {
        connected = true;
        sessionID = reply.getSessionID();
        String replyString = reply.getReplyString();
        // The reply string holds the client ID and then the client group, each bare or braced.
        // findQuotedStringEnd steps past the first so that the second can be read.
        int pos = 0;
        // parse clientID
        _clientID = parseQuotedStringFromString(replyString, pos);
        pos = findQuotedStringEnd(replyString, pos);
        // parse clientGroup
        _clientGroup = parseQuotedStringFromString(replyString, pos);
        // Only the part after the last '/' is kept, and only when that '/' is not the first
        // character. "a/b/c" becomes "c", while "/c" is kept whole.
        int index = _clientID.lastIndexOf('/');
        if (index > 0) {
          _clientID = _clientID.substring(index + 1);
        }
      }
    } while (!connected);

    return sessionID;
  }

  /**
   * Sets information about the connection being established with the Broker.
   * 
   * @param sessionID - The session ID associated with the connection.
   * @param clientType - The client type.
   * @exception JMSException
   */
  public void setInfo(int sessionID, String clientType) throws JMSException {
    // create the message to be sent as a payload
    WmMessageImpl info = new WmMessageImpl();
    info.setTransportTypeName(EVENT_TYPE_PLACEHOLDER);
    info.setStringProperty("ClientType", clientType);

    byte[] infoBytes = info.getTransportData();
    int len = infoBytes.length;

    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("cl.setinfo ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    // As in publish, '.' and the length introduce infoBytes, but this header is not padded.
    cmd.append('.');
    cmd.append(len);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, infoBytes, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * A fixed line with session and request ID 0. No request ID is allocated and no reply is
   * examined.
   */
  public void sendKeepAliveResponse() throws JMSException {
    AsciiRequest cmd = new AsciiRequest("ok 0 0\n");
    sendWithNoReply(cmd);
  }

  /**
   * Initializes a queue browser.
   * @param sessionID Session ID.
   * @param queueName Queue name.
   * @return The browse ID to be used for this browser.
   * @exception JMSException
   */
  public int beginBrowse(int sessionID, String queueName) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("qb.begin ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.appendANSIQuoted(queueName);
    cmd.append(" 0\n");

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
    
    // The first token of the reply is the browse ID. A missing or non-numeric token is a
    // JMSException.
    StringTokenizer tokenizer = new StringTokenizer(reply.getReplyString());
    
    try {
      int browseID = Integer.parseInt(tokenizer.nextToken());
      return browseID;
    } catch (RuntimeException ex) {
      throw new JMSException(JMSResources.getMessage("10", "4004"));
    }
  }
  
  /**
   * Ends a session associated with a queue browser.
   * @param sessionID Session ID.
   * @param queueName Queue name.
   * @param browseID The associated browse ID.
   * @exception JMSException
   */
  public void endBrowse(int sessionID, String queueName, int browseID) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("qb.end ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(browseID);
    cmd.append(' ');
    cmd.appendANSIQuoted(queueName);
    cmd.append('\n');

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Set the filter condition on a given queue browser.
   * @param sessionID Session ID.
   * @param queueName Queue name.
   * @param browseID The associated browse ID.
   * @param condition Selector expression.
   * @exception JMSException
   */
  public void setBrowseFilter(int sessionID, String queueName, int browseID,
                              String condition) throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("qb.setfilter ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(browseID);
    cmd.append(' ');
    cmd.appendANSIQuoted(queueName);
    cmd.append(" 1 * ");
    cmd.appendANSIQuoted(condition);
    cmd.append(" 0\n");

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      handleError(reply.getError());
    }
  }

  /**
   * Browse the queue.
   * @param sessionID Session ID.
   * @param queueName Queue name.
   * @param browseID The associated browse ID.
   * @return A message or null if no more messages.
   * @exception JMSException
   */
  public WmMessageImpl browse(int sessionID, String queueName, int browseID)
      throws JMSException {
    int reqID = nextRequestID();
    AsciiRequest cmd = new AsciiRequest("qb.browse ");
    cmd.append(sessionID);
    cmd.append(' ');
    cmd.append(reqID);
    cmd.append(' ');
    cmd.append(browseID);
    cmd.append(' ');
    cmd.appendANSIQuoted(queueName);
    cmd.append(" 1\n");

    AsciiReply reply = (AsciiReply)sendWithReply(cmd, reqID);
    if (reply == null) {
      throw new JMSException(JMSResources.getMessage("10", "4001", _url));
    } else if (reply.getType() == 3) {
      if (reply.getError() == 464) {  // no more messages
        return null;
      }
      handleError(reply.getError());
    }
    
    // getMessage returns null, after logging, when the message cannot be created.
    return reply.getMessage();
  }

  static String parseQuotedStringFromString(String st, int start) {
    int len = st.length();
    try {
      // skip white space
      while (start < len && st.charAt(start) == ' ') {
        start++;
      }
      if (start >= len) {
        return "";
      }

      // return the entire non-quoted string
      if (st.charAt(start) != '{') {
        int index = st.indexOf(' ', start);
        if (index == -1) {
          return st.substring(start);
        } else {
          return st.substring(start, index);
        }
      }

      // parse the quoted string
      start++;
      StringBuffer new_st = new StringBuffer();

      while (start < len) {
        char c = st.charAt(start);
        // check for backslash characters
        if (c == '\\') {
          start++;
          c = st.charAt(start);
          if (c == 'n') {
            new_st.append('\n');
          } else if (c == 'r') {
            new_st.append('\r');
          } else if (c == 'u') {
            new_st.append("\\u");  // leave for later translation
          } else {
            // copy character after backslash
            new_st.append(c);
          }
        } else if (c == '}') {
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
   * Returns the index just past the token that parseQuotedStringFromString reads from the same
   * start, so the pair can step through a reply. On "{x y} z", parsing from 0 gives "x y", the end
   * is 5, and parsing from 5 gives "z". A bare token ends on the space itself, which the next
   * parse skips.
   */
  static int findQuotedStringEnd(String st, int start) {
    int len = st.length();
    try {
      // skip white space
      while (start < len && st.charAt(start) == ' ') {
        start++;
      }
      if (start >= len) {
        return start;
      }

      // scan non-quoted string
      if (st.charAt(start) != '{') {
        int index = st.indexOf(' ', start);
        if (index == -1) {
          return len;
        } else {
          return index;
        }
      }

      // scan quoted string
      start++;
      while (start < len) {
        char c = st.charAt(start);
        // check for backslash characters
        if (c == '\\') {
          // The char after a backslash is skipped, so an escaped '}' does not end the scan.
          start++;
        } else if (c == '}') {
          return start + 1;
        }
        start++;
      }
      return len;
    } catch (Exception ex) {
      return start;
    }
  }
  
  private static int getANSILength(char[] c) {
    int n = 0;
    for (int i = 0; i < c.length; i++) {
      if ((c[i] & 0xff00) != 0) {
        n += 6;
      }
      else if (c[i] == '\\' && i + 1 < c.length && c[i + 1] == 'u') {
        n += 4;
        i++;
      }
      else {
        n++;
      }
    }
    return n;
  }

  /**
   * Outgoing escapes use lowercase digits; the reply side accepts either case.
   */
  private static final char hex_chars[] = { '0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  
  private static char[] toANSI(String s) {
    char c[] = s.toCharArray();
    int len = getANSILength(c);
    // Every conversion makes the result longer, so an equal length means nothing changed and the
    // original array is returned.
    if (len == c.length) {
      // no conversion needed
      return c;
    }
    char data[] = new char[len];
    for (int i = 0, index = 0; i < c.length; i++) {
      short v = (short)(c[i]);
      if ((v & 0xff00) != 0) {
        // unicode character
        data[index] = '\\';
        data[index + 1] = 'u';
        data[index + 2] = hex_chars[(v >> 12) & 0x0f];
        data[index + 3] = hex_chars[(v >>  8) & 0x0f];
        data[index + 4] = hex_chars[(v >>  4) & 0x0f];
        data[index + 5] = hex_chars[ v        & 0x0f];
        index += 6;
      }
      else if (c[i] == '\\' && i + 1 < c.length && c[i + 1] == 'u') {
        // backslash u sequence - don't convert to unicode
        data[index] = '\\';
        data[index + 1] = 'u';
        data[index + 2] = '\\';
        data[index + 3] = 'u';
        index += 4;
        i++;
      }
      else {
        data[index] = c[i];
        index++;
      }
    }
    return data;
  }
  
  /**
   * Expects a count followed by exactly that many whitespace-separated names. "2 a b" gives {"a",
   * "b"} and "0" gives an empty array. A missing name, an extra token or a non-numeric count is a
   * JMSException.
   */
  protected String[] parseNameList(String nameList) throws JMSException {
    StringTokenizer tokenizer = new StringTokenizer(nameList);

    int count;
    try {
      count = Integer.parseInt(tokenizer.nextToken());
    } catch (RuntimeException ex) {
      throw new JMSException(JMSResources.getMessage("10", "4004"));
    }
    String [] names = new String[count];

    for (int i = 0; i < count; i++) {
      try {
        names[i] = tokenizer.nextToken();
      } catch (NoSuchElementException ex) {
        throw new JMSException(JMSResources.getMessage("10", "4004"));
      }
    }
    if (tokenizer.hasMoreTokens()) {
      throw new JMSException(JMSResources.getMessage("10", "4004"));
    }

    return names;
  }
  /**
   * Class which represents an ASCII-based request.
   */
  protected class AsciiRequest implements Request {

    private StringBuffer _buf;

    /**
     * Creates an ASCII-based request.
     */
    public AsciiRequest() {
      _buf = new StringBuffer(256);
    }

    /**
     * Creates an ASCII-based request.
     * @param length length of request minimum
     */
    public AsciiRequest(int length) {
      _buf = new StringBuffer(length);
    }

    /**
     * Creates an ASCII-based request. This is used for simply formatted
     * requests where encoding is not necessary.
     * 
     * @param str The request.
     */
    public AsciiRequest(String str) {
      _buf = new StringBuffer(str);
    }

    /**
     * Appends the supplied string to the request. This is used for simply
     * formatted requests where encoding is not necessary.
     * 
     * @param str The string to be appended to the request.
     */
    public void append(String str) {
      _buf.append(str);
    }

    /**
     * Appends the supplied character to the request.
     * 
     * @param c The character to be appended to the request.
     */
    public void append(char c) {
      _buf.append(c);
    }

    /**
     * Appends the supplied integer to the request.
     * 
     * @param i The integer to be appended to the request.
     */
    public void append(int i) {
      _buf.append(i);
    }

    /**
     * Appends the supplied long to the request.
     * 
     * @param l The long to be appended to the request.
     */
    public void append(long l) {
      _buf.append(l);
    }

    /**
     * Appends the supplied StringBuffer to the request.
     * 
     * @param buf The buffer to append.
     */
    public void append(StringBuffer buf) {
      _buf.append(buf);
    }

    /**
     * Appends the supplied string in 7-bit ANSI format.
     * 
     * @param str The string to be appended to the request.
     */
    public void appendANSI(String str) {
      // The value is sent bare with no quoting, so a value containing spaces becomes several
      // tokens. Null or empty adds nothing, leaving the surrounding separators next to each other.
      if (str == null || str.length() == 0) {
        return;
      } else {
        _buf.append(AsciiProtocolHandler.toANSI(str));
      }
    }

    /**
     * Appends the supplied string in 7-bit ANSI format with quotes
     * if the string is nonempty.
     * 
     * @param str The string to be appended to the request.
     */
    public void appendANSIQuoted(String str) {
      // Null or empty goes out as "{}". A string with no space, brace, backslash, CR or LF goes
      // out bare. Anything else is wrapped in braces, with '\' and '}' escaped by a backslash and
      // LF and CR written as \n and \r, so "a b}" is sent as "{a b\}}". '{' needs no escape
      // because parseQuotedStringFromString ends a braced string only at '}'.
      if (str == null || str.length() == 0) {
        append("{}");
      } else {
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
                    // Copy string without quotes since no spaces, braces, backslashes, 
                    // newlines or linefeeds.
                    _buf.append(AsciiProtocolHandler.toANSI(str));
                    return;
                  }
                }
              }
            }
          }
        }
        append("{");
        int len = str.length();
        StringBuffer tmp = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
          char c = str.charAt(i);
          if (c == '\\' || c == '}') {
            tmp.append('\\');
            tmp.append(c);
          } else if (c == '\n') {
            tmp.append("\\n");
          } else if (c == '\r') {
            tmp.append("\\r");
          } else if (c == '\0') {
            // Everything from the first NUL onward is dropped.
            break;
          } else {
            tmp.append(c);
          }
        }
        _buf.append(AsciiProtocolHandler.toANSI(tmp.toString()));
        append("}");
      }
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Request#length()
     */
    public int length() {
      return _buf.length();
    }
    
    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Request#getBytes()
     */
    public byte[] getBytes() {
      // String.getBytes() uses the platform default charset. toANSI leaves chars up to 0xFF
      // unescaped, so the bytes for those depend on that charset.
      return _buf.toString().getBytes();
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Request#toString()
     */
    public String toString() {
      // Drops the last '\n' and anything after it, so the request prints as one line.
      String str = _buf.toString();
      int newline = str.lastIndexOf('\n');
      if (newline == -1) {
        return str;
      }
      return str.substring(0, newline);
    }

  }

  /**
   * Class which represents an ASCII-based reply.
   */
  protected class AsciiReply implements Reply {

    private int _type;
    private int _sessionID;
    private int _requestID;
    private int _error;
    private String _replyString;
    private int _size;
    private byte[] _event;
    private long _sequenceNumber;
    private int _deliveryCount;
    private int _count;
    private int[] _subIDs;

    /**
     * Upper and lower case digits share their index's low four bits. 'A' is at index 10 and 'a' at
     * index 26, and 26 & 0xf is 10.
     */
    private final static String hexChars = "0123456789ABCDEF0123456789abcdef";

    /**
     * Create an ASCII-based reply.
     * 
     * @param reply The reply.
     * @exception JMSException.
     */
    public AsciiReply(byte[] reply, int off, int len) throws JMSException {
      // Parsing runs first, so a bad header throws before anything is logged.
      parse(reply, off, len);
      if (AsciiProtocolHandler.this._isLoggable) {
        Log.debug(6, "Reply: " + getANSIString(reply, off, len));
      }
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#getType()
     */
    public int getType() {
      return _type;
    }
    
    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#setData(byte[], int, int)
     */
    public void setData(byte[] data, int off, int len) {
      // The data is copied, so dispatch can shift its buffer right after this call.
      _event = new byte[len];
      System.arraycopy(data, off, _event, 0, len);
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#getSize()
     */
    public int getSize() {
      return _size;
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#getMessage()
     */
    public WmMessageImpl getMessage() {
      WmMessageImpl message = null;
      try {
        message =
          AsciiProtocolHandler.this.createMessage(_event, 0, _event.length,
            _deliveryCount, _sequenceNumber, _subIDs);
      } catch (JMSException ex) {
        Log.error(6, "Unable to instantiate message.", ex);
      }
      return message;
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#getMessageCount()
     */
    public int getMessageCount() {
      return _count;
    }
    
    public int [] getMessageSubscriptionIDs() {
      return _subIDs;
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#getSessionID()
     */
    public int getSessionID() {
      return _sessionID;
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#getRequestID()
     */
    public int getRequestID() {
      return _requestID;
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#getError()
     */
    public int getError() {
      return _error;
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#getReplyString()
     */
    public String getReplyString() {
      return _replyString;
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#getEventSequenceNumber()
     */
    public long getEventSequenceNumber() {
      return _sequenceNumber;
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#getEventDeliveryCount()
     */
    public int getEventDeliveryCount() {
      return _deliveryCount;
    }

    /* (non-Javadoc)
     * @see com.talrero.jms.protocol.Reply#toString()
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
      if (_type == 3) {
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
     * The first byte alone picks the reply type, and a fixed number of bytes is skipped without
     * checking the rest of the keyword. 'a' gives type 6, 'e' gives type 3 and 'r' gives type 2,
     * skipping 6, 6 and 7 bytes. Any other first byte is a parse failure.
     */
    private void parse(byte[] data, int off, int len) throws JMSException {
      try {
        int index = off;
        int ch  = data[index] & 0xff;
        switch (ch) {
          case 'a':
            _type = 6;
            index += 6;
            break;
          case 'e':
            _type = 3;
            index += 6;
            break;
          case 'r':
            _type = 2;
            index += 7;
            break;
          default:
            throw new JMSException(JMSResources.getMessage("10", "4004"));
        }

        // A type 6 reply carries nothing more, so its IDs, error and reply string keep their
        // defaults.
        if (_type != 6) {
          // OK or ERROR reply
          ReplyTokenizer tokenizer = new ReplyTokenizer(data, index,
                                                        len - index);

          // read session ID and request ID
          _sessionID = tokenizer.nextInt();
          _requestID = tokenizer.nextInt();
          // nextInt leaves _currentPosition on the separator after the request ID, so this tests
          // whether that separator is '.' rather than a space. A '.' there marks a reply that has
          // data and a byte size.
          boolean isEvent = tokenizer._currentPosition < tokenizer._maxPosition &&
              tokenizer._data[tokenizer._currentPosition] == '.';
          // Error replies are tested before isEvent, so an error header containing a '.' is still
          // type 3 and never gets a size.
          if (_type == 3) {
            // Parse error code.
            _error = tokenizer.nextInt();

            _replyString = tokenizer.remainder();
          } else if (isEvent) {
            // Event.
            _type = 5;
            // Get size of event.
            _size = tokenizer.nextInt();
            // Extended fields come in a fixed order: count, a skipped token, sequence number, a
            // skipped token, the number of subscription IDs, that many IDs, then the delivery
            // field. Without them only _size is set: _count and _sequenceNumber stay 0, _subIDs
            // stays null and _deliveryCount stays 0.
            if (tokenizer.hasNextToken()) {
              // Extended event information.
              _count = tokenizer.nextInt();
              tokenizer.skipNextToken();
              _sequenceNumber = tokenizer.nextLong();
              tokenizer.skipNextToken();
              int numSubIDs = tokenizer.nextInt();
              _subIDs = new int[numSubIDs];
              for (int i = 0; i < numSubIDs; i++) {
                _subIDs[i] = tokenizer.nextInt();
              }
              // The wire value is one less than the count kept here, so 0 becomes 1. Any value
              // that would give less than 1 is raised to 1.
              _deliveryCount = tokenizer.nextInt() + 1;  // delivery count
              if (_deliveryCount < 1) {
                _deliveryCount = 1;
              }
            }
          } else {
            // OK reply
            _replyString = tokenizer.remainder();
          }
        }
      } catch (Exception ex) {
        // Any exception while parsing is reported as one JMSException that carries the header text
        // and links the cause. This includes running off the end of a short header.
        String reply = getANSIString(data, off, len);
        // strip off new line character if present
        if (reply.endsWith("\n")) {
          reply = reply.substring(0, reply.length() - 2);
        }
        Log.debug(6,
          "Unable to parse reply: "+ reply,
          ex);
        JMSException jmsEx = new JMSException(JMSResources.getMessage(
          "10", "4000", reply
        ));
        jmsEx.setLinkedException(ex);
        throw jmsEx;
      }
    }

    private String getANSIString(byte[] data, int index, int length) {
      char[] c = new char[length];
      int actual_length = 0;
      for (int i = 0; i < length; i++) {
        short s = (short)((short)data[index + i] & 0xff);
        char v = (char)s;
        if (v == '\\') {
          if (i + 3 < length &&
              (char)data[index + i + 1] == 'u' &&
              (char)data[index + i + 2] == '\\' &&
              (char)data[index + i + 3] == 'u') {
            // backslash u sequence - don't convert to unicode
            c[actual_length++] = '\\';
            v = 'u';
            i += 3;
          } else if (i + 1 < length && (char)data[index + i + 1] == 'u') {
            i++;
            s = 0;
            // convert to unicode
            int x = hexChars.indexOf((char)data[index + i + 1]);
            if (i + 1 < length && x >= 0) {
              s = (short)(x & 0xf);
              i++;
              x = hexChars.indexOf((char)data[index + i + 1]);
              if (i + 1 < length && x >= 0) {
                s = (short)((s << 4) + (x & 0xf));
                i++;
                x = hexChars.indexOf((char)data[index + i + 1]);
                if (i + 1 < length && x >= 0) {
                  s = (short)((s << 4) + (x & 0xf));
                  i++;
                  x = hexChars.indexOf((char)data[index + i + 1]);
                  if (i + 1 < length && x >= 0) {
                    s = (short)((s << 4) + (x & 0xf));
                    i++;
                  }
                }
              }
            }
            v = (char)s;
          }
        }
        c[actual_length++] = v;
      }
      return new String(c, 0, actual_length);
    }

    /**
     * ReplyTokenizer is used to tokenize a byte array.
     * It operates on character at a time decoding the data to unicode with ASCII 7-bit
     * character set encoding with optional unicode escaping.
     */
    final class ReplyTokenizer {
      
      private int _currentPosition;
      private int _maxPosition;
      private byte[] _data;
      
      /**
       * Constructs a ReplyTokenizer for the specified byte array.
       * Tokens are separated with spaces or periods.
       * @param data byte array to be converted
       * @param off offset to begin parsing
       * @param len length to be parsed
       */
      ReplyTokenizer(byte[] data, int off, int len) {
        // _maxPosition is an absolute index, off + len, not a length.
        _currentPosition = off;
        _maxPosition = len + off;
        _data = data;
      }
      
      /**
       * Skips one token.
       */
      void skipNextToken() {
        _currentPosition = skip(_currentPosition);
        if (_currentPosition < _maxPosition) {
          // skip one token
          _currentPosition = find(_currentPosition);
        }
      }
      
      /**
       * Checks if there is another token left.
       * @return boolean true means there is another token.
       */
      boolean hasNextToken() {
        _currentPosition = skip(_currentPosition);
        return _currentPosition < _maxPosition;
      }
      
      /**
       * Returns the next token as a String.
       * @return String or null if no other token.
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
       * @return Integer representing the next token.
       * @exception NumberFormatException if no more tokens,
       *  or the token was not in integer format.
       * If a NumberFormatException occurs, then this method
       * can still be called again to parse the next token.
       */
      int nextInt() {
        _currentPosition = skip(_currentPosition);
        if (_currentPosition >= _maxPosition) {
          // force a NumberFormatException
          return Integer.parseInt(null);
        }
        int start = _currentPosition;
        _currentPosition = find(_currentPosition);
        // parse int which could be optionally negated
        int i = 0;
        int result = 0;
        boolean negative = false;
        for (i = start; i < _currentPosition; i++) {
          int ch  = _data[i] & 0xff;
          if (ch == '-') {
            negative = true;
          } else {
            if (ch < '0' || ch > '9') {
              throw new NumberFormatException("for character " + (char)_data[i]);
            }
            result = result * 10;
            result = result + (ch - '0');
          }
        }
        if (negative) {
          if (i > 1) {
            return -result;
          } else {
            throw new NumberFormatException("for character -");
          }
        }
        return result; 
      }
      
      /**
       * Returns the next token as a long.
       * @return long value
       * @exception NumberFormatException if no more tokens,
       *  or the token was not in long format.
       * If a NumberFormatException occurs, then this method
       * can still be called again to parse the next token.
       */
      long nextLong() {
        _currentPosition = skip(_currentPosition);
        if (_currentPosition >= _maxPosition) {
          // force a NumberFormatException
          return Long.parseLong(null);
        }
        int start = _currentPosition;
        _currentPosition = find(_currentPosition);
        // parse long which could be optionally negated
        int i = 0;
        long result = 0;
        boolean negative = false;
        for (i = start; i < _currentPosition; i++) {
          int ch  = _data[i] & 0xff;
          if (ch == '-') {
            negative = true;
          } else {
            if (ch < '0' || ch > '9') {
              throw new NumberFormatException("for character " + (char)_data[i]);
            }
            result = result * 10;
            result = result + (ch - '0');
          }
        }
        if (negative) {
          if (i > 1) {
            return -result;
          } else {
            throw new NumberFormatException("for character -");
          }
        }
        return result;
      }

      /**
       * Return the remainder of the unescaped String.
       * If there are appended new line characters then these are stripped off.
       * @return String or null if no other token.
       */
      String remainder() {
        // Unlike a token, the remainder keeps spaces and dots. It ends before the last '\n' found
        // scanning back from _maxPosition, or at _maxPosition if there is none.
        _currentPosition = skip(_currentPosition);
        if (_currentPosition >= _maxPosition) {
          return null;
        }
        // strip off new line character if present
        int endPos = _maxPosition;
        for (int i = _maxPosition - 1; i >= 0; i--) {
          int ch = _data[i] & 0xff;
          if (ch == '\n') {
            endPos = i;
            break;
          }
        }
        return getANSIString(_data, _currentPosition, endPos - _currentPosition);
      }
      
      /**
       * Tokens end at ' ' or '.', so a token never contains a '.'.
       */
      private int find(int startPos) {
        int position;
        for (position = startPos; position < _maxPosition; position++) {
          int c = _data[position] & 0xff;
          if (c == ' ' || c == '.') {
            break;
          }
        }
        return position;
      }

      /**
       * A run of separators counts as one, so "1..2" reads as two tokens.
       */
      private int skip(int startPos) {
        int position;
        for (position = startPos; position < _maxPosition; position++) {
          int c = _data[position] & 0xff;
          if (c != ' ' && c != '.') {
            break;
          }
        }
        return position;
      }
    }

  }

}
