package com.talrero.jms.protocol;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.impl.WmConnectionImpl;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.marshal.ReadOnlyMessage;
import com.talrero.jms.marshal.WmMarshalIn;
import com.talrero.jms.marshal.WmMarshalOut;
import com.talrero.jms.marshal.WmMessageFactory;
import com.talrero.jms.marshal.impl.WmBrokerEventWrapperImpl;
import com.talrero.jms.protocol.link.Link;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.transport.TransportEvent;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.ResourceAllocationException;

/**
 * ProtocolHandler forms the base for all protocol implementations.
 */
public abstract class ProtocolHandler implements Protocol
{
  // Properties associated with a connection 
  public static final String CLIENT_TYPE_PROPERTY           = "ClientType";

  public static final String CLIENT_TYPE_CONNECTION         = "Connection";
  public static final String CLIENT_TYPE_SUBSCRIBER         = "Subscriber";
  public static final String CLIENT_TYPE_DURABLE_SUBSCRIBER = "DurableSubscriber";
  public static final String CLIENT_TYPE_QUEUE              = "Queue";
  public static final String CLIENT_TYPE_ADMIN              = "Admin";

  public static final String CONNECTION_APPLICATION         = "##Connection";
  public static final String SUBSCRIBER_APPLICATION         = "##Subscriber";
  public static final String DURABLE_SUBSCRIBER_APPLICATION = "##DurableSubscriber";
  public static final String QUEUE_APPLICATION              = "##Queue";
  public static final String ADMIN_APPLICATION              = "JMS##Admin";
    
  // Size of receive buffer
  protected static final int MIN_BUFFER_SIZE = 32*1024;

  /**
   * Connection for which this handler is used.
   */
  protected WmConnectionImpl _connection;
  
  /**
   * Link provides the transport link.
   */
  protected Link _link;
  
  /**
   * URL of the broker.
   */
  protected BrokerURL _url;
  
  /**
   * Client id.
   */
  protected String _clientID;
  
  /**
   * Client group.
   */
  protected String _clientGroup;
  
  /**
   * Marshaller for outgoing messages.
   */
  protected WmMarshalOut _marshalOut;
  
  /**
   * Marshalling user data for marshalling out.
   */
  protected Object _marshalOutUserData;
  
  /**
   * Marshaller for incoming messages.
   */
  protected WmMarshalIn _marshalIn;
  
  /**
   * Marshalling user data for marshalling in.
   */
  protected Object _marshalInUserData;
  
  /**
   * MessageFactory.
   */
  protected WmMessageFactory _messageFactory;
  
  /**
   * Flag to indicate whether request logging is enabled.
   */
  protected boolean _isLoggable;
  
  // Used to synchronize send requests
  private Object _sendLock = new Object();
  
  // Dispatches replies
  private ReplyQueue _replyQueue;
  
  // Reads incoming messages from the broker
  private LinkReader _linkReader;
  
  // Flushes outgoing messages if delay enabled
  private LinkWriter _linkWriter;
    
  // Generator for request id's
  private Object _nextRequestIDLock = new Object();
  private int _nextRequestID;
  
  // Receive buffer
  protected byte[] _buffer = new byte[MIN_BUFFER_SIZE];

  // Milliseconds to wait for a response.
  private long _brokerTimeout;
  
  // Number of reconnect attempts.
  private int _reconnectAttempts;
  
  // Amount of time in seconds between reconnect attempts.
  private int _reconnectDelay;
  
  // True if currently reconnecting.
  private boolean _reconnecting;
    
  // True if there is a link error that was not recovered by a reconnect
  private boolean _linkError;
  
  // Next position in the receive buffer.
  protected int _bufferPos;
  
  // End of line position in the receive buffer.
  protected int _bufferEol;
  
  // Half the buffer size; reads ending below this count toward shrinking the buffer
  private int _shrinkMark = _buffer.length >> 1;

  // Each time we receive starting ending below shrinkMark we shift this to left.  when it becomes 0 we attempt shrink
  private int _shrinkMask = -1;

  /**
   * Constructor.
   * @exception JMSException
   */
  protected ProtocolHandler(
    String userName,
    String password,
    String keystore,
    boolean encryption
  ) throws JMSException
  {
    this(null, userName, password, keystore, encryption);
  }
  
