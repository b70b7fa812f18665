/*
 * Moves large payloads through a queue as runs of messages and checks that they arrive byte for
 * byte, then tests pluggable marshalling. The stream tests write through a producer's OutputStream
 * and read through the consumer's WmJMSInputStream, on separate sessions of one connection.
 * sendThenEnd writes from a background thread and holds back the stream's end, so the reader is
 * already waiting when the end arrives. readToEnd reads in 64 KiB chunks under a 30-second
 * preemptive timeout, so a missed end fails instead of hanging. The file test runs the blocking
 * send on its own thread while the main thread saves the file. Stamp and Shout plug into one
 * factory and are checked against a plain connection.
 */
package com.talrero.jms.broker;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import COM.velderia.api.client.BrokerEvent;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmFileMessage;
import com.talrero.jms.WmMessage;
import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.WmMessageProducer;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmSession;
import com.talrero.jms.impl.WmJMSInputStream;
import com.talrero.jms.marshal.WmBrokerEventWrapper;
import com.talrero.jms.marshal.WmMarshalIn;
import com.talrero.jms.marshal.WmMarshalOut;
import com.talrero.jms.marshal.WmMessageFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.FutureTask;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A stream and a file carried in many messages; custom marshalling. */
class TransferTest extends BrokerTestBase {

    @Test
    void streamOfManyPacketsArrivesByteIdentical() throws Exception {
        Connection connection = connect();
        Session sending = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session receiving = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = sending.createQueue("q31");
        // getInputStream belongs to WmMessageConsumer, so the consumer is cast; the stream is
        // taken before anything is sent.
        WmJMSInputStream in = (WmJMSInputStream) ((WmMessageConsumer) receiving.createConsumer(queue)).getInputStream();
        in.setReadTimeout(10_000);
        // 1 << 20 is 1,048,576 bytes, sixteen times the 64 * 1024 = 65,536 passed to
        // getOutputStream, so the data spans many packets.
        byte[] data = new byte[1 << 20];
        // A fixed seed gives the same data on every run.
        new Random(31).nextBytes(data);
        // Closing the stream at the end of try marks the stream's end, which is what lets
        // readAllBytes return.
        try (OutputStream out = ((WmMessageProducer) sending.createProducer(queue)).getOutputStream(64 * 1024)) {
            out.write(data);
        }
        assertArrayEquals(data, in.readAllBytes());
    }

