/*
 * Runs one daemon thread that keeps cycling the registered message auto-acknowledgers. It drains
 * the active queue, calling processAcks on each running acknowledger and moving it to a backup
 * queue, or calling done on a stopped one and dropping it. When the active queue runs dry, it
 * swaps the two queues and waits for a time scaled by how idle the last pass was, bounded by
 * configured limits. register adds to the active queue, deregister removes from either queue, and
 * wakeUp can cut a wait short or skip the next one.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmJMSConfig;
import com.talrero.jms.log.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

class WmAutoAcknowledgerService extends Thread {

	private static final int MIN_SWAP_WAIT_MS = WmJMSConfig.getAutoAckServiceMinWaitTime();
	private static final int MAX_SWAP_WAIT_MS = WmJMSConfig.getAutoAckServiceMaxWaitTime();
	/**
	 * The configured interval is multiplied by 1000 because wait takes milliseconds; it is the
	 * wait used when neither queue holds an acknowledger.
	 */
	private final int autoAckServicePollInterval =  (WmJMSConfig
			.getAutoAckServicePollInterval() *1000);
	
	private ConcurrentLinkedQueue<WmMessageAutoAcknowledger> acknowledgers = new ConcurrentLinkedQueue<WmMessageAutoAcknowledger>();
	private ConcurrentLinkedQueue<WmMessageAutoAcknowledger> acknowlegersBackUp = new ConcurrentLinkedQueue<WmMessageAutoAcknowledger>();
	/**
	 * Created eagerly, and its constructor starts the thread, so loading this class starts the
	 * service.
	 */
	private final static WmAutoAcknowledgerService service = new WmAutoAcknowledgerService();

	private boolean isLoggingEnabled = Log.isLoggable(
			13, Log.Level.DEBUG);
	
	/**
	 * When false, the next waitForMessages call skips its wait once and sets this back to true.
	 */
	private boolean swapWait = true;
	
	private WmAutoAcknowledgerService() {
		super("AcknowledgerServiceThread");
		// A daemon, so that the service does not keep the JVM alive after the application ends.
		this.setDaemon(true);
		this.start();
	}

	public static WmAutoAcknowledgerService getService() {
		return service;
	}

	public void register(WmMessageAutoAcknowledger acknowledger) {

		if (isLoggingEnabled)
			Log.debug(13,
					"---> WmAutoAcknowledgerService.register() acknowledgers.size: "
							+ acknowledgers.size() + " acknowlegersBackUp.size: "
							+ acknowlegersBackUp.size());
		// Notifies only when both queues were empty, since only then does the thread sit in the
		// poll-interval wait rather than cycling.
		if (!acknowlesgersAvailable()) {
			acknowledgers.add(acknowledger);
			synchronized (this) {
				notifyAll();
			}
		} else {
			acknowledgers.add(acknowledger);
		}

		if (isLoggingEnabled)
			Log.debug(13,
					"<--- WmAutoAcknowledgerService.register() acknowledgers.size: "
							+ acknowledgers.size() + " acknowlegersBackUp.size: "
							+ acknowlegersBackUp.size());

	}

	public boolean deregister(WmMessageAutoAcknowledger acknowledger) {

		boolean success = false;

		if (isLoggingEnabled)
			Log.debug(
					13,
					"---> WmAutoAcknowledgerService.deregister() acknowledgers.size: "
							+ acknowledgers.size() + " acknowlegersBackUp.size: "
							+ acknowlegersBackUp.size());

		// Short-circuit evaluation means the backup queue is searched only when the acknowledger
		// was not in the active queue.
		if (acknowledgers.remove(acknowledger)
				|| acknowlegersBackUp.remove(acknowledger))
			success = true;

		if (isLoggingEnabled)
			Log.debug(
					13,
					"<--- WmAutoAcknowledgerService.deregister() acknowledgers.size: "
							+ acknowledgers.size() + " acknowlegersBackUp.size: "
							+ acknowlegersBackUp.size());
		return success;
	}

	/**
	 * A false argument clears swapWait only while it is still true, and a true argument never sets
	 * it here; waiters are notified on every call.
	 */
	public void wakeUp(boolean swapWait) {
		synchronized (this) {
			if(this.swapWait){
				this.swapWait = swapWait;
			}
			notifyAll();
		}
	}

	public boolean acknowlesgersAvailable() {
		return (acknowledgers.peek() != null)
				|| (acknowlegersBackUp.peek() != null);
	}

	@Override
	public void run() {
		// This local shadows the field, so the debug logging inside run stays off whatever the log
		// level.
		boolean isLoggingEnabled = false;
		long lastSwapTime = System.currentTimeMillis();
		int totalAcks = 0;
		int total = 0;
		while (true) {
			if (isLoggingEnabled)
				Log.debug(13,
						" WmAutoAcknowledgerService.run(), start acknowledgers.size: "
								+ acknowledgers.size()
								+ " acknowlegersBackUp.size: "
								+ acknowlegersBackUp.size());

			if (acknowlesgersAvailable()) {
				// This poll can return null when only the backup queue has entries, and that null
				// triggers the swap below.
				WmMessageAutoAcknowledger acknowledger = acknowledgers.poll();

				if (isLoggingEnabled)
					Log.debug(13,
							" WmAutoAcknowledgerService.run(), poll acknowledgers.size: "
									+ acknowledgers.size()
									+ " acknowlegersBackUp.size: "
									+ acknowlegersBackUp.size() + " poll result "
									+ ((acknowledger != null) ? " true "
											: " false "));
				if (acknowledger != null) {
					total++;
					if (acknowledger.isRunning()) {
						// Counts acknowledgers that acknowledged at least one message in this
						// pass, not the number of messages.
						if (acknowledger.processAcks() > 0) {
							totalAcks++;
						}
						acknowlegersBackUp.add(acknowledger);
						if (isLoggingEnabled)
							Log.debug(
									13,
									" WmAutoAcknowledgerService.run(), Adding to acknowlegersBackUp acknowledgers.size: "
											+ acknowledgers.size()
											+ " acknowlegersBackUp.size: "
											+ acknowlegersBackUp.size());
					} else {
						acknowledger.done();
						if (isLoggingEnabled)
							Log.debug(
									13,
									" WmAutoAcknowledgerService.run(), acknowledger done acknowledgers.size: "
											+ acknowledgers.size()
											+ " acknowlegersBackUp.size: "
											+ acknowlegersBackUp.size());
					}

				} else {
					swapQueues();
	            	long currentSwapTime = System.currentTimeMillis();
	            	long waitTime = (currentSwapTime - lastSwapTime);
	            	if (total > 0) {
	            		// The wait shrinks with the share of busy acknowledgers. For example, 2000
	            		// ms since the last swap with 3 of 4 busy gives 2000 * (1 - 0.75) = 500
	            		// ms, which is then clamped to the configured minimum and maximum.
	            		waitTime = (long) (waitTime * (1 - ((float) totalAcks / total)));
	            	}
	        		if (waitTime < MIN_SWAP_WAIT_MS) {
	        			waitTime = MIN_SWAP_WAIT_MS;
	        		}
	        		if (waitTime > MAX_SWAP_WAIT_MS) {
	        			waitTime = MAX_SWAP_WAIT_MS;
	        		}
	        		waitForMessages(waitTime);
	        		// The timer restarts after the wait, so the next elapsed time covers only the
	        		// processing pass.
	        		lastSwapTime = System.currentTimeMillis();
	        		totalAcks = 0;
	        		total = 0;
	        		
					if (isLoggingEnabled)
						Log.debug(
								13,
								" WmAutoAcknowledgerService.run(), after swapping acknowledgers.size: "
										+ acknowledgers.size()
										+ " acknowlegersBackUp.size: "
										+ acknowlegersBackUp.size());										

				}

			} else {

				// Waits the poll interval, or until register or wakeUp notifies.
				waitForMessages(autoAckServicePollInterval);
			}
			if (isLoggingEnabled)
				Log.debug(13,
						" WmAutoAcknowledgerService.run(), end acknowledgers.size: "
								+ acknowledgers.size()
								+ " acknowlegersBackUp.size: "
								+ acknowlegersBackUp.size());
		}
	}

	private void waitForMessages(long waitTime) {
		synchronized (this) {
			try {
				// A pending skip set by wakeUp(false) is consumed here, so exactly one wait is
				// skipped.
				if (!swapWait) {
					swapWait = true;
				} else {
					// Wait until woken up or the wait time has elapsed
					wait(waitTime);
				}

			} catch (InterruptedException e) {
				// The interrupt is only logged, and the caller's loop goes on.
				Log.log(Log.Level.DEBUG,
						"Waiting for acknowledgers.Ignoring the exception.");
			}

		}
	}

	/**
	 * Swaps references only; the backup queue of still-running acknowledgers becomes the active
	 * queue, and the drained queue becomes the backup.
	 */
	private void swapQueues() {

		ConcurrentLinkedQueue<WmMessageAutoAcknowledger> tempQueue = acknowlegersBackUp;
		acknowlegersBackUp = acknowledgers;
		acknowledgers = tempQueue;

	}

	@Override
	public String toString() {
		return "WmAutoAcknowledgerService [acknowledgers=" + acknowledgers.size() + ", acknowlegersBackUp="
				+ acknowlegersBackUp.size() + "]";
	}
}
