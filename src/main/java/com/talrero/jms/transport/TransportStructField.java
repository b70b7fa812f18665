/*
 * Holds a struct-typed transport field: a named container of child fields that is serialized as
 * its own field header, an 8-byte struct header (value length, child count, pad) and then each
 * child in order. Children live in _fields, with _fieldNames mapping each name to its list index.
 * After unmarshalValue, only the raw bytes are kept in _transportData, and children are parsed
 * from them on first access. marshal serializes the children and, for structs under
 * MAX_CACHE_SIZE, keeps the bytes and each child's offset so later same-size setter calls can
 * patch the cached bytes in place. Every mutator recomputes _valueLength and _fieldLength from the
 * children, so the lengths written by marshal stay consistent.
 */
package com.talrero.jms.transport;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/*
 * JMS Transport definition of the structure field
 * Structure field can contain list of fields, performs lightweight caching of transport data
 */
public class TransportStructField extends TransportField implements Cloneable
{
 /**
  * Offsets within the struct value: a 4-byte value length at 0, a 2-byte child count at 4, 2 pad
  * bytes at 6, and the first child at 8.
  */
 protected static final int LOC_STRUCT_LENGTH = 0;
 protected static final int LOC_N_FIELDS = LOC_STRUCT_LENGTH + 4;
 protected static final int LOC_PAD = LOC_N_FIELDS + 2;
 protected static final int LOC_FIRST_FIELD = LOC_PAD + 2;

 /**
  * Equals 8, so an empty struct's value is only this header.
  */
 protected static final int STRUCT_HEADER_SIZE = LOC_FIRST_FIELD;

 // Data structure to hold outgoing serialized data
 // _transportData contains the whole structure field: field header followed by the struct data and its children
 protected byte _transportData[]; 

 /**
  * Null means the children have not been parsed yet and exist only inside _transportData; every
  * accessor calls unmarshalFields first in that case.
  */
 protected ArrayList<TransportField> _fields;
 /**
  * Must stay in step with _fields; removeField and the type-change path in setField renumber or
  * remap entries when positions move.
  */
 protected HashMap<String, Integer> _fieldNames;
 /**
  * Offsets are measured from byte 0 of _transportData, which includes this struct's own field
  * header, so they index directly into the cache.
  */
 protected int _fieldOffsets[];         // used only for managing cached transport data
 /**
  * After unmarshalling, this is the count read from the data, even while _fields is still null.
  */
 protected short _nFields;

 // Max struct size from the configuration, if struct is smaller caches the transport data
 protected static final int MAX_CACHE_SIZE = WmJMSConfig.getMessageTransportMaxCacheSize();

 // Necessary for unmarshalling
 public TransportStructField(int length, short type, short nameLength, byte[] nameEncoded)
  { super(length, type, nameLength, nameEncoded);
   // Left null because unmarshalValue fills _transportData, and the children are parsed from it on
   // demand.
   _fields = null;
   _fieldNames = null;
   _fieldOffsets = null;  
  }

 public TransportStructField()
  {
   // Code 130 is the same struct code that addField maps to TransportStructField.
   _type = 130;   // struct
   _fields = new ArrayList<TransportField>(0);
   _fieldNames = new HashMap<String, Integer>(0);
   _fieldOffsets = null; //  only allocated when caching
   _nFields = 0;
   // A new struct starts with just the 8-byte struct header as its value.
   _valueLength = STRUCT_HEADER_SIZE;
   _fieldLength = _headerSize + _valueLength;
  }

  public TransportStructField(String name)
  { this(name, 0);
  }
  
  /**
   * size only presizes the list and map; it does not create any fields.
   */
  public TransportStructField(String name, int size) // size is the initial capacity of the field containers
  { super(name);
    _type = 130;   // struct
    _fields = new ArrayList<TransportField>(size);
    _fieldNames = new HashMap<String, Integer>(size);
    _fieldOffsets = null; //  only allocated when caching
    _nFields = 0;
    _valueLength = STRUCT_HEADER_SIZE;
    _fieldLength = _headerSize + _valueLength;
  }

 public Object clone()
  { TransportStructField f = (TransportStructField) super.clone();

    // ArrayList and HashMap clones are shallow, so the clone shares the child field objects with
    // the original; the arrays are cloned, so the cache and offsets are separate.
    f._fields = (_fields != null ? (ArrayList<TransportField>) _fields.clone() : null);
    f._fieldNames = (_fieldNames != null ? (HashMap<String, Integer>) _fieldNames.clone() : null);
    f._fieldOffsets = (_fieldOffsets != null ? _fieldOffsets.clone() : null);
    f._transportData = (_transportData != null ? _transportData.clone() : null);

    return f;
  }

