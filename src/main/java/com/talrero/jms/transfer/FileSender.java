/*
 * Offers a file to receivers and streams it to each one that accepts. The constructor opens a
 * separate session and a temporary request queue, and makes that queue the file message's reply-to
 * so that FileReceiver sends its acceptance there. transfer() collects acceptances. For each one
 * it starts a TransferThread, which sends the file in packets to the acceptor's queue, waits for a
 * receipt after every packet and then sends an empty end-of-stream message. With publish set,
 * acceptances are taken until the request timeout runs out; otherwise only the first one is taken.
 * The threads share the session, the file message and an exception list. transfer() joins every
 * thread and reports any failure as one JMSException.
 */
package com.talrero.jms.transfer;

import com.talrero.jms.WmFileMessage;
import com.talrero.jms.impl.WmMessageProducerImpl;
import com.talrero.jms.impl.WmSessionImpl;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

/**
 * The file is sent in several parts. 
 * The data is sent using a new <code>Session</code>;
 * each transfer request is served by its own thread.
 * Acknowledgement messages for the sent parts are
 * received in a temporary queue that is created during the transfer.
 * 
 */
public class FileSender {
    
    private Session _session;
	private WmFileMessage _fileMessage;
	private MessageConsumer _requestConsumer;
	private TemporaryQueue _requestQueue;
	/**
	 * A Vector, because transfer threads and the joining thread add to it concurrently.
	 */
	private Vector<Exception> _exceptions = new Vector<Exception>();
	
    
    /*
     * Creates a new session on the connection of the given session and
     * a temporary queue on which transfer requests are received.
     */
    public FileSender(Session session, WmFileMessage fileMessage) throws JMSException {
        // The caller is expected to hold the producer's read lock.
        WmMessageProducerImpl producer = (WmMessageProducerImpl)fileMessage.getProducer();
        
        // we need to release readLock while waiting to create session
        
        producer.getLockManager().releaseObjectReadLock(producer);
        try {
            _session = ((WmSessionImpl) session).getConnection().createSession(false,
        	    Session.AUTO_ACKNOWLEDGE);
        }
        finally {
            // The lock is retaken in finally, so it is held again however createSession ends.
            producer.getLockManager().takeObjectReadLock(producer);
        }
        
        _fileMessage = fileMessage;
        
        _requestQueue = _session.createTemporaryQueue();
        // Receivers address their acceptance to this queue, which transfer() then listens on.
        fileMessage.setJMSReplyTo(_requestQueue);
    }
    
