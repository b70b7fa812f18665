/*
 * Holds the envelope of a transport message as a set of named, typed fields and converts it to and
 * from a byte layout. The layout is an 8-byte header (int total length, short field count, short
 * zero) followed by one record per field. An envelope is either encoded, where _transportData
 * holds the raw bytes and the field arrays are not yet filled, or decoded, where fourteen fixed
 * slots in _commonFields and the _otherFields list hold parsed fields. unmarshal only copies
 * bytes, every mutator first decodes them through unmarshalFields and then drops _transportData,
 * and marshal either copies the raw bytes back or writes the fields. Typed getters for common
 * fields read straight from the raw bytes while the envelope is encoded, and named fields are
 * checked against a static table of names, types and read-only flags before they are set.
 */
package com.talrero.jms.transport;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * encapsulates the envelopes fields ..
 *
 */
public class TransportEnvelope implements Cloneable {

 // These are strings for jms_ type of fields
  static final String JMS_MESSAGE_ID       = "jms_messageID";
  static final String JMS_TIMESTAMP        = "jms_timestamp";
  static final String JMS_TRANSPORT_TYPE   = "jms_transportType";
  static final String JMS_CORRELATION_ID   = "jms_correlationID";
  static final String JMS_DESTINATION      = "jms_destination";
  static final String JMS_TYPE             = "jms_type";
  static final String JMS_REPLY_TO_DESTINATION = "jms_replyToDestination";

  // these are built-in IS envelope field names
  static final String EVENT_REPLY_TO = "replyTo";
  static final String EVENT_PRIORITY = "priority";
  static final String EVENT_AGE = "age";
  static final String EVENT_TTL = "ttl";
  static final String EVENT_STORAGE_TYPE = "storageType";
  static final String EVENT_RECV_TIME = "recvTime";
  static final String EVENT_DEST_ID = "destId";
  static final String EVENT_ACCESS_LABEL = "controlLabel";
  static final String EVENT_UUID = "UUID";
  static final String EVENT_PRE_ACKNOWLEDGEMENT = "preack";


//////////////////////static class members////////////////////////

  private static final int IDX_DESTINATION          = 0;
  /**
   * Slot indices into _commonFields; each must equal the position of the same name in
   * COMMON_FIELD_NAMES, because isCommonField returns that position and unmarshalFields stores
   * decoded fields by it.
   */
  private static final int IDX_STORAGE_TYPE         = 1;
  private static final int IDX_PRIORITY             = 2;
  private static final int IDX_MESSAGE_ID           = 3;
  private static final int IDX_TIMESTAMP            = 4;
  private static final int IDX_DEST_ID              = 5;
  private static final int IDX_TTL                  = 6;
  private static final int IDX_REPLY_TO             = 7;
  private static final int IDX_REPLY_TO_DEST        = 8;
  private static final int IDX_CORRELATION_ID       = 9;
  private static final int IDX_JMS_TYPE             = 10;
  private static final int IDX_ACCESS_LABEL         = 11;
  private static final int IDX_UUID                 = 12;
  private static final int IDX_PRE_ACKNOWLEDGEMENT  = 13;

  /**
   * This order sets the slot numbering and also the order in which marshal writes common fields,
   * so a decoded envelope may be re-encoded with its fields in a different order than it was
   * received.
   */
  private static String[] COMMON_FIELD_NAMES = {
    "jms_destination", "storageType", "priority", "jms_messageID",
    "jms_timestamp", "destId", "ttl", "replyTo", "jms_replyToDestination",
    "jms_correlationID", "jms_type", "controlLabel", "UUID", "preack"
  };

  // this is the list of pre "encoded" byte arrays for each field name
  private static byte[] ENCODED_DESTINATION_NAME    = encodeName("jms_destination");
  /**
   * Wire-form names computed once at class load; locateField compares them byte for byte with the
   * names stored in raw records, so a record matches only if its stored name bytes equal this
   * encoding exactly.
   */
  private static byte[] ENCODED_STORAGE_TYPE_NAME  = encodeName("storageType");
  private static byte[] ENCODED_PRIORITY_NAME       = encodeName("priority");
  private static byte[] ENCODED_MESSAGE_ID_NAME     = encodeName("jms_messageID");
  private static byte[] ENCODED_TIMESTAMP_NAME      = encodeName("jms_timestamp");
  private static byte[] ENCODED_DEST_ID_NAME        = encodeName("destId");
  private static byte[] ENCODED_TTL_NAME            = encodeName("ttl");
  private static byte[] ENCODED_REPLY_TO_NAME       = encodeName("replyTo");
  private static byte[] ENCODED_REPLY_TO_DEST_NAME  = encodeName("jms_replyToDestination");
  private static byte[] ENCODED_CORRELATION_ID_NAME = encodeName("jms_correlationID");
  private static byte[] ENCODED_JMS_TYPE_NAME       = encodeName("jms_type");
  private static byte[] ENCODED_ACCESS_LABEL_NAME   = encodeName("controlLabel");
  private static byte[] ENCODED_UUID_NAME           = encodeName("UUID");
  private static byte[] ENCODED_PRE_ACKNOWLEDGEMENT_NAME = encodeName("preack");