  // Returns the length of the content, that is used by parent field to define field length
  public int getLength()
  { return ( _nFields > 0 ? super.getLength() : 0 ); // empty structs are not marshalled
  }

  public short getNumberOfFields()
  { return _nFields;
  }

  // User-level method for getting field names
  public Vector<String> getFieldNames()
  { if ( _nFields == 0 ) return new Vector<String>();
    // Children must be parsed before the names can be read.
    if ( _fields == null ) unmarshalFields();
    Vector<String> names = new Vector<String>(_fields.size());
    // Names come from the HashMap key set, so their order is not the field order.
    Iterator<String> fieldNames = _fieldNames.keySet().iterator();
    while ( fieldNames.hasNext() ) 
  	{ names.add(fieldNames.next());
  	}
    return names;
  }

 /**
  * Parses the children first so that dropping the bytes loses no data; the next marshal then
  * rebuilds from _fields.
  */
 protected void purgeCache()
  { if ( _fields == null ) unmarshalFields();
    _transportData = null;
    _fieldOffsets = null;
  }

/* Methods for unmarshalling and marshalling */

  protected int unmarshalValue(byte data[], int pos)
   { _fields = null;
     _fieldOffsets = null;
     _fieldNames = null;

     _valueLength = TransportUtils.unmarshalInt(data, pos + LOC_STRUCT_LENGTH);
     _nFields = TransportUtils.unmarshalShort(data, pos + LOC_N_FIELDS);
     // For example, a value length below 8, one larger than the bytes remaining after pos, or a
     // negative count is rejected before anything is allocated.
     if ( _valueLength < STRUCT_HEADER_SIZE || _valueLength > data.length - pos || _nFields < 0 )
       throw new IndexOutOfBoundsException("Invalid struct length " + _valueLength + " or number of fields " + _nFields);
     _fieldLength = _headerSize + _valueLength;

     // Re-marshals the field header at 0 and copies the value after it, so the cache has the same
     // layout that marshal produces and that unmarshalFields reads from.
     _transportData = new byte[_fieldLength];
     super.marshal(_transportData, 0);     // marshall field header
     System.arraycopy(data , pos, _transportData, _headerSize , _valueLength);

      // Returns the position just past this struct's value.
      return pos + _valueLength;
   }

  public int marshal(byte destination[], int pos)
   { boolean logging = Log.isLoggable(7, Log.Level.DEBUG);
     // Matches getLength returning 0, so a parent reserves no space for an empty struct.
     if ( _nFields == 0 ) return pos;               // empty structs are not marshalled

     // '_transportData' == null means packet wasn't previously unmarshalled and isn't cached
     // Cache structure length and fields offset info in _transportData.
     if(_transportData == null)
     { int p = 0;
       byte[] dest;

       // ONLY if structure length < MAX_CACHE_SIZE
       if ( _fieldLength < MAX_CACHE_SIZE ) 
       { //Struct cache is enabled
         if ( logging) Log.log(7, Log.Level.DEBUG, getName() + " caching struct, size = " + _fieldLength);
         _transportData = new byte[_fieldLength];
         _fieldOffsets = new int[_nFields];
         dest = _transportData;
       }
       else 
        { if ( logging) Log.log(7, Log.Level.DEBUG, getName() + " not caching struct, size = " + _fieldLength);
          dest = destination;
          p = pos;
        }

       p = super.marshal(dest, p); 
       // Writes _valueLength as maintained by the setters; it must equal 8 plus the sum of the
       // child lengths, or readers will misplace the following fields.
       p = TransportUtils.marshalInt(dest, p, _valueLength);   // packet length
       p = TransportUtils.marshalShort(dest, p, (short) _fields.size()); //number of fields
       p = TransportUtils.marshalShort(dest, p, (short) 0);    // dummy

       for ( int i = 0; i < _fields.size(); i++)
        {
           // Offsets are only recorded when caching, and are relative to _transportData.
           if ( _fieldOffsets != null ) _fieldOffsets[i] = p;
           TransportField field = _fields.get(i);
           p = field.marshal(dest, p);
        }
     }
     else if ( logging) Log.log(7, Log.Level.DEBUG, getName() + " using cached data, size = " + _fieldLength);

     // If we marshalled forthe first time, now will just copy transport data (cached)
     if ( _transportData != null )
      System.arraycopy(_transportData, 0, destination, pos, _transportData.length);

     // In the caching path, the block just above copies the fresh or previously cached bytes to
     // destination; in the direct path they were already written there. In both cases the result
     // is pos plus the whole field length.
     return pos + _fieldLength;
   }

