package com.talrero.jms.protocol;

import com.talrero.jms.resources.JMSResources;

import java.net.InetAddress;

import javax.jms.JMSException;

/**
 * Helper class for handling Broker URL strings
 */
public class BrokerURL {
	// Constants
	private static final String BROKERNAME_SEPERATOR = "@";
	private static final String HOSTPORT_SEPARATOR = ":";
	private static final String IPv6_OPEN_BRACKET = "[";
	private static final String IPv6_CLOSE_BRACKET = "]";

	public static final String DEFAULT_HOST = "localhost";
	/**
	 * Used whenever the URL gives no port.
	 */
	public static final int DEFAULT_TCP_PORT = 6849;

	// Instance variables
	private String _broker = null;
	private String _host = DEFAULT_HOST;
	private int _port = DEFAULT_TCP_PORT;
	private boolean _isIPv6Format = false;

	/**
	 * Default constructor
	 * @param url
	 *            a URL of the form
	 *            [&lt;broker_name&gt;@][&lt;host&gt;][:&lt;port&gt;]
	 *            <p>
	 *            Both broker name and the the host portions are optional
	 *            <p>
	 *            eg. broker1@broker.example:6849
	 * @throws JMSException
	 *             a JMS exception if the URL is invalid
	 */
	public BrokerURL(String url) throws JMSException {
		// Parse the URL
		parse(url == null ? null : url.trim());
	}
	
	/**
	 * Constructor taking host and port separately, eg. for IPv6 hosts, which
	 * may include colons.
	 * 
	 * @param brokerName
	 *            name of the broker
	 * @param host
	 *            hostname or an IP address of a single broker
	 * @param port
	 *            string representation of the port number of the broker
	 * @throws JMSException
	 *             a JMS exception if any arguments are invalid
	 */
	public BrokerURL(String brokerName, String host, String port)
			throws JMSException {
		// A throwaway parse of the host alone detects IPv6 form (a second colon). Such hosts are
		// bracketed so the port can be split off again: "::1" and "7000" become "[::1]:7000".
		this(brokerName, (new BrokerURL(host))._isIPv6Format ? 
				IPv6_OPEN_BRACKET + host + IPv6_CLOSE_BRACKET + HOSTPORT_SEPARATOR + port : 
				host + HOSTPORT_SEPARATOR + port);
	}
	

	/**
	 * Helper constructor using broker name and URL overload parameters to form
	 * an URL
	 * 
	 * @param brokerName
	 *            name of the broker
	 * @param brokerHost
	 *            the host address of the broker
	 * @throws JMSException
	 *             a JMS exception if any arguments are invalid
	 */
	public BrokerURL(String brokerName, String brokerHost) throws JMSException {
		StringBuilder sburl = new StringBuilder();
		// Blank parts are omitted, so a missing broker name adds no "@" and a missing host leaves
		// the defaults.
		if (brokerName != null && !brokerName.trim().isEmpty()) {
			sburl.append(brokerName.trim());
			sburl.append(BROKERNAME_SEPERATOR);
		}
		if (brokerHost != null && !brokerHost.trim().isEmpty()) {
			sburl.append(brokerHost.trim());
		}

		// Parse the URL string
		parse(sburl.toString());
	}

	/**
	 * Returns the URL string
	 * 
	 * @return URL
	 */
	public String getURL() {
		if (_broker != null) {
			// The broker name appears only if one was parsed. "@h:1" leaves _broker null, so the
			// "@" is dropped here.
			return _broker + BROKERNAME_SEPERATOR + getBrokerHost();
		} else {
			return getBrokerHost();
		}
	}

	/**
	 * Returns the broker name
	 * 
	 * @return broker name portion of the URL
	 */
	public String getBroker() {
		return _broker;
	}

	/**
	 * Returns the host name or IP address
	 * 
	 * @return host portion of the URL
	 */
	public String getHost() {
		return _host;
	}
	
	/**
	 * Returns the host name or IP address along with port number.
	 * IPv6 addresses will be enclosed in brackets.
	 * 
	 * @return hostname or IP address and port
	 */
	public String getBrokerHost() {
		// Brackets are restored for IPv6 hosts so the result parses back to the same host and
		// port.
		return _isIPv6Format ? 
				IPv6_OPEN_BRACKET + getHost() + IPv6_CLOSE_BRACKET + HOSTPORT_SEPARATOR + getPort() : 
				getHost() + HOSTPORT_SEPARATOR + getPort();
	}

	/**
	 * Returns the port portion of the URL
	 * 
	 * @return port number
	 */
	public int getPort() {
		return _port;
	}

