/*
 * Batches the sequence numbers of messages delivered under auto-acknowledge and sends them to the
 * consumer in groups. add() pushes numbers onto a concurrent queue and wakes the shared
 * acknowledger service. processAcks() drains that queue into a list and sends once the batch size
 * is reached or the retry allowance runs out. stop() deregisters from the service, waits for
 * done() if deregistration failed, then drains the queue and forces a final send.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.log.Log;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Message acknowledger. Collects the sequence numbers of delivered
 * messages and determines when to send acknowledgements through the
 * consumer.
 */
class WmMessageAutoAcknowledger {

	/**
	 * The configured default is replaced by consumer.getMaxReceive() in the constructor and on
	 * every processAcks() call, so it only stays in effect while that call fails.
	 */
	private int autoAckBatchSize = WmJMSConfig.getAutoAckBatchSize();
	/**
	 * How many processAcks() calls may hold back a partial batch before it is sent anyway.
	 */
	private int autoAckBatchSizeRetry = WmJMSConfig.getAutoAckBatchSizeRetry();
	
	/**
	 * Only updateMessagesToBeAcked() adds to this list, and sendAcks() clears it after it gets the
	 * consumer's read lock.
	 */
	ArrayList<Long> messagesRseqToBeAcked = new ArrayList<Long>(autoAckBatchSize);
	
	private ConcurrentLinkedQueue<Long> queue = new ConcurrentLinkedQueue<Long>();
	private volatile boolean running = true;
	/**
	 * Set by done(); stop() blocks on this monitor until it becomes true when deregistration did
	 * not succeed.
	 */
	private volatile boolean done = false;
	private WmMessageConsumerImpl consumer =null;
	private int noOfRetries = 0;
	private boolean isLoggingEnabled = Log.isLoggable(13, Log.Level.DEBUG);
	
	public WmMessageAutoAcknowledger(WmMessageConsumerImpl consumer) throws JMSException {
		this.consumer = consumer;
		try {
			autoAckBatchSize = consumer.getMaxReceive();
		} catch (JMSException e) {
			Log.warning("Message Auto Acknowledger: exception while getMaxReceive. Error code is " + e.getErrorCode(), e);
		} 
		catch(Exception ex){
			Log.error("Message Auto Acknowledger: exception while getMaxReceive. Error code is " + ex);
		}
		// Checked only when assertions are enabled.
		assert ( consumer.getSession().getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE);
	}
	
	public void start() {
		if(isLoggingEnabled){
			Log.debug(13, "---> WmMessageAutoAcknowledger.start()" );
		}
		running=true;
		WmAutoAcknowledgerService.getService().register(this);
		if(isLoggingEnabled){
			Log.debug(13, "<--- WmMessageAutoAcknowledger.start()" );
		}
	}
	
	public void add(WmMessageImpl message){
		synchronized(this) {
			// Once stopped, further messages are dropped and are never acknowledged here.
			if(running){
				queue.add(message.getSequenceNumber());
			}
		}
		// The service is woken outside this monitor.
		WmAutoAcknowledgerService.getService().wakeUp(false);
		
	}
	
	public  void stop() {
		boolean success = false;
		synchronized(this) {
			if(isLoggingEnabled){
				Log.debug(13, "---> WmMessageAutoAcknowledger.stop() :  " + WmAutoAcknowledgerService.getService().toString() + " " + this.toString());
			}

			if (running) {
				running = false;
				success = WmAutoAcknowledgerService.getService().deregister(this);
				WmAutoAcknowledgerService.getService().wakeUp(success);
				
				// Deregistration failed, so wait for done(); the loop guards against spurious
				// wakeups, and interrupts are logged and ignored so the wait goes on.
				if(!success){
					while (!this.done) {
						try {
							if(isLoggingEnabled){
								Log.debug(13, " WmMessageAutoAcknowledger.stop() before wait:  " +  WmAutoAcknowledgerService.getService().toString());
							}
							
							this.wait();
							
							if(isLoggingEnabled){
								Log.debug(13, " WmMessageAutoAcknowledger.stop() after wait:  " +  WmAutoAcknowledgerService.getService().toString());
							}
		
		
						} catch (InterruptedException e) {
							Log.log(Log.Level.DEBUG, "Waiting for auto ack service thread to finish.Ignoring the exception.");
							if(isLoggingEnabled){
								Log.debug(13, " WmMessageAutoAcknowledger.stop() interuppted:  " +  WmAutoAcknowledgerService.getService().toString());
							}
						}
					}
				}
			}
			if(isLoggingEnabled){
				Log.debug(13, "<--- WmMessageAutoAcknowledger.stop() :  " + WmAutoAcknowledgerService.getService().toString() + " " + this.toString());
			}
		}
		// Run after the monitor is released: drain what is left and send it regardless of batch
		// size.
		updateMessagesToBeAcked();
		sendAcks(true);
		
	}
	