      /*
       Inits _fieldNames and _fields structures, used only internally
       */
      protected void unmarshalFields()
      { _fields = new ArrayList<TransportField>(_nFields);
        // Also allocates the offsets, so a parsed struct whose bytes are still cached can be
        // patched in place by marshalField.
        _fieldNames = new HashMap<String, Integer>(_nFields);
        _fieldOffsets = new int[_nFields];

        // Skips this struct's field header and its 8-byte struct header to reach the first child
        // in _transportData.
        int pos = _headerSize + LOC_FIRST_FIELD;

        for ( int i = 0 ; i < _nFields ; i++ )
         {
           TransportField field = TransportField.unmarshal(_transportData, pos);
           _fieldOffsets[i] = pos;
           // Each child's getLength advances to the next child, so the children must be stored
           // back to back with no gaps.
           pos += field.getLength();
           _fields.add(field);
           // If two children share a name, the later index replaces the earlier one, so lookups
           // find the last of them.
           _fieldNames.put(field.getName(), i);
         }  
      }

      /*
        Marshalls given field in _transportData structure
       */
      private void marshalField(String name, TransportField field)
      { int idx = _fieldNames.get(name).intValue();
        int pos = _fieldOffsets[idx];    // for now we assume that type-name hasn't changed and we can set pos without overwriting other fields
    	field.marshal(_transportData, pos);
      }
      

      /**
       * Appends a new child of the given type code and maps its name to the new last index. It
       * does not touch _valueLength or the cache; callers adjust those.
       */
      private TransportField addField(String name, short fieldType)
       {  TransportField field = null;
          int idx = _fields.size();
          _fieldNames.put(name, idx);
          switch ( fieldType ) 
           {         
	        case 129: field = new TransportSequenceField(name);
	                  break;

	        case 130: field = new TransportStructField(name);
	                  break;

	        case 0:
	        case 1:
	        case 2:
	        case 4:
	        case 8:
	        case 20:
	        case 24:
	        case 33:
	        case 40:
	        case 49:
	        case 50:
	        case 65:
	        case 66:
	        // Every listed scalar code, including 0 used for null values, is stored as a
	        // TransportBasicField.
	        case 32767:  field = new TransportBasicField(name);
                         break;

	        default:  break;
           }

          _fields.add(field);
          // The count grows here, so the type-change path in setField decrements it first to keep
          // it unchanged overall.
          _nFields++;
          return field;
       }

      /**
       * Returns the child to write into and decides whether the cached bytes survive. They survive
       * only when an existing child keeps its type and value length.
       */
      private TransportField setField(String name, short fieldType, int newValueLength)
       {       TransportField field;

               if ( _fields == null ) unmarshalFields();

               if ( _fieldNames.containsKey(name) )
                 {   int idx =  _fieldNames.get(name).intValue();
                 	 field = _fields.get(idx);

                     if ( field.getType() == fieldType )
                      { if ( field.getValueLength() == newValueLength || _transportData == null ) return field;
                     	// A size change, such as a 2-char string (4 bytes) becoming 3 chars (6
                     	// bytes), would shift later children, so the whole cache is dropped and
                     	// rebuilt on the next marshal.
                     	_transportData = null;		  // loose structure data to use lightweight caching for new fields
                     	_fieldOffsets = null;
                     	_valueLength -= field.getLength();
                      }
                     else 
                     { _valueLength -= field.getLength();
                       _transportData = null;		  
                       _fieldOffsets = null;
					   // The type changed, so the old child is replaced. For example, with [a, b,
					   // c] where b changes type, addField appends b' at index 3, set puts b' at
					   // index 1, and remove drops the extra tail entry, leaving [a, b', c] with b
					   // mapped back to 1.
					   _nFields--;
                       field = addField(name, fieldType);
                       // the new field takes the place of the old one
                       _fields.set(idx, field);
                       _fields.remove(_fields.size() - 1);
                       _fieldNames.put(name, idx);
                     }
                 }
                else
                 { field = addField(name, fieldType);
                   _transportData = null;		  
                   _fieldOffsets = null;
                 }                 
               return field;
       }

/* ***********  Public Fields API *****************/

