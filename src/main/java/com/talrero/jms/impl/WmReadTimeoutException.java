package com.talrero.jms.impl;

import java.io.IOException;

/**
 * IOException signalling a read timeout.
 */
public class WmReadTimeoutException extends IOException {

	private static final long serialVersionUID = 8319030994691085651L;

}//end of class WmReadTimeoutException
