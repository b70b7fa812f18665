/*
 * Exception type that adds nothing beyond a serial version ID.
 */
package com.talrero.jms.transport;

public class TransportFieldNotFoundException extends TransportException {

	private static final long serialVersionUID = 7906971094342753121L;

}