  /**
   * Indexed by the IDX_ constants; a null slot means the field is absent.
   */
  private TransportField[] _commonFields = new TransportField[COMMON_FIELD_NAMES.length];
  /**
   * Created on first add; null means there are no other fields, which findOtherField reports as
   * not found.
   */
  private ArrayList<TransportField>  _otherFields = null;
  /**
   * Counts both common slots and other fields; in the encoded state it is read from the header and
   * bounds the walks in unmarshalFields and locateField.
   */
  private int _nFields = 0;
  /**
   * Setters subtract a field's old length and add its new one, so marshal can write this without
   * recounting. Example: an empty envelope is 8, and setting a field whose record is 20 bytes
   * makes it 28.
   */
  private int _valueLength = 8;  // int length + count of fields
  /**
   * Non-null marks the encoded state, in which the field arrays may not yet reflect these bytes.
   */
  private byte[] _transportData;
  /**
   * Filled once by the static block and afterwards only read, by verify.
   */
  private static Hashtable<String, EnvelopeField> _envelopeFields;
  /**
   * Offsets within a field record: length int at 0, type short at 4, name length short at 6, name
   * bytes from 8. Offset 4 is also where the envelope header keeps its field count, which
   * unmarshal reads through LOC_FIELD_TYPE.
   */
  private static final int LOC_FIELD_LENGTH  = 0;      // int offset in field_info
  private static final int LOC_FIELD_TYPE    = 4;      // short offset in field_info
  private static final int LOC_FIELD_NAME    = 8;      // <8+n> = field_name_length
  private static final int LOC_FIELD_NAME_LENGTH = 6;  // short offset in field_info



  //////////////////////////// static creators //////////////////////////

  static {
    // list of builtin IS envelope field names
    _envelopeFields = new Hashtable<String, EnvelopeField>();
    // Entries with readOnly false are the only names setStringField and setIntField accept, and
    // only with the listed type. Example: setStringField("locale", ...) passes verify, while
    // setIntField("locale", ...) fails because the table holds 66 (String) and the call asks for 4
    // (Integer).
    _envelopeFields.put("activation", new EnvelopeField("activation", (short)66, false, false));
    _envelopeFields.put("appSeqn", new EnvelopeField("appSeqn", (short)4, false, false));
    _envelopeFields.put("appLastSeqn", new EnvelopeField("appLastSeqn", (short)4, false, false));
    _envelopeFields.put("appPassword", new EnvelopeField("appPassword", (short)66, false, false));
    _envelopeFields.put("appUsername", new EnvelopeField("appUsername", (short)66, false, false));
    _envelopeFields.put("businessContext", new EnvelopeField("businessContext", (short)66, false, false));
    _envelopeFields.put("errorsTo", new EnvelopeField("errorsTo", (short)66, false, false));
    _envelopeFields.put("errorRequestsTo", new EnvelopeField("errorRequestsTo", (short)66, false, false));
    _envelopeFields.put("locale", new EnvelopeField("locale", (short)66, false, false));
    _envelopeFields.put("replyTo", new EnvelopeField("replyTo", (short)66, false, false));
    _envelopeFields.put("maxResults", new EnvelopeField("maxResults", (short)4, false, false));
    _envelopeFields.put("startResult", new EnvelopeField("startResult", (short)4, false, false));
    _envelopeFields.put("tag", new EnvelopeField("tag", (short)4, false, false));
    _envelopeFields.put("trackId", new EnvelopeField("trackId", (short)66, false, false));
    _envelopeFields.put("transactionId", new EnvelopeField("transactionId", (short)66, false, false));
    _envelopeFields.put("transformState", new EnvelopeField("transformState", (short)66, false, false));

    // Marked read-only, so verify rejects any attempt to set these whatever the type.
    _envelopeFields.put("age", new EnvelopeField("age", (short)4, true, false));
    _envelopeFields.put("connectionIntegrity", new EnvelopeField("connectionIntegrity", (short)66, true, false));
    _envelopeFields.put("destId", new EnvelopeField("destId", (short)66, true, false));
    _envelopeFields.put("enqueueTime", new EnvelopeField("enqueueTime", (short)40, true, false));
    _envelopeFields.put("logBroker", new EnvelopeField("logBroker", (short)66, true, false));
    _envelopeFields.put("logHost", new EnvelopeField("logHost", (short)66, true, false));
    _envelopeFields.put("pubDistinguishedName", new EnvelopeField("pubDistinguishedName", (short)66, true, false));
    _envelopeFields.put("pubId", new EnvelopeField("pubId", (short)66, true, false));
    _envelopeFields.put("pubNetAddr", new EnvelopeField("pubNetAddr", (short)129, true, false));
    _envelopeFields.put("pubSeqn", new EnvelopeField("pubSeqn", (short)8, true, false));
    _envelopeFields.put("recvTime", new EnvelopeField("recvTime", (short)40, true, false));
    _envelopeFields.put("uuid", new EnvelopeField("uuid", (short)66, true, false));

    // unsupported fields.. visible so user doesn't clobber field but unusable.
    _envelopeFields.put("controlLabel", new EnvelopeField("controlLabel", (short)129, true, true));
    _envelopeFields.put("signature", new EnvelopeField("signature", (short)129, true, true));
    _envelopeFields.put("pubLabel", new EnvelopeField("pubLabel", (short)129, true, true));
    _envelopeFields.put("route", new EnvelopeField("route", (short)129, true, true));

    _envelopeFields.put("publishCount", new EnvelopeField("publishCount", (short)4, false, false));

  }