  /**
   * Constructor.
   * @exception JMSException
   */
  protected ProtocolHandler(
    WmConnectionImpl connection,
    String userName,
    String password,
    String keystore,
    boolean encryption
  ) throws JMSException
  {
    _connection = connection;
    // Without a connection the marshallers stay null, and createMessage builds messages directly
    // instead of through the mapper.
    if (_connection!=null)
    {
      _marshalOut = _connection.getMarshalOut();
      _marshalOutUserData = _connection.getMarshalOutUserData();
      _marshalIn = _connection.getMarshalIn();
      _marshalInUserData = _connection.getMarshalInUserData();
      _messageFactory = _connection.getMessageFactory();
    }
    _replyQueue = new ReplyQueue();
    _isLoggable = Log.isLoggable(6, 100);

    _link = Link.create(userName, password, keystore, encryption);
    // The configured timeout is in seconds and is converted to milliseconds, so 30 becomes 30000.
    // The reconnect delay stays in seconds.
    _brokerTimeout = WmJMSConfig.getBrokerTimeout()*1000;
    _reconnectAttempts = WmJMSConfig.getReconnectAttempts();
    _reconnectDelay = WmJMSConfig.getReconnectDelay();
  }
  
  /**
   * Called to establish a connection with the broker.
   */
  public void connect(BrokerURL url) throws JMSException
  {
    _url = url;
    // The link must connect before the reader thread starts, because that thread begins reading
    // from the link as soon as it is created.
    _link.connect(_url);
    
    // Start listening for incoming connections
    _linkReader = new LinkReader();
    
    // Start flush thread if the flush delay is not 0
    _linkWriter = new LinkWriter();
  }

  /**
   * Called to reestablish a connection with the broker.
   */
  public void reconnect() throws JMSException
  {
    // Another thread could be trying to re-drive the connection 
    // in error and they may be doing this concurrently.
    if (!_reconnecting)
    {
      try
      {
        _reconnecting = true;
        
        // Stop the reader and writer threads and destroy the link
        try
        {
          // The old threads and link are torn down before any attempt so that nothing is still
          // reading the dead link.
          if(_linkReader!=null)
          {
            _linkReader.stop();
          }
          if(_linkWriter!=null)
          {
            _linkWriter.stop();
          }
          if(_link!=null)
          {
            _link.destroy();
          }
        }
        catch (Exception ignore){}
    
        // Now reestablish connection
        for (int i=1; i<=_reconnectAttempts; i++)
        {
          System.out.println(
            JMSResources.getMessage(
              "10",
              "4100",
              _url,
              String.valueOf(_reconnectDelay)
            )
          );
          
          // Attempt to gain enough time between each thread that may be trying to reconnect
          try
          {
            // The extra 0 to 9 seconds spreads out handlers that reconnect at the same moment.
            // With a delay of 5 each attempt sleeps 5 to 14 seconds. The seed mixes in the request
            // counter so that handlers started in the same millisecond tend to draw different
            // values.
            int delay = 
              _reconnectDelay + 
              (new Random(System.currentTimeMillis()+_nextRequestID)).nextInt(10);
            Thread.sleep(delay*1000);
          }
          catch (InterruptedException ignore){}
            
          try
          {
            _link.connect(_url);
            System.out.println(
              JMSResources.getMessage(
                "10", 
                "4101", 
                _url
              )
            );
            break;
          }
          catch (JMSException ex)
          {
            System.out.println(ex.getMessage());
            // Failures before the last attempt are only printed. The last failure is rethrown, and
            // the finally block still clears _reconnecting.
            if (i==_reconnectAttempts)
            {
              throw ex;
            }
          }        
        }
        
        // Start listening for incoming connections
        _linkReader = new LinkReader();
        
        // Start flush thread if the flush delay is not 0
        _linkWriter = new LinkWriter();
      
        // No more link error
        _linkError = false;  
      }
      finally
      {
        _reconnecting = false;
      }
    }
  }

  /**
   * Called to disconnect from the broker.
   */
  public void disconnect() throws JMSException
  {
    try
    {
      // Destroy reader
      if(_linkReader!=null)
      {
        _linkReader.stop();
        _linkReader = null;
      }

      // Destroy writer
      if(_linkWriter!=null)
      {
        _linkWriter.stop();
        _linkWriter = null;
      }

      // Destroy link
      if(_link!=null)
      {
        _link.destroy();
        _link = null;
      }
    }
    finally
    {
      // Do final clean up of object variables.
      _linkReader = null;
      _linkWriter = null;
      _link = null;
      // Everything is nulled even if a stop fails. Once disconnected, the handler cannot connect
      // again because _link is null.
      _buffer = null;
    }
  }
  