	public  boolean isRunning() {
		return running;
	}
	
	public void done() {
		synchronized(this){
			this.done = true;
			this.notifyAll();
		}
	}
	
	public int processAcks()
	{
		// This local shadows the field, so debug logging is off in this method.
		boolean isLoggingEnabled=false;
		updateMessagesToBeAcked();
		int size = getMessageCountToBeAcked();
		try {
			if(isLoggingEnabled){
				Log.debug(13, "---> WmMessageAutoAcknowledger.processAcks(), " + " message count: "+
						size + " noOfRetries: " + noOfRetries);
			}

			try {
				autoAckBatchSize = consumer.getMaxReceive();
			} catch (JMSException e) {
				Log.warning("Message Auto Acknowledger: exception while getMaxReceive. Error code is " + e.getErrorCode(), e);
			} 
			catch(Exception ex){
				Log.error("Message Auto Acknowledger: exception while getMaxReceive. Error code is " + ex);
			}
			
			if(size> 0){
				// Example with batch size 10, retry allowance 3 and 4 pending: calls 1 to 3 see
				// noOfRetries 0, 1, 2 and return 0; call 4 sees 3, fails the test and sends.
				if(size < autoAckBatchSize && noOfRetries++ < autoAckBatchSizeRetry){				
					return 0;
				}
			}
			else {
				return 0;
			}
			int acked = sendAcks(false);
			if(acked > 0){
				noOfRetries=0;
			}
			else if(size < autoAckBatchSize){
				// The lock was not taken for a partial batch; undoing the increment lets the next
				// call try again at once instead of waiting for the retry allowance again.
				noOfRetries--;
			}
			
			// Returns the pending count whenever a send was attempted, even if the lock was not
			// obtained.
			return size;
		}
		finally {
			if(isLoggingEnabled){
				Log.debug(13, "<--- WmMessageAutoAcknowledger.processAcks(), " + " message count: "+
						size + " noOfRetries: " + noOfRetries  );
			}
		}

	}
	
	private  int  sendAcks(boolean force)
	{
		boolean isLoggingEnabled=false;

		if(isLoggingEnabled){
			Log.debug(13, "---> WmMessageAutoAcknowledger.sendAcks() " + this.toString());
		}

		int size=getMessageCountToBeAcked();
		
		if (size > 0) {
			// If the read lock is not free, nothing is sent and the list is kept for a later call.
			boolean lockObtained = consumer.getLockManager()
					.tryTakeObjectReadLock(consumer);
			if(force){
				assert ( lockObtained == true);
			}
			try {
				if(isLoggingEnabled){
					Log.debug(13, "   WmMessageAutoAcknowledger.sendAcks() " 	+  " lockObtained " +
							lockObtained);
				}
				
				if (lockObtained) {
					
					long[] sequenceNumbers = new long[size];
					for(int i = 0; i < size;i++){
						sequenceNumbers[i]= messagesRseqToBeAcked.get(i).longValue();
					}
			
					try {
						// A JMSException is only logged; the list is still cleared, so those
						// numbers are not sent again.
						consumer.autoAcknowledge(sequenceNumbers);
					} catch (JMSException e) {
						Log
								.warning(
										"Message Auto Acknowledger: exception while sending acks. Error code is "
												+ e.getErrorCode(), e);
					}
					messagesRseqToBeAcked.clear();
					return size;
				}
				return 0;
			}finally {
				consumer.getLockManager().tryReleaseObjectReadLock(consumer);
				if(isLoggingEnabled){
					Log.debug(13, "<--- WmMessageAutoAcknowledger.sendAcks()" );
				}

			}
		}
		// Here size is zero.
		return size;

	}
	
	private void updateMessagesToBeAcked(){
		Long mesRseq = queue.poll();
		while(mesRseq != null) {
			messagesRseqToBeAcked.add(mesRseq);
			mesRseq = queue.poll();
		}
	}

	@Override
	public String toString() {
		return "WmMessageAutoAcknowledger [messagesToBeAcked="
				+ messagesRseqToBeAcked.size() + ", queue=" + queue.size() + ", running="
				+ running + ", done=" + done + ", consumer=" + consumer + "]";
	}
	
	private int getMessageCountToBeAcked(){
		return messagesRseqToBeAcked.size();
		
	}
}
