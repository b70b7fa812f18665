package com.talrero.jms.transport;

/**
 * Envelope exception carrying only the field name and type, both passed straight to its parent.
 */
public class TransportReadOnlyEnvelopeField extends TransportEnvelopeException {

	public TransportReadOnlyEnvelopeField(String fieldName, String fieldType) {
		super(fieldName, fieldType);
	}

	private static final long serialVersionUID = 7548461526841704220L;

}