  /**
   * Return the client id.
   * @return The client id.
   */
  public String getClientID()
  {
    return _clientID;
  }
  
  /**
   * Return the broker url.
   * @return The broker url.
   */
  public BrokerURL getBrokerURL()
  {
    return _url;
  }

  /**
   * Creates a WmMessageImpl.
   */
  protected WmMessageImpl createMessage(
    byte[] event,
    int offset,
    int length,
    int deliveryCount,
    long sequenceNumber,
    int[] subscriptionIDs
  ) throws JMSException
  {
    WmMessageImpl message = null;
    try
    {
      // A mapper-built message can be null when the mapper declines the event.
      if (_marshalIn!=null)
      {
        message = marshal(
          event, 
          offset, 
          length, 
          deliveryCount, 
          sequenceNumber, 
          subscriptionIDs);
      }
      else
      {
        message = 
          WmMessageImpl.createMessage(
            event, 
            offset, 
            length, 
            deliveryCount, 
            sequenceNumber, 
            subscriptionIDs);
      }
    }
    catch (OutOfMemoryError err)
    {
      // The requested length is logged so oversized messages can be identified. The error itself
      // is still rethrown.
      Log.error(
        "Out of memory while attempting to create a "+length+" byte message.");
      throw err;
    }
    return message;
  }

  public int getEncryptionLevel()
  	throws JMSException
  {
    return _link.getEncryptionLevel();
  }

  public Properties getServerCertificate()
  	throws JMSException
  {
    return _link.getServerCertificate();
  }

  //----------------------------------------------------------------------
  // INTERNAL METHODS
  //----------------------------------------------------------------------