	/**
	 * Parse the URL
	 * 
	 * @param url
	 *            the URL to be parsed
	 * @throws JMSException
	 *             invalid URL
	 */
	private void parse(String url) throws JMSException {
		String portStr = null;

		// A null URL keeps the defaults: no broker, localhost and port 6849.
		if (url != null) {

			int brokerDelim = 0;
			
			// Broker name @ host:port
			if ((brokerDelim = url.indexOf(BROKERNAME_SEPERATOR)) > -1) {
				// Get the broker name (Optional)
				if (brokerDelim > 0) {
					// broker name is optional when @ is present
					_broker = url.substring(0, brokerDelim);
				}
				// Skip @ and start parsing the host portion
				brokerDelim++;
			} else {
				brokerDelim = 0;
			}
			
			// Parse host:port portion
			String hostPortString = url.substring(brokerDelim).trim();
			// Cases, for example: "" or ":" keeps the defaults, "h" sets the host, ":7000" sets
			// the port, and "h:7000" sets both. A second colon means IPv6.
			int colonPos = hostPortString.indexOf(HOSTPORT_SEPARATOR);
			if (hostPortString.isEmpty() || hostPortString.equals(HOSTPORT_SEPARATOR)) {
				// _host and port will remain their defaults
			} else if (colonPos == -1) {
				// No colon -- only host present.
				_host = hostPortString;
			} else if (colonPos == 0 && hostPortString.indexOf(HOSTPORT_SEPARATOR, colonPos+1) == -1) {
				// No host, only port present.
				portStr = hostPortString.substring(1);
			} else if (colonPos > 0 && hostPortString.indexOf(HOSTPORT_SEPARATOR, colonPos+1) == -1) {
				// Host followed by a colon followed by a port.
				_host = hostPortString.substring(0, colonPos);
				portStr = hostPortString.substring(colonPos+1);
			} else {
				// Remaining case is IPv6 address with port
				_isIPv6Format = true;
				int bracketStartPos = hostPortString.indexOf(IPv6_OPEN_BRACKET);
				int bracketEndPos = hostPortString.indexOf(IPv6_CLOSE_BRACKET+HOSTPORT_SEPARATOR);
				// This needs a leading "[" and a "]:". "[::1]:7000" gives host "::1" and port
				// 7000. Otherwise the whole string, brackets included, is the host and the port
				// stays default.
				if (bracketStartPos == 0 && bracketEndPos > 0) {
					// Of form "[ipv6address]:port".
					_host = hostPortString.substring(1, bracketEndPos);
					portStr = hostPortString.substring(bracketEndPos+2);
				} else {
					// No brackets: the whole string is taken as the host.
					// (If brackets are present, only they should be used, not an additional colon:port.
					// In this case, the colon:port will just be pulled into the host string.)
					_host = hostPortString;
				}
			}
			boolean nfe_status = false;
			try {
				// A blank port, as in "h:", keeps the default.
				if (portStr != null && !portStr.trim().isEmpty()) {
					_port = Integer.parseInt(portStr);
				}
			} catch (NumberFormatException nfe) {
				nfe_status = true;
			}
			// Rejects a non-numeric port as well as 0 or negative values. The message carries the
			// raw port text.
			if (nfe_status || _port < 1) {
				throw new JMSException(JMSResources.getMessage("10", "4012", portStr));
			} 
		}
	}

	/**
	 * Returns a printable value of the Broker URL
	 * 
	 * @return String value of the Broker URL
	 */
	@Override
	public String toString() {
		return getURL();
	}

	/**
	 * Helper routine to check whether a host address is a local host
	 * 
	 * @param host
	 *            address to be checked
	 * @return true if the address string is a loop back or wildcard address
	 */
	public static boolean isLocalHost(String host) {
		boolean isLocalhost = false;
		// A null or blank host is reported as not local; it is not mapped to the default
		// localhost.
		if (null == host || host.trim().isEmpty()) {
			return isLocalhost;
		}
		
		// getByName may do a DNS lookup and block. Any failure, including an unknown host, counts
		// as not local.
		try {
			// Use InetAddress to detect all the local addresses.
			// (This has possible issues with DNS but it's the easiest way.)
			InetAddress inetaddress = InetAddress.getByName(host);
			// Treat any address and any loopback address as localhost.
			// Note - the partial addresses 0.0.0.0 and [::] are treated as local.
			// In many cases, the client should not use the partial address,
			// but we'll allow it just in case.
			if (inetaddress.isAnyLocalAddress() || inetaddress.isLoopbackAddress()) {
				isLocalhost = true;
			}
		} catch (Exception ex) {
			// Unresolvable hosts are not local.
		}

		return isLocalhost;

	}

}
