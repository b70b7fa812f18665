package com.talrero.jms.impl;

import com.talrero.jms.WmFileMessage;
import com.talrero.jms.WmMessageProducer;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.transfer.FileReceiver;
import com.talrero.jms.transfer.FileSender;
import com.talrero.jms.transport.TransportMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A message whose body is a file, sent through FileSender and received with FileReceiver. Only the
 * file's last path component travels, in the JMS_WM_FILENAME property.
 */
public class WmFileMessageImpl
    extends WmMessageImpl
    implements WmFileMessage {
   
    /**
     * Bytes per transfer packet. setPacketSize keeps it at 1 or more.
     */
    private int _packetSize = 8192;

    /**
     * bytes transferred
     * 
     */
    private long _bytesTransferred;

    /**
     * transfer timeout (in msec)
     * 
     */
    private long _transferTimeout = 15000;

    /**
     * request timeout (in msec)
     * 
     */
    private long _requestTimeout = 15000;

    /**
     * The file from which this filemsg gets its contents.
     * 
     */
    private File _file;

    /**
     * back reference to producer instance.
     * 
     */
    private WmMessageProducer _messageProducer = null;

    /**
     * Creates a new filemsg.
     * @throws JMSException  
     */
    public WmFileMessageImpl() throws JMSException {
        super(7);
    }

    /**
     * Creates a filemsg wrapping the given transport message.
     * 
     * @param container TransportMessage
     */
    protected WmFileMessageImpl(TransportMessage container) {

        super(container);
    }

    /**
     * Indicate the filename that is to be used for this file msg.
     * 
     * @param filename Name of the file
     * @throws FileNotFoundException,  JMSException 
     */
    public void setFilename(String filename)
        throws FileNotFoundException,JMSException {

        // null is rejected with IllegalArgumentException rather than JMSException.
        if (filename == null) {
            throw new IllegalArgumentException(
                    JMSResources.getMessage("10", "2224"));
        }
        // check if file exists
        FileInputStream fis = new FileInputStream(filename);
        // The stream was opened only so that a missing or unreadable file fails with
        // FileNotFoundException before any state changes. A failure on close is ignored.
        try {
            fis.close();
        } catch (IOException ioexc) {
        }
        // _file keeps the path as given, while the property holds only its last component. For
        // example, "/tmp/a/report.pdf" gives "report.pdf".
        this._file = new File(filename);
        setStringProperty("JMS_WM_FILENAME", this._file.getName());

    }

    /**
     * @return Returns the name of the file
     * @throws JMSException 
     */
    public String getFilename() throws JMSException {
        // On the sending side this is the local absolute path. On a received message without _file
        // it is the transmitted base name, or null if the property is absent.
        if (_file != null) {
            return _file.getAbsolutePath();
        } else { 
            return getStringProperty("JMS_WM_FILENAME");
        }
    }

    /**
     * Receives the file of this message and saves it under the given name.
     */
    public void saveFile(String filename)
        throws FileNotFoundException,JMSException {

        // Works only on a message delivered to a consumer, because the file is fetched through
        // that consumer's session.
        WmMessageConsumerImpl consumer = getConsumer();
        if (consumer == null) {
            throw new JMSException(JMSResources.getMessage("10", "1090"));
        }
        FileReceiver receiver = new FileReceiver(consumer.getSession(),this);
        receiver.receive(filename);
    }

    /**
     * Sets the transfer packet size.
     * 
     * @param packetSize = #bytes, at least 1
     * @throws JMSException
     */
    public void setPacketSize(int packetSize) throws JMSException {

        // Zero and negative sizes are rejected with IllegalArgumentException.
        if (packetSize < 1) {
            throw new IllegalArgumentException(String.valueOf(packetSize));
        }
        this._packetSize = packetSize;
    }

    /**
     * Returns the packet size, 8192 if not set.
     *
     * @return packetSize int: #bytes
     * @throws JMSException
     */
    public int getPacketSize() throws JMSException {
        return _packetSize;
    }

    /**
     * Sets the transfer timeout in msec.
     * 
     * @param timeout as the transfer timeout
     * @throws JMSException
     */
    public void setTransferTimeout(long timeout) throws JMSException {

        // Zero is accepted, and negatives throw IllegalArgumentException. The same rule holds for
        // the request timeout.
        if (timeout < 0) {
            throw new IllegalArgumentException(String.valueOf(timeout));
        }
        _transferTimeout = timeout;
    }

    /**
     * Returns the specified transfer timeout in msec, if not set,
     * will return 15000.
     *
     * @return timeout long: timeout in msec
     * @throws JMSException
     */
    public long getTransferTimeout() throws JMSException {
        return _transferTimeout;
    }

    /**
     * Sets the request timeout in msec.
     * 
     * @param timeout as the request timeout
     * @throws JMSException 
     */
    public void setRequestTimeout(long timeout) throws JMSException {
        if (timeout < 0) {
            throw new IllegalArgumentException(String.valueOf(timeout));
        }
        _requestTimeout = timeout;
    }

    /**
     * Returns the specified request timeout (in msec), if not set, will return
     * 15000.
     *
     * @return timeout long: timeout in msec
     * @throws JMSException
     */
    public long getRequestTimeout() throws JMSException {
        return _requestTimeout;
    }

    /**
     * @see com.talrero.jms.WmFileMessage#setBytesTransferred(long)
     */
    public void setBytesTransferred(long bytesTransferred) throws JMSException {
        this._bytesTransferred = bytesTransferred;
    }

    /**
     * @see com.talrero.jms.WmFileMessage#getBytesTransferred()
     */
    public long getBytesTransferred() throws JMSException {
        return this._bytesTransferred;
    }

    /**
     * get the FileSender instance.
     */
    protected FileSender getFileSender(Session session) throws JMSException {

        // A new sender is built on every call and nothing is cached.
        return new FileSender(session, this);
    }

    /**
     * mark the fileMessage as belonging to this producer.
     */
    public void setProducer(WmMessageProducer producer)
        throws JMSException {
        // Not validated; null is stored as given.
        _messageProducer = producer;
    }

    /**
     * Returns the producer instance associated with this file message, if any.
     */
    public WmMessageProducer getProducer() throws JMSException {
        return _messageProducer;
    }
    
} // end of class WmFileMessageImpl
