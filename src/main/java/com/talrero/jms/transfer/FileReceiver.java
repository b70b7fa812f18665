/*
 * Receives one file over JMS as the receiving side of the exchange that FileSender drives. The
 * constructor opens a private session. receive() writes an empty acceptance message to the file
 * message's reply-to destination, carrying a new temporary queue as its own reply-to. It then
 * writes each BytesMessage arriving on that queue to the local file, answering every message that
 * has a reply-to with the same empty message. It stops at a message whose JMS_WM_END_OF_STREAM
 * property is true. The session is closed at the end of receive(), so an instance serves a single
 * receive call.
 */
package com.talrero.jms.transfer;

import com.talrero.jms.WmFileMessage;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

/**
 * Files are received in several parts. The <tt>BytesMessages</tt> containing
 * the data arrive on a temporary queue of a new <tt>Session</tt>; that queue is
 * announced to the sender in an acknowledgement sent to the reply-to
 * <tt>Destination</tt> of the file message.
 * 
 */
public class FileReceiver {
    
    private Session _session;
    private WmFileMessage _fileMessage;
    
    public FileReceiver(Session session, WmFileMessage fileMessage)
    throws
    	JMSException {
        // The given session must be a WmSessionImpl, or the cast throws ClassCastException; the
        // transfer runs on a new non-transacted auto-acknowledge session of the same connection,
        // apart from the caller's session.
        _session = ((WmSessionImpl) session).getConnection().createSession(
                false, Session.AUTO_ACKNOWLEDGE);
        _fileMessage = fileMessage;
    }

    public void receive(String filename)throws FileNotFoundException,JMSException{
        
        TemporaryQueue transferQueue = null;
        MessageProducer ackProducer = null;
        MessageConsumer transferConsumer = null;
        FileOutputStream fos = null;
        // The output file is opened, and truncated if it exists, before the try, so a
        // FileNotFoundException propagates before any acceptance is sent.
        fos = new FileOutputStream(filename);
        
        try {
            // send empty ack message
            Destination requestQueue = _fileMessage.getJMSReplyTo();
            // This empty message is reused both as the acceptance and as the per-packet receipt
            // sent back later in the loop.
            Message ackMsg = _session.createMessage();
            transferQueue = _session.createTemporaryQueue();
            ackMsg.setJMSReplyTo(transferQueue);
            // The producer has no fixed destination, so the same producer can send both to the
            // request queue and to each packet's reply-to.
            ackProducer = _session.createProducer(null);
            ackProducer.send(requestQueue, ackMsg);
            Log.verbose("Transfer: accepted request");
            
            // receive file data in to local file
            transferConsumer = _session.createConsumer(transferQueue);

            while (true) {
                
                // A null result means the transfer timeout passed without a packet, which ends the
                // transfer with a JMSException.
                Message msg = transferConsumer.receive(_fileMessage.getTransferTimeout());
                if (msg == null) {
                    throw new JMSException(JMSResources.getMessage("10", "5201"));
                } 
                else if (!(msg instanceof BytesMessage)) {
                    throw new JMSException(JMSResources.getMessage("10",
                            "5202", msg));
                }
                
                BytesMessage bytesMsg = (BytesMessage)msg;
                int numBytes = (int) bytesMsg.getBodyLength();

                if (numBytes > 0) {
                    byte[] buf = new byte[numBytes];
                    // The count that readBytes returns, not the declared body length, decides how
                    // much is written.
                    numBytes = bytesMsg.readBytes(buf);
                    try {
                        fos.write(buf, 0, numBytes);
                    } catch (IOException ex) {
                        // Write failures are rethrown as a JMSException with the IOException
                        // linked, so callers see a single exception type.
                        JMSException jmsEx = new JMSException(ex.getLocalizedMessage());
                        jmsEx.setLinkedException(ex);
                        throw jmsEx;
                    }
                    _fileMessage.setBytesTransferred(_fileMessage
                            .getBytesTransferred()
                            + numBytes);
                    Log.verbose("Transfer: received " + numBytes + " bytes");
                }
                // The end marker is checked after any data in it is written; FileSender's final
                // message has no body and no reply-to, so it is never acknowledged.
                if (bytesMsg.getBooleanProperty("JMS_WM_END_OF_STREAM")) {
                    Log.verbose("Transfer: completed");
                    break;
                }
                // The receipt is sent only after the packet is written; FileSender waits for it
                // before sending the next packet, so one packet is in flight at a time.
                Destination replyTo = msg.getJMSReplyTo();
                if (replyTo != null) {
                    ackProducer.send(replyTo, ackMsg);
                    Log.verbose("Transfer: acknowledged receipt");
                }
            }
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (_session != null) {
                try {
                    _session.close();
                } catch (JMSException ex) {
                    Log.verbose("Transfer: error closing session", ex);
                }
            }
            if (transferQueue != null) {
                try {
                    transferQueue.delete();
                } catch (JMSException ex) {
                    Log.verbose("Transfer: error deleting temporary queue " + transferQueue, ex);
                }
            }
        }
    }
    
}
