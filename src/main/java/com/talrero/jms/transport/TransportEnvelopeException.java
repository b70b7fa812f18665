package com.talrero.jms.transport;

/**
 * Superclass for all exceptions related to the marshalling transport envelope.
 */
public abstract class TransportEnvelopeException extends TransportException {
    private static final long serialVersionUID = -4938989295646703895L;
	/**
	 * These name the field that was being marshalled when the error happened, for reporting.
	 */
	protected String _fieldName;
	protected String _fieldType;
	
	
	/**
	 * Both values are kept as given and returned unchanged by the getters.
	 */
	public TransportEnvelopeException(String fieldName, String fieldType) {
		_fieldName = fieldName;
		_fieldType = fieldType;
	}
	
	/**
	 * @return Type of the marshalling field.
	 */
	public String getFieldType() {
		return _fieldType;
	}
	
	/**
	 * @return Name of marshalling field.
	 */
	public String getFieldName() {
		return _fieldName;
	}
}