    /**
     * Blocks until every accepted transfer has finished, releasing the producer's read lock for
     * that time and retaking it before returning or throwing.
     */
    public void transfer(boolean publish) throws JMSException {
        
        LinkedList<TransferThread> transferThreads = new LinkedList<TransferThread>();
        boolean interrupted = false;
        WmMessageProducerImpl producer = (WmMessageProducerImpl) _fileMessage.getProducer();
        producer.getLockManager().releaseObjectReadLock(producer);
        try {
            ((WmSessionImpl)_session).start();    
            _requestConsumer = _session.createConsumer(_requestQueue);
            
            long timeRemaining = _fileMessage.getRequestTimeout();
            
            // Time spent waiting and starting threads is charged to the budget: with a 10000 ms
            // request timeout and an acceptance after 3000 ms, the next receive waits at most
            // about 7000 ms.
            do {
                long startTime = System.currentTimeMillis();
                Message msg = _requestConsumer.receive(timeRemaining);
                // A timeout ends the collection phase; whether that is an error depends on whether
                // any request came in.
                if (msg == null) {
                    break;
                }
                TransferThread thr = new TransferThread(msg);
                thr.start();
                transferThreads.add(thr);
                timeRemaining -= System.currentTimeMillis() - startTime;
            } 
            while (publish && timeRemaining > 0);
            // No acceptance arrived within the timeout, so nothing was sent.
            if (transferThreads.isEmpty()) {
                throw new JMSException(JMSResources.getMessage("10", "5203"));
            } 
            else {
                // Threads are joined in start order, and one is removed only after its join
                // succeeds, so an interrupted join is retried on the same thread.
                while (!transferThreads.isEmpty()) {
                    Thread t = (Thread) transferThreads.getFirst();
                    try {
                        t.join();
                        transferThreads.removeFirst();
                    } catch (InterruptedException ex) {
                        // An interrupt is collected as a failure and the waiting goes on, so the
                        // session is not closed while transfer threads still run.
                        interrupted = true;
                        _exceptions.addElement(ex);
                    }
                }
                // Holds exceptions from failed transfer threads and from interrupted joins alike.
                if (!_exceptions.isEmpty()) {
                    JMSException jmsEx = new JMSException(JMSResources.getMessage("10", "5200"));
                    // The linked exception carries no message of its own; both printStackTrace
                    // overloads, and so the no-argument form, print the trace of every collected
                    // exception in turn.
                    jmsEx.setLinkedException(new Exception() {

                        private static final long serialVersionUID = 628645210237082963L;
                        // This refers to the live Vector itself, not to a copy.
                        List<Exception> exceptionList = _exceptions;
                        
                        public void printStackTrace(PrintStream s) {
                            Iterator<Exception> iter = exceptionList.iterator();
                            while(iter.hasNext()){
                            iter.next().printStackTrace(s);
                            }
                        }
                        public void printStackTrace(PrintWriter s) {
                            Iterator<Exception> iter = exceptionList.iterator();
                            while(iter.hasNext()){
                            iter.next().printStackTrace(s);
                            }
                        }
                    });
                    throw jmsEx;
                }
            }
        }
        finally{
            // The nested finally makes sure the lock is retaken and the interrupt restored even if
            // cleanup throws an unchecked exception.
            try{
                if (_session != null) {
                    try {
                        // Closing the session also closes the request consumer and every producer
                        // and consumer the threads created on it.
                        _session.close();
                    } catch (JMSException ex) {
                        Log.verbose("Transfer: error closing consumer " + _requestConsumer, ex);
                    }
                }
                if (_requestQueue != null) {
                    try {
                        _requestQueue.delete();
                    } catch (JMSException ex) {
                        Log.verbose("Transfer: error deleting temporary queue " + _requestQueue, ex);
                    }
                    _requestQueue = null;
                }
            }
            finally {
                producer.getLockManager().takeObjectReadLock(producer);
                // Restored after cleanup, whose broker requests would not wait for replies
                // while the thread is interrupted.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            
        }
	}
	/**
	 * Serves one accepted request on its own thread, using the shared session and the outer
	 * object's file message and exception list.
	 */
	private class TransferThread extends Thread {
	    
		private Message _requestMessage;
		//package
		TransferThread(Message requestMessage) {
		    
			_requestMessage = requestMessage;
			Log.verbose("Transfer: received request");
		}
		
		public void run(){
		    MessageProducer _producer = null;
		    MessageConsumer _consumer = null;
		    TemporaryQueue  _ackQueue = null;
		    FileInputStream fis = null;
			try {
                // Each thread opens the file on its own, so every receiver gets the whole file
                // from its start.
                fis = new FileInputStream(_fileMessage.getFilename());
                // The producer targets the temporary queue that the receiver named in its
                // acceptance.
                _producer = _session.createProducer(_requestMessage.getJMSReplyTo());
                _ackQueue = _session.createTemporaryQueue();
                _consumer = _session.createConsumer(_ackQueue);
                
                // With a packet size of zero, the read returns 0 at once, so the loop never runs
                // and only the end-of-stream message is sent.
                byte[] buffer = new byte[_fileMessage.getPacketSize()];
            
                int len = 0;
                while((len = fis.read(buffer)) > 0) {
                    BytesMessage bytesMsg = _session.createBytesMessage();
                    bytesMsg.setBooleanProperty("JMS_WM_END_OF_STREAM", false);
                    // The receiver sends its receipt for this packet to the thread's own
                    // acknowledgement queue.
                    bytesMsg.setJMSReplyTo(_ackQueue);
                    bytesMsg.writeBytes(buffer, 0, len);
                    Log.verbose("Transfer: sent " + len + " bytes");
                    _producer.send(bytesMsg);
                    // Only the arrival of a receipt matters; its content is ignored, and a timeout
                    // ends this transfer.
                    if(null == _consumer.receive(_fileMessage.getTransferTimeout())){
                        throw new JMSException(JMSResources.getMessage("10","5201"));
                    }
                    
                    // Several threads update the same counter, so it counts bytes sent to all
                    // receivers: a 1000-byte file sent to three receivers adds up to 3000.
                    synchronized (_fileMessage) {
                        _fileMessage.setBytesTransferred(_fileMessage.getBytesTransferred()+len);
                    }
                }
                // The end message has no body and no reply-to, so no receipt is awaited for it.
                BytesMessage bytesMsg = _session.createBytesMessage();
                bytesMsg.setBooleanProperty("JMS_WM_END_OF_STREAM", true);
                _producer.send(bytesMsg);
            }
			catch(Exception ex){
				// Failures are recorded for transfer() to report instead of ending the thread, so
				// the cleanup below still runs.
				_exceptions.addElement(ex);
			}
			
			// Cleanup runs whether the transfer succeeded or not; its own errors are only logged.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
				    Log.verbose("Transfer: error closing file input stream", ex);
				}
			}
			if (_producer != null) {
				try {
				    _producer.close();
				} catch (JMSException ex) {
				    Log.verbose("Transfer: error closing producer", ex);
				}
			}
			if (_consumer != null) {
				try {
				    _consumer.close();
				} catch (JMSException ex) {
				    Log.verbose("Transfer: error closing consumer", ex);
				}
			}
		
			if (_ackQueue != null) {
                try {
                    _ackQueue.delete();
                } catch (JMSException ex) {
                    Log.verbose("Transfer: error deleting temporary queue", ex);
                }
            }
		}
	}
}
