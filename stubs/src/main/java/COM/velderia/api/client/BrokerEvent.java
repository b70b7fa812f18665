/*
 * Stand-in for the event class of the broker's native Java client API, which cannot be had.
 *
 * An event is a type name and a map of typed fields: strings (plain and Unicode strings are both
 * Java Strings here), booleans, ints, longs, dates, nested structs (events) and sequences of
 * strings, bytes and structs. A getter throws BrokerFieldNotFoundException for a field that is
 * not set and BrokerException for a field of another type; setting null clears a field. Values
 * are copied in and out, so an event never shares state with its caller.
 * Sequence getters take (offset, max), max -1 meaning "to the end". Sequence setters take
 * (srcOffset, destOffset, n) and make the field the n elements of the source from srcOffset
 * (n -1: all the rest); destOffset must be -1 or 0, as only whole sequences are set.
 * toBinData/fromBinData give and take the event in the broker's event wire format, written and read
 * by the JMS library's transport classes: a header with the type name, then one field per set field.
 * That format carries strings, booleans, ints, longs, byte sequences and top-level structs of these;
 * an event holding other values cannot be written.
 */
package COM.velderia.api.client;

import com.talrero.jms.transport.TransportBasicField;
import com.talrero.jms.transport.TransportField;
import com.talrero.jms.transport.TransportHeader;
import com.talrero.jms.transport.TransportSequenceField;
import com.talrero.jms.transport.TransportStructField;
import com.talrero.jms.transport.TransportVirtualStructField;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;

