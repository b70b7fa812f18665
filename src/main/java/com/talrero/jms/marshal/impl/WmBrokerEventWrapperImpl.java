package com.talrero.jms.marshal.impl;

import com.talrero.jms.marshal.WmBrokerEventWrapper;

import java.lang.reflect.Method;

/**
 * Implementation of {@link WmBrokerEventWrapper} that wraps a
 * COM.velderia.api.client.BrokerEvent instance, accessed via reflection.
 */
public class WmBrokerEventWrapperImpl extends WmBrokerEventWrapper {

	// Instance variables
	private Object _brokerEvent;

	/**
	 * Set only through setDestinationId. The reflective calls never read or write it.
	 */
	private String _destinationId;

	/**
	 * When non-null, toBinData returns this array instead of serializing the wrapped event.
	 */
	private byte[] _eventData;

	// Variables for reflection
	protected static final Object _initializationLock = new Object();

	/**
	 * Non-null once loadBrokerEventClass has succeeded. It is the flag that keeps class loading and
	 * table setup to a single pass.
	 */
	protected static Class _brokerEventClass = null;

	protected static Class _brokerClientClass = null;

	private static Method[] _methods;

	private static int GET_TYPE_NAME;

	private static int TO_BIN_DATA;

	private static int FROM_BIN_DATA;

	private static int TO_STRING;

	/**
	 * Constructor, wrapping the given BrokerEvent object.
	 * 
	 * @param event
	 *            the BrokerEvent object to wrap.
	 * @throws <code>
	 *         Exception</code> if there's a problem using reflection to get the
	 *         class/method meta-info
	 */
	public WmBrokerEventWrapperImpl(Object event) throws Exception {
		// Loads the classes and method table before any instance method can index _methods. The
		// wrapped event itself is not checked, so null is accepted here.
		loadBrokerEventClass();
		_brokerEvent = event;
	}

	/**
	 * Return the wrapped BrokerEvent object.
	 * 
	 * @return the wrapped BrokerEvent object.
	 * @throws <code>
	 *			   Exception</code> if there's a problem using reflection
	 */
	public Object getBrokerEvent() throws Exception {
		return _brokerEvent;
	}

	/**
	 * Set the destination ID for the <code>BrokerEvent</code>.
	 * 
	 * @param destId
	 *            the destination ID for the <code>BrokerEvent</code>.
	 */
	@Override
	public void setDestinationId(String destId) {
		_destinationId = destId;
	}

	/**
	 * Get the destination ID for the <code>BrokerEvent</code>.
	 * 
	 * @return the destination ID for the <code>BrokerEvent</code>.
	 */
	@Override
	public String getDestinationId() {
		return _destinationId;
	}

	// ==========================================================================
	// BrokerEvent reflection methods
	// ==========================================================================

	/**
	 * Create a BrokerEvent object from binary data via reflection.
	 * 
	 * @param eventData
	 *            byte[] of <code>BrokerEvent</code> instance data
	 * @return new <code>BrokerEvent</code> instance
	 * @throws <code>
	 *			   Exception</code> if there's a problem using reflection
	 */
	public static Object fromBinData(byte[] eventData) throws Exception {
		loadBrokerEventClass();
		// fromBinData is static, so the receiver is null. The second null fills the BrokerClient
		// parameter, giving the call (null, eventData).
		return _methods[FROM_BIN_DATA].invoke(null, null, eventData);
	}

	/**
	 * Return the "type name" of the <code>BrokerEvent</code>.
	 *
	 * @return the "type name" of the <code>BrokerEvent</code>.
	 * @throws <code>
	 *			   Exception</code> if there's a problem using reflection
	 */
	public String getTypeName() throws Exception {
		// The Object[] cast passes no arguments rather than a single null argument.
		return (String) _methods[GET_TYPE_NAME].invoke(_brokerEvent,
				(Object[]) null);
	}