  /**
   * Sends a request to the broker.  Does not expect a reply.
   */
  protected void sendWithNoReply(Request request)
    throws JMSException
  {
    if (_isLoggable)
    {
      Log.debug(6, "Request: "+request);
    }
    byte[] requestBytes = request.getBytes();
    synchronized(_sendLock)
    {
      try
      {
        _link.send(requestBytes, 0, requestBytes.length);
        // Without a reply to wait for, the flush may be deferred to the LinkWriter thread. This
        // requires connect() to have created _linkWriter.
        _linkWriter.startFlush();
      }
      catch (Exception ex)
      {
        // Write error.  Wait for the read thread to reestablish link
        if (!_linkError)
        {
          try
          {
            // wait() releases _sendLock so the reader thread can run its error handling. Its
            // notifyAll wakes this thread. If _linkError is already set, the reader has already
            // given up, so there is nothing to wait for.
            _sendLock.wait();
          }
          catch (InterruptedException ignore){}
        }
        // After waking, _linkError set means the link was not recovered, and the request fails
        // with 4008. Otherwise the link may be back but this request was not delivered, and it
        // fails with 4046. An interrupted wait ends up in the same checks.
        if (_linkError)
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4008",
            _url),
            "4008");
        }
        else
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4046",
            _url),
            "4046");
        }
      }
    }
  }
  
  /**
   * Sends a request to the broker and waits for a reply.
   */
  protected Reply sendWithReply(Request request, int requestID)
    throws JMSException
  {
    if (_isLoggable)
    {
      Log.debug(6, "Request: "+request);
    }

    // Set up notification before sending request
    Notification notification = new Notification(requestID);
    notification.register(_replyQueue);

    // Send request
    byte[] requestBytes = request.getBytes();
    // While a reconnect is in progress nothing is sent and null is returned. Callers must handle a
    // null reply.
    if (!_reconnecting)
    {
      synchronized (_sendLock)
      {
        try
        {
          _link.send(requestBytes, 0, requestBytes.length);
          // The flush is immediate here because the caller is about to wait for the broker's
          // reply.
          _link.flush();
        }
        catch (Exception ex)
        {
          // Write error.  Wait for the read thread to reestablish link
          notification.unregister();
          if (!_linkError)
          {
            try
            {
              _sendLock.wait();
            }
            catch (InterruptedException ignore){}
          }
          if (_linkError)
          {
            throw new JMSException(
              JMSResources.getMessage("10",
              "4008",
              _url),
              "4008");
          }
          else
          {
            throw new JMSException(
              JMSResources.getMessage("10",
              "4046",
              _url),
              "4046");
          }
        }
      }
      // Waits at most _brokerTimeout milliseconds for the reply matching requestID.
      return _replyQueue.listen(notification, _brokerTimeout);
    }
    else
    {
      // Reconnect is in progress, so the request is dropped.
      notification.unregister();
      return null;    
    }
  }

  /**
   * Sends a request to the broker and register callback for a reply.
   */
  protected Notification sendWithCb(Request request, int requestID, ReplyCb cb)
    throws JMSException
  {
    if (_isLoggable)
    {
      Log.debug(6, "Request: "+request);
    }

    // Set up notification before sending request
    Notification notification = new Notification(requestID, cb);
    notification.register(_replyQueue);

    // Send request
    byte[] requestBytes = request.getBytes();
    if (!_reconnecting)
    {
      synchronized (_sendLock)
      {
        try
        {
          _link.send(requestBytes, 0, requestBytes.length);
          _link.flush();
        }
        catch (Exception ex)
        {
          // Write error.  Wait for the read thread to reestablish link
          notification.unregister();
          if (!_linkError)
          {
            try
            {
              _sendLock.wait();
            }
            catch (InterruptedException ignore){}
          }
          if (_linkError)
          {
            throw new JMSException(
              JMSResources.getMessage("10",
              "4008",
              _url),
              "4008");
          }
          else
          {
            throw new JMSException(
              JMSResources.getMessage("10",
              "4046",
              _url),
              "4046");
          }
        }
      }
    }
    else
    {
      // Reconnect is in progress, so the request is dropped.
      notification.unregister();
      // A null return means the request was dropped during a reconnect and the callback will never
      // fire.
      notification = null;    
    }
    return notification;
  }

  /**
   * Sends a request to the broker.  This request will have data after the 
   * request and expects no reply.
   */
  protected void sendWithNoReply(Request request, byte[] data)
    throws JMSException
  {
    if (_isLoggable)
    {
      Log.debug(6, "Request: "+request);
    }
    byte[] requestBytes = request.getBytes();
    synchronized(_sendLock)
    {
      try
      {
        _link.send(requestBytes, 0, requestBytes.length);
        // The request header and its data go out under one hold of _sendLock, so no other send can
        // come between them.
        _link.send(data, 0, data.length);
        _linkWriter.startFlush();
      }
      catch (Exception ex)
      {
        if (!_linkError)
        {
          try
          {
            _sendLock.wait();
          }
          catch (InterruptedException ignore){}
        }
        if (_linkError)
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4008",
            _url),
            "4008");
        }
        else
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4046",
            _url),
            "4046");
        }
      }
    }
  }
  
  /**
   * Sends a request to the broker.  This request will have data after the 
   * request.
   */
  protected Reply sendWithReply(Request request, byte[] data, int requestID)
    throws JMSException
  {
    if (_isLoggable)
    {
      Log.debug(6, "Request: "+request);
    }
    
    // Set up notification before sending request
    Notification notification = new Notification(requestID);
    notification.register(_replyQueue);

    // Send request
    byte[] requestBytes = request.getBytes();
    // This overload sends without checking _reconnecting.
    synchronized (_sendLock)
    {
      try
      {
        _link.send(requestBytes, 0, requestBytes.length);
        _link.send(data, 0, data.length);
        _link.flush();
      }
      catch (Exception ex)
      {
        notification.unregister();
        if (!_linkError)
        {
          try
          {
            _sendLock.wait();
          }
          catch (InterruptedException ignore){}
        }
        if (_linkError)
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4008",
            _url),
            "4008");
        }
        else
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4046",
            _url),
            "4046");
        }
      }
    }
    return _replyQueue.listen(notification, _brokerTimeout);
  }

  /**
   * Sends a request to the broker.  This request will have data after the 
   * request but will not wait for a reply.
   */
  protected void sendWithNoReply(Request request, byte[][] data)
    throws JMSException
  {
    if (_isLoggable)
    {
      Log.debug(6, "Request: "+request);
    }
    byte[] requestBytes = request.getBytes();
    synchronized(_sendLock)
    {
      try
      {
        _link.send(requestBytes, 0, requestBytes.length);
        for (int i=0; i<data.length; i++)
        {
          _link.send(data[i], 0, data[i].length);
        }
        _linkWriter.startFlush();
      }
      catch (Exception ex)
      {
        if (!_linkError)
        {
          try
          {
            _sendLock.wait();
          }
          catch (InterruptedException ignore){}
        }
        if (_linkError)
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4008",
            _url),
            "4008");
        }
        else
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4046",
            _url),
            "4046");
        }
      }
    }
  }


  /**
   * Sends a request to the broker.  This request will have data after the 
   * request.
   */
  protected Reply sendWithReply(Request request, byte[][] data, int requestID)
    throws JMSException
  {
    if (_isLoggable)
    {
      Log.debug(6, "Request: "+request);
    }
    
    // Set up notification before sending request
    Notification notification = new Notification(requestID);
    notification.register(_replyQueue);

    // Send request
    byte[] requestBytes = request.getBytes();
    synchronized (_sendLock)
    {
      try
      {
        _link.send(requestBytes, 0, requestBytes.length);
        for (int i=0; i<data.length; i++)
        {
          _link.send(data[i], 0, data[i].length);
        }
        _link.flush();
      }
      catch (Exception ex)
      {
        notification.unregister();
        if (!_linkError)
        {
          try
          {
            _sendLock.wait();
          }
          catch (InterruptedException ignore){}
        }
        if (_linkError)
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4008",
            _url),
            "4008");
        }
        else
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4046",
            _url),
            "4046");
        }
      }
    }
    return _replyQueue.listen(notification, _brokerTimeout);
  }

  /**
   * Generate a request id.
   */
  protected int nextRequestID()
  {
    synchronized(_nextRequestIDLock)
    {
      // Ids start at 1 and wrap from Integer.MAX_VALUE - 1 back to 1. The result is never 0,
      // negative or MAX_VALUE. An id is reused only after about 2^31 requests.
      _nextRequestID++;
      if (_nextRequestID==Integer.MAX_VALUE)
      {
        _nextRequestID = 1;
      }
      return _nextRequestID;
    }
  }
    
  /**
   * Reads available data from the link into the receive buffer, growing or
   * shrinking the buffer as needed.
   * @return the number of bytes read.
   */
  protected int read() 
    throws IOException, JMSException
  {
    // Grow the buffer if we have seen this connection grow
    if(_bufferPos >= _buffer.length)
    {
      // Growth happens only when the previous reads have filled the buffer to the end. Doubling
      // keeps all _bufferPos bytes, for example 32K to 64K with the mark moving to 32K.
      byte[] newBuffer = new byte[_buffer.length * 2];
      System.arraycopy(_buffer, 0, newBuffer, 0, _buffer.length);
      _buffer = newBuffer;
      if (_isLoggable)
      {
        Log.debug("Connection buffer has grown to " + _buffer.length + " bytes");
      }
      _shrinkMark = _buffer.length >> 1;
    }

    // Read some data
    int len = 
      _link.recv(
        _buffer, 
        _bufferPos, 
        _buffer.length-_bufferPos);
    // When recv returns -1 the stream has ended. The EOFException leaves _bufferPos unchanged.
    if(len == -1) 
    {
      throw new EOFException();
    }
    _bufferPos += len;

    // Shrink the buffer if we are noticing that we are never filling the buffer
    if(_buffer.length > MIN_BUFFER_SIZE)
    {
      if(_bufferPos < _shrinkMark)
      {
        // The mask starts as -1, with all 32 bits set. Each read that leaves _bufferPos below half
        // the buffer shifts one zero in from the right. Any read that reaches the mark resets it.
        // It only hits 0 after 32 such reads in a row, so one large read is enough to keep the
        // buffer at its size.
        _shrinkMask <<= 1;
        if (_shrinkMask == 0) 
        {
          // haven't needed more than half the buffer in a while, so shrink it by half
          byte[] newBuffer = new byte[_shrinkMark];
          System.arraycopy(_buffer, 0, newBuffer, 0, _bufferPos);
          _buffer = newBuffer;
          if (_isLoggable)
          {
            Log.debug("Connection buffer has shrunk to " + _buffer.length + " bytes");
          }
          _shrinkMark = _buffer.length >> 1;
          // Reset the mask so we'll give the smaller buffer a chance
          _shrinkMask = -1;
        }
      }
      else 
      {
        // We needed more than half the buffer, so reset
        _shrinkMask = -1;
      }
    }

    return len;
  }
  /**
   * Dispatch incoming messages from the Broker to the proper queue.
   */
  protected abstract void dispatch() 
    throws IOException, JMSException;
    
    protected abstract Reply getReconnectReply();
  
  /**
   * Dispatches the reply.
   */
  protected void dispatchReply(Reply reply)
    throws JMSException
  {
    // Handle any keep-alive requests
    if(reply.getType() == 6)
    {
      sendKeepAliveResponse();
    }
    else
    {
      _replyQueue.post(reply);
    }
  }

  /**
   * Convert a java locale to a posix locale.
   */
  protected static String getPosixFromLocale(Locale locale)
  {
    String language = locale.getLanguage();
    String country = locale.getCountry();
    String variant = locale.getVariant();
    
    // Builds language_COUNTRY@variant. For example, en/US gives "en_US", and a language-only
    // locale gives "en". If there is a variant but no country, the result is "en@variant".
    String retVal = language;
    if (country.length()>0)
    {
      retVal += "_"+country;
    }
    if (variant.length()>0)
    {
      retVal += "@"+variant;
    }
    
    return retVal;
  }

  /**
   * Translates the error code in the reply and throws a JMS exception.
   */
  protected void handleError(int protocolError)
    throws JMSException
  {
    // A code of 0 means success, and the method returns without throwing.
    if (protocolError!=0)
    {
      // Convert protocol error to a JMSException
      switch(protocolError)
      {
        case 1:
          throw new JMSException(
            JMSResources.getMessage("10",
            "4046",
            _url),
            "4046");

        case 10:
          throw new JMSException(JMSResources.getMessage("10", 
            "4036"));

        case 11:
          throw new JMSException(JMSResources.getMessage("10", 
            "4002"));

        case 12:
          throw new ResourceAllocationException(JMSResources.getMessage("10", 
            "4045"));

        // Both codes map to the same security exception.
        case 13:
        case 17:
          throw new JMSSecurityException(JMSResources.getMessage("10", 
            "5000"));

        case 14:
          throw new JMSException(JMSResources.getMessage("10", 
            "4039"));

        case 15:
          throw new JMSException(JMSResources.getMessage("10", 
            "4040"));

        case 16:
          throw new JMSException(JMSResources.getMessage("10", 
            "4037"));

        case 20:
          throw new JMSException(JMSResources.getMessage("10", 
            "4038"));

        case 22:
          throw new JMSException(JMSResources.getMessage("10", 
            "4004"));

        case 23:
          throw new JMSException(JMSResources.getMessage("10", 
            "4041"));

        case 51:
          throw new JMSException(JMSResources.getMessage("10", 
            "4043"));

        case 68:
          throw new JMSException(JMSResources.getMessage("10", 
            "4034"));

        case 69:
          throw new JMSException(JMSResources.getMessage("10", 
            "4035"));

        case 70:
          throw new JMSException(JMSResources.getMessage("10", 
            "4033"));

        case 80:
          throw new JMSException(JMSResources.getMessage("10", 
            "4028"));

        case 102:
          throw new JMSException(JMSResources.getMessage("10", 
            "4031"));

        case 107:
          throw new JMSException(JMSResources.getMessage("10", 
            "4029"));

        case 199:
          throw new JMSException(JMSResources.getMessage("10", 
            "4030"));

        case 404:
          throw new JMSException(JMSResources.getMessage("10", 
            "4032"));

        // Codes 430 to 439 and code 1 also set the resource id as the JMS error code, so callers
        // can test getErrorCode().
        case 430:
          throw new JMSException(
            JMSResources.getMessage("10", 
              "4236"),
              "4236");

        case 431:
          throw new JMSException(
            JMSResources.getMessage("10", 
              "4237"),
              "4237");

        case 432:
          throw new JMSException(
            JMSResources.getMessage("10", 
              "4238"),
              "4238");

        case 433:
          throw new JMSException(
            JMSResources.getMessage("10", 
              "4239"),
              "4239");

        case 434:
          throw new JMSException(
            JMSResources.getMessage("10", 
              "4240"),
              "4240");

        case 435:
          throw new JMSException(
            JMSResources.getMessage("10", 
              "4241"),
              "4241");

        case 436:
          throw new JMSException(
            JMSResources.getMessage("10", 
              "4242"),
              "4242");

        case 437:
          throw new JMSException(
            JMSResources.getMessage("10", 
              "4243"),
              "4243");

        case 438:
          throw new JMSException(
            JMSResources.getMessage("10", 
              "4244"),
              "4244");

        case 439:
          throw new JMSException(
            JMSResources.getMessage("10", 
              "4245"),
              "4245");

        // Unknown codes are not dropped. The numeric code is carried in the message.
        default:
          throw new JMSException(
            JMSResources.getMessage(
              "10", "4042", 
              String.valueOf(protocolError))
          );
      }
    }
  }
  
  /**
   * Read the message bytes.
   */
  private class LinkReader implements Runnable
  {
    private Thread _thread = new Thread(this);
    private volatile boolean _stop;
    
    /**
     * Create an instance of LinkReader.
     */
    LinkReader() 
    {
      try
      {
        // The threads are daemons so that an open connection does not keep the JVM alive.
        _thread.setDaemon(true);
        _thread.setName("LinkReader "+_url);
      }
      catch (Exception ignore){}
      
      _thread.start();
      Log.debug(6, "LinkReader started for "+_url);
    }
    
    /**
     * Stop link reader
     */    
    public void stop()
    {
      _stop = true;
      try
      {
        // Setting the flag alone would not end the reader while it is blocked in a receive.
        // Disconnecting the link makes dispatch() fail so run() reaches its catch. There the _stop
        // check skips the reconnect handling.
        _link.disconnect();
      }
      catch (Exception ex)
      {
        Log.debug(6, "LinkReader.stop", ex);
      }
    }
    
    /**
     * Reads and dispatches messages from the broker.
     */
    public void run()
    {
      try 
      {
        while (!_stop)
        {
          dispatch();
        }
      }
      catch(Exception ex) 
      {
        // The catch runs under _sendLock, so senders are held off while the connection reconnects.
        // The notifyAll at the end can only be issued while holding this monitor.
        synchronized(_sendLock)
        {
          if (!_stop)
          {
            if (!_reconnecting)
            {
              Log.debug(6, "Read error", ex);
              
              // Make sure connections is autoReconnecting
              boolean reconnected = false;
              // Reconnecting is tried only when reconnect attempts are configured and the handler
              // belongs to a connection. Otherwise the error goes straight to the link-error
              // branch.
              if (_reconnectAttempts>0 && _connection!=null)
              {
                try
                {
                  // Attempt to reestablish connection 
                  _connection.reconnect();
                  reconnected = true;
                }
                catch (JMSException jmsex)
                {
                  Log.debug(6, "Reconnect", jmsex);
                }
              }
              
              // Did reconnect succeed
              if (reconnected)
              {
                // On success, every waiting request gets the reconnect reply, because their
                // original requests went over the lost link.
                _replyQueue.postAll(getReconnectReply());
              }
              else
              {
                // Mark it as a link error and interrupt all dispatch threads
                _linkError = true;
                _replyQueue.interrupt();
                if (_connection!=null)
                {
                  _connection.invokeExceptionListener(ex);
                }
              }
            }
          }
          // The reply queue is always interrupted and senders always woken, whatever the outcome.
          // That includes a stop in progress, so no sender stays blocked in _sendLock.wait().
          _replyQueue.interrupt();
          _sendLock.notifyAll();
        }
      }
      Log.debug(6, "LinkReader stopped for "+_url);
    }
  }
  
  /**
   * Flush opcode and data to the broker.
   */
  private class LinkWriter implements Runnable
  {
    private Thread _thread;
    private volatile boolean _stopped;
    private boolean _needFlush;
    private long _flushDelay = WmJMSConfig.getSocketAutoFlushDelay();
    
    /**
     * Create an instance of LinkWriter
     */
    LinkWriter() 
    {
    }

    // If a flush delay is set start the thread
    private void start()
    {
      _thread = new Thread(this);
      try
      {
        _thread.setDaemon(true);
        _thread.setName("LinkWriter "+_url);
      }
      catch (Exception ignore){}
      
      _thread.start();
      Log.debug(6, "LinkWriter started for "+_url);
    }
    
    /**
     * Stop link writer
     */    
    public void stop()
    {
      _stopped = true;
    }

    /**
     * Start a flush if delay is 0 or mark a pending flush if a delay has been set
     * and turn on the thread if not already going.
     */ 
    public void startFlush()
      throws JMSException
    {
      // A delay of 0 flushes synchronously on the caller's thread, inside the caller's _sendLock.
      // A positive delay only marks the flush as pending. A negative delay does neither.
      if (_flushDelay==0)
      {
        try
        {
          _link.flush();
        }
        catch (Exception ex)
        {
          throw new JMSException(
            JMSResources.getMessage("10",
            "4008",
            _url));
        }
      }
      else if (_flushDelay>0)
      {
        _needFlush = true;
        // The writer thread is started on the first deferred flush, not when the LinkWriter is
        // created.
        if (_thread==null)
        {
          start();
        }
      }
    }

    /**
     * Periodically flushes pending data to the broker.
     */
    public void run()
    {
      while (!_stopped)
      {
        try 
        {
          // Pending data can sit in the link for up to one _flushDelay in milliseconds. stop()
          // only sets a flag, so the thread exits after its current sleep.
          Thread.sleep(_flushDelay);
          if (_needFlush)
          {
            // Flushing under _sendLock keeps a flush from interleaving with a send in progress.
            synchronized(_sendLock)
            {
              _link.flush();
              _needFlush = false;
            }
          }
        }
        catch(Exception ex) 
        {
          Log.debug(6, "Flush error", ex);
        }
      }
      Log.debug(6, "LinkWriter stopped for "+_url);
    }
  }
  
  /**
   * Create new event using the mapper.
   */
  protected WmBrokerEventWrapperImpl marshal(WmMessageImpl message ) 
    throws JMSException
  {
    WmBrokerEventWrapperImpl event = null;
    
    try
    {
      ReadOnlyMessage readOnlyMsg = ReadOnlyMessage.createReadOnlyMessage(message); 
      event = 
        (WmBrokerEventWrapperImpl) 
          _marshalOut.mapMessageToEvent(readOnlyMsg, _marshalOutUserData);
    }
    catch (Throwable exc)
    {
      // Any Throwable from the mapper, including Errors, is reported as a JMSException.
      throw new JMSException(
        JMSResources.getMessage(
          "10",
          "6049",
          exc.getLocalizedMessage()));
    }

    if (event!=null)
    {
      try
      {
        String typeName = event.getTypeName();
        // Events with no type name are rejected.
        if (typeName==null)
        {
          // invalid marshal out of event.
          throw new JMSException(
            JMSResources.getMessage(
              "10",
              "6050"));
        }

        String destId = event.getDestinationId();
        if (destId!=null)
        {
          // make sure event gets delivered to a particular destination
          TransportEvent tev = new TransportEvent(event.toBinData());
          tev.setDestinationId(destId);
          
          event.setEventData(tev.getTransportData());
        }
      }
      catch (Exception exc)
      {
        throw new JMSException(
          JMSResources.getMessage(
            "10",
            "6048",
            exc.getLocalizedMessage()));
      }
    }
    
    return event;
  }
  
  /**
   * Create new WmMessageImpl using the mapper.
   */
  private WmMessageImpl marshal(
    byte[] replyData,
    int offset,
    int length,
    int deliveryCount,
    long sequenceNumber,
    int[] subscriptionIDs
  ) throws JMSException
  {
    Object event = null;
    try
    {
      // Only the bytes from offset to offset + length are copied, since fromBinData takes a whole
      // array.
      byte[] data = new byte[length];
      System.arraycopy(replyData, offset, data, 0, length);
      event = WmBrokerEventWrapperImpl.fromBinData(data);
    }
    catch (Exception exc)
    {
      Log.error(8, "Error creating broker event to message. ", exc);
      JMSException jmsExc = 
        new JMSException(
          JMSResources.getMessage(
            "10",
            "6052",
            exc.getMessage()
          )
        );
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
    
    WmMessageImpl msg;
    try
    {
      msg = 
        (WmMessageImpl) _marshalIn.mapMessageFromEvent(
          event, _marshalInUserData, _messageFactory
        );
      // When the mapper returns null, the result is null and the delivery count, sequence number
      // and ids are not applied.
      if (msg==null)
      {
        return null;
      }
    }
    catch (Exception exc)
    {
      Log.error(8, "Error converting event to message. ", exc);
      JMSException jmsExc = 
        new JMSException(
          JMSResources.getMessage(
            "10",
            "6053",
            exc.getMessage()
          )
        );
      jmsExc.setLinkedException(exc);
      throw jmsExc;
    }
    catch (Throwable exc)
    {
      // Errors from the mapper are converted as well, but unlike the Exception case no linked
      // exception is attached.
      Log.error(8, "Runtime Error converting event to message. ", exc);
      JMSException jmsExc = 
        new JMSException(
          JMSResources.getMessage(
            "10",
            "6054",
            exc.getMessage()
          )
        );
      throw jmsExc;
    }

    // set delivery count and sequence number on new message
    msg.setDeliveryCount(deliveryCount);
    msg.setSequenceNumber(sequenceNumber);
    msg.setSubscriptionIDs(subscriptionIDs);
    
    return msg;
  }
}
