package com.talrero.jms.transport;

/**
 * An Unknown Field was encountered unmarshalling the Document Envelope
 */
public class TransportUnknownEnvelopeFieldException extends TransportEnvelopeException
 {
   /**
    * Fixed serialized form version for this exception class.
    */
   private  static final long serialVersionUID = 4450172514508217955L;
   
   /**
    * Passes the unknown field's name and type to the parent exception.
    */
   public TransportUnknownEnvelopeFieldException(String fieldName, String fieldType)
    { super(fieldName, fieldType);
    }
 }