	/**
	 * Return the byte[] representation of the <code>BrokerEvent</code> (or the
	 * byte[] set using setEventData()).
	 *
	 * @return the byte[] representation of the <code>BrokerEvent</code>.
	 * @throws <code>
	 *			   Exception</code> if there's a problem using reflection
	 */
	public byte[] toBinData() throws Exception {
		// A byte[] stored by setEventData takes precedence. setEventData(null) switches back to
		// serializing the wrapped event.
		if (_eventData != null) {
			return _eventData;
		}
		return (byte[]) _methods[TO_BIN_DATA].invoke(_brokerEvent,
				(Object[]) null);
	}

	/**
	 * Set the byte[] contained in this WmBrokerEventWrapper.
	 *
	 * @param eventData
	 *            the byte[] contained in this WmBrokerEventWrapper.
	 */
	public void setEventData(byte[] eventData) {
		_eventData = eventData;
	}

	/**
	 * Get the String representation of the <code>BrokerEvent</code>.
	 * 
	 * @return String representation of the<code>BrokerEvent</code>, or the
	 *         exception message if reflection fails.
	 */
	@Override
	public String toString() {
		try {
			return (String) _methods[TO_STRING].invoke(_brokerEvent,
					(Object[]) null);
		} catch (Exception e) {
			// toString never throws. A reflection failure yields the exception message, which may
			// itself be null.
			return e.getMessage();
		}
	}

	// ==========================================================================
	// Reflection utility methods
	// ==========================================================================

	/**
	 * Load the <code>BrokerEvent</code> class for reflection operations
	 * 
	 * @throws <code>
	 *		   ClassNotFoundException</code> if a needed class can not be found
	 * @throws <code>
	 *		   NoSuchMethodException</code> if you try to get a method from a
	 *		   class that is not defined within that class, or one of the
	 *		   superclasses of that class
	 */
	public static void loadBrokerEventClass() throws ClassNotFoundException,
			NoSuchMethodException {
		synchronized (_initializationLock) {
			// The check and set happen under the lock, so concurrent first callers load the
			// classes and build the table only once.
			if (_brokerEventClass == null) {
				boolean loaded = false;
				try {
					_brokerEventClass = Class
							.forName("COM.velderia.api.client.BrokerEvent");
					_brokerClientClass = Class
							.forName("COM.velderia.api.client.BrokerClient");
					setupMethodTable();
					loaded = true;
				} finally {
					if (!loaded) {
						_brokerEventClass = null;
					}
				}
			}
		}
	}

	// Reflect necessary methods into tables.
	private static void setupMethodTable() throws NoSuchMethodException {

		// Indices must be assigned before the array is sized and filled, since both the count and
		// every slot come from them.
		int nMethods = setupMethodIndicies();

		_methods = new Method[nMethods];

		// @formatter:off
		m(GET_TYPE_NAME,	"getTypeName", 	null);
		// getMethod treats a null parameter type array as no parameters.
		m(TO_BIN_DATA,		"toBinData", 	null);
		m(FROM_BIN_DATA,	"fromBinData", 	new Class[] {_brokerClientClass, byte[].class});
		m(TO_STRING,		"toString", 	null);
		// @formatter:on
	}

	// Get a method, for the class _brokerEventClass, into the table.
	private static void m(int index, String methodName, Class[] parameterTypes)
			throws NoSuchMethodException {
		// getMethod finds public methods only, including inherited ones. A missing one raises
		// NoSuchMethodException and aborts setup.
		_methods[index] = (_brokerEventClass.getMethod(methodName,
				parameterTypes));
	}

	// Set up the method index counter.
	private static int setupMethodIndicies() {

		int methodIdx = 0;

		// Each constant is its slot in _methods, and the returned count (here 4) sizes the array.
		// Adding a reflected method needs a new index here and a matching m() call.
		GET_TYPE_NAME = methodIdx++;
		TO_BIN_DATA = methodIdx++;
		FROM_BIN_DATA = methodIdx++;
		TO_STRING = methodIdx++;

		return methodIdx;
	}

}
