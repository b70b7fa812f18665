/*
 * Administers a broker over a single admin session. A constructor first checks the credentials,
 * then opens an AdminProtocolHandler connection and registers a session, and the public methods
 * forward to that handler with the stored session ID. Calls that go straight to the handler
 * convert a JMSSecurityException into WmJMSAdminSecurityException and other JMSExceptions into
 * WmJMSAdminException. JMS objects map onto broker objects: a factory's client group becomes a
 * client group and a destination's event type becomes an event type. Queues and durable
 * subscribers become broker clients, named by the queue's local name or by the client ID and
 * subscription name joined with "##". Queue and durable subscriber creation run several of these
 * calls in a fixed order and destroy the new client when certain later steps fail.
 */
package com.talrero.jms.admin;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmDestination;
import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.protocol.AdminProtocolHandler;
import com.talrero.jms.protocol.BrokerURL;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.selector.JmsSelector;
import com.talrero.jms.util.SSLInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

/**
 * Wraps one admin connection; after close, each method that calls checkClosed fails with error
 * 2122.
 */
public class WmJMSAdminImpl implements WmJMSAdmin {

	/**
	 * Broker location built from the constructor's broker name and URL; getBrokerHost and
	 * getBrokerPort read it, and getBrokerName prefers its broker name over asking the server.
	 */
	private BrokerURL _url;

	/**
	 * Connection behind the broker operations; disconnectProtocalHandler nulls it when a
	 * constructor fails after creating it.
	 */
	private AdminProtocolHandler _protocolHandler;

	/**
	 * Session ID returned by initializeConnection; passed to the session-scoped handler calls and
	 * to destroy on close.
	 */
	private int _sessionID;

	/**
	 * Filled lazily by getBrokerName and then reused; null until the first call finds a name.
	 */
	private String _brokerName;

	/**
	 * Set once by close and never cleared, so closing cannot be undone.
	 */
	private boolean _closed;

	/**
	 * Joined with "##" to form the admin application name "JMS##Admin" and the default durable
	 * subscriber application name, and passed to getEventTypeInfoset by topicExists.
	 */
	protected static final String EVENT_TYPE_PLACEHOLDER = "JMS";

	/**
	 * Infoset property that topicExists reads to tell topic event types ("Topic",
	 * "TemporaryTopic") from other event types.
	 */
	public static final String MESSAGE_TYPE_PROPERTY = "MessageType";
	
	/**
	 * Delegates with a new SSLInfo, so the SSL checks in the next constructor run against that
	 * object's settings.
	 */
	protected WmJMSAdminImpl(String url, String broker, String ID, String clientGroup) throws WmJMSAdminException {
		this(url, broker, ID, clientGroup, new SSLInfo());
	}

