/*
 * Lets a JMS session serve as its own XA resource, so a transaction manager drives it through
 * start, end, prepare, commit, rollback, forget and recover, while local commit and rollback are
 * refused. Each XA call takes the session's write lock and checks state. It then converts the Xid
 * to a WmXid, whose string form goes to the connection, and maps any JMSException to an
 * XAException code. The associated branch lives in _xid, with its connection transaction id in
 * _transactionID. Suspended branches keep their id in a map until resumed, and consumers are told
 * of every start, resume, suspend, end and completion.
 */
package com.talrero.jms.impl;

import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.jms.XASession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class WmXASessionImpl extends WmSessionImpl implements XASession,
		XAResource {
	/**
	 * Maps each branch ended with TMSUSPEND to its connection transaction id. end adds entries and
	 * start with TMRESUME removes them.
	 */
	private Map<WmXid, Long> _suspendedTransactions;
	/**
	 * Set once a commit or rollback of a branch reaches the connection without error; read through
	 * isTransactionComplete.
	 */
	protected boolean _transactionComplete = false;
	/**
	 * True between a recover call with TMSTARTRSCAN and the call that ends the scan.
	 */
	private boolean recoverScanStrated = false;
	/**
	 * Highest connection transaction id seen in the current recovery scan. It is passed back to
	 * the connection so the next recover call continues after it, and it is reset to zero when a
	 * scan starts or ends.
	 */
	private Long lastRetrivedTxId = 0L;

	public WmXASessionImpl(WmConnectionImpl connection, boolean transacted,
			int ackMode) throws JMSException {
		super(connection, transacted, true, ackMode);
		_suspendedTransactions = Collections
				.synchronizedMap(new HashMap<WmXid, Long>());
		_logApi = Log.isApiLoggable();
	}

	protected WmXASessionImpl(WmConnectionImpl connection) {
		super(connection);
	}

	protected static WmXASessionImpl createXASession(WmConnectionImpl connection, boolean transacted, int ackMode) throws JMSException{
		return new WmXASessionImpl(connection, transacted, ackMode);
	}

	public Session getSession() throws JMSException {
		return this;
	}

	/**
	 * Marks the connection as used for XA before handing out this session as the resource.
	 */
	public XAResource getXAResource() {
		_connection._isXA = true;
		return this;
	}

	/**
	 * Reports transacted while a branch is associated, even if the session was created
	 * non-transacted.
	 */
	public boolean getTransacted() throws JMSException {
		checkState();
		if (_xid != null)
			return true;
		return _transacted;
	}

	/**
	 * Local transaction control is refused on an XA session after the usual state check; the
	 * outcome is decided through commit(Xid, boolean) instead.
	 */
	public void commit() throws JMSException {
		checkState();
		throw new TransactionInProgressException(JMSResources.getMessage(
				"10", "1200"));
	}

	public void rollback() throws JMSException {
		checkState();
		throw new TransactionInProgressException(JMSResources.getMessage(
				"10", "1200"));
	}

	/**
	 * A stored timeout of zero reads as the default of 1800 seconds (30 * 60); any other value,
	 * including -1, is returned as set.
	 */
	public int getTransactionTimeout() throws XAException {
		return _transactionTimeout == 0 ? 30 * 60 : _transactionTimeout;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		if (_logApi)
			Log.logApi("---> XAResource.setTransactionTimeout(): seconds="
					+ seconds);
		// Values below -1 are rejected with XAER_INVAL. Both -1 and 0 are accepted, and 0 later
		// reads back as 1800 from getTransactionTimeout.
		if (seconds < -1) {
			throw new WmXAException(XAException.XAER_INVAL);
		}
		_transactionTimeout = seconds;
		if (_logApi)
			Log.logApi("<--- XAResource.setTransactionTimeout(): seconds="
					+ seconds);
		return true;
	}

	/**
	 * Two resources count as one resource manager only when both are sessions of this class
	 * sharing the same connection object.
	 */
	public boolean isSameRM(XAResource xaResource) throws XAException {
		if (!(xaResource instanceof WmXASessionImpl))
			return false;
		return (((_connection == ((WmXASessionImpl) xaResource)._connection)) ? true
				: false);
	}

	/**
	 * The write lock and state check guard recoverInternal, which runs the scan state machine. The
	 * lock is released in finally even when the scan throws.
	 */
	public Xid[] recover(int flag) throws XAException {
		Xid result[] = null;
		try {
			if (_logApi)
				Log.logApi("---> XAResource.recover(): flag=" + flag);
			_lockManager.takeObjectWriteLock(this, 0);
			checkStateXA();
			result = recoverInternal(flag);
		} finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi)
				Log.logApi("<--- XAResource.recover(): flag=" + flag);
		}
		return result;			
	}

	public void forget(Xid xid) throws XAException {
		try {
			if (_logApi)
				Log.logApi("---> XAResource.forget(): xid=" + xid);
			_lockManager.takeObjectWriteLock(this, 0);
			checkStateXA();
			try {
				WmXid wmxid = new WmXid(xid);
				// The connection identifies the branch by the WmXid string form
				// formatId:gtridHex:bqualHex.
				_connection.forget(wmxid.toString());
			} catch (JMSException ex) {
				throwXAException(ex);
			}
		} finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi)
				Log.logApi("<--- XAResource.forget(): xid=" + xid);
		}
	}

	public int prepare(Xid xid) throws XAException {
		try {
			if (_logApi)
				Log.logApi("---> XAResource.prepare(): xid=" + xid);
			_lockManager.takeObjectWriteLock(this, 0);
			checkStateXA();
			try {
				WmXid wmxid = new WmXid(xid);				
				_connection.prepare(wmxid.toString());
			} catch (JMSException ex) {
				throwXAException(ex);
			}
		} finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi)
				Log.logApi("<--- XAResource.prepare(): xid=" + xid);
		}
		// Reached only when the connection's prepare did not throw; any failure leaves through
		// throwXAException, so no read-only vote is returned.
		return XA_OK;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		try {
			if (_logApi)
				Log.logApi("---> XAResource.commit(): xid=" + xid+"onePhase="+onePhase);
			_lockManager.takeObjectWriteLock(this, 0);
			// checkStateXA sits inside this try, so the finally below clears _xid, _transactionID
			// and _currentAsyncMessage even when the state check fails, unless another branch
			// is associated with this session.
			boolean otherBranch = false;
			try {
				WmXid wmxid = new WmXid(xid);
				// True when the session is associated with a different branch than the one being
				// committed; that branch's session state must then survive this commit.
				otherBranch = _xid != null && !_xid.equals(wmxid);
				checkStateXA();
				// Prefetched messages are negatively acknowledged and pending request events
				// cancelled only when the committed branch is the session's own, or when none is
				// associated.
				if (!otherBranch) {
					negativeAckMessageQueue();
					cancelRequestEvents();
				}
				_connection.commit(wmxid.toString());
				// Consumers learn of completion before _transactionComplete is set, and the
				// connection may be closed inside this call.
				transactionComplete();
				_transactionComplete = true;
			} catch (JMSException ex) {
				Log.error(ex.getMessage());
				throwXAException(ex);
			} finally {
				if (!otherBranch) {
					_currentAsyncMessage = null;
					_xid = null;
					_transactionID = 0;
				}
			}
		} finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi)
				Log.logApi("<--- XAResource.commit(): xid=" + xid+"onePhase="+onePhase);
		}
	}

	/**
	 * Iterates over all message consumers within the session
	 * and negatively acknowledges their prefetched messages.
	 * @throws JMSException
	 */
	public void negativeAckMessageQueue() throws JMSException{
		for (Enumeration<WmMessageConsumer> enumeration = _messageConsumers
				.elements(); enumeration.hasMoreElements();) {
			WmMessageConsumerImpl consumer = (WmMessageConsumerImpl) enumeration
					.nextElement();
			// Null entries in _messageConsumers are skipped.
			if (consumer != null) {
				consumer.negativeAckPrefetchedConsumerQueue();
			}
		}
	}
	
	//Exceptions thrown by the consumers are ignored.
	private void cancelRequestEvents() {
		for (Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements(); enumeration.hasMoreElements();) {
			WmMessageConsumerImpl consumer = (WmMessageConsumerImpl) enumeration.nextElement();
			if (consumer != null) {
				try {
					consumer.cancelRequestEvents();
				} catch (JMSException e) {
					//ignored
				}
			}
		}
	}

	public void rollback(Xid xid) throws XAException {
		try {
			if (_logApi)
				Log.logApi("---> XAResource.rollback(): xid=" + xid);
			_lockManager.takeObjectWriteLock(this, 0);
			// Unlike commit, the state check comes before the inner try, so a failed check leaves
			// _xid and _transactionID as they were.
			checkStateXA();
			boolean otherBranch = false;
			try {
				WmXid wmxid = new WmXid(xid);
				// Rollback does not negatively acknowledge prefetched messages or cancel request
				// events. Only the session fields are cleared, and only when no other branch is
				// associated.
				otherBranch = _xid != null && !_xid.equals(wmxid);
				_connection.rollback(wmxid.toString());
				transactionComplete();
				_transactionComplete = true;
			} catch (JMSException ex) {
				throwXAException(ex);
			} finally {
				if (!otherBranch) {
					_xid = null;
					_transactionID = 0;
					_currentAsyncMessage = null;
				}
			}
		} finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi)
				Log.logApi("<--- XAResource.rollback()" + xid);
		}
	}

	public void end(Xid xid, int flags) throws XAException {
		try {
			if (_logApi)
				Log.logApi("---> XAResource.end(): xid=" + xid + " flags="
						+ flags);
			_lockManager.takeObjectWriteLock(this, 0);
			try {
				checkStateXA();
				// Only TMSUCCESS, TMSUSPEND and TMFAIL are accepted; any other flag gives
				// XAER_INVAL.
				if (flags != XAResource.TMSUCCESS && flags != XAResource.TMSUSPEND
						&& flags != XAResource.TMFAIL) {
					throw new WmXAException(XAException.XAER_INVAL);
				}
				WmXid wmxid = new WmXid(xid);
				// When no branch is associated and the xid is not suspended, nothing is ended and
				// the call returns normally.
				if (_xid != null || _suspendedTransactions.get(wmxid) != null) {
					// A branch that is not the associated one must be in the suspended map,
					// otherwise the call fails with XAER_NOTA.
					if (_xid == null || !_xid.equals(wmxid)) {
						if (_suspendedTransactions.get(wmxid) == null) {
							throw new WmXAException(XAException.XAER_NOTA);
						} else {
							// resume the suspended transaction before ending it
						    start(xid, XAResource.TMRESUME);
						}
					}
					// Suspending saves the current connection transaction id under the xid and
					// returns without ending anything. The finally block still clears _xid and
					// _transactionID so another branch can start.
					if (flags == XAResource.TMSUSPEND) {
						suspendTransaction(wmxid);
						_suspendedTransactions.put(wmxid, new Long(
								_transactionID));
						return;
					}
					// TMFAIL ends with success false, TMSUCCESS with true.
					endTransaction(flags == XAResource.TMSUCCESS);
				}
			} catch (JMSException ex) {
				throwXAException(ex);
			} finally {
				// Runs on every path, including suspension and errors, so the session is not left
				// associated after end.
				_xid = null;
				_transactionID = 0;
			}
		} finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi)
				Log.logApi("<--- XAResource.end(): xid=" + xid + " flags="
						+ flags);
		}
	}

	public void start(Xid xid, int flags) throws XAException {
		try {
			if (_logApi)
				Log.logApi("---> XAResource.start(): xid=" + xid + " flags="
						+ flags);
			_lockManager.takeObjectWriteLock(this, 0);
			checkStateXA();
			// Only TMNOFLAGS, TMRESUME and TMJOIN are accepted.
			if (flags != XAResource.TMNOFLAGS && flags != XAResource.TMRESUME
					&& flags != XAResource.TMJOIN) {
				throw new WmXAException(XAException.XAER_INVAL);
			}

			WmXid wmxid = new WmXid(xid);
			// A session carries one branch at a time; starting while one is associated gives
			// XAER_PROTO.
			if (_xid != null) {
				throw new WmXAException(XAException.XAER_PROTO);
			}

			try {
				if (flags == XAResource.TMRESUME) {
					// Resuming removes the saved id from the suspended map, so a branch can be
					// resumed only once per suspension.
					Long tx = _suspendedTransactions.remove(wmxid);
					if (tx == null) {
						throw new WmXAException(XAException.XAER_NOTA);
					}
					_transactionID = tx.longValue();
					resumeTransaction(wmxid);
					_xid = wmxid;
				} else {
					// New or joined branches get a connection transaction id, started with the raw
					// _transactionTimeout field rather than the defaulted value from
					// getTransactionTimeout.
					_transactionID = startTransaction(wmxid,
							_transactionTimeout, flags == XAResource.TMJOIN);
					_xid = wmxid;
				}
			} 
			catch (JMSException ex) {
				// For a join, codes 4243 and 4242 map to XAER_NOTA instead of the XAER_DUPID that
				// throwXAException would give.
				if (flags == TMJOIN) {
					if ("4243".equals(ex.getErrorCode()) 
							|| "4242".equals(ex.getErrorCode())) 
					{
						throw new WmXAException(XAException.XAER_NOTA, ex);
					}
				}
				throwXAException(ex);
			}
		} finally {
			_lockManager.releaseObjectWriteLock(this, 0);
			if (_logApi)
				Log.logApi("<--- XAResource.start(): xid=" + xid + " flags="
						+ flags);
		}
	}

	/**
	 * Works on an array snapshot of the consumers, then closes the connection if its
	 * _isXACloseCalled flag is set.
	 */
	private void transactionComplete() throws JMSException {
		WmMessageConsumerImpl[] consumers = new WmMessageConsumerImpl[_messageConsumers
				.size()];
		consumers = _messageConsumers.toArray(consumers);
		for (int i = 0; i < consumers.length; i++) {
			consumers[i].transactionComplete();
		}
		if (_connection._isXACloseCalled) {
			_connection.close();
		}
	}

	/**
	 * The connection ends the transaction first, then each consumer is told whether it succeeded.
	 */
	private void endTransaction(boolean success) throws JMSException {
		_connection.endTransaction(_transactionID, success);
		WmMessageConsumerImpl[] consumers = new WmMessageConsumerImpl[_messageConsumers
				.size()];
		consumers = _messageConsumers.toArray(consumers);
		for (int i = 0; i < consumers.length; i++) {
			consumers[i].endTransaction(success);
		}
	}

	private void suspendTransaction(WmXid xid) throws JMSException {
		for (Enumeration<WmMessageConsumer> enumeration = _messageConsumers
				.elements(); enumeration.hasMoreElements();) {
			WmMessageConsumerImpl consumer = (WmMessageConsumerImpl) enumeration
					.nextElement();
			consumer.suspendTransaction(xid);
		}
	}

	/**
	 * Starts the connection transaction, then binds any message currently in asynchronous delivery
	 * to the xid, then tells every consumer; returns the connection's transaction id.
	 */
	private long startTransaction(WmXid xid, int timeout, boolean join)
			throws JMSException {
		long tx = _connection.startTransaction(xid.toString(), timeout, join);
		if (_currentAsyncMessage != null) {
			try {
				_currentAsyncMessage.getConsumer().setTransactionID(xid,
						_currentAsyncMessage.getTransactionID());
				_currentAsyncMessage.getConsumer().setTransactionTimeout(
						_currentAsyncMessage.getTransactionID(),
						_transactionTimeout);
			} 
			catch (JMSException ex) {
				// these error codes are tolerated
				if (!("4245".equals(ex.getErrorCode()) 
						|| "4244".equals(ex.getErrorCode()) 
						|| "4246".equals(ex.getErrorCode()))) 
				{
					throw ex;
				}
			}
		}
		for (Enumeration<WmMessageConsumer> enumeration = _messageConsumers.elements(); enumeration.hasMoreElements();) {
			WmMessageConsumerImpl consumer = (WmMessageConsumerImpl) enumeration.nextElement();
			consumer.startTransaction(xid, timeout);
		}
		return tx;
	}

	/**
	 * Each consumer resumes its part of the branch; start restores the saved transaction id
	 * itself.
	 */
	private void resumeTransaction(WmXid xid) throws JMSException {
		for (Enumeration<WmMessageConsumer> enumeration = _messageConsumers
				.elements(); enumeration.hasMoreElements();) {
			WmMessageConsumerImpl consumer = (WmMessageConsumerImpl) enumeration
					.nextElement();
			consumer.resumeTransaction(xid);
		}
	}
	public boolean isTransactionComplete() {
		return _transactionComplete;
	}
	
	/**
	 * Maps a connection error code to an XA code: 4243 and 4242 to XAER_DUPID, 4245 to XA_HEURCOM,
	 * 4244 to XA_HEURRB, 4246 to XA_RBTIMEOUT, 4236 to XAER_NOTA, 4239 to XAER_PROTO, and any
	 * other or null code to XAER_RMFAIL. It always throws.
	 */
	private void throwXAException(JMSException cause) throws XAException {
		if ("4243".equals(cause.getErrorCode())) {
			throw new WmXAException(XAException.XAER_DUPID, cause);
		}
		if ("4242".equals(cause.getErrorCode())) {
			throw new WmXAException(XAException.XAER_DUPID, cause);
		}
		if ("4245".equals(cause.getErrorCode())) {
			throw new WmXAException(XAException.XA_HEURCOM, cause);
		}
		if ("4244".equals(cause.getErrorCode())) {
			throw new WmXAException(XAException.XA_HEURRB, cause);
		}
		if ("4246".equals(cause.getErrorCode())) {
			throw new WmXAException(XAException.XA_RBTIMEOUT, cause);
		}
		if ("4236".equals(cause.getErrorCode())) {
			throw new WmXAException(XAException.XAER_NOTA, cause);
		}
		if ("4239".equals(cause.getErrorCode())) {
			throw new WmXAException(XAException.XAER_PROTO, cause);
		}
		throw new WmXAException(XAException.XAER_RMFAIL, cause);
	}

	/**
	 * Any session state failure is reported as XAER_RMFAIL.
	 */
	private void checkStateXA() throws XAException {
		try {
			checkState();
		} catch (JMSException e) {
			throw new WmXAException(XAException.XAER_RMFAIL, e);
		}
	}
	//Lifecycle code for the recovery scan in single/combined case.
	private void startRecoveryScan() {
		lastRetrivedTxId = 0L;
		recoverScanStrated = true;
	}

	private void endRecoveryScan() {
		lastRetrivedTxId = 0L;
		recoverScanStrated = false;
	}

	private boolean recoveryScanStarted() {
		return recoverScanStrated;
	}
	
	/**
	 * TMSTARTRSCAN opens a fresh scan, discarding any open one, and returns the first batch.
	 * TMNOFLAGS returns the next batch of an open scan, and TMENDRSCAN returns a last batch and
	 * closes the scan; both flags together run a one-shot scan. For example, START, NOFLAGS, END
	 * yields three batches, while NOFLAGS with no open scan, or any other flag, gives XAER_PROTO.
	 */
	private Xid[] recoverInternal(int flag) throws XAException{
		switch (flag) {
			case XAResource.TMNOFLAGS:
				if(recoveryScanStarted()){
					return indoubtTransactions(flag);
				}else{
					throw new WmXAException(XAException.XAER_PROTO, new javax.jms.IllegalStateException(JMSResources.getMessage("10", "4239")));
				}
				
			case XAResource.TMENDRSCAN:
				if(recoveryScanStarted()){
					Xid[] indoubts =  indoubtTransactions(flag);
					endRecoveryScan();
					return indoubts;
				}else{
					throw new WmXAException(XAException.XAER_PROTO, new javax.jms.IllegalStateException(JMSResources.getMessage("10", "4239")));
				}
				
			case XAResource.TMSTARTRSCAN:
				if(recoveryScanStarted()){
					endRecoveryScan();
				}
				startRecoveryScan();
				return indoubtTransactions(flag);
				
			case XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN:
				if(recoveryScanStarted()){
					endRecoveryScan();
				}
				startRecoveryScan();
				Xid[] indoubts =  indoubtTransactions(flag);
				endRecoveryScan();
				return indoubts;

			default:
				throw new WmXAException(XAException.XAER_PROTO, new javax.jms.IllegalStateException(JMSResources.getMessage("10", "4239")));
		}
	}
	
	/**
	 * The connection returns an array whose first half holds xid strings and whose second half
	 * holds numeric transaction ids. For example, ["xidA", "xidB", "17", "42"] yields two WmXids
	 * and moves lastRetrivedTxId to 42 when it was lower.
	 */
	private Xid[] indoubtTransactions(int flag) throws XAException {
		List<WmXid> xids = new ArrayList<WmXid>();
		Xid result[] = null;
		String transactionIDs[];
		try {
			transactionIDs = _connection.recover(flag, lastRetrivedTxId);
			// Entries that do not parse as WmXid strings are logged and left out of the result.
			for (int i = 0; i < transactionIDs.length / 2; i++) {
				try {
					WmXid xid = new WmXid(transactionIDs[i]);
					xids.add(xid);
					if (_logApi)
						Log.logApi("XAResource.recover(): found xid - "
								+ transactionIDs[i]);
				} catch (Exception ex) {
					if (_logApi)
						Log.logApi("XAResource.recover(): not a xid - "
								+ transactionIDs[i]);
				}
			}
			for (int i = transactionIDs.length / 2; i < transactionIDs.length; i++) {
				long txID = 0;
				txID = Long.parseLong(transactionIDs[i]);
				// Keeping the maximum means the cursor never moves backward within a scan.
				lastRetrivedTxId = Math.max(lastRetrivedTxId, txID);
			}
		} catch (JMSException ex) {
			throwXAException(ex);
		}
		result = new Xid[xids.size()];
		return xids.toArray(result);
	}	
}