  /**
   * Sizes a scratch buffer at six bytes per character as headroom, encodes into it from offset 0
   * and keeps only the bytes used, taking the returned value as that count because encoding starts
   * at zero.
   */
  private static byte[] encodeName(String name) {
    byte[] tempName = new byte[name.length()*6];
    int nameLength  = TransportUtils.marshalString16AsA(tempName, 0, name);
    // truncate
    byte[] encodedName = new byte[nameLength];
    System.arraycopy(tempName, 0, encodedName, 0, nameLength);

    return encodedName;
  }


  /**
   * One row of the static field table: the single type code a name accepts and whether it may be
   * written.
   */
  private static class EnvelopeField {
    String _name;
    short _type;
    boolean _readOnly;
    boolean _unsupported;


    EnvelopeField(String name, short type, boolean readOnly, boolean unsupported) {
      _name = name;
      _type = type;
      _readOnly = readOnly;
      _unsupported = unsupported;

    }

    /**
     * Checks run in a fixed order and the first failure wins: any name starting with "jms" is
     * read-only even if absent from the table, then unknown names, then read-only entries, then a
     * type mismatch. Example: "jms_type" fails on the prefix, "age" as read-only, "foo" as
     * unknown, and "tag" with type 66 as an incorrect type since the table holds 4.
     */
    static void verify(String name, short type) throws TransportEnvelopeException {
      // first check to see if field name starts with "jms", if so, it is read only
      if (name.startsWith("jms")) {
       throw new TransportReadOnlyEnvelopeField(name, TransportEnvelope.typeToString(type)); 
      }


      EnvelopeField envField = _envelopeFields.get(name);
      if (envField == null) {
        throw new TransportUnknownEnvelopeFieldException(name, TransportEnvelope.typeToString(type)); 
      }
      // check to see if field is read only
      if (envField._readOnly) {
        throw new TransportReadOnlyEnvelopeField(name, TransportEnvelope.typeToString(type)); 
      }

      // check to see if the type matches
      if (envField._type != type) {
        throw new TransportIncorrectTypeForEnvelopeField(name, 
            TransportEnvelope.typeToString(envField._type), 
            TransportEnvelope.typeToString(type));
      }

    } // verify
  } // EnvelopeField


  /**
   * super.clone copies reference fields, so the copy is given fresh empty slots and no other
   * fields. When this envelope is decoded, it is marshalled into a buffer of _valueLength bytes
   * and the copy unmarshals that buffer, leaving the copy encoded with its own bytes. When this
   * envelope is encoded, the copy keeps the _transportData reference, _nFields and _valueLength
   * from the shallow clone and decodes from them when first changed.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    TransportEnvelope copy = (TransportEnvelope)super.clone();
    copy._commonFields = new TransportField[COMMON_FIELD_NAMES.length];
    copy._otherFields = null;
    if (_transportData == null) {
      byte[] data = new byte[_valueLength];
      marshal(data, 0);
      copy.unmarshal(data, 0);
    }
    return copy;
  }

  /**
   * In the encoded state this is the count read from the header, not a count of parsed fields.
   */
  int getNumberOfFields() {
    return _nFields;
  }

  // Accessors
  // our common fields are optimized separately, so we have some specific
  // setters/getter pairs for them to avoid lookups.

  void setDestination(String value) {  
    setCommonField(IDX_DESTINATION, ENCODED_DESTINATION_NAME, value);
  }

  void setStorageType(int value) {  
    setCommonField(IDX_STORAGE_TYPE, ENCODED_STORAGE_TYPE_NAME, value);
  }

  void setPriority(int value) {
    setCommonField(IDX_PRIORITY, ENCODED_PRIORITY_NAME, value);
  }

  void setMessageId(String value) {
    setCommonField(IDX_MESSAGE_ID, ENCODED_MESSAGE_ID_NAME, value);
  }
  void setTimestamp(long value) {
    setCommonField(IDX_TIMESTAMP, ENCODED_TIMESTAMP_NAME, value);
  }

  void setDestId(String value) {
    setCommonField(IDX_DEST_ID, ENCODED_DEST_ID_NAME, value);
  }

  void setTtl(int value) {
    setCommonField(IDX_TTL, ENCODED_TTL_NAME, value);
  }

  void setReplyTo(String value) {
    setCommonField(IDX_REPLY_TO, ENCODED_REPLY_TO_NAME, value);
  }


  void setReplyToDestination(String value) {
    setCommonField(IDX_REPLY_TO_DEST, ENCODED_REPLY_TO_DEST_NAME, value);
  }


  void setCorrelationId(String value) {
    setCommonField(IDX_CORRELATION_ID, ENCODED_CORRELATION_ID_NAME, value);
  }


