/*
 * Checks message encoding by taking a message's transport bytes and building a new message from
 * them with WmMessageImpl.createMessage, the path a broker delivery takes. Text, map and stream
 * bodies and their properties must survive the trip, stream reads of byte fields must stop at
 * field boundaries, and reply-to, equality and hash code must follow the values set last.
 */
package com.talrero.jms.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmTopic;
import com.talrero.jms.marshal.impl.WmMessageFactoryImpl;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** Messages encoded to transport bytes and decoded again, as a broker delivery would. */
class MessageTransportTest {

    private static WmMessageImpl roundTrip(Message message) throws Exception {
        byte[] data = ((WmMessageImpl) message).getTransportData();
        // Decodes the whole array from offset 0; the 7L passed here comes back as the sequence
        // number checked below.
        return WmMessageImpl.createMessage(data, 0, data.length, 1, 7L, null);
    }

    @Test
    void textMapAndStreamMessagesComeBackEqual() throws Exception {
        WmMessageFactoryImpl factory = new WmMessageFactoryImpl();
        TextMessage text = factory.createTextMessage("hello");
        text.setStringProperty("color", "red");
        text.setIntProperty("size", 3);
        MapMessage map = factory.createMapMessage();
        map.setString("name", "n1");
        map.setLong("count", 42L);
        map.setDoubleProperty("ratio", 0.5);
        StreamMessage stream = factory.createStreamMessage();
        stream.writeString("first");
        stream.writeInt(2);
        stream.setBooleanProperty("flag", true);

        TextMessage text2 = (TextMessage) roundTrip(text);
        assertEquals("hello", text2.getText());
        assertEquals("red", text2.getStringProperty("color"));
        assertEquals(3, text2.getIntProperty("size"));

        MapMessage map2 = (MapMessage) roundTrip(map);
        assertEquals("n1", map2.getString("name"));
        assertEquals(42L, map2.getLong("count"));
        assertEquals(0.5, map2.getDoubleProperty("ratio"));

        StreamMessage stream2 = (StreamMessage) roundTrip(stream);
        assertEquals("first", stream2.readString());
        assertEquals(2, stream2.readInt());
        assertTrue(stream2.getBooleanProperty("flag"));
        // The sequence number comes from the decode call, not from the encoded message.
        assertEquals(7L, ((WmMessageImpl) stream2).getSequenceNumber());
    }

    @Test
    void streamReadBytesShorterThanTheBufferEndsTheField() throws Exception {
        StreamMessage stream = new WmMessageFactoryImpl().createStreamMessage();
        stream.writeBytes(new byte[] {1, 2});
        stream.writeBytes(new byte[] {3, 4, 5, 6});
        stream.writeDouble(2.5);
        stream.reset();
        // An 8-byte buffer for a 2-byte field returns 2: readBytes stops at the field end instead
        // of reading into the next field.
        assertEquals(2, stream.readBytes(new byte[8]));
        byte[] four = new byte[4];
        // The next field is exactly 4 bytes and fills the buffer.
        assertEquals(4, stream.readBytes(four));
        // Once a bytes field is read in full the next call returns -1, which ends the field and
        // lets the double be read.
        assertEquals(-1, stream.readBytes(four));
        assertEquals(2.5, stream.readDouble());
    }

    @Test
    void replyToAndEqualityFollowWhatWasSetLast() throws Exception {
        WmMessageFactoryImpl factory = new WmMessageFactoryImpl();
        TextMessage message = factory.createTextMessage("hello");
        message.setJMSReplyTo(WmJMSFactory.getQueue("rq"));
        WmTopic topic = WmJMSFactory.getTopic("rt");
        // A topic set after a queue replaces it.
        message.setJMSReplyTo(topic);
        assertEquals(topic, message.getJMSReplyTo());
        message.setJMSReplyTo(null);
        assertNull(message.getJMSReplyTo());

        byte[] data = ((WmMessageImpl) message).getTransportData();
        // Decoded with 2 in place of the 1 roundTrip passes; the copy must still equal the
        // original and share its hash code.
        WmMessageImpl redelivered = WmMessageImpl.createMessage(data, 0, data.length, 2, 7L, null);
        assertEquals(message, redelivered);
        assertEquals(message.hashCode(), redelivered.hashCode());
        assertNotEquals(message, factory.createTextMessage("other"));
    }
}
