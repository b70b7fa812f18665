/*
 * Parses a raw transport message into a header, an event body and an envelope. getTransportData
 * puts them back together by writing the marshalled envelope after the body. setDestinationId
 * edits the envelope in between, so that change is carried into the rebuilt bytes.
 */
package com.talrero.jms.transport;

import javax.jms.JMSException;

public class TransportEvent {
	protected TransportHeader _eventHeader;

	protected byte[] _eventBody;

	protected TransportEnvelope _envelope;

	public TransportEvent(byte[] data) throws JMSException {
		int offset = 0;
		_eventHeader = new TransportHeader(data, offset);
		offset = _eventHeader.getHeaderLength();
		_eventBody = new byte[_eventHeader.getEventLength()];
		// The copy starts at index 0, so the body keeps the header bytes and spans getEventLength
		// bytes in total.
		System.arraycopy(data, 0, _eventBody, 0, _eventHeader.getEventLength()); // now copy data into _eventBody
		_envelope = new TransportEnvelope();
		offset = _eventHeader.getEventLength();

		// Only bytes left after the event are read as an envelope; if none remain, the envelope
		// stays default-constructed.
		if (offset < data.length) {
			_envelope.unmarshal(data, offset);
		}
	}

	public byte[] getTransportData() {
		int transportSize = 0;
		transportSize += _eventBody.length;
		// For a 100-byte body and a 20-byte envelope, the array is 120 bytes and the envelope is
		// written from offset 100.
		byte[] transportData = new byte[transportSize + _envelope.getLength()];
		System.arraycopy(_eventBody, 0, transportData, 0, transportSize);
		_envelope.marshal(transportData, transportSize);
		return transportData;
	}

	public void setDestinationId(String destId) 
	{
		_envelope.setDestId(destId);
	}
}