      public TransportField lookupField(String name)
      { if ( _fields == null ) unmarshalFields();

        // Returns null for an unknown name, and the typed getters turn that into
        // TransportFieldNotFoundException.
        if (_fieldNames.containsKey(name))
         { int idx = _fieldNames.get(name).intValue();
           return _fields.get(idx);
         }
        else return null;
      }

      public void removeField(String name)
      { if ( _fields == null ) unmarshalFields();
        if (_fieldNames.containsKey(name))
        { int idx = _fieldNames.get(name).intValue();
          // For example, removing b from [a, b, c] moves c from index 2 to 1, so every larger
          // index in the map is decremented below.
          _fields.remove(idx);
          _fieldNames.remove(name);
          // fields after the removed one moved down by one position
          for ( Map.Entry<String, Integer> entry : _fieldNames.entrySet() )
           { if ( entry.getValue().intValue() > idx ) entry.setValue(entry.getValue().intValue() - 1);
           }
          _nFields--;		  
		  _transportData = null;		  
		  _fieldOffsets = null;
          // Lengths are recomputed from the remaining children rather than by subtracting.
          _valueLength = calcValueLength();
          _fieldLength = calcLength();
        }
      }

      public void setNullField(String name)
       { TransportBasicField field = (TransportBasicField) setField(name, (short) 0, -1);  //value is always null and has no length
         _valueLength += field.setNullValue();
         // As in every setter, the lengths are recomputed from the children, so the value marshal
         // writes always matches the current field sizes.
         _valueLength = calcValueLength();
         _fieldLength = calcLength();
       }

      public void setStringField(String name, String value)
        { TransportBasicField field = (TransportBasicField) setField(name, (short) 66, 2 * value.length());
          field.setStringValue(value);
          // Patches the cached bytes only when setField kept them; otherwise the next marshal
          // rebuilds the cache.
          if ( _transportData != null ) marshalField(name, field);          
          _valueLength = calcValueLength();
          _fieldLength = calcLength();

        }

      public void setCharField(String name, char value)
        { TransportBasicField field = (TransportBasicField) setField(name, (short) 50, 2);
          int fieldSize = field.setCharValue(value);
          if ( _transportData != null ) marshalField(name, field);          
          else  _valueLength += fieldSize;
          _valueLength = calcValueLength();
          _fieldLength = calcLength();
        }

      public void setByteArrayField(String name, byte[] value) 
        { TransportSequenceField field = (TransportSequenceField) setField(name, (short) 129, value.length);
          int fieldSize = field.setByteArrayValue(value);
          if ( _transportData != null ) marshalField(name, field);          
          else  _valueLength += fieldSize;
          _valueLength = calcValueLength();
          _fieldLength = calcLength();
        }

      public void setBooleanField(String name, boolean value)
        { TransportBasicField field = (TransportBasicField) setField(name, (short) 33, 1);
          int fieldSize = field.setBooleanValue(value);
          if ( _transportData != null ) marshalField(name, field);          
          else  _valueLength += fieldSize;
          _valueLength = calcValueLength();
          _fieldLength = calcLength();
        }

      public void setByteField(String name, byte value)
        { TransportBasicField field = (TransportBasicField) setField(name, (short) 1, 1);
          int fieldSize = field.setByteValue(value);
          if ( _transportData != null ) marshalField(name, field);          
          else  _valueLength += fieldSize;
          _valueLength = calcValueLength();
          _fieldLength = calcLength();
        }

     public void setShortField(String name, short value)
       { TransportBasicField field = (TransportBasicField) setField(name, (short) 2, 2);
         int fieldSize = field.setShortValue(value);
         if ( _transportData != null ) marshalField(name, field);          
         else  _valueLength += fieldSize;
         _valueLength = calcValueLength();
         _fieldLength = calcLength();
       }

     public void setIntField(String name, int value)
       { TransportBasicField field = (TransportBasicField) setField(name, (short) 4, 4);
         int fieldSize = field.setIntValue(value);
         if ( _transportData != null ) marshalField(name, field);          
         else  _valueLength += fieldSize;
         _valueLength = calcValueLength();
         _fieldLength = calcLength();
       }

     public void setLongField(String name, long value)
       { TransportBasicField field = (TransportBasicField) setField(name, (short) 8, 8);
         int fieldSize = field.setLongValue(value);
         if ( _transportData != null ) marshalField(name, field);          
         else  _valueLength += fieldSize;
         _valueLength = calcValueLength();
         _fieldLength = calcLength();
       }

