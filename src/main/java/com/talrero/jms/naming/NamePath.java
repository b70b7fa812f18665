/*
 * Pairs two javax.naming Name values in public fields that callers assign directly.
 */
package com.talrero.jms.naming;

import javax.naming.Name;

public class NamePath {
	/**
	 * Both fields stay null until a caller sets them.
	 */
	public Name contextName;
	public Name objectName;
}
