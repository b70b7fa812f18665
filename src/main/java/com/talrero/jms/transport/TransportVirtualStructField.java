package com.talrero.jms.transport;

import com.talrero.jms.log.Log;

/**
 * Representation of a struct field without a header of its own, whose value
 * is the concatenation of the values of its member fields.
 */
public class TransportVirtualStructField extends TransportStructField implements
    Cloneable
{

  /**
   * Creates an instance of virtual struct field
   */
  public TransportVirtualStructField()
  {
    // A virtual struct has no header of its own. Its lengths start at 0 and grow only through
    // addField.
    _type = 0xeee;
    _valueLength = 0;
    _fieldLength = 0;
  }

  /* (non-Javadoc)
   * @see com.talrero.jms.transport.TransportStructField#clone()
   */
  public Object clone()
  {
    return super.clone();
  }

  /* (non-Javadoc)
   * @see com.talrero.jms.transport.TransportStructField#getLength()
   */
  public int getLength()
  {
    return super.getLength();
  }

  /* (non-Javadoc)
   * @see com.talrero.jms.transport.TransportStructField#marshal(byte[], int)
   */
  public int marshal(byte[] destination, int offset)
  {
    // A struct with no members writes nothing and returns offset unchanged.
    if (_nFields == 0)
    {
      return offset;
    }

    byte[] dest;
    int pos = 0;

    boolean logging = Log.isLoggable(7, Log.Level.DEBUG);
    if (_transportData == null)
    {
      // Below MAX_CACHE_SIZE, the members are marshaled once into a private cache starting at 0,
      // and their offsets are recorded relative to that cache. Larger structs are written straight
      // into destination, and no cache or offsets are kept.
      if (_fieldLength < MAX_CACHE_SIZE)
      {
        if (logging)
        {
          Log.log(7, Log.Level.DEBUG, getName()
              + " caching virtual struct, size = " + _fieldLength);
        }
        _transportData = new byte[_fieldLength];
        _fieldOffsets = new int[_nFields];
        dest = _transportData;
      } else
      {
        if (logging)
        {
          Log.log(7, Log.Level.DEBUG, getName()
              + " not caching virtual struct, size = " + _fieldLength);
        }
        dest = destination;
        pos = offset;
      }

      // Marshal each member field
      for (int i = 0; i < _fields.size(); i++)
      {
        if (_fieldOffsets != null)
        {
          _fieldOffsets[i] = pos;
        }

        TransportField field = _fields.get(i);
        pos = field.marshal(dest, pos);
      }

    } else
    {
      if (logging)
      {
        Log.log(7, Log.Level.DEBUG, getName()
            + " using cached data, size = " + _fieldLength);
      }
    }

    // If cached, copy result to destination buffer
    if (_transportData != null)
    {
      // destination must have room for _fieldLength bytes from offset. Cached bytes are reused as
      // they are, and only addField clears them.
      System.arraycopy(_transportData, 0, destination, offset,
          _transportData.length);
    }

    // Assumes each member writes exactly the getLength() bytes that were summed into _fieldLength.
    return offset + _fieldLength;
  }

  /**
   * Adds a field to the virtual field. 
   * @param field transport field to be added
   */
  public void addField(TransportField field)
  {
    int idx = _fields.size();

    _fieldNames.put(field.getName(), idx);
    _fields.add(field);
    _nFields++;
    // Adding a member changes the layout, so the cached bytes and offsets are dropped and rebuilt
    // on the next marshal.
    _transportData = null;
    _fieldOffsets = null;
    // _valueLength adds each member's length at the time it is added. calcValueLength instead
    // re-sums the current member lengths.
    _valueLength += field.getLength();
    _fieldLength = calcLength();

  }

  /**
   * Get length of field
   */
  protected int calcLength()
  {
    return _valueLength;
  }

  /**
   * get length of header
   * @return 0
   */
  protected int calcHeaderSize()
  {
    return 0;
  }

  /**
   * Get length in bytes of value
   */
  protected int calcValueLength()
  {
    int valueLength = 0;
    for (int i = 0; i < _fields.size(); i++)
    {
      TransportField field = _fields.get(i);
      valueLength += field.getLength();
    }
    return valueLength;
  }

  /**
   * Return the first field
   */
  public TransportField getFirstField()
  {
    if (_fields.size() > 0)
    {
      return _fields.get(0);
    }
    return null;
  }

  /**
   * Return field by positional index
   */
  public TransportField lookupField(int index)
  {
    // --- Field index overrun
    if (index >= _nFields)
    {
      return null;
    }

    // --- Unmarshal fields if not yet available
    if (_fields == null)
    {
      // Members are decoded only on the first positional access.
      unmarshalFields();
    }

    return _fields.get(index);
  }

  /**
   * Return the value of a particular field
   * @param index position of field in record
   * @return field value
   */
  public Object getField(int index)
  {
    TransportField field = lookupField(index);
    if (field == null)
      return null;

    // --- Handle simple fields
    if (field instanceof TransportBasicField)
    {
      return ((TransportBasicField) field).getValue();
    }

    // --- Handle repetition fields (serialized)
    if (field instanceof TransportSequenceField)
    {
      return ((TransportSequenceField) field).getByteArrayValue();
    }

    // Fields that are neither basic nor sequence fields yield null.
    return null;
  }
}