  void setJmsType(String value) {
    setCommonField(IDX_JMS_TYPE, ENCODED_JMS_TYPE_NAME, value);
  }


  public short[] getAccessLabel() {
    return null;
  }

  /**
   * Stored as a sequence of shorts in the controlLabel slot; this path does not go through verify,
   * which would reject controlLabel as read-only.
   */
  public void setAccessLabel(short[] value) {
    setCommonField(IDX_ACCESS_LABEL, ENCODED_ACCESS_LABEL_NAME, value);
  }

  void setUUID(String value) {
    setCommonField(IDX_UUID, ENCODED_UUID_NAME, value);
  }

  void setPreAcknowledgement(String value) {
    setCommonField(IDX_PRE_ACKNOWLEDGEMENT, ENCODED_PRE_ACKNOWLEDGEMENT_NAME, value);
  }


  // getter methods
  String getDestId() throws TransportFieldNotFoundException{
    // Like every common getter, an absent field throws TransportFieldNotFoundException rather than
    // returning null.
    return getCommonStringField(IDX_DEST_ID, ENCODED_DEST_ID_NAME);
  }

  String getDestination() throws TransportFieldNotFoundException{
    return getCommonStringField(IDX_DESTINATION, ENCODED_DESTINATION_NAME);
  }

  String getReplyTo() throws TransportFieldNotFoundException {
    return getCommonStringField(IDX_REPLY_TO, ENCODED_REPLY_TO_NAME);
  }

  String getReplyToDestination() throws TransportFieldNotFoundException {
    return getCommonStringField(IDX_REPLY_TO_DEST, ENCODED_REPLY_TO_DEST_NAME);
  }

 String getMessageId() throws TransportFieldNotFoundException {
   return getCommonStringField(IDX_MESSAGE_ID, ENCODED_MESSAGE_ID_NAME);
 }


  long getTimestamp() throws TransportFieldNotFoundException{
    return getCommonLongField(IDX_TIMESTAMP, ENCODED_TIMESTAMP_NAME);
  }

  String getCorrelationId() throws TransportFieldNotFoundException {
    return getCommonStringField(IDX_CORRELATION_ID, ENCODED_CORRELATION_ID_NAME);
  }

  String getJmsType() throws TransportFieldNotFoundException {
    return getCommonStringField(IDX_JMS_TYPE, ENCODED_JMS_TYPE_NAME);
  }

  int getPriority() throws TransportFieldNotFoundException {
    return getCommonIntField(IDX_PRIORITY, ENCODED_PRIORITY_NAME);
  }

  int getStorageType() throws TransportFieldNotFoundException {
    return getCommonIntField(IDX_STORAGE_TYPE, ENCODED_STORAGE_TYPE_NAME);
  }


  int getTtl() throws TransportFieldNotFoundException {
    return getCommonIntField(IDX_TTL, ENCODED_TTL_NAME);
  }

  String getUUID() throws TransportFieldNotFoundException {
    return getCommonStringField(IDX_UUID, ENCODED_UUID_NAME);
  }

  String getPreAcknowledgement() throws TransportFieldNotFoundException {
    return getCommonStringField(IDX_PRE_ACKNOWLEDGEMENT, ENCODED_PRE_ACKNOWLEDGEMENT_NAME);
  }


  /**
   * All four setCommonField overloads follow one pattern: decode any raw bytes, then either create
   * the slot's field and increment _nFields or subtract the existing field's length, set the value
   * and add the new length. This overload builds a sequence field with element type 2 sized from
   * value.length, so value must not be null.
   */
  private void setCommonField(int idx, byte[] name, short[] value) {
    TransportSequenceField field;

    // Decoding first keeps fields that exist only in the raw bytes; clearing _transportData
    // afterwards is what makes marshal write the fields instead of copying the old bytes.
    if (_transportData != null) {
      unmarshalFields();
      _transportData = null; // lazy marshaling
    }

    if (_commonFields[idx] == null) {
      _nFields++;
      field = new TransportSequenceField(value.length,
                                         (short)2,
                                         (short)name.length,
                                         name);
      _commonFields[idx] = field;
    } else {
      field = (TransportSequenceField)_commonFields[idx];
      _valueLength -= field.getLength();
    }
    field.setShortArrayValue(value);
    _valueLength += field.getLength();

  }

  /**
   * Uses type 66; when the slot is empty value.length() is read first, so a null value there ends
   * in NullPointerException.
   */
  private void setCommonField(int idx, byte[] name, String value) {
    TransportBasicField field;

    if (_transportData != null) {
      unmarshalFields();
      _transportData = null; // lazy marshaling
    }

    if (_commonFields[idx] == null) {
      _nFields++;
      field = new TransportBasicField(value.length(),
                                      (short)66,
                                      (short)name.length,
                                      name);
      _commonFields[idx] = field;
    } else {
      field = (TransportBasicField)_commonFields[idx];
      _valueLength -= field.getLength();
    }
    field.setStringValue(value);
    _valueLength += field.getLength();
  }

