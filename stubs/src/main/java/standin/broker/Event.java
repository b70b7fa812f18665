/*
 * Part of the stand-in broker, which cannot be had: one published event as the broker keeps it.
 * The bytes are stored and delivered exactly as published; the header, envelope and Properties
 * struct are read with the client library's own transport classes.
 */
package standin.broker;

import com.talrero.jms.protocol.BrokerStream;
import com.talrero.jms.transport.TransportBasicField;
import com.talrero.jms.transport.TransportField;
import com.talrero.jms.transport.TransportHeader;
import com.talrero.jms.transport.TransportMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

/**
 * An event with what routing and filtering read from it: the event type of its header, its
 * envelope fields, the publisher's client name (the broker-stamped _env.pubId), its priority and
 * its expiry time.
 */
final class Event implements Filter.Fields {

    /** The event exactly as published: header, fields, then envelope. */
    final byte[] data;

    /** The event type name of the header, which topic subscriptions match. */
    final String type;

    /** Client name of the publishing session, stamped by the broker. */
    final String publisher;

    /** Envelope priority 0-9, 4 when absent. */
    final int priority;

    /** Time (ms) after which the event is dropped, 0 for never. */
    final long expiry;

    /** Basic envelope fields by name. */
    private final Map<String, Object> envelope = new HashMap<>();

    /** The whole event, parsed on the first Properties lookup. */
    private TransportMessage message;

    /**
     * Reads the header and the envelope of data.
     *
     * @throws JMSException or RuntimeException when data is not an event
     */
    Event(byte[] data, String publisher) throws JMSException, IOException {
        this.data = data;
        this.publisher = publisher;
        TransportHeader header = new TransportHeader(data, 0);
        type = header.getEventTypeName() == null ? "" : header.getEventTypeName();
        int at = header.getEventLength();
        if (at < data.length) {
            BrokerStream in = BrokerStream.wrap(data, at, data.length - at);
            in.readInt();
            int n = in.readShort();
            at += 8;
            for (int i = 0; i < n; i++) {
                TransportField field = TransportField.unmarshal(data, at);
                if (field instanceof TransportBasicField) {
                    envelope.put(field.getName(), ((TransportBasicField) field).getValue());
                }
                int length = in.readIntAt(at);
                if (length <= 0) {
                    throw new IOException("bad envelope field length " + length);
                }
                at += length;
            }
        }
        Object p = envelope.get("priority");
        priority = p instanceof Integer ? Math.max(0, Math.min(9, (Integer) p)) : 4;
        Object ttl = envelope.get("ttl");
        Object timestamp = envelope.get("jms_timestamp");
        long base = timestamp instanceof Long && (Long) timestamp > 0 ? (Long) timestamp : System.currentTimeMillis();
        expiry = ttl instanceof Integer && (Integer) ttl > 0 ? base + (Integer) ttl * 1000L : 0;
    }

    /** The envelope destId (the queue client a point-to-point event goes to), or null. */
    String destId() {
        Object destId = envelope.get("destId");
        return destId instanceof String ? (String) destId : null;
    }

    boolean expired(long now) {
        return expiry != 0 && expiry <= now;
    }

    @Override
    public Object get(String path) {
        if (path.equals("_env.pubId")) {
            return publisher;
        } else if (path.startsWith("_env.")) {
            return envelope.get(path.substring(5));
        } else if (!path.startsWith("Properties.")) {
            return null;
        }
        try {
            if (message == null) {
                message = new TransportMessage(data, 0, data.length);
            }
            Object value = message.getProperty(path.substring(11));
            return value instanceof byte[] ? null : value;
        } catch (JMSException | RuntimeException e) {
            return null;
        }
    }
}