public class BrokerEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String typeName;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    /** The client is not used: events are not bound to a broker connection here. */
    public BrokerEvent(BrokerClient client, String typeName) throws BrokerException {
        BrokerPacked.validateEventTypeName(typeName);
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isFieldSet(String name) throws BrokerException {
        return fields.containsKey(name);
    }

    public String getUCStringField(String name) throws BrokerException {
        return get(name, String.class);
    }

    public void setUCStringField(String name, String value) throws BrokerException {
        set(name, value);
    }

    public boolean getBooleanField(String name) throws BrokerException {
        return get(name, Boolean.class);
    }

    public void setBooleanField(String name, boolean value) throws BrokerException {
        set(name, value);
    }

    public int getIntegerField(String name) throws BrokerException {
        return get(name, Integer.class);
    }

    public void setIntegerField(String name, int value) throws BrokerException {
        set(name, value);
    }

    public long getLongField(String name) throws BrokerException {
        return get(name, Long.class);
    }

    public void setLongField(String name, long value) throws BrokerException {
        set(name, value);
    }

    public BrokerDate getDateField(String name) throws BrokerException {
        return get(name, BrokerDate.class);
    }

    public void setDateField(String name, BrokerDate value) throws BrokerException {
        set(name, value);
    }

    public BrokerEvent getStructFieldAsEvent(String name) throws BrokerException {
        return get(name, BrokerEvent.class);
    }

    public void setStructFieldFromEvent(String name, BrokerEvent value) throws BrokerException {
        set(name, value);
    }

    public BrokerEvent[] getStructSeqFieldAsEvents(String name, int offset, int max) throws BrokerException {
        return getSeq(name, BrokerEvent[].class, offset, max);
    }

    public void setStructSeqFieldFromEvents(String name, int srcOffset, int destOffset, int n, BrokerEvent[] value)
            throws BrokerException {
        setSeq(name, srcOffset, destOffset, n, value);
    }

    public byte[] getByteSeqField(String name, int offset, int max) throws BrokerException {
        return getSeq(name, byte[].class, offset, max);
    }

    public void setByteSeqField(String name, int srcOffset, int destOffset, int n, byte[] value) throws BrokerException {
        setSeq(name, srcOffset, destOffset, n, value);
    }

    public String[] getStringSeqField(String name, int offset, int max) throws BrokerException {
        return getSeq(name, String[].class, offset, max);
    }

    public String[] getUCStringSeqField(String name, int offset, int max) throws BrokerException {
        return getSeq(name, String[].class, offset, max);
    }

    public void setUCStringSeqField(String name, int srcOffset, int destOffset, int n, String[] value)
            throws BrokerException {
        setSeq(name, srcOffset, destOffset, n, value);
    }

    public byte[] toBinData() throws BrokerException {
        TransportVirtualStructField body = new TransportVirtualStructField();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            put(body, field.getKey(), field.getValue());
        }
        TransportHeader header = new TransportHeader();
        header.setEventTypeName(typeName);
        header.setJmsMsgType(-1); // no JMS message type: a JMS receiver infers it from the fields
        header.setNumberOfFields(body.getNumberOfFields());
        header.setEventLength(header.getHeaderLength() + body.getLength());
        byte[] data = new byte[header.getEventLength()];
        body.marshal(data, header.marshal(data, 0));
        return data;
    }

    /** Reads the header and top-level fields; an envelope after them is skipped. */
    public static BrokerEvent fromBinData(BrokerClient client, byte[] data) throws BrokerException {
        try {
            TransportHeader header = new TransportHeader(data, 0);
            BrokerEvent event = new BrokerEvent(client, header.getEventTypeName());
            int offset = header.getHeaderLength();
            for (int i = 0; i < header.getNumberOfFields(); i++) {
                TransportField field = TransportField.unmarshal(data, offset);
                offset += field.getLength();
                event.read(field);
            }
            return event;
        } catch (JMSException | RuntimeException e) {
            throw new BrokerException("Not the data of an event: " + e);
        }
    }

    /** A deep copy, made field by field, so it keeps the values the wire format cannot carry. */
    BrokerEvent copy() throws BrokerException {
        BrokerEvent copy = new BrokerEvent(null, typeName);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            copy.set(field.getKey(), field.getValue());
        }
        return copy;
    }

    /** Writes a field into a transport struct; a struct value only into the top level. */
    private static void put(TransportStructField into, String name, Object value) throws BrokerException {
        if (value instanceof String) {
            into.setStringField(name, (String) value);
        } else if (value instanceof Boolean) {
            into.setBooleanField(name, (Boolean) value);
        } else if (value instanceof Integer) {
            into.setIntField(name, (Integer) value);
        } else if (value instanceof Long) {
            into.setLongField(name, (Long) value);
        } else if (value instanceof byte[]) {
            into.setByteArrayField(name, (byte[]) value);
        } else if (value instanceof BrokerEvent && into instanceof TransportVirtualStructField) {
            TransportStructField struct = new TransportStructField(name);
            for (Map.Entry<String, Object> member : ((BrokerEvent) value).fields.entrySet()) {
                put(struct, member.getKey(), member.getValue());
            }
            if (struct.getNumberOfFields() > 0) { // the format writes no empty struct
                ((TransportVirtualStructField) into).addField(struct);
            }
        } else {
            throw new BrokerException("Field " + name + " cannot be written in the event wire format");
        }
    }

    /** Sets the field read from the wire; a null value leaves it unset. */
    private void read(TransportField field) throws BrokerException {
        Object value;
        if (field instanceof TransportStructField) {
            TransportStructField struct = (TransportStructField) field;
            BrokerEvent event = new BrokerEvent(null, field.getName());
            for (String name : struct.getFieldNames()) {
                event.read(struct.lookupField(name));
            }
            value = event;
        } else if (field instanceof TransportSequenceField
                && ((TransportSequenceField) field).getElementType() == TransportField.FIELD_TYPE_BYTE) {
            byte[] bytes = ((TransportSequenceField) field).getByteArrayValue();
            value = bytes == null ? new byte[0] : bytes; // an empty sequence has no value array
        } else if (field instanceof TransportBasicField) {
            value = ((TransportBasicField) field).getValue();
        } else {
            throw new BrokerException("Field " + field.getName() + " of event " + typeName + " cannot be read here");
        }
        if (value != null) {
            fields.put(field.getName(), value);
        }
    }

    /** Sets a field of any type; null clears it. */
    void set(String name, Object value) throws BrokerException {
        if (value == null) {
            fields.remove(name);
        } else {
            fields.put(name, copy(value));
        }
    }

    private <T> T get(String name, Class<T> type) throws BrokerException {
        Object value = fields.get(name);
        if (value == null) {
            throw new BrokerFieldNotFoundException("Field " + name + " is not set in event " + typeName);
        }
        if (!type.isInstance(value)) {
            throw new BrokerException("Field " + name + " of event " + typeName + " is not of type " + type.getSimpleName());
        }
        return type.cast(copy(value));
    }

    private <T> T getSeq(String name, Class<T> type, int offset, int max) throws BrokerException {
        Object seq = get(name, type);
        int length = Array.getLength(seq);
        return type.cast(slice(seq, offset, max < 0 ? length - offset : Math.min(max, length - offset)));
    }

    private void setSeq(String name, int srcOffset, int destOffset, int n, Object value) throws BrokerException {
        if (destOffset > 0) {
            throw new BrokerException("Only whole sequences are set here, not field " + name + " from offset " + destOffset);
        }
        set(name, value == null ? null : slice(value, srcOffset, n < 0 ? Array.getLength(value) - srcOffset : n));
    }

    private static Object slice(Object seq, int offset, int count) throws BrokerException {
        try {
            Object part = Array.newInstance(seq.getClass().getComponentType(), count);
            System.arraycopy(seq, offset, part, 0, count);
            return part;
        } catch (RuntimeException e) {
            throw new BrokerException("Sequence range " + offset + "+" + count + " is out of bounds");
        }
    }

    private static Object copy(Object value) throws BrokerException {
        if (value instanceof BrokerEvent) {
            return ((BrokerEvent) value).copy();
        }
        if (value instanceof BrokerEvent[]) {
            BrokerEvent[] events = ((BrokerEvent[]) value).clone();
            for (int i = 0; i < events.length; i++) {
                events[i] = events[i] == null ? null : events[i].copy();
            }
            return events;
        }
        return value.getClass().isArray() ? slice(value, 0, Array.getLength(value)) : value;
    }
}