  /**
   * Int fields use type 4 with a 4-byte value, the type searchForIntField expects when reading raw
   * bytes.
   */
  private void setCommonField(int idx, byte[] name, int value) {
    TransportBasicField field;

    if (_transportData != null) {
      unmarshalFields();
      _transportData = null; // lazy marshaling
    }

    if (_commonFields[idx] == null) {
      _nFields++;
      field = new TransportBasicField(4,
                                      (short)4,
                                      (short)name.length,
                                      name);
      _commonFields[idx] = field;
    } else {
      field = (TransportBasicField)_commonFields[idx];
      _valueLength -= field.getLength();

    }
    field.setIntValue(value);
    _valueLength += field.getLength();
  }


  /**
   * Uses type 8, the type searchForLongField requires when reading the timestamp from raw bytes.
   */
  private void setCommonField(int idx, byte[] name, long value) {
    TransportBasicField field;

    if (_transportData != null) {
      unmarshalFields();
      _transportData = null; // lazy marshaling
    }

    if (_commonFields[idx] == null) {
      _nFields++;
      field = new TransportBasicField(4,
                                      (short)8,
                                      (short)name.length,
                                      name);
      _commonFields[idx] = field;
    } else {
      field = (TransportBasicField)_commonFields[idx];
      _valueLength -= field.getLength();

    }
    field.setLongValue(value);
    _valueLength += field.getLength();
  }

  /**
   * In the encoded state the value is read straight from the raw bytes without decoding, so
   * reading a received envelope keeps it encoded and marshal still copies the original bytes;
   * otherwise the slot is read.
   */
  private int getCommonIntField(int idx, byte[] name) 
    throws TransportFieldNotFoundException {
    if (_transportData != null) {
      return searchForIntField(name);
    }

    if (_commonFields[idx] == null) {
      throw new TransportFieldNotFoundException();
    }
    return ((TransportBasicField)_commonFields[idx]).getIntValue();

  }

  private long getCommonLongField(int idx, byte[] name) 
    throws TransportFieldNotFoundException {
    if (_transportData != null) {
      return searchForLongField(name);
    }

    if (_commonFields[idx] == null) {
      throw new TransportFieldNotFoundException();
    }
    return ((TransportBasicField)_commonFields[idx]).getLongValue();
  }



  /**
   * Same lookup order as getCommonIntField, reading a type-66 record when encoded.
   */
  private String getCommonStringField(int idx, byte[] name) 
    throws TransportFieldNotFoundException {
    if (_transportData != null) {
      return searchForStringField(name);
    }
    if (_commonFields[idx] == null) {
      throw new TransportFieldNotFoundException();
    }
    return ((TransportBasicField)_commonFields[idx]).getStringValue();
  }



  void removeMessageId() {
    removeCommonField(IDX_MESSAGE_ID);
  }

  void removeCorrelationId() {
    removeCommonField(IDX_CORRELATION_ID);
  }

  void removeTimestamp() {
    removeCommonField(IDX_TIMESTAMP);
  }

  void removeReplyTo() {
    removeCommonField(IDX_REPLY_TO);
  }

  void removeReplyToDestination() {
    removeCommonField(IDX_REPLY_TO_DEST);
  }

  void removePriority() {
    removeCommonField(IDX_PRIORITY);
  }


  void removeTtl() {
    removeCommonField(IDX_TTL);
  }


  void removeJmsType() {
    removeCommonField(IDX_JMS_TYPE);
  }

  void removeUUID() {
    removeCommonField(IDX_UUID);
  }

  void removePreAcknowledgement() {
    removeCommonField(IDX_PRE_ACKNOWLEDGEMENT);
  }


  /**
   * An empty slot is ignored, so a second removal leaves the count and length unchanged.
   */
  private void removeCommonField(int idx) {
    if (_transportData != null) {
      unmarshalFields();
      _transportData = null; // lazy marshaling
    }

    if (_commonFields[idx] != null) {
      _valueLength -= _commonFields[idx].getLength();
      _commonFields[idx] = null;
      _nFields--;
    }
  }

  /**
   * Only other fields are searched, so a name held in a common slot is not removed here; a missing
   * name leaves the envelope unchanged because the not-found exception is swallowed.
   */
  void removeField(String name) {

    if (_transportData != null) {
      unmarshalFields();
      _transportData = null; // lazy marshaling
    }

    TransportField field;
    try {
      field = findOtherField(name);

      _otherFields.remove(field);
      _valueLength -= field.getLength();
      _nFields--;
    } catch (TransportFieldNotFoundException exc) {
    }
  }


  // String field accessors
  void setStringField(String name,
                      String value)
    throws TransportEnvelopeException
  {
    // Verify runs before any state change, so a rejected name leaves the envelope as it was, still
    // encoded if it was encoded.
    EnvelopeField.verify(name, (short)66); // type checking + errors

    if (_transportData != null) {
      unmarshalFields();
      _transportData = null; // lazy marshaling
    }
      
    TransportField field;
    try {
      // An existing field of a non-basic kind, such as a decoded sequence, is reported as a type
      // mismatch using its own type code.
      field = findOtherField(name);
      if (field instanceof TransportBasicField) {
        // The old length comes off before the value changes; the new length is added after the
        // try, on both the update and the create path.
        _valueLength -= field.getLength();
        ((TransportBasicField)field).setStringValue(value);
      } else {
        throw new TransportIncorrectTypeForEnvelopeField(name, 
          typeToString(field._type), 
          typeToString((short)66));
      }
    } catch (TransportFieldNotFoundException exc) {
      field = new TransportBasicField(name);
      ((TransportBasicField)field).setStringValue(value);
      addToOtherFields(field);
      _nFields++;
    }
    _valueLength += field.getLength();

  }