	protected WmJMSAdminImpl(String url, String broker, String ID, String clientGroup, SSLInfo sslinfo) throws WmJMSAdminException {
		super();

		// All credential checks come before the handler is created, so an invalid combination
		// fails without opening a connection.
		try {
			String sslk = sslinfo.getSSLKeystore();
			sslk = sslk != null ? sslk.trim() : null;
			// A keystore requires a non-blank truststore (error 5103) and a non-empty password
			// (5102). A keystore that trims to an empty string is still non-null and still
			// triggers these checks.
			if(sslk != null) {
				String trust = sslinfo.getSSLTruststore();
				trust = trust != null ? trust.trim() : null;
				if(trust == null || trust.equals("")) {
					throw new WmJMSAdminException(JMSResources.getMessage("10", "5103"), "5103");
				}
				// The password is compared without trimming, so a password made of spaces passes.
				if((sslinfo.getSSLPassword() == null) || (sslinfo.getSSLPassword().equals(""))) {
					throw new WmJMSAdminException(JMSResources.getMessage("10", "5102"), "5102");
				}
			}
			// A distinguished name also requires a password (5102), whether or not a keystore was
			// given.
			String dn = sslinfo.getSSLDN();
			dn = dn != null ? dn.trim() : null;
			if((dn != null) && ((sslinfo.getSSLPassword() == null) || (sslinfo.getSSLPassword().equals("")))) {
				throw new WmJMSAdminException(JMSResources.getMessage("10", "5102"), "5102");
			}

			// Order matters: connect must succeed before initializeConnection can return a session
			// ID, and setInfo then labels that session "Admin". A null client group defaults to
			// "admin".
			_url = new BrokerURL(broker, url);
			_protocolHandler = new AdminProtocolHandler(sslinfo);
			_protocolHandler.connect(_url);
			_sessionID = _protocolHandler.initializeConnection(ID, (clientGroup != null) ? clientGroup : "admin", EVENT_TYPE_PLACEHOLDER + "##" + "Admin", false, false);
			_protocolHandler.setInfo(_sessionID,  "Admin");
		} catch (WmJMSAdminException ex) {
			disconnectProtocalHandler(ex);
			throw ex;
		} catch (JMSSecurityException ex) {
			disconnectProtocalHandler(ex);
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			disconnectProtocalHandler(ex);
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Authenticates with a user name and password. The user name is trimmed and must be non-blank
	 * (error 5077), and the password must be non-empty (5078).
	 */
	protected WmJMSAdminImpl(String url, String broker, String ID, String clientGroup, String tusername, String tpassword, String trust, boolean encryption)
		throws WmJMSAdminException {
		super();

		try {
			String dn = tusername;
			dn = dn != null ? dn.trim() : null;
			if(dn == null || dn.equals("")) {
				throw new WmJMSAdminException(JMSResources.getMessage("10", "5077"), "5077");
			}
			// dn is already known to be non-null and non-blank here, so only the password is
			// tested.
			if((dn != null) && ((tpassword == null) || (tpassword.equals("")))) {
				throw new WmJMSAdminException(JMSResources.getMessage("10", "5078"), "5078");
			}

			_url = new BrokerURL(broker, url);
			SSLInfo sslinfo = new SSLInfo();
			// The truststore and encryption flag are set only when a non-empty truststore is
			// given; otherwise the encryption argument has no effect and a new SSLInfo is used as
			// is.
			if(trust != null && trust.length() > 0) {
				sslinfo.setSSLTruststore(trust);
				sslinfo.setSSLEncrypted(encryption);
			}
			_protocolHandler = new AdminProtocolHandler(sslinfo);
			_protocolHandler.connect(_url);
			// Same session setup as the SSL constructor, except that the trimmed user name and the
			// untrimmed password are sent with initializeConnection.
			_sessionID = _protocolHandler.initializeConnection(ID, (clientGroup != null) ? clientGroup : "admin", EVENT_TYPE_PLACEHOLDER + "##" + "Admin", false, false, dn, tpassword);
			_protocolHandler.setInfo(_sessionID,  "Admin");
		} catch (WmJMSAdminException ex) {
			disconnectProtocalHandler(ex);
			throw ex;
		} catch (JMSSecurityException ex) {
			disconnectProtocalHandler(ex);
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			disconnectProtocalHandler(ex);
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Safe to call more than once: the flag is set before any cleanup, so a second call does
	 * nothing, and checked methods fail afterwards even if disconnecting threw.
	 */
	public void close() throws WmJMSAdminException {
		if(!_closed) {
			_closed = true;
			try {
				try {
					// The session is destroyed only while still connected, and the finally block
					// disconnects even if destroy fails. A JMSException from either step is
					// swallowed, so close does not report it.
					if ((_protocolHandler != null) && !_protocolHandler.isDisconnected())
						_protocolHandler.destroy(_sessionID);
				} finally {
					_protocolHandler.disconnect();
				}
			} catch (JMSException ex) {
			}
		}
	}

	/**
	 * Returns the broker named in the URL when there is one; otherwise it asks the server and
	 * caches the answer, so later calls make no round trip unless the server returned null.
	 */
	public String getBrokerName() throws WmJMSAdminException {
		checkClosed();
		if(_brokerName == null) {
			_brokerName = _url.getBroker();
			if(_brokerName == null) {
				try {
					_brokerName = _protocolHandler.getBrokerName(_sessionID);
				} catch (WmJMSAdminException ex) {
					throw ex;
				} catch (JMSSecurityException ex) {
					throw new WmJMSAdminSecurityException(ex);
				} catch (JMSException ex) {
					throw new WmJMSAdminException(ex);
				}
			}
		}
		return _brokerName;
	}

	/**
	 * Read from the URL parsed at construction; no server call is made.
	 */
	public String getBrokerHost() throws WmJMSAdminException {
		checkClosed();
		return _url.getHost();
	}

	/**
	 * Also taken from the parsed URL, with no server call.
	 */
	public int getBrokerPort() throws WmJMSAdminException {
		checkClosed();
		return _url.getPort();
	}

	/**
	 * Unlike getBrokerName, this asks the server on every call and caches nothing; getLocalQueue
	 * compares a queue's broker against this value.
	 */
	public String getBroker() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getBrokerName(_sessionID);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Not session-scoped: the handler is called without the session ID.
	 */
	public String getVersion() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getVersion();
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Called without the session ID, unlike the territory and client methods.
	 */
	public String[] getBrokers() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getBrokers();
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * The name, description and local-server flag go to the handler unchanged, with no session ID.
	 */
	public void createBroker(String name, String description, boolean localServer) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.createBroker(name, description, localServer);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Identifies its target by the session ID, unlike createBroker, which takes a name.
	 */
	public void destroyBroker() throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.destroyBroker(_sessionID);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Not session-scoped; pairs with setDefaultBroker, which takes a broker name.
	 */
	public String getDefaultBroker() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getDefaultBroker();
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	public void setDefaultBroker(String name) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.setDefaultBroker(name);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * getLocalQueue compares a queue's territory with this value, so each such check costs a
	 * server call when the queue names a territory.
	 */
	public String getTerritory() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getTerritory(_sessionID);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * The territory methods below pass the session ID plus their arguments to the handler
	 * unchanged.
	 */
	public void createTerritory(String name) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.createTerritory(_sessionID, name);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	public void joinTerritory(String host, String name) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.joinTerritory(_sessionID, host, name);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	public void leaveTerritory() throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.leaveTerritory(_sessionID);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	public String[] getTerritoryBrokers() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getTerritoryBrokers(_sessionID);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	public String[] getTerritoryBrokerFullNames() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getTerritoryBrokerFullNames(_sessionID);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * The first query passes sendClient as the handler's third argument and the second passes
	 * eventType as its second. If only sendClient is non-empty, the first result is returned. If
	 * only eventType is non-empty, the second result is returned. If both are null, the unfiltered
	 * query result is returned, and if both are non-empty, the two results are intersected.
	 */
	public String[] getClientGroups(String sendClient, String eventType) throws WmJMSAdminException {
		checkClosed();

		String[] pubArray = null;
		String[] subArray = null;

		try {
			if(sendClient != null) {
				pubArray = _protocolHandler.getClientGroups(_sessionID, null, sendClient);
				if((eventType == null) || (eventType.length() == 0))
					return pubArray;
			}
			if(eventType != null) {
				subArray = _protocolHandler.getClientGroups(_sessionID, eventType, null);
				if((sendClient == null) || (sendClient.length() == 0))
					return subArray;
			}
			// An empty string counts as a filter in the checks above, so this line is reached only
			// when both arguments are null.
			if((sendClient == null) && (eventType == null))
				return _protocolHandler.getClientGroups(_sessionID, null, null);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}

		// Reached only when both filters are non-empty, so both arrays are set. The result keeps
		// pubArray's order; for example, pubArray {A,B,C} and subArray {B,C,D} give {B,C}.
		Vector<String> resultVector = new Vector<String>();
		List<String> subList = Arrays.asList(subArray);
		for(int i = 0;i<pubArray.length;i++) {
			if(subList.contains(pubArray[i]))
				resultVector.add(pubArray[i]);
		}
		return resultVector.toArray(new String[0]);
	}

	/**
	 * Two nulls select the unfiltered branch of getClientGroups.
	 */
	public String[] getClientGroups() throws WmJMSAdminException {
		checkClosed();
		return getClientGroups(null, null);
	}

	/**
	 * Existence is inferred from reading the group's send permissions:
	 * WmJMSAdminDoesNotExistException means false, and any other error propagates instead of
	 * counting as absence.
	 */
	public boolean clientGroupExists(String name) throws WmJMSAdminException {
		checkClosed();
		if(name == null) {
			throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2111", "null"));
		}
		try {
			getSendPermissions(name);
			return true;
		} catch (WmJMSAdminDoesNotExistException ex) {
			return false;
		}
	}

	/**
	 * storage goes to the handler unchanged; createConnectionFactory passes 3.
	 */
	public void createClientGroup(String name, int storage) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.createClientGroup(_sessionID, name, storage);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Delegates to the handler's deleteClientGroup for the given name.
	 */
	public void destroyClientGroup(String name) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.deleteClientGroup(_sessionID, name);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Backed by the handler's can-publish list; the add and remove helpers below read and rewrite
	 * this whole list.
	 */
	public String[] getSendPermissions(String clientGroup) throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getClientGroupCanPubList(_sessionID, clientGroup);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Replaces the group's whole list, so callers must include every entry they want to keep.
	 */
	public void setSendPermissions(String clientGroup, String[] permissions) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.setClientGroupCanPubList(_sessionID, clientGroup, permissions);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Backed by the handler's can-subscribe list, read and rewritten whole by the receive helpers.
	 */
	public String[] getReceivePermissions(String clientGroup) throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getClientGroupCanSubList(_sessionID, clientGroup);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	public void setReceivePermissions(String clientGroup, String[] permissions) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.setClientGroupCanSubList(_sessionID, clientGroup, permissions);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * An existing entry makes this a no-op. The fetched array is sorted in place so that
	 * binarySearch can test membership, and the new entry is appended after the sorted ones. For
	 * example, {"b","a"} plus "c" is written back as {"a","b","c"}, while plus "a" writes nothing.
	 */
	public void addSendPermission(String clientGroup, String eventType)
		throws WmJMSAdminException {
		checkClosed();
		if(eventType == null) {
			throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2108", "null"));
		}
		String[] permissions = getSendPermissions(clientGroup);
		Arrays.sort(permissions);
		if(Arrays.binarySearch(permissions, eventType) >= 0)
			return;
		String[] newPermissions = new String[permissions.length + 1];
		System.arraycopy(permissions, 0, newPermissions, 0, permissions.length);
		newPermissions[permissions.length] = eventType;
		setSendPermissions(clientGroup, newPermissions);
	}

	/**
	 * Removes only the first matching entry and keeps the others in their original order. A
	 * missing entry returns without writing. For example, {a,b,c} minus b finds idx 1 and writes
	 * {a,c}.
	 */
	public void removeSendPermission(String clientGroup, String eventType) throws WmJMSAdminException {
		checkClosed();
		if(eventType == null) {
			throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2108", "null"));
		}
		String[] permissions = getSendPermissions(clientGroup);
		List<String> permissionList = Arrays.asList(permissions);
		int num = permissionList.size();
		int idx = permissionList.indexOf(eventType);
		if(idx < 0)
			return;
		// The two copies skip index idx: the idx elements before it stay in place and the num - 1
		// - idx elements after it shift left by one.
		String[] newPermissions = new String[num - 1];
		System.arraycopy(permissions, 0, newPermissions, 0, idx);
		System.arraycopy(permissions, idx + 1, newPermissions, idx, num - 1 - idx);
		setSendPermissions(clientGroup, newPermissions);
	}

	/**
	 * Same algorithm as addSendPermission, applied to the receive list.
	 */
	public void addReceivePermission(String clientGroup, String eventType) throws WmJMSAdminException {
		checkClosed();
		if(eventType == null) {
			throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2108", "null"));
		}
		String[] permissions = getReceivePermissions(clientGroup);
		Arrays.sort(permissions);
		if(Arrays.binarySearch(permissions, eventType) >= 0)
			return;
		String[] newPermissions = new String[permissions.length + 1];
		System.arraycopy(permissions, 0, newPermissions, 0, permissions.length);
		newPermissions[permissions.length] = eventType;
		setReceivePermissions(clientGroup, newPermissions);
	}

	/**
	 * Same algorithm as removeSendPermission, applied to the receive list.
	 */
	public void removeReceivePermission(String clientGroup, String eventType) throws WmJMSAdminException {
		checkClosed();
		if(eventType == null) {
			throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2108", "null"));
		}
		String[] permissions = getReceivePermissions(clientGroup);
		List<String> permissionList = Arrays.asList(permissions);
		int num = permissionList.size();
		int idx = permissionList.indexOf(eventType);
		if(idx < 0)
			return;
		String[] newPermissions = new String[num - 1];
		System.arraycopy(permissions, 0, newPermissions, 0, idx);
		System.arraycopy(permissions, idx + 1, newPermissions, idx, num - 1 - idx);
		setReceivePermissions(clientGroup, newPermissions);
	}

	/**
	 * territory is passed through even when null; the no-argument overload relies on that.
	 */
	public String[] getEventTypes(String territory) throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getEventTypes(_sessionID, territory);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	public String[] getEventTypes() throws WmJMSAdminException {
		checkClosed();
		return getEventTypes(null);
	}

	/**
	 * A null name is rejected locally with error 2108, before any handler call.
	 */
	public boolean eventTypeExists(String name) throws WmJMSAdminException {
		checkClosed();
		if(name == null) {
			throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2108", "null"));
		}
		try {
			return _protocolHandler.eventDefinitionExists(_sessionID, name);
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * The reserved name JMS::Temporary::Queue gets a localized description, which replaces the
	 * caller's, and the TemporaryQueue message type. Any other name is created with no message
	 * type, so topicExists reports false for it.
	 */
	public void createEventType(String name, String description,
	                            int storageoptions, int maxevents,
	                            int errorhandling) throws WmJMSAdminException {
		String messageType = null;
		if ("JMS::Temporary::Queue".equals(name)) {
			description = JMSResources.getLocalizedMessage("2228", "JMS::Temporary::Queue");
			messageType = "TemporaryQueue";
		}
		createEventType(name, description, storageoptions, maxevents, errorhandling, messageType);
	}

	/**
	 * Throws WmJMSAdminAlreadyExistsException (2116) when the name exists, and callers that accept
	 * an existing type catch that exception. The message type is recorded only after the
	 * definition is created; if that second call throws, the definition remains.
	 */
	private void createEventType(String name, String description,
                int storageoptions, int maxevents,
                int errorhandling, String messageType) throws WmJMSAdminException {
		checkClosed();
		if(eventTypeExists(name)) {
			throw new WmJMSAdminAlreadyExistsException(JMSResources.getMessage("10", "2116", name));
		}
		try {
			_protocolHandler.createEventDefinition(_sessionID, name, description, storageoptions, maxevents, errorhandling);
			if (messageType != null) {
				_protocolHandler.setEventTypeInfo(_sessionID, name, messageType);
			}
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Removes the event type by name; destroyDestination and destroyTopic both end here.
	 */
	public void destroyEventType(String name) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.deleteEventDefinition(_sessionID, name);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Two nulls select the unfiltered client query.
	 */
	public String[] getClients() throws WmJMSAdminException {
		checkClosed();
		return getClients(null, null);
	}

	/**
	 * Same branching as getClientGroups: the group goes as the handler's second argument and the
	 * event type as its third. An empty string still counts as a filter.
	 */
	public String[] getClients(String clientGroup, String eventType) throws WmJMSAdminException {
		checkClosed();

		String[] groupArray = null;
		String[] eventArray = null;

		try {
			if(clientGroup != null) {
				groupArray = _protocolHandler.getClientIDs(_sessionID, clientGroup, null);
				if((eventType == null) || (eventType.length() == 0))
					return groupArray;
			}
			if(eventType != null) {
				eventArray = _protocolHandler.getClientIDs(_sessionID, null, eventType);
				if((clientGroup == null) || (clientGroup.length() == 0))
					return eventArray;
			}
			if((clientGroup == null) && (eventType == null))
				return _protocolHandler.getClientIDs(_sessionID, null, null);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}

		// Reached only when both filters are non-empty. Each ID from the event-type query is kept
		// if the group query also returned it; for example, group {c1,c2} and event {c2,c3} give
		// {c2}, in eventArray's order.
		Vector<String> resultVector = new Vector<String>();
		List<String> groupList = Arrays.asList(groupArray);
		for(int i = 0;i<eventArray.length;i++) {
			if(groupList.contains(eventArray[i]))
				resultVector.add(eventArray[i]);
		}
		return resultVector.toArray(new String[0]);
	}
	
	/**
	 * queueExists and durableSubscriberExists both rely on this check with a derived client name.
	 */
	public boolean clientExists(String name) throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.clientExists(_sessionID, name);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Returns the handler's subscription list for the client ID unchanged.
	 */
	public String[] getClientSubscriptions(String clientID) throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getClientSubscriptions(_sessionID, clientID);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * clearQueue and clearDurableSubscriber reach the same handler call with a derived client
	 * name.
	 */
	public void clearClientQueue(String clientID) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.clearClientQueue(_sessionID, clientID);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Passes the client ID to the handler's closeClient; the client is not destroyed here.
	 */
	public void closeClient(String clientID) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.closeClient(_sessionID, clientID);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Also used by destroyQueue and to remove the client when queue or durable subscriber creation
	 * fails.
	 */
	public void destroyClient(String clientID) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.destroyClient(_sessionID, clientID);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * This setter and the timeout setters below pass their int argument through unchanged; no
	 * range check is made here.
	 */
	public void setRecoverMode(int recovermode) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.setRecoverMode(_sessionID, recovermode);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	public int getRecoverMode() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getRecoverMode(_sessionID);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	 }

	public void setPrepareTimeoutAction(int action) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.setPrepareTimeoutAction(_sessionID, action);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	 }

	public int getPrepareTimeoutAction() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getPrepareTimeoutAction(_sessionID);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	public void setPrepareTimeout(int seconds) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.setPrepareTimeout(_sessionID, seconds);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	 }

	public int getPrepareTimeout() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getPrepareTimeout(_sessionID);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	public void setTransactionTimeout(int seconds) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.setTransactionTimeout(_sessionID, seconds);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	 }

	public int getTransactionTimeout() throws WmJMSAdminException {
		checkClosed();
		try {
			return _protocolHandler.getTransactionTimeout(_sessionID);
		} catch(WmJMSAdminException ex) {
			throw ex;
		} catch(JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch(JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Ensures the factory's client group exists with storage 3, accepting one that already exists,
	 * and then ensures both temporary destination event types exist. It then grants the group send
	 * and receive on the temporary queue unless the factory is a TopicConnectionFactory, and on
	 * the temporary topic unless it is a QueueConnectionFactory. A factory that is neither gets
	 * both pairs.
	 */
	public void createConnectionFactory(ConnectionFactory factory) throws WmJMSAdminException {
		checkClosed();
		if(factory == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2220"));
		}

		try {
			try {
				// The cast requires a WmConnectionFactory; a JMSException from getClientGroup is
				// wrapped by the outer catch.
				createClientGroup(((WmConnectionFactory)factory).getClientGroup(), 3);
			} catch (WmJMSAdminAlreadyExistsException ex) {
			}
			
			createTemporaryDestinations();

			if (!(factory instanceof TopicConnectionFactory)) {
				addReceivePermission(((WmConnectionFactory)factory).getClientGroup(), "JMS::Temporary::Queue");
				addSendPermission(((WmConnectionFactory)factory).getClientGroup(), "JMS::Temporary::Queue");
			}
			if (!(factory instanceof QueueConnectionFactory)) {
				addReceivePermission(((WmConnectionFactory)factory).getClientGroup(), "JMS::Temporary::Topic");
				addSendPermission(((WmConnectionFactory)factory).getClientGroup(), "JMS::Temporary::Topic");
			}
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * A factory counts as existing exactly when its client group does.
	 */
	public boolean connectionFactoryExists(ConnectionFactory factory) throws WmJMSAdminException {
		checkClosed();
		if(factory == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2220"));
		}
		try {
			return clientGroupExists(((WmConnectionFactory)factory).getClientGroup());
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	
	/**
	 * Existence here means the destination's event type exists; queue clients are checked by
	 * queueExists.
	 */
	public boolean destinationExists(Destination destination) throws WmJMSAdminException {
		checkClosed();
		if(destination == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		try {
			return eventTypeExists(((WmDestination)destination).getEventType());
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	
	/**
	 * A queue gets description 2228 with its local name and type "Queue", a topic gets 2229 with
	 * its name and type "Topic", and any other destination gets an empty description and no type.
	 * Unlike createQueue, no broker client is created, and an existing event type raises
	 * WmJMSAdminAlreadyExistsException.
	 */
	public void createDestination(Destination destination) throws WmJMSAdminException {
		checkClosed();
		if(destination == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		try {
			String description = "";
			String messageType = null;
			if (destination instanceof WmQueue) {
				description = JMSResources.getLocalizedMessage("2228", new Object[] {((WmQueue)destination).getLocalName()});
				messageType = "Queue";
			} else if (destination instanceof WmTopic) {
				description = JMSResources.getLocalizedMessage("2229", new Object[] {((WmTopic)destination).getName()});
				messageType = "Topic";
			}
			createEventType(((WmDestination)destination).getEventType(), description, 3, 0, 3, messageType);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	
	/**
	 * Only the event type is removed; any client created for a queue is untouched.
	 */
	public void destroyDestination(Destination destination) throws WmJMSAdminException {
		checkClosed();
		if(destination == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		try {
			destroyEventType(((WmDestination)destination).getEventType());
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	
	/**
	 * An event type counts as a topic when it is the temporary topic or its infoset's MessageType
	 * is Topic or TemporaryTopic, compared case-insensitively. A missing event type, or error code
	 * 2227 from the lookup, returns false.
	 */
	public boolean topicExists(String topic) throws WmJMSAdminException {
		checkClosed();
		if(topic == null) {
			throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2108", "null"));
		}
		try {
			if (!_protocolHandler.eventDefinitionExists(_sessionID, topic))
				return false;

			// Checked before the infoset lookup, so the temporary topic reports true whatever its
			// infoset holds.
			if("JMS::Temporary::Topic".equalsIgnoreCase(topic))
				return true;
			
			WmMessageImpl msg = _protocolHandler.getEventTypeInfoset(_sessionID, topic, EVENT_TYPE_PLACEHOLDER);
			if ((msg != null) && 
			    ("Topic".equalsIgnoreCase(msg.getStringProperty(MESSAGE_TYPE_PROPERTY)) || 
			     "TemporaryTopic".equalsIgnoreCase(msg.getStringProperty(MESSAGE_TYPE_PROPERTY)))) {
				return true;
			}
			return false;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			// Error code 2227 is read as "not a topic" rather than as a failure; other codes are
			// wrapped and thrown.
			if ("2227".equalsIgnoreCase(ex.getErrorCode())) {
				return false;
			}
			throw new WmJMSAdminException(ex);
		}
	}
	
	/**
	 * A message type is set in both branches, so topicExists recognizes any topic created here. An
	 * existing name raises WmJMSAdminAlreadyExistsException from the private createEventType.
	 */
	public void createTopic(String topic) throws WmJMSAdminException {
		checkClosed();
		try {
			String description = "";
			String messageType = null;
	
			if ("JMS::Temporary::Topic".equals(topic)) {
				description = JMSResources.getLocalizedMessage("2229", "JMS::Temporary::Topic");
				messageType = "TemporaryTopic";
			}
			else {
				description = JMSResources.getLocalizedMessage("2229", topic);
				messageType = "Topic";
			}
			// Storage option 3 here, while createTemporaryDestinations uses 1 for the temporary
			// types.
			createEventType(topic, description, 3, 0, 3, messageType);
		} catch (WmJMSAdminException ex) {
			throw ex;
		}
	}
	
	/**
	 * Same as destroyEventType; no check that the name is a topic.
	 */
	public void destroyTopic(String topic) throws WmJMSAdminException {
		checkClosed();
		try {
			destroyEventType(topic);
		} catch (WmJMSAdminException ex) {
			throw ex;
		}
	}
	
	/**
	 * The factory and destination overloads cast to the vendor types and delegate to the string
	 * versions, so those versions' rules on duplicates and missing entries apply.
	 */
	public void addSendPermission(ConnectionFactory factory, Destination destination) throws WmJMSAdminException {
		checkClosed();
		if(factory == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2220"));
		}
		if(destination == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		try {
			addSendPermission(((WmConnectionFactory)factory).getClientGroup(), ((WmDestination)destination).getEventType());
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	
	public void removeSendPermission(ConnectionFactory factory, Destination destination) throws WmJMSAdminException {
		checkClosed();
		if(factory == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2220"));
		}
		if(destination == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		try {
			removeSendPermission(((WmConnectionFactory)factory).getClientGroup(), ((WmDestination)destination).getEventType());
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	
	public void addReceivePermission(ConnectionFactory factory, Destination destination) throws WmJMSAdminException {
		checkClosed();
		if(factory == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2220"));
		}
		if(destination == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		try {
			addReceivePermission(((WmConnectionFactory)factory).getClientGroup(), ((WmDestination)destination).getEventType());
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	
	public void removeReceivePermission(ConnectionFactory factory, Destination destination) throws WmJMSAdminException {
		checkClosed();
		if(factory == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2220"));
		}
		if(destination == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		try {
			removeReceivePermission(((WmConnectionFactory)factory).getClientGroup(), ((WmDestination)destination).getEventType());
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Looks up the broker client clientID + "##" + name and requires its infoset ClientType to be
	 * DurableSubscriber; for example, "app1" and "orders" look up "app1##orders". A plain client
	 * with that name, or error 2227, gives false.
	 */
	public boolean durableSubscriberExists(String clientID, String name) throws WmJMSAdminException {
		checkClosed();
		String clientName = clientID + "##" + name;
		if (clientExists(clientName)) {
			try {
				WmMessageImpl msg = _protocolHandler.getClientInfoset(_sessionID, clientName);
				if ((msg != null) && 
				    ("DurableSubscriber".equalsIgnoreCase(msg.getStringProperty("ClientType")))) {
					return true;
				}
			} catch (JMSSecurityException ex) {
				throw new WmJMSAdminSecurityException(ex);
			} catch (JMSException ex) {
				if ("2227".equalsIgnoreCase(ex.getErrorCode())) {
					return false;
				}
				throw new WmJMSAdminException(ex);
			}
		}
		return false;
	}
		
	/**
	 * Delegates with null user and issuer DNs.
	 */
	public void createDurableSubscriber(ConnectionFactory factory, Topic topic, String name, String selector, boolean noLocal) throws WmJMSAdminException {
		checkClosed();
		createDurableSubscriber(factory, topic, name, selector, noLocal, null, null);
	}

	/**
	 * Client ID, group and application come from the factory, and priority ordering from the
	 * topic; the casts require the vendor types.
	 */
	public void createDurableSubscriber(ConnectionFactory factory, Topic topic, String name, String selector, boolean noLocal, String userDN, String issuerDN) throws WmJMSAdminException {
		checkClosed();
		if(factory == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2220"));
		}
		if(topic == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		
		WmConnectionFactory wmfactory = (WmConnectionFactory) factory;

		try {
			createDurableSubscriber(
				wmfactory.getClientID(),
				wmfactory.getClientGroup(),
				wmfactory.getApplication(),
				topic,
				name,
				selector,
				noLocal,
				((WmTopic) topic).getPriorityOrdering(),
				userDN,
				issuerDN);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Passes a null application, so the default "JMS##DurableSubscriber" application name is used.
	 */
	public void createDurableSubscriber(String clientID, String clientGroup, Topic topic, String name, String selector, boolean noLocal, boolean priorityOrdering)
		throws WmJMSAdminException {
		checkClosed();
		createDurableSubscriber(clientID, clientGroup, null, topic, name, selector, noLocal, priorityOrdering, null, null);
	}

	/**
	 * No selector and noLocal false, so the filter can contain only the topic's hints.
	 */
	public void createDurableSubscriber(String clientID, String clientGroup, Topic topic, String name, boolean priorityOrdering)
		throws WmJMSAdminException {
		createDurableSubscriber(clientID, clientGroup, null, topic, name, null, false, priorityOrdering, null, null);
	}

	public void createDurableSubscriber(String clientID, String clientGroup, Topic topic, String name, String selector, boolean noLocal, boolean priorityOrdering,
					String userDN, String issuerDN)
		throws WmJMSAdminException {
		createDurableSubscriber(clientID, clientGroup, null, topic, name, selector, noLocal, priorityOrdering, userDN, issuerDN);
	}

	public void createDurableSubscriber(String clientID, String clientGroup, String application, Topic topic, String name, String selector, boolean noLocal, boolean priorityOrdering)
		throws WmJMSAdminException {
		createDurableSubscriber(clientID, clientGroup, application, topic, name, selector, noLocal, priorityOrdering, null, null);
	}

	/**
	 * Steps run in order: create client "clientID##name", label it DurableSubscriber for
	 * durableSubscriberExists, and ensure the topic's event type exists as a topic. It then grants
	 * the group send and receive on that type and subscribes with the built filter. Only a failing
	 * subscribe triggers the client cleanup below.
	 */
	public void createDurableSubscriber(String clientID, String clientGroup, String application, Topic topic, String name, String selector, boolean noLocal, boolean priorityOrdering,
					String userDN, String issuerDN)
		throws WmJMSAdminException {
		checkClosed();
		if(topic == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}

		WmTopic wmtopic = (WmTopic)topic;
		try {
			// Required because both the client name and the no-local clause are built from the
			// client ID; error 1202.
			if (clientID == null) {
				throw new WmJMSAdminException(JMSResources.getMessage("10", "1202"));
			}
			String clientName = clientID + "##" + name;
			// Built before any broker call, so a selector conversion that throws leaves nothing
			// created.
			String filter = createFilter(clientID, wmtopic, selector, noLocal);
			String appName = (application != null) ? application : EVENT_TYPE_PLACEHOLDER + "##" + "DurableSubscriber";
			
			// Same constant flags and options (true, true, 2, 3) as the client that createQueue
			// creates.
			_protocolHandler.createClient(_sessionID, clientName, clientGroup, appName,
			                              userDN, issuerDN, wmtopic.getSharedState(),
			                              wmtopic.getSharedStateOrdering(), true, true,
			                              2, 3,
			                              priorityOrdering);
			_protocolHandler.setInfo(_sessionID, clientName, "DurableSubscriber");

			String eventType = wmtopic.getEventType();
			// An existing event type is accepted; createTopic signals it with
			// WmJMSAdminAlreadyExistsException, which is ignored.
			try {
				createTopic(eventType);
			} catch (WmJMSAdminAlreadyExistsException ex) {
			}
			addSendPermission(clientGroup, eventType);
			addReceivePermission(clientGroup, eventType);

			try {
				_protocolHandler.subscribeClient(_sessionID, clientName, wmtopic.getEventType(), filter);
			} catch (JMSException ex) {
				// Remove the half-created client if the subscription fails
				try {
					destroyClient(clientName);
				} catch (WmJMSAdminException ex2) {
				}
				// The subscribe error is rethrown; an error while destroying is dropped so that it
				// cannot replace it.
				throw ex;
			}
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Delegates with no selector and noLocal false.
	 */
	public void createDurableSubscriber(ConnectionFactory factory, Topic topic, String name) throws WmJMSAdminException {
		checkClosed();
		createDurableSubscriber(factory, topic, name, null, false);
	}
	 
	/**
	 * Uses the same "clientID##name" naming as createDurableSubscriber, without checking the
	 * client's type.
	 */
	public void destroyDurableSubscriber(String clientID, String name) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.destroyClient(_sessionID, clientID + "##" + name);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	/**
	 * Clears the client queue of "clientID##name"; the client and its subscription are not
	 * removed.
	 */
	public void clearDurableSubscriber(String clientID, String name) throws WmJMSAdminException {
		checkClosed();
		try {
			_protocolHandler.clearClientQueue(_sessionID, clientID + "##" + name);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	/**
	 * The name is resolved to a local queue name first. If that fails with a linked
	 * InvalidDestinationException, the queue is reported missing instead of raising an error;
	 * otherwise existence is the existence of the client with that local name.
	 */
	public boolean queueExists(String name) throws WmJMSAdminException {
		String localName = null;
		try {
			localName = getLocalQueue(name);
		} catch (WmJMSAdminException ex) {
			if ((ex.getLinkedException() != null) && (ex.getLinkedException() instanceof InvalidDestinationException))
				return false;
			throw ex;
		}
		checkClosed();
		return clientExists(localName);
	}

	/**
	 * Same resolution and missing-queue rule as the string overload, starting from the queue's
	 * full name.
	 */
	public boolean queueExists(Queue queue) throws WmJMSAdminException {
		checkClosed();
		if(queue == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		try {
			String localName = getLocalQueue(((WmQueue)queue).getName());
			return clientExists(localName);
		} catch (WmJMSAdminException ex) {
			if ((ex.getLinkedException() != null) && (ex.getLinkedException() instanceof InvalidDestinationException))
				return false;
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	/**
	 * Delegates with null user and issuer DNs.
	 */
	public void createQueue(ConnectionFactory factory, Queue queue) throws WmJMSAdminException {
		checkClosed();
		createQueue(factory, queue, null, null);
	}
	
	/**
	 * Group and application come from the factory; name, shared state, its ordering and priority
	 * ordering come from the queue.
	 */
	public void createQueue(ConnectionFactory factory, Queue queue, String userDN, String issuerDN) throws WmJMSAdminException {
		checkClosed();
		if(factory == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2220"));
		}
		if(queue == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		
		WmConnectionFactory wmfactory = (WmConnectionFactory) factory;
		WmQueue  wmqueue = (WmQueue) queue;
		try {
			createQueue(wmqueue.getName(),
						wmfactory.getClientGroup(),
						wmfactory.getApplication(), 
						wmqueue.getSharedState(),
						wmqueue.getSharedStateOrdering(),
						wmqueue.getPriorityOrdering(),
						userDN,
						issuerDN);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	/**
	 * Delegates with null user and issuer DNs.
	 */
	public void createQueue(String name, String clientGroup, String application, boolean sharedState, int sharedStateOrdering, boolean priorityOrdering) throws WmJMSAdminException {
		checkClosed();
		createQueue(name, clientGroup, application, sharedState, sharedStateOrdering, priorityOrdering, null, null);
	}

	/**
	 * The queue is a broker client named by the local queue name and labelled "Queue". Its event
	 * type, derived from that local name, is created if absent with description 2228 and type
	 * Queue, and the group gets receive and send on it. If those steps throw WmJMSAdminException,
	 * the client is destroyed and the error rethrown; the event type is not removed.
	 */
	public void createQueue(String name, String clientGroup, String application, boolean sharedState, int sharedStateOrdering, boolean priorityOrdering, String userDN, String issuerDN) throws WmJMSAdminException {
		checkClosed();
		
		// Resolved before the try, so a territory or broker mismatch throws before anything is
		// created.
		String localName = getLocalQueue(name);
		try {
			_protocolHandler.createClient(_sessionID, localName, clientGroup, application, userDN, issuerDN, sharedState, sharedStateOrdering, true, true, 2, 3, priorityOrdering);
			_protocolHandler.setInfo(_sessionID, localName, "Queue");

			String eventType = WmJMSFactory.getQueue(localName).getEventType(); 
			try {
				try {
					String description = JMSResources.getLocalizedMessage("2228", localName);
					createEventType(eventType, description,
					                3,
					                0,
					                3,
					                "Queue");
				} catch (WmJMSAdminAlreadyExistsException ex) {
				}
				addReceivePermission(clientGroup, eventType);
				addSendPermission(clientGroup, eventType);
			} catch (WmJMSAdminException ex) {
				// Remove the client just created if its event type or permissions could not be set up
				try {
					destroyClient(localName);
				} catch (WmJMSAdminException ex2) {
				}
				throw ex;
			}
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	 
	/**
	 * Only the client is destroyed; the queue's event type and the group's permissions remain.
	 */
	public void destroyQueue(String name) throws WmJMSAdminException {
		checkClosed();
		String localName = getLocalQueue(name);
		destroyClient(localName);
	}
	
	/**
	 * Same as the string overload, starting from the queue's full name.
	 */
	public void destroyQueue(Queue queue) throws WmJMSAdminException {
		checkClosed();
		if(queue == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		try {
			String localName = getLocalQueue(((WmQueue)queue).getName());
			destroyClient(localName);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	
	/**
	 * Clears the client queue of the resolved local name; the client itself stays.
	 */
	public void clearQueue(String name) throws WmJMSAdminException {
		checkClosed();
		String localName = getLocalQueue(name);
		try {
			_protocolHandler.clearClientQueue(_sessionID, localName);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSSecurityException ex) {
			throw new WmJMSAdminSecurityException(ex);
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	/**
	 * The local name is resolved again inside clearQueue(String), which repeats the territory and
	 * broker checks on it.
	 */
	public void clearQueue(Queue queue) throws WmJMSAdminException {
		checkClosed();
		if(queue == null) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2221"));
		}
		try {
			String localName = getLocalQueue(((WmQueue)queue).getName());
			clearQueue(localName);
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}
	
	private void checkClosed() throws WmJMSAdminException {
		if (_closed) {
			throw new WmJMSAdminException(JMSResources.getMessage("10", "2122"));
		}
	}
	/**
	 * Cleanup for a failed constructor: a disconnect error is ignored, and the field is nulled
	 * only when disconnect returns normally.
	 */
	private void disconnectProtocalHandler(Exception ex) {
		if (_protocolHandler != null) {
			try {
				_protocolHandler.disconnect();
				_protocolHandler = null;
			} catch (JMSException e) {
			}
		}
	}
	
	/**
	 * Creates each temporary destination event type only if it is missing, with storage option 1
	 * and the TemporaryQueue or TemporaryTopic message type that topicExists reads.
	 */
	private void createTemporaryDestinations() throws WmJMSAdminException {
		if (!eventTypeExists("JMS::Temporary::Queue")) {
			createEventType("JMS::Temporary::Queue",
			                JMSResources.getLocalizedMessage("2228", "JMS::Temporary::Queue"),
			                1,
			                0,
			                3,
			                "TemporaryQueue");
		}
		   
		if (!eventTypeExists("JMS::Temporary::Topic")) {
			createEventType("JMS::Temporary::Topic",
			                JMSResources.getLocalizedMessage("2229", "JMS::Temporary::Topic"),
			                1,
			                0,
			                3,
			                "TemporaryTopic");
		}
	}
	
	/**
	 * Resolves the name through WmJMSFactory and returns its local name. It rejects with 2217 a
	 * queue naming a territory other than this session's, and with 2218 one naming a different
	 * broker. A queue that names neither is accepted without any server call.
	 */
	private String getLocalQueue(String queue) throws WmJMSAdminException  {
		try {
			WmQueue wmQueue = WmJMSFactory.getQueue(queue);
			String territory = wmQueue.getTerritory();
			if(territory != null && !territory.equals(getTerritory())) {
				Object[] arguments = { queue, territory };
				throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2217", arguments));
			}
			String broker = wmQueue.getBroker();
			if(broker != null && !broker.equals(getBroker())) {
				Object[] arguments = { queue, broker };
				throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2218", arguments));
			}
			return wmQueue.getLocalName();
		} catch (WmJMSAdminException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw new WmJMSAdminException(ex);
		}
	}

	// Builds the broker filter for a durable subscription from the no-local flag, the selector and the topic hints
	private static String createFilter(String clientID, WmTopic topic, String selector, boolean noLocal)
		throws JMSException {
		StringBuffer filter = new StringBuffer();
		// With noLocal, the filter excludes messages whose _env.pubId equals clientID. The clause
		// is parenthesized when a selector is given, so that it can be joined with the selector's
		// clause.
		if(noLocal) {
			StringBuffer noLocalFilter = new StringBuffer();
			noLocalFilter.append("_env.pubId");
			noLocalFilter.append(" != ");
			noLocalFilter.append("\"");
			noLocalFilter.append(clientID);
			noLocalFilter.append("\"");
	
			if(filter.length() > 0) {
				filter.append(" && (");
				filter.append(noLocalFilter);
				filter.append(")");
			} else if(selector != null) {
				filter.append("(");
				filter.append(noLocalFilter);
				filter.append(")");
			} else {
				filter.append(noLocalFilter);
			}
		}
		// The JMS selector is converted to broker syntax. A null result adds nothing; otherwise it
		// is joined with && after a no-local clause. For example, client "c1" with noLocal and a
		// selector converting to S gives (_env.pubId != "c1") && (S).
		String selectorFilter = JmsSelector.JmsSelectorToBrokerFilter(selector);
		if (selectorFilter != null) {
			if (filter.length() > 0) {
				filter.append(" && (");
				filter.append(selectorFilter);
				filter.append(")");
			} else {
				filter.append(selectorFilter);
			}
		}
		// Hints are appended after the expression, separated by a space, DeadLetterOnly before
		// LocalOnly. A topic with both hints and no expression yields "{hint: DeadLetterOnly}
		// {hint: LocalOnly}".
		if(topic.getDeadLetterOnly()) {
			if(filter.length() > 0)
				filter.append(' ');
			filter.append("{hint: DeadLetterOnly}");
		}
		if(topic.getLocalOnly()) {
			if(filter.length() > 0)
				filter.append(' ');
			filter.append("{hint: LocalOnly}");
		}
		// Returns an empty string when noLocal is false, the selector converts to null and neither
		// hint is set.
		return filter.toString();
	}
		
}
