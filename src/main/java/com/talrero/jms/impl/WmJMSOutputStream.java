/*
 * Splits written bytes into BytesMessages sent through the producer, each tagged with STREAM_ID,
 * BEGIN_OF_STREAM ('1' only on the first sent), STREAM_BYTE_POSITION and STREAM_PACKET_SIZE. write
 * fills _buffer and sends it when full, flush sends any pending bytes, and close flushes, then
 * sends a bodiless end-of-stream message. markStreamBytePosition lets a writer replay a stream
 * from the start while only bytes from the mark on are sent.
 */
package com.talrero.jms.impl;

import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.util.UUID;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class WmJMSOutputStream extends OutputStream {

    public static final int DEFAULT_PACKET_SIZE = 1024*1024;

    private WmMessageProducerImpl _producer;

    private byte[] _buffer;

    private int _bufferSize;

    private boolean _closed;

    private String _streamId = null;

    private int _streamBytePosition = 0;

    /**
     * Resume offset; writes below it advance the count but send nothing.
     */
    private int _targetBytePos = 0;

    private boolean _beginOfStream = true;

    private int _packetSize;

    public WmJMSOutputStream(WmMessageProducerImpl producer, int packetSize) {
	_producer = producer;
	if (packetSize <= 0) {
	    _buffer = new byte[DEFAULT_PACKET_SIZE];
	    _packetSize = DEFAULT_PACKET_SIZE;
	} else {
	    _buffer = new byte[packetSize];
	    _packetSize = packetSize;
	}
    }

    public WmJMSOutputStream(WmMessageProducerImpl producer) {
	this(producer, DEFAULT_PACKET_SIZE);
	_packetSize = DEFAULT_PACKET_SIZE;
    }

    public void write(int b) throws IOException {
	checkClosed();
	// With mark 250 and 300 bytes written, the first 250 only raise the position to 250 and the
	// last 50 are sent starting at position 250.
	if (_targetBytePos > _streamBytePosition) {
	    _streamBytePosition ++;
	    return;
	}
	_buffer[_bufferSize++] = (byte) b;
	// A full buffer is sent at once, so a packet is shorter than _packetSize only when flush or
	// close sends a partial one.
	if (_buffer.length == _bufferSize) {
	    flush();
	}
    }

    public void setStreamId(String streamId) {
	_streamId = streamId;
    }

    public String getStreamId() {
	return _streamId;
    }

    public void markStreamBytePosition(int position) {
	_targetBytePos = position;
    }

    public int currentWrittenBytePosition() {
	return _streamBytePosition;
    }

    public void flush() throws IOException {
	checkClosed();
	if (_bufferSize > 0) {
	    try {
		BytesMessage message = new WmBytesMessageImpl();
		message.setBooleanProperty("JMS_WM_END_OF_STREAM", false);
		if(_streamId == null) {
            // The id is made at the first send unless setStreamId set one.
            _streamId = UUID.generate();
        }
		if(_beginOfStream) {
		    message.setStringProperty("BEGIN_OF_STREAM", "1");
		    _beginOfStream = false;
		}else {
		    message.setStringProperty("BEGIN_OF_STREAM", "0");
		}
		message.setStringProperty("STREAM_ID", _streamId);
		message.setStringProperty("STREAM_BYTE_POSITION", _streamBytePosition + "");
		message.setIntProperty("STREAM_PACKET_SIZE", _packetSize);
		message.writeBytes(_buffer, 0, _bufferSize);
		_producer.send(message);
		// If send throws, the bytes stay buffered and the position is not advanced.
		_streamBytePosition += _bufferSize;
		_bufferSize = 0;
	    } catch (JMSException ex) {
		throw new IOException(ex.getMessage());
	    }
	}
    }

    public void close() throws IOException {
	if (!_closed) {
	    flush();
	    super.close();
	    // Set after the final flush, since flush throws once the stream is closed.
	    _closed = true;
	    try {
		BytesMessage message = new WmBytesMessageImpl();
		message.setBooleanProperty("JMS_WM_END_OF_STREAM", true);
		message.setStringProperty("BEGIN_OF_STREAM", "0");
		message.setStringProperty("STREAM_ID", _streamId);
		message.setStringProperty("STREAM_BYTE_POSITION", _streamBytePosition + "");
		message.setIntProperty("STREAM_PACKET_SIZE", _packetSize);
		_producer.send(message);
	    } catch (JMSException ex) {
		throw new IOException(ex.getMessage());
	    }
	}
    }

    private void checkClosed() throws IOException {
	if (_closed) {
	    throw new IOException(JMSResources.getMessage("10","1204"));
	}
    }
}