  void setIntField(String name,
                   int value)
    throws TransportEnvelopeException
  {
    // Same flow as setStringField with type 4: verify first, decode, then update a matching basic
    // field or append a new one and count it.
    EnvelopeField.verify(name, (short)4); // type checking + errors

    if (_transportData != null) {
      unmarshalFields();
      _transportData = null; // lazy marshaling
    }
      
    try {
      TransportField field = findOtherField(name);

      if (field instanceof TransportBasicField) {
        ((TransportBasicField)field).setIntValue(value);
      } else {
        throw new TransportIncorrectTypeForEnvelopeField(name, 
          typeToString(field._type), 
          typeToString((short)4));
      }
    } catch (TransportFieldNotFoundException exc) {
      TransportField field = new TransportBasicField(name);
      ((TransportBasicField)field).setIntValue(value);
      addToOtherFields(field);
      _nFields++;
      _valueLength += field.getLength();
    }
      
  } 

  /**
   * No table entry has type 2, so verify throws for every name, whether on the jms prefix, an
   * unknown name, a read-only entry or the type; the throw after it names Short for any name that
   * passed.
   */
  void setShortField(String name,
                   short value) 
    throws TransportEnvelopeException
  {
    EnvelopeField.verify(name, (short)2); // type checking + errors
    throw new TransportUnknownEnvelopeFieldException(name, "Short");
  } 


  /**
   * Type 8 appears only on pubSeqn, which is read-only, so verify rejects every name here as well.
   */
  void setLongField(String name,
                     long value) 
    throws TransportEnvelopeException
  {
    EnvelopeField.verify(name, (short)8); // type checking + errors
    throw new TransportUnknownEnvelopeFieldException(name, "Long");
  } 


  /**
   * No table entry has type 20, so verify throws for every name.
   */
  void setFloatField(String name,
                   float value) 
    throws TransportEnvelopeException
  {
    EnvelopeField.verify(name, (short)20); // type checking + errors
    throw new TransportUnknownEnvelopeFieldException(name, "Float");
  } 


  void setDoubleField(String name,
                      double value) 
    throws TransportEnvelopeException
  {
    EnvelopeField.verify(name, (short)24); // type checking + errors
    throw new TransportUnknownEnvelopeFieldException(name, "Double");
  } 


  /**
   * No table entry has type 33, so verify throws for every name.
   */
  void setBooleanField(String name,
                       boolean value) 
    throws TransportEnvelopeException
  {
    EnvelopeField.verify(name, (short)33); // type checking + errors
    throw new TransportUnknownEnvelopeFieldException(name, "Boolean");
  } 


  void setByteField(String name,
                    byte value)
    throws TransportEnvelopeException
  {
    EnvelopeField.verify(name, (short)1);
    throw new TransportUnknownEnvelopeFieldException(name, "Byte");
  }



  /**
   * Type 129 appears only on read-only entries, so verify rejects every name here.
   */
  void setByteArrayField(String name,
                         byte[] value)
    throws TransportEnvelopeException
  {
    EnvelopeField.verify(name, (short)129);
    throw new TransportUnknownEnvelopeFieldException(name, "ByteArray");
  }


  /**
   * Reads only other fields and decodes first through findOtherField, so calling it on a received
   * envelope leaves it decoded and a later marshal writes fields rather than copying the raw
   * bytes.
   */
  Object getField(String name) throws TransportFieldNotFoundException {
    TransportField field = findOtherField(name);
    
    if (field instanceof TransportBasicField) {
      return ((TransportBasicField)field).getValue();
    } else {
      throw new TransportFieldNotFoundException();
    }
  }

  String getStringField(String name) throws TransportFieldNotFoundException {
    TransportField field = findOtherField(name);

    // A sequence field under this name counts as not found rather than as a type error; the same
    // holds for the int and long getters below.
    if (field instanceof TransportBasicField) {
      return ((TransportBasicField)field).getStringValue();
    } else {
      throw new TransportFieldNotFoundException();
    }
  }

  int getIntField(String name) throws TransportFieldNotFoundException {
    TransportField field = findOtherField(name);

    if (field instanceof TransportBasicField) {
      return ((TransportBasicField)field).getIntValue();
    } else {
      throw new TransportFieldNotFoundException();
    }
  }

  long getLongField(String name) throws TransportFieldNotFoundException {
    TransportField field = findOtherField(name);

    if (field instanceof TransportBasicField) {
      return ((TransportBasicField)field).getLongValue();
    } else {
      throw new TransportFieldNotFoundException();
    }
  }


