/*
 * Envelope exception that also records the type a caller attempted to use for a field of another
 * type.
 */
package com.talrero.jms.transport;

public class TransportIncorrectTypeForEnvelopeField extends
		TransportEnvelopeException {
	private String _attemptedType;
	public TransportIncorrectTypeForEnvelopeField(String fieldName,
			String fieldType, String attemptedType) {
		super(fieldName, fieldType);
		_attemptedType = attemptedType;
	}
	
	public String getAttemptedType() {
		return _attemptedType;
	}

	private static final long serialVersionUID = 414411750608664134L;

}
