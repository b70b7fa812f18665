package com.talrero.jms.impl;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;

/**
 * XAException that carries an optional cause. When its stack trace is printed,
 * the stack trace of the cause and, for a JMSException, of its linked exception
 * are printed as well.
 */

public class WmXAException extends XAException {

    private static final long serialVersionUID = 5928509896510505405L;

    /**
     * The cause is held outside Throwable's cause chain, so both printStackTrace overrides print
     * it themselves.
     */
    private Exception _cause;

    public WmXAException(final int errorCode) {
        super(errorCode);
    }
    
    public WmXAException(final int errorCode, Exception cause) {
        super(errorCode);
        this._cause = cause;
    }
    
    /**
     * Output order is this trace, then the cause, then a JMSException's linked exception. The
     * no-arg printStackTrace also ends here by way of System.err.
     */
    public void printStackTrace(final PrintStream stream) {
        super.printStackTrace(stream);
        if (_cause != null) {
            _cause.printStackTrace(stream);
            if (_cause instanceof JMSException) {
                Exception linkedCause = ((JMSException)_cause).getLinkedException();
                if (linkedCause != null) {
                    linkedCause.printStackTrace(stream);
                }
            }
        }
    }
    
    /**
     * Must stay in step with the PrintStream version so both outputs list the same traces.
     */
    public void printStackTrace(final PrintWriter writer) {
    	super.printStackTrace(writer);
    	if (_cause != null) {
    		_cause.printStackTrace(writer);
    		if (_cause instanceof JMSException) {
    			Exception linkedCause = ((JMSException)_cause).getLinkedException();
    			if (linkedCause != null) {
    				linkedCause.printStackTrace(writer);
    			}
    		}
    	}
    }
}