  // lookup in the other fields
  private TransportField findOtherField(String name) throws
      TransportFieldNotFoundException {

    // Named lookups always decode first, since other fields are reachable only as parsed objects.
    if (_transportData != null) {
      unmarshalFields();
      _transportData = null; // lazy marshaling
    }

    if (_otherFields == null) {
      throw new TransportFieldNotFoundException();
    }


    // Linear scan returning the first field with an equal name.
    for (int i = 0; i < _otherFields.size(); i++) {
      TransportField field = _otherFields.get(i);
      if (name.equals(field.getName())) {
        return field;
      }
    }

    throw new TransportFieldNotFoundException();
  }


  /**
   * Field records are not checked here; they are first walked by unmarshalFields or locateField.
   */
  protected int unmarshal(byte[] data,
                          int    offset) {
    // do not parse the data into fields
    // just store it for later lazy parsing if needed.

    int valueLength = TransportUtils.unmarshalInt(data, offset + LOC_FIELD_LENGTH);
    // The length must cover at least the 8-byte header and fit in data after offset. Example: a
    // length of 40 at offset 10 needs data.length of at least 50, and a length of 4 is rejected.
    if (valueLength < 8 || valueLength > data.length - offset) {
      throw new IndexOutOfBoundsException("Envelope length " + valueLength
          + " does not fit the available data");
    }
    _valueLength = valueLength;
    // The field count is the short in the header at offset 4.
    _nFields = TransportUtils.unmarshalShort(data, offset + LOC_FIELD_TYPE); 
    _transportData = new byte[_valueLength];
    // The envelope keeps its own copy of the bytes, so later changes to data do not reach it.
    System.arraycopy(data, offset, _transportData, 0, _valueLength);
    // Returns the offset just past this envelope so the caller can keep reading what follows.
    return offset + _valueLength;
  }




  /**
   * Walks _nFields records starting after the 8-byte header, stepping by each record's length.
   * Basic fields whose name is in COMMON_FIELD_NAMES go to their slot; all others, including every
   * non-basic field, are appended to _otherFields. It does not clear _transportData, so callers do
   * that to keep a second call from appending the same other fields again.
   */
  private void unmarshalFields() {
    TransportField envField;
    TransportBasicField field;
    int commonFieldIdx;
    if (_transportData == null) { return; }

    int offset = 8;
    for (int i = 0; i < _nFields; i++) {
      envField = TransportField.unmarshal(_transportData, offset);

      if (envField instanceof TransportBasicField) {
        field = (TransportBasicField)envField;
        commonFieldIdx = isCommonField(field); 
        if (commonFieldIdx > -1) {
          _commonFields[commonFieldIdx] = field;
        } else {
          addToOtherFields(field);
        }
      } else {
        // non-basic fields (sequences) are kept with the other fields
        addToOtherFields(envField);
      }

      offset += envField.getLength();
    }
  }

  private void addToOtherFields(TransportField field) {
    if (_otherFields == null) {
      _otherFields = new ArrayList<TransportField>();
    }
    _otherFields.add(field);
  }

  /**
   * Returns the slot index for a name in COMMON_FIELD_NAMES, or -1; the index fits _commonFields
   * because both use the same order.
   */
  private int isCommonField(TransportBasicField field) {
    String fieldName = field.getName();
    for (int i = 0; i < COMMON_FIELD_NAMES.length; i++) {
      if (fieldName.equals(COMMON_FIELD_NAMES[i])) {
        return i;
      }
    }
    return -1;
  }


  /**
   * The caller supplies a destination with at least getLength() bytes free after offset; clone
   * sizes its buffer that way.
   */
  public int marshal(byte[] destination, 
                     int    offset) {

    // if we have data (encoded field array) just return it!
    if (_transportData != null) {
      // An encoded envelope goes back out byte for byte, with its fields in the received order.
      System.arraycopy(_transportData, 0, destination, offset, _transportData.length);
      return offset + _transportData.length;
    }

    // With no fields only the 8-byte header is written, with a zero count.
    if (_nFields == 0) {
      offset = TransportUtils.marshalInt(destination, offset, _valueLength);
      offset = TransportUtils.marshalShort(destination, offset, (short)0);
      offset = TransportUtils.marshalShort(destination, offset, (short)0);
      return offset;
    }

    offset = TransportUtils.marshalInt(destination, offset, _valueLength);
    // The count is cast to short, the width unmarshal reads back.
    offset = TransportUtils.marshalShort(destination, offset, (short)_nFields); // number of fields
    offset = TransportUtils.marshalShort(destination, offset, (short)0);
    
    // iterate over common fields
    TransportField field;
    // Common fields go first in slot order, then other fields in insertion order.
    for (int i = 0; i < _commonFields.length; i++){
      field = _commonFields[i];
      if (field != null) {
        offset = field.marshal(destination, offset);
      }
      
    }

    // iterate over other fields
    if (_otherFields != null) {
      int nOthers = _otherFields.size();

      for (int i = 0; i < nOthers; i++) {
        field = _otherFields.get(i);
        offset = field.marshal(destination, offset);
      }
    }

    // Returns the offset just past the last byte written.
    return offset;
  }

