/*
 * Wraps a broker full name of the form "broker@server" so that different spellings of the same
 * broker can be compared. The constructor splits the name with JmsUtil, reads host and port from
 * the server part through BrokerURL, and resolves the host to an IP address. compareTo, equals and
 * equalsIgnoreCase then compare the broker name, the IP address and the port instead of the raw
 * text. The derived fields are computed only in the constructor, and each setter changes just its
 * own field.
 */
package com.talrero.jms.util;

import com.talrero.jms.protocol.BrokerURL;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jms.JMSException;

public class BrokerFullNameComparable implements Comparable<BrokerFullNameComparable> {
	private String brokerFullName;
	private String brokerName;
	private String serverFullName;
	private String hostName;
	private int port;
	private InetAddress inetAddr;
	private String ipAddress;
	
	/**
	 * Name lookup happens once, here; if the host cannot be resolved, inetAddr and ipAddress stay
	 * null. For example, "b1@host:6849" gives brokerName "b1" and serverFullName "host:6849", and
	 * that server part is parsed by BrokerURL.
	 */
	public BrokerFullNameComparable(String fullName) {
		brokerFullName = fullName;
		brokerName = JmsUtil.getBrokerName(fullName);
		serverFullName = JmsUtil.getServerFullName(fullName);
		try {
			BrokerURL brokerUrl = new BrokerURL(serverFullName);
			hostName = brokerUrl.getHost();
			port = brokerUrl.getPort();
		} catch (JMSException jmsex) {
			// If the server part does not parse as a broker URL, it falls back to localhost and
			// the default broker port.
			hostName = "localhost";
			port = BrokerURL.DEFAULT_TCP_PORT;
		}
		try {
			// Names that BrokerURL.isLocalHost accepts resolve to the machine's own address
			// through getLocalHost, not through a lookup of the name.
			if(BrokerURL.isLocalHost(hostName)){
				inetAddr = InetAddress.getLocalHost();
			} else {
				inetAddr = InetAddress.getByName(hostName);
			}
		} catch(UnknownHostException e) {
		}
		// ipAddress is the text that compareTo compares, and it is null when resolution failed.
		ipAddress = inetAddr == null ? null : inetAddr.getHostAddress();
	}
	
	  public String toString() {
	    return getBrokerFullName();
	  }
	  
	  public int compareTo(BrokerFullNameComparable o) {
		  // identical full names are equal; otherwise order by broker name, then IP address, then port

                  String brokerFullName1 = getBrokerFullName();
                  String brokerFullName2 = o.getBrokerFullName();
                  if(brokerFullName1 == null ? brokerFullName2 == null : brokerFullName1.equals(brokerFullName2)) return 0;
		  String brokerName1 = getBrokerName();
		  String ipAddress1 = getIpAddress();
		  int retVal = -1;
		  // A null broker name or IP on this side returns -1 whatever the other side holds, so two
		  // unresolved instances with different full names each order before the other.
		  if(brokerName1 == null) return retVal;
		  if(ipAddress1 == null) return retVal;
		  
		  String brokerName2 = o.getBrokerName();
		  // Broker names that differ only in case go on to the IP check; otherwise the
		  // case-sensitive compareTo sets the order.
		  if (!brokerName1.equalsIgnoreCase(brokerName2)){
			  return brokerName1.compareTo(brokerName2);
		  }
		  String ipAddress2 = o.getIpAddress();
		  // and a null IP address on the other side orders this instance after it
		  if (ipAddress2 == null) return 1;
		  if (!ipAddress1.equalsIgnoreCase(ipAddress2)){
			  return ipAddress1.compareTo(ipAddress2);
		  }
		  int port1 = getPort();
		  int port2 = o.getPort();
		  if (port1 != port2){
			  // For example, ports 6849 and 6850 with the same name and IP give -1.
			  return port1 - port2;
		  }
		  
		  return 0;
	  }
	  
		  /**
		   * Uses the same test as equals, so case is already ignored for broker names.
		   */
		  public boolean equalsIgnoreCase(Object obj) {
			  if (obj instanceof BrokerFullNameComparable) {
				  BrokerFullNameComparable name = (BrokerFullNameComparable) obj;
				  if (compareTo(name) == 0){
					  return true;
				  }
			  }
			  return false;
		  }
		  
		  /**
		   * Equality follows compareTo, so "b1@hostA:6849" equals "B1@hostB:6849" when both hosts
		   * resolve to the same IP.
		   */
		  public boolean equals(Object obj) {
			  if (obj instanceof BrokerFullNameComparable) {
				  BrokerFullNameComparable name = (BrokerFullNameComparable) obj;
				  if (compareTo(name) == 0){
					  return true;
				  }
			  }
			  
			  return false;
		  }


	public String getBrokerName() {
		return brokerName;
	}


	/**
	 * None of the setters recompute the derived fields, but compareTo reads brokerName, ipAddress
	 * and port, so changing these changes ordering and equality.
	 */
	public void setBrokerName(String brokerName) {
		this.brokerName = brokerName;
	}


	public String getHostName() {
		return hostName;
	}


	public void setHostName(String hostName) {
		this.hostName = hostName;
	}


	public int getPort() {
		return port;
	}


	public void setPort(int port) {
		this.port = port;
	}


	public String getServerFullName() {
		return serverFullName;
	}


	public void setServerFullName(String serverName) {
		this.serverFullName = serverName;
	}


	public String getBrokerFullName() {
		return brokerFullName;
	}

	// broker name with the canonical host name of the resolved address and the port
	public String getBrokerFullNameWithFQDN() {
		// Needs a resolved inetAddr.
		return brokerName + "@" + inetAddr.getCanonicalHostName() + ":" + port;
	}

	  public void setBrokerFullName(String fullName) {
		  brokerFullName = fullName;
	  }


	public InetAddress getInetAddr() {
		return inetAddr;
	}


	public void setInetAddr(InetAddress inetAddr) {
		this.inetAddr = inetAddr;
	}


	public String getIpAddress() {
		return ipAddress;
	}


	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}


	/**
	 * Only the port and the length of the broker name feed the hash, so constructed instances that
	 * compare equal get the same hash. For example, "b1" on port 6849 gives 6849 + 31*2 = 6911.
	 */
	public int hashCode() {
                int hash = port;
                hash += 31 * (brokerName == null ? 0 : brokerName.length());
                return hash;
              }
	  
}
