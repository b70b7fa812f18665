/*
 * Declares a sink that accepts LogMessage values through open, publish and close operations.
 */
package com.talrero.jms.log;

public interface LogDestination {
	void open();
	void publish(LogMessage message);
	void close();
}
