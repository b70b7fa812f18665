/*
 * Turns a run of JMS BytesMessages, delivered to onMessage by the consumer, into an InputStream.
 * onMessage queues each packet body in _bufferList, and read takes bytes from the current array,
 * moving to the next queued one or waiting on the _bufferList monitor when none is left. The
 * consumer selector first matches only BEGIN_OF_STREAM = '1'; that packet's STREAM_ID then narrows
 * the selector, and the end-of-stream message resets it so read returns -1 once and the next
 * stream can follow. setStreamId with markStreamBytePosition instead pins one stream id and skips
 * bytes already consumed, and onException makes a blocked read fail.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Objects;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

public class WmJMSInputStream extends InputStream implements MessageListener, ExceptionListener {
    /**
     * Packet bodies in arrival order; also the monitor that read, available and onMessage lock,
     * wait on and notify.
     */
    private LinkedList<byte[]> _bufferList = new LinkedList<byte[]>();

    /**
     * Starts empty so the first read takes a packet from the queue.
     */
    private byte[] _buffer = new byte[0];

    private int _bufferOffset;

    private boolean _endOfStream;

    private MessageConsumer _consumer = null;

    private boolean _closed;

    /**
     * Start offset of the last queued packet, or the offset set by markStreamBytePosition; packets
     * that start before it are dropped or trimmed.
     */
    private int _streamBytePosition = 0;

    private int _byteHasBeenRead = 0;

    private String _streamId = null;

    /**
     * Milliseconds a read waits for data; -1 waits without limit in 500 ms polls that check for a
     * connection error.
     */
    private long _readTimeout = -1;

    /**
     * Stops a BEGIN_OF_STREAM packet from replacing the id pinned by setStreamId; cleared at end
     * of stream.
     */
    private boolean _isRecoverMode = false;

    private boolean _isConnectionError = false;

    public WmJMSInputStream(WmMessageConsumerImpl consumer) throws JMSException {
	_consumer = consumer;
	setFilterForBeginOfStream();
	_consumer.setMessageListener(this);

	// Registering on the session lets onException set the flag a waiting read checks.
	Session sess = ((WmMessageConsumerImpl) _consumer).getSession();
	((WmSessionImpl) sess).setExceptionListener(this);
    }

    public synchronized int read() throws IOException {
	checkClosed();
	boolean isTimeout = false;
	synchronized (_bufferList) {
	    if (_bufferOffset == _buffer.length) {
		if (_bufferList.isEmpty()) {
		    try {
			if (_endOfStream) {
			    // clearState resets _endOfStream, which releases onMessage waiting to queue the
			    // next stream, so -1 is returned once and a later read waits for new data.
			    clearState();
			    return -1;
			} else {

			    if (_readTimeout == -1) {
				// use repeated timeout to detect connection
				// error
				do {
				    // wait releases the monitor so onMessage can add a packet and notify.
				    _bufferList.wait(500);

				    if (_isConnectionError) {
					Log.error("Streaming broker connection failed.");
					throw new WmConnectionException();
				    }

				}while (_bufferList.isEmpty() && !_endOfStream);
			    } else {
				long starttime = (new Date()).getTime();
				_bufferList.wait(_readTimeout);
				long endtime = (new Date()).getTime();
				// A wakeup before the full timeout counts as data; with timeout 2000 and a notify
				// after 300 ms, 300 < 2000, so the read retries instead of throwing.
				if (endtime - starttime >= _readTimeout) {
				    isTimeout = true;
				}
			    }
			}
		    } catch (InterruptedException ex) {
			throw new IOException(ex.getMessage());
		    } catch (WmConnectionException ex) {
			throw ex;
		    }catch(Exception ex) {
			Log.error(ex.toString());
		    }
		    if(isTimeout) {
			Log.error("Streaming read timeout.");
			throw new WmReadTimeoutException();
		    }
		    return read();
		} else {
		    _buffer = _bufferList.removeFirst();
		    _bufferOffset = 0;
		}
	    }
	    _byteHasBeenRead++;
	    // Masking maps byte 0xFF to 255 so it cannot be mistaken for the -1 end marker.
	    return _buffer[_bufferOffset++] & 0xff;
	}
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
	// Only the first byte waits; the bytes after it are those already here, so the end of
	// the stream is met by a call of its own and its -1 is not lost inside a bulk read.
	Objects.checkFromIndexSize(off, len, b.length);
	if (len == 0) {
	    return 0;
	}
	int c = read();
	if (c == -1) {
	    return -1;
	}
	b[off] = (byte) c;
	int i = 1;
	synchronized (_bufferList) {
	    // available moves to the next queued packet when the current one is used up, so the loop
	    // can span packets but never waits.
	    while (i < len && available() > 0) {
		b[off + i++] = (byte) read();
	    }
	}
	return i;
    }

    public int available() throws IOException {
	checkClosed();
	synchronized (_bufferList) {
	    if (_bufferOffset == _buffer.length) {
		if (_bufferList.isEmpty()) {
		    return 0;
		} else {
		    _buffer = _bufferList.removeFirst();
		    _bufferOffset = 0;
		}
	    }
	    return _buffer.length - _bufferOffset;
	}
    }

    public void setStreamId(String streamId) throws JMSException {
	_streamId = streamId;
	_isRecoverMode = true;
	((WmMessageConsumerImpl) _consumer).setFilter("STREAM_ID = '"
	        + quoteSelectorLiteral(_streamId) + "'");
    }

    public String getStreamId() {
	return _streamId;
    }

    public void markStreamBytePosition(int position) {
	_streamBytePosition = position;
    }

    public int currentReadBytePosition() {
	return _byteHasBeenRead;
    }

    public void setReadTimeout(long timeout) {
	_readTimeout = timeout;
    }
    
    public long getReadTimeout() {
	return _readTimeout;
    }

    public void close() throws IOException {
	if (!_closed) {
	    _closed = true;
	    // wait 1s
	    int timeToWait = 1000;
	    int sleepInterval = 10;
	    // Polls in 10 ms steps for up to 1000 ms for the end-of-stream message before detaching
	    // the listener.
	    while (!_endOfStream && timeToWait > 0) {
		try {
		    Thread.sleep(sleepInterval);
		    timeToWait = timeToWait - sleepInterval;
		} catch (InterruptedException e) {
		    throw new IOException(e.getMessage());
		}
	    }
	    try {
		_consumer.setMessageListener(null);
		if (((WmMessageConsumerImpl) _consumer).getSession()
		        .getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE) {
		    ((WmMessageConsumerImpl) _consumer).acknowledge();
		}
	    } catch (JMSException ex) {
		throw new IOException(ex.getMessage());
	    }
	}
    }

    @Override
    public void onException(JMSException ex) {
	_isConnectionError = true;
    }

    public void onMessage(Message msg) {
	if (msg instanceof BytesMessage) {
	    BytesMessage bytesMsg = (BytesMessage) msg;
	    synchronized (_bufferList) {
		try {
		    // the previous stream's end must reach the reader first
		    while (_endOfStream && !_closed && !((WmMessageConsumerImpl) _consumer)._closed) {
			_bufferList.wait(500);
		    }
		    String streamBytePositionStr = bytesMsg
			    .getStringProperty("STREAM_BYTE_POSITION");
		    String beginOfStream = bytesMsg
			    .getStringProperty("BEGIN_OF_STREAM");
		    int packetSize = bytesMsg
			    .getIntProperty("STREAM_PACKET_SIZE");

		    // TODO: validate packetSize

		    int streamBytePosition = 0;
		    if (streamBytePositionStr != null) {
			streamBytePosition = Integer
			        .parseInt(streamBytePositionStr);
		    }
		    int remainder = 0;
		    _endOfStream = bytesMsg
			    .getBooleanProperty("JMS_WM_END_OF_STREAM");
		    if (_endOfStream) {
			// The end message queues no body; the selector goes back to matching a new stream's
			// first packet.
			setFilterForBeginOfStream();
			// a reader waiting with a read timeout sees the end at once
			_bufferList.notifyAll();
			return;
		    }
		    // A first packet fixes the stream id and raises max receive from 1 to the configured
		    // value.
		    if (beginOfStream != null && beginOfStream.equals("1")
			    && !_isRecoverMode) {
			_streamId = bytesMsg
				.getStringProperty("STREAM_ID");
			if (_streamId == null) {
			    return;
			}
			((WmMessageConsumerImpl) _consumer)
				.setMaxReceive(WmJMSConfig.getMaxReceive());
			((WmMessageConsumerImpl) _consumer)
				.setFilter("STREAM_ID = '" + quoteSelectorLiteral(_streamId) + "'");
		    } else {
			// A packet starting at least one whole packet before the mark is dropped; otherwise
			// its first (mark % packetSize) bytes are cut. With packetSize 100 and mark 250, a
			// packet at 100 gives 150/100 = 1 and is dropped, and one at 200 gives 50/100 = 0, so
			// remainder 50 keeps bytes 50 to 99.
			if (_streamBytePosition >= streamBytePosition) {
			    if ((_streamBytePosition - streamBytePosition)
				    / packetSize > 0) {
				return;
			    } else {
				remainder = _streamBytePosition
				        % packetSize;
			    }
			}
		    }
		    long length = bytesMsg.getBodyLength();
		    byte[] body = new byte[(int) length];
		    bytesMsg.readBytes(body);
		    if (remainder != 0) {
			byte[] tmpbody = new byte[(int) length - remainder];
			int j = 0;
			for (int i = 0; i < length; i++) {
			    if (i >= remainder) {
				tmpbody[j++] = body[i];
			    }
			}
			body = tmpbody;
		    }

		    _bufferList.addLast(body);
		    // Later packets start beyond this offset, so they pass the check above and are queued
		    // whole.
		    _streamBytePosition = streamBytePosition;
		    _bufferList.notifyAll();
		} catch (JMSException ex) {
		    Log.error("Exception in message consumer input stream", ex);
		}catch(Exception ex) {
		    Log.error(ex.toString());
		}
		return;
	    }
	}
	// Reached only for messages that are not BytesMessage, since that branch returns.
	Log.warning("Received unexpected message in message consumer input stream", msg);
    }

    private static String quoteSelectorLiteral(String value) {
	return value == null ? null : value.replace("'", "''");
    }

    private void setFilterForBeginOfStream() throws JMSException {
	((WmMessageConsumerImpl) _consumer).setMaxReceive(1);
	((WmMessageConsumerImpl) _consumer)
	        .setFilter("BEGIN_OF_STREAM = '1'");
    }

    private void checkClosed() throws IOException {
	if (_closed) {
	    throw new IOException(JMSResources.getMessage("10", "1204"));
	}
    }

    private void clearState() throws JMSException {
	_byteHasBeenRead = 0;
	_endOfStream = false;
	_isRecoverMode = false;
	// Wakes onMessage waiting for the previous end to be consumed.
	_bufferList.notifyAll();
    }
}
