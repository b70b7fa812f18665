package example;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmQueueConnectionFactory;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Sends a text message to a queue of the broker at localhost:6849, receives it and prints it.
 * Usage: QueueExample [host:port [text]]
 */
public class QueueExample {

    public static void main(String[] args) throws Exception {
        // The queue is created on the broker when the receiver first attaches to it.
        WmJMSConfig.setAutoQueueCreate(true);
        WmQueueConnectionFactory factory = WmJMSFactory.getQueueConnectionFactory();
        factory.setBrokerHost(args.length > 0 ? args[0] : "localhost:6849");
        Queue queue = WmJMSFactory.getQueue("ExampleQueue");

        QueueConnection connection = factory.createQueueConnection();
        try {
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = session.createReceiver(queue);
            connection.start();

            session.createSender(queue).send(session.createTextMessage(args.length > 1 ? args[1] : "Hello, queue"));
            TextMessage received = (TextMessage) receiver.receive(10000);
            System.out.println("Received: " + (received == null ? null : received.getText()));
        } finally {
            connection.close();
        }
    }
}