      public void setFloatField(String name, float value)
        { TransportBasicField field = (TransportBasicField) setField(name, (short) 20, 4);
          int fieldSize = field.setFloatValue(value);
          if ( _transportData != null ) marshalField(name, field);          
          else  _valueLength += fieldSize;
          _valueLength = calcValueLength();
          _fieldLength = calcLength();
        }

      public void setDoubleField(String name, double value)
        { TransportBasicField field = (TransportBasicField) setField(name, (short) 24, 8);
          int fieldSize = field.setDoubleValue(value);
          if ( _transportData != null ) marshalField(name, field);          
          else  _valueLength += fieldSize;
          _valueLength = calcValueLength();
          _fieldLength = calcLength();
        }

      public Object getField(String name)
      { TransportField field =  lookupField(name);
        if ( field == null ) return null;
        // Basic values and byte arrays are returned, but a nested struct gives null, the same as a
        // missing name.
        if ( field instanceof TransportBasicField )
         { return ((TransportBasicField) field).getValue();  // may return null
         }
        if ( field instanceof TransportSequenceField )
         { return ((TransportSequenceField) field).getByteArrayValue();               // may return null
         }
        return null;  // structures are not returned
      }

      public String getStringField(String name)  throws TransportFieldNotFoundException
         { TransportBasicField field = (TransportBasicField) lookupField(name);
           if ( field == null ) throw new TransportFieldNotFoundException();
           return field.getStringValue();
         }

      public char getCharField(String name) throws TransportFieldNotFoundException
         { TransportBasicField field = (TransportBasicField) lookupField(name);
           if ( field == null ) throw new TransportFieldNotFoundException();
           return field.getCharValue();
         }

      public byte[] getByteArrayField(String name) throws TransportFieldNotFoundException
         { TransportField field = lookupField(name);
           if ( field == null ) throw new TransportFieldNotFoundException();
           if ( field instanceof TransportSequenceField )
            { return ((TransportSequenceField) field).getByteArrayValue();               // may return null
            }
           // A child that exists but is not a sequence gives null rather than an exception.
           return null;
         }

      public boolean getBooleanField(String name) throws TransportFieldNotFoundException
         { TransportBasicField field = (TransportBasicField) lookupField(name);
           if ( field == null ) throw new TransportFieldNotFoundException();
           return field.getBooleanValue();
         }

      public byte getByteField(String name) throws TransportFieldNotFoundException
         { TransportBasicField field = (TransportBasicField) lookupField(name);
           if ( field == null ) throw new TransportFieldNotFoundException();
           return field.getByteValue();
         }

      public short getShortField(String name) throws TransportFieldNotFoundException
         { TransportBasicField field = (TransportBasicField) lookupField(name);
           if ( field == null ) throw new TransportFieldNotFoundException();
           return field.getShortValue();
         }

      public int getIntField(String name) throws TransportFieldNotFoundException
         { TransportBasicField field = (TransportBasicField) lookupField(name);
           if ( field == null ) throw new TransportFieldNotFoundException();
           return field.getIntValue();
         }

      public long getLongField(String name) throws TransportFieldNotFoundException
         { TransportBasicField field = (TransportBasicField) lookupField(name);
           if ( field == null ) throw new TransportFieldNotFoundException();
           return field.getLongValue();
         }

      public float getFloatField(String name) throws TransportFieldNotFoundException
         { TransportBasicField field = (TransportBasicField) lookupField(name);
           if ( field == null ) throw new TransportFieldNotFoundException();
           return field.getFloatValue();
         }

      public double getDoubleField(String name) throws TransportFieldNotFoundException
         { TransportBasicField field = (TransportBasicField) lookupField(name);
           if ( field == null ) throw new TransportFieldNotFoundException();
           return field.getDoubleValue();
         }

      /**
       * The field header plus the value, which is the number of bytes marshal writes for a
       * non-empty struct.
       */
      protected int calcLength()
       { return _headerSize + _valueLength;
       }

      protected int calcValueLength()
       { int valueLength = STRUCT_HEADER_SIZE;   // length + nfields + pad
         // For example, children of length 10 and 12 give 8 + 10 + 12 = 30; an empty nested struct
         // adds 0 because its getLength is 0.
         for ( int i = 0; i < _fields.size(); i++)
          { TransportField field = _fields.get(i);
	   	    valueLength += field.getLength();
          }
         return valueLength;
       } 

}
