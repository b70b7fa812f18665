/*
 * Tracks one pending request by its ID, with an optional callback, and holds the Reply once it is
 * set. register puts this object into a ReplyQueue and remembers that queue, so unregister can
 * later remove it by request ID.
 */
package com.talrero.jms.protocol;

import com.talrero.jms.log.Log;

public class Notification {

	private int _requestID;

	private ReplyQueue _queue;

	private Reply _reply;

	private ReplyCb _cb;

	/**
	 * Checked once per instance at construction, so later log-level changes do not affect this
	 * object.
	 */
	private boolean _isLoggable = Log.isLoggable(6,
			Log.Level.DEBUG);

	public Notification(int requestID) {
		_requestID = requestID;
		_cb = null;
	}

	public Notification(int requestID, ReplyCb cb) {
		_requestID = requestID;
		_cb = cb;
	}

	public int getRequestID() {
		return _requestID;
	}

	public void setReply(Reply reply) {
		_reply = reply;
	}

	public Reply getReply() {
		return _reply;
	}

	public ReplyCb getCb() {
		return _cb;
	}

	public void register(ReplyQueue queue) {
		queue.put(this);
		_queue = queue;
		if (_isLoggable) {
			Log.debug(6, "Notification.register(): reqID="
					+ _requestID);
		}
	}

	/**
	 * Must follow register, since _queue stays null until then and remove would throw
	 * NullPointerException.
	 */
	public void unregister() {
		_queue.remove(_requestID);
		if (_isLoggable) {
			Log.debug(6, "Notification.unregister(): reqID="
					+ _requestID);
		}
	}

	@Override
	public String toString() {
		return "requestID = " + _requestID;
	}

}