    /** The end of a stream is seen in bulk reads and by a reader that waits for it, with or without a read timeout. */
    @Test
    void streamEndsInBulkReadsAndWhileTheReaderWaits() throws Exception {
        Connection connection = connect();
        Session sending = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session receiving = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = sending.createQueue("q31b");
        WmJMSInputStream in = (WmJMSInputStream) ((WmMessageConsumer) receiving.createConsumer(queue)).getInputStream();
        WmMessageProducer producer = (WmMessageProducer) sending.createProducer(queue);
        // 100,007 is not a multiple of 16 * 1024 = 16,384: it is six full packets (98,304 bytes)
        // plus a partial one of 1,703.
        byte[] data = new byte[100_007];
        new Random(31).nextBytes(data);
        // The reader starts while the other thread is still writing, and the end comes about 800
        // ms after the flush, while readToEnd is waiting.
        FutureTask<Object> sent = sendThenEnd(producer, data, data.length);
        assertArrayEquals(data, readToEnd(in));
        // Joining the sender makes any exception on its thread fail the test here.
        sent.get(30, SECONDS);
        // A second stream of only 10 bytes, closed at once.
        try (OutputStream out = producer.getOutputStream(16 * 1024)) {
            out.write(data, 0, 10);
        }
        assertArrayEquals(Arrays.copyOf(data, 10), readToEnd(in));
        // Two streams back to back: bytes 0 to 9, then bytes 10 to 19.
        for (int from : new int[] {0, 10}) {
            try (OutputStream out = producer.getOutputStream(16 * 1024)) {
                out.write(data, from, 10);
            }
        }
        // The pause lets both streams arrive before reading, so each readToEnd must stop at its
        // own stream's end and leave the next stream for the following call.
        Thread.sleep(500);
        assertArrayEquals(Arrays.copyOf(data, 10), readToEnd(in));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), readToEnd(in));
        // From here on a read timeout is set, and the sender again holds back the end; the 10
        // bytes and then the end must still be read in full.
        in.setReadTimeout(5_000);
        sent = sendThenEnd(producer, data, 10);
        assertArrayEquals(Arrays.copyOf(data, 10), readToEnd(in));
        sent.get(30, SECONDS);
    }

    /** Sends length bytes of data as one stream from another thread, which waits before it ends the stream. */
    private static FutureTask<Object> sendThenEnd(WmMessageProducer producer, byte[] data, int length) {
        // FutureTask lets the caller wait for the thread with get, which rethrows anything the
        // lambda throws.
        FutureTask<Object> sent = new FutureTask<>(() -> {
            try (OutputStream out = producer.getOutputStream(16 * 1024)) {
                out.write(data, 0, length);
                // Flushing before the pause hands over the bytes but not the end; closing at the
                // end of try sends the end.
                out.flush();
                Thread.sleep(800);
            }
            return null;
        });
        new Thread(sent).start();
        return sent;
    }

    private static byte[] readToEnd(InputStream in) {
        // The reads run under a 30-second preemptive limit, so a stream whose end never arrives
        // fails the test instead of blocking it.
        return assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            // Loops until read returns -1 at the end of the current stream, appending each chunk.
            for (int n; (n = in.read(buffer)) != -1;) {
                all.write(buffer, 0, n);
            }
            return all.toByteArray();
        });
    }

    @Test
    void fileIsSavedByteIdentical(@TempDir Path dir) throws Exception {
        // At 64 * 1024 = 65,536 per packet, 300,000 bytes make four full packets (262,144 bytes)
        // and one of 37,856.
        byte[] data = new byte[300_000];
        new Random(32).nextBytes(data);
        Path source = Files.write(dir.resolve("sent.bin"), data);
        Path target = dir.resolve("saved.bin");
        Connection connection = connect();
        Session sending = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session receiving = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = sending.createQueue("q32");
        MessageConsumer consumer = receiving.createConsumer(queue);
        // createFileMessage belongs to WmSession, hence the cast.
        WmFileMessage file = ((WmSession) sending).createFileMessage();
        file.setFilename(source.toString());
        file.setPacketSize(64 * 1024);
        MessageProducer producer = sending.createProducer(queue);
        // send returns once the receiver has fetched the whole file
        FutureTask<Object> sent = new FutureTask<>(() -> {
            producer.send(file);
            return null;
        });
        // Started before the receive, so that saveFile on this thread can fetch what the blocked
        // send is waiting on.
        new Thread(sent).start();
        ((WmFileMessage) consumer.receive(5000)).saveFile(target.toString());
        // Waits up to 30 s for send to return and rethrows any exception it raised.
        sent.get(30, SECONDS);
        assertArrayEquals(data, Files.readAllBytes(target));
    }

    @Test
    void customMarshallersChangeTheMessages() throws Exception {
        WmConnectionFactory marshalling = factory();
        // Outgoing messages on this factory's connections go through Stamp with userData
        // "stamped", and incoming ones go through Shout with null.
        marshalling.setMarshalOut(new Stamp(), "stamped");
        marshalling.setMarshalIn(new Shout(), null);
        Connection customConnection = track(marshalling.createConnection());
        customConnection.start();
        Session custom = customConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The plain connection keeps the default marshalling, so it can show what Stamp wrote and
        // supply input for Shout.
        Session plain = connect().createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = plain.createQueue("q33");
        MessageConsumer plainIn = plain.createConsumer(queue);

        custom.createProducer(queue).send(custom.createTextMessage("out"));
        Message marshalledOut = plainIn.receive(5000);
        assertEquals("out", text(marshalledOut));
        // Stamp put "marshalledBy" into the event's "Properties" struct, and the plain receiver
        // reads it back as a message property.
        assertEquals("stamped", marshalledOut.getStringProperty("marshalledBy"));

        // Closed so that the next message on the queue goes to customIn and not to this earlier
        // consumer.
        plainIn.close();
        MessageConsumer customIn = custom.createConsumer(queue);
        plain.createProducer(queue).send(plain.createTextMessage("in"));
        // Shout upper-cases the body on receipt, so "in" arrives as "IN".
        assertEquals("IN", text(customIn.receive(5000)));
        // A class name that cannot be loaded is refused at once with error code "1231".
        assertEquals("1231", assertThrows(JMSException.class, () -> marshalling.setMarshalInClassName("no such.class!"))
                .getErrorCode());
    }

    /** Writes a text message as a broker event of its queue, with a property naming userData. */
    public static class Stamp implements WmMarshalOut {

        @Override
        public WmBrokerEventWrapper mapMessageToEvent(Message message, Object userData) throws Exception {
            // The message's queue supplies both the event type and the destination id set on the
            // wrapper.
            WmQueue queue = (WmQueue) message.getJMSDestination();
            BrokerEvent event = new BrokerEvent(null, queue.getEventType());
            // The body goes into a field named "text", the field Shout reads on the receiving
            // side.
            event.setUCStringField("text", ((TextMessage) message).getText());
            BrokerEvent properties = new BrokerEvent(null, "Properties");
            // String.valueOf turns a null userData into the string "null" instead of failing.
            properties.setUCStringField("marshalledBy", String.valueOf(userData));
            event.setStructFieldFromEvent("Properties", properties);
            WmBrokerEventWrapper wrapper = WmBrokerEventWrapper.create(event);
            wrapper.setDestinationId(queue.getName());
            return wrapper;
        }
    }

    /** Reads a broker event's text into a text message, upper-cased. */
    public static class Shout implements WmMarshalIn {

        @Override
        public WmMessage mapMessageFromEvent(Object event, Object userData, WmMessageFactory factory) throws Exception {
            // Only the "text" field is read, and the new message gets no properties from the
            // event.
            return factory.createTextMessage(((BrokerEvent) event).getUCStringField("text").toUpperCase());
        }
    }
}