  /**
   * Finds the record by its encoded name, then reads the int at the end of the name rounded by
   * round4; a record of another type is treated as absent. Example: a record at offset 8 with an
   * 8-byte name has its value at round4(8 + 8 + 8).
   */
  private int searchForIntField(byte[] encodedFieldName) throws
      TransportFieldNotFoundException {

    int offset = locateField(encodedFieldName);

    short type = TransportUtils.unmarshalShort(_transportData, offset + LOC_FIELD_TYPE);
    short nameLength = TransportUtils.unmarshalShort(_transportData, offset + LOC_FIELD_NAME_LENGTH);

    if (type == 4) {
      int valueOffset = TransportUtils.round4(offset + LOC_FIELD_NAME + nameLength);
      return TransportUtils.unmarshalInt(_transportData, valueOffset);
    } else {
      throw new TransportFieldNotFoundException();
    }
  }


  /**
   * Same as searchForIntField but requires type 8 and reads a long.
   */
  private long searchForLongField(byte[] encodedFieldName) throws 
      TransportFieldNotFoundException 
  {
    int offset = locateField(encodedFieldName);
    short type = TransportUtils.unmarshalShort(_transportData, offset + LOC_FIELD_TYPE);
    short nameLength = TransportUtils.unmarshalShort(_transportData, offset + LOC_FIELD_NAME_LENGTH);

    if (type == 8) {
      int valueOffset = TransportUtils.round4(offset + LOC_FIELD_NAME + nameLength);
      return TransportUtils.unmarshalLong(_transportData, valueOffset);
    } else {
      throw new TransportFieldNotFoundException();
    }
  }

  /**
   * A string value starts with an int length that counts its own 4 bytes, so the characters take
   * length - 4 bytes after it. Example: a stored length of 14 means 10 bytes of string data
   * starting at valueOffset + 4.
   */
  private String searchForStringField(byte[] encodedFieldName) throws
      TransportFieldNotFoundException
  {
    int offset = locateField(encodedFieldName);

    short type = TransportUtils.unmarshalShort(_transportData, offset + LOC_FIELD_TYPE);
    short nameLength = TransportUtils.unmarshalShort(_transportData, offset + LOC_FIELD_NAME_LENGTH);

    if (type == 66) {
      int valueOffset = TransportUtils.round4(offset + LOC_FIELD_NAME + nameLength);
      int valueLength = TransportUtils.unmarshalInt(_transportData, valueOffset);
      return TransportUtils.unmarshalString16(_transportData, valueOffset + 4, valueLength - 4);
    } else {
      throw new TransportFieldNotFoundException();
    }
  }


  /**
   * Scans the raw records in order and returns the start offset of the first record whose name
   * matches; each step advances by the record's length field, so the walk relies on every stored
   * length.
   */
  private int locateField(byte[] encodedFieldName) throws
      TransportFieldNotFoundException 
  {
    if (_transportData == null) {
      throw new TransportFieldNotFoundException();
    }

    // go over the "encoded" data

    int offset = 8;
    int length;
    short nameLength;
    boolean match;

    for (int i = 0; i < _nFields; i++) {
      length = TransportUtils.unmarshalInt(_transportData, offset + LOC_FIELD_LENGTH);
      nameLength = TransportUtils.unmarshalShort(_transportData, offset + LOC_FIELD_NAME_LENGTH);

      // Comparing lengths first skips names that cannot match and keeps the byte loop within the
      // stored name.
      if (nameLength == encodedFieldName.length) {
        int n = offset + LOC_FIELD_NAME;
        match = true;
        for (int b=0; b < encodedFieldName.length; b++, n++) {
          if (encodedFieldName[b] != _transportData[n]) {
            match = false;
            break;
          }
        }
        if (match) {
          return offset;
        }
      }

      // skip to the next item
      offset += length;
    }

    throw new TransportFieldNotFoundException();

  }


  /**
   * In the encoded state this is the length read from the header.
   */
  public int getLength() {
    return _valueLength; 
  }

  /**
   * Rebuilds _valueLength from the fields instead of the running total: 8 for the header plus each
   * present common field and each other field. It reads only decoded fields, so a freshly
   * unmarshalled envelope gives 8. Example: common fields of 20 and 24 bytes and one other of 16
   * give 68.
   */
  protected int calcLength() {   
    _valueLength = 8; // length + count fields

    for (int i=0; i < _commonFields.length; i++) {
      _valueLength += (_commonFields[i] != null) ? _commonFields[i].getLength() : 0;
    }

    if (_otherFields != null) {
      for (int i=0; i < _otherFields.size(); i++) {
        _valueLength += (_otherFields.get(i)).getLength();
      }
    }

    return _valueLength;
  }


  /**
   * Names type codes for exception messages; 0 and any unlisted code, such as the 40 used by
   * enqueueTime, give "Unknown".
   */
  static String typeToString(short type) {

    switch(type) {
    case 0: return "Unknown";
    case 1: return "Byte";
    case 2: return "Short";
    case 4: return "Integer";
    case 8: return "Long";
    case 20: return "Float";
    case 24: return "Double";
    case 33: return "Boolean";
    case 50: return "Character";
    case 66: return "String";
    case 129: return "ByteArray";
    default:
      return "Unknown";
    }

  }

}
