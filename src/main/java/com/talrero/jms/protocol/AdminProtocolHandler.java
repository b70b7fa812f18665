/*
 * Builds one-line text commands for an administrative protocol, sends them and turns the replies
 * into Java values or exceptions. Each command takes a request ID from nextRequestID, writes it
 * into the text and passes it with the command to the inherited sendWithReply; most commands read
 * "verb sessionID requestID args" and end in a newline. Server-wide sv.* commands run on
 * _serverSessionID, which initializeConnection fills on first use, while broker, client,
 * client-group, event-type and transaction commands use a session ID the caller passes in. A null
 * reply becomes a JMSException naming _url, and a few error codes per operation map to specific
 * admin exceptions while other codes go to handleError. Counted list replies are split into arrays
 * by parseList, and other lists by parseNameList.
 */
package com.talrero.jms.protocol;

import com.talrero.jms.admin.WmJMSAdminAlreadyExistsException;
import com.talrero.jms.admin.WmJMSAdminDependsException;
import com.talrero.jms.admin.WmJMSAdminDoesNotExistException;
import com.talrero.jms.admin.WmJMSAdminException;
import com.talrero.jms.admin.WmJMSAdminInvalidNameException;
import com.talrero.jms.admin.WmJMSAdminSecurityException;
import com.talrero.jms.impl.WmMessageImpl;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.util.SSLInfo;

import java.util.Locale;

import javax.jms.JMSException;

/**
 * Handler for Administrative Protocol operations.
 */
public class AdminProtocolHandler extends AsciiProtocolHandler
{
	/**
	 * Transaction recovery mode - restricted.
	 */
	public static final int RECOVER_RESTRICTED = 0;
	/**
	 * Transaction recovery mode - globally managed.
	 */
	public static final int RECOVER_GLOBAL = 1;
	
	/**
	 * "Transaction committed." value for 
	 * {@link #getPrepareTimeoutAction(int)}/{@link #setPrepareTimeoutAction(int, int)}.
	 */
	public static final int TRANSACTION_COMMIT	= 1;
	
	/**
	 * "Transaction rolled back." value for
	 * {@link #getPrepareTimeoutAction(int)}/{@link #setPrepareTimeoutAction(int, int)}.
	 */
	public static final int TRANSACTION_ROLLBACK = 2;
	
	/**
	 * Session ID for the sv.* commands, where zero means no server session yet. Because of that,
	 * getVersion, getBrokers, createBroker, setDefaultBroker and getDefaultBroker each call
	 * initializeConnection first and keep its result. If initializeConnection gives back zero, the
	 * field stays zero and the next such call tries again.
	 */
	private	int	_serverSessionID;

	/**
	 * Protocol Handler constructor.
	 */
	public AdminProtocolHandler(SSLInfo sslinfo) throws JMSException
	{
		// SSL settings go to the parent handler, and no server session is opened here; that waits
		// for the first server-wide call.
		super(sslinfo);
	}
	
	/**
	 * Gets the version string from the server.
	 * @return String containing version string
	 */
	public String getVersion() throws JMSException
	{
		AsciiReply reply;
		String result;
		AsciiRequest cmd;
		
		// Lazy start: the first server-wide call pays for the init exchange, and every later one
		// reuses the stored ID.
		if (_serverSessionID == 0)
			_serverSessionID = initializeConnection();
		
		// The ID goes into the command text and is also handed to sendWithReply; for session 12
		// and request 7 the line built is "sv.version 12 7\n".
		int reqID = nextRequestID();
		cmd = new AsciiRequest("sv.version ");
		cmd.append(_serverSessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		// A null reply becomes a JMSException carrying the connection URL, and every send in this
		// class is followed by the same check.
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		
		// The version is the reply string as received, neither trimmed nor parsed.
		result = reply.getReplyString();
		
		return result;
	}
	
	/**
	 * Gets a list of Brokers from the server.
	 */
	public String[] getBrokers() throws JMSException
	{
		AsciiReply reply;
		String result;
		AsciiRequest cmd;
		
		if (_serverSessionID == 0)
			_serverSessionID = initializeConnection();
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("sv.listbr ");
		cmd.append(_serverSessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		
		result = reply.getReplyString();
		// Each broker entry in the reply carries three values, and only the first is kept; a reply
		// of "2 {a} x y {b} z w" yields {"a", "b"}.
		return parseList(result, 3, 0);
	}

	/**
	 * Creates a Broker on the server.
	 */
	public void createBroker(String name, String description, boolean makeDefault) throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		if (_serverSessionID == 0)
			_serverSessionID = initializeConnection();
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("sv.newbr ");
		cmd.append(_serverSessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		// Names and descriptions go through appendANSIQuoted, while IDs, counts and flags are
		// appended as plain text.
		cmd.appendANSIQuoted(name);
		cmd.append(' ');
		cmd.appendANSIQuoted(description);
		// The optional flag follows both quoted fields, so one request both creates the broker
		// and, when makeDefault is set, marks it as default.
		if (makeDefault)
			cmd.append(" -default");
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			// Invalid-name and already-exists replies become admin exceptions carrying the
			// requested name, and any other code is left to handleError.
			switch (reply.getError())
			{
				case 33: // INVALIDNAME
					throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2109", name));
				case 82: // EXISTS
					throw new WmJMSAdminAlreadyExistsException(JMSResources.getMessage("10", "2117", name));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * Requests that the server destroy the Broker.
	 */
	public void destroyBroker(int sessionID) throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		// No lazy start here, because the broker is addressed through the caller's session ID;
		// _serverSessionID is neither read nor changed.
		int reqID = nextRequestID();
		cmd = new AsciiRequest("br.del ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 200:
					throw new WmJMSAdminException(JMSResources.getMessage("10", "2127"));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * Sets the default Broker on the server.
	 */
	public void setDefaultBroker(String name) throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		if (_serverSessionID == 0)
			_serverSessionID = initializeConnection();
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("sv.setdefbr ");
		cmd.append(_serverSessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		// The name is quoted, and an unknown name comes back as code 45, which is reported with
		// that name.
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 45:	// DOESNOTEXIST
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10", "2118", name));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * Gets the default Broker on the server.
	 */
	public String getDefaultBroker() throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		if (_serverSessionID == 0)
			_serverSessionID = initializeConnection();
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("sv.getdefbr ");
		cmd.append(_serverSessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		
		String broker = reply.getReplyString();
		if (broker != null)
		{
			// The string is trimmed before the search, so leading whitespace cannot move the
			// opening brace away from position 0.
			broker = broker.trim();
			int index = broker.indexOf('}');
			// A '}' after the first character means the name is wrapped, so the characters between
			// position 1 and the brace are kept: " {main} " becomes "main". With no '}', the
			// trimmed string is returned unchanged.
			if (index > 0)	
				broker = broker.substring(1, index);
		}
		return broker;
	}
	
	/**
	 * Gets the territory name for the specified Broker.
	 */
	@Override
	public String getTerritory(int sessionID) throws JMSException
	{
		AsciiRequest cmd;
		AsciiReply reply;
		
		// Get the territory
		
		int reqID = nextRequestID();
		// Overrides the parent's territory lookup with the br.getterr command on the given
		// session.
		cmd = new AsciiRequest("br.getterr ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		
		String territory = reply.getReplyString().trim();
		if (territory != null)
		{
			int index = territory.indexOf('}');
			// The same brace unwrapping as getDefaultBroker applies, so "{east}" becomes "east".
			if (index > 0)
				territory = territory.substring(1, index);
		}
		
		// An empty name is reported as a does-not-exist error rather than returned. For example, a
		// reply of "{}" has its brace at 1 and gives substring(1, 1), which is "".
		if (territory == null || territory.length() == 0)
			throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10", "2119"));
			
		return territory;
	}
	
	/**
	 * Gets the names of all Brokers in the territory of the Broker.
	 */
	public String[] getTerritoryBrokers(int sessionID) throws JMSException
	{
		AsciiRequest cmd;
		AsciiReply reply;
		
		// List the territory brokers
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("br.listbr ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 208:	// NOTERRITORYMEMBER
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10", "2119"));
				default:
					handleError(reply.getError());
			}
		}
		
		String replyString = reply.getReplyString();
		// The first space-separated token of the reply is skipped, and parsing resumes at that
		// space, which parseList passes over before reading the entry count. Each territory broker
		// entry carries five values, and the first is kept.
		int index = replyString.indexOf(' ');
		String[] brokers = parseList(replyString.substring(index), 5, 0);
		
		return brokers;
	}
	
	
	/**
	 * Gets the names of all Brokers in the territory of the Broker,
	 * each in the form broker@server.
	 */
	public String[] getTerritoryBrokerFullNames(int sessionID) throws JMSException
	{
		AsciiRequest cmd;
		AsciiReply reply;
		
		// List the territory brokers
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("br.listbr ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 208:	// NOTERRITORYMEMBER
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10", "2119"));
				default:
					handleError(reply.getError());
			}
		}
		
		String replyString = reply.getReplyString();
		int index = replyString.indexOf(' ');
		// Brokers and servers come from the same text with value indexes 0 and 1, so both arrays
		// have the same length and entry i of one pairs with entry i of the other.
		String[] brokers = parseList(replyString.substring(index), 5, 0);
		String[] servers = parseList(replyString.substring(index), 5, 1);
		
		String[] retVal = new String[brokers.length];
		for (int i=0; i<brokers.length; i++) {
			// For example, broker "b1" on server "srv1" gives "b1@srv1".
			retVal[i] = brokers[i] + "@" + servers[i];
		}
		
		return retVal;
	}
	
	
	/**
	 * Removes the Broker from its territory.
	 */
	public void leaveTerritory(int sessionID) throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		// Leave the territory of which the broker is a member
		int reqID = nextRequestID();
		cmd = new AsciiRequest("br.leaveterr ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 208:	// NOTERRITORYMEMBER
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10", "2119"));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * Creates a new territory for the Broker.
	 */
	public void createTerritory(int sessionID, String name) throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		// br.setterr names a new territory for the session's broker; an already-member reply and
		// an invalid-name reply map to admin exceptions.
		cmd = new AsciiRequest("br.setterr ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 200:	// ALREADYMEMBER
					throw new WmJMSAdminAlreadyExistsException(JMSResources.getMessage("10", "2120"));
				case 106:	// INVALIDTERRITORY
					throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2110", name));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * Joins the Broker to the territory of the Broker name@host.
	 */
	public void joinTerritory(int sessionID, String host, String name) throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("br.jointerr ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		// Host and broker name are sent as two separate quoted fields, and on a malformed-name
		// error they are rejoined as name@host for the message.
		cmd.appendANSIQuoted(host);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));

		if (reply.getType() == Reply.REPLY_ERROR)
		{
			int error = reply.getError();

			// the actual error code is carried in the reply string
			if (error == ProtocolError.AWPR_ERROR_JOIN_TERRITORY)
				error = Integer.parseInt(reply.getReplyString());
				
			// After the swap, the switch works on the inner code, so a wrapped 210 is reported as
			// a self-join rather than as the wrapper code.
			switch (error)
			{
				case 209:	// ALREADYMEMBER
				case 200:	// ALREADYMEMBER
					throw new WmJMSAdminAlreadyExistsException(JMSResources.getMessage("10", "2120"));
				// Unreachable and not-connected both report the host the caller gave.
				case 201:	// UNREACHABLE
				case 202:	// NOTCONNECTED
					throw new WmJMSAdminException(JMSResources.getMessage("10", "4009", host));
				case 210:	// JOINSELF
					throw new WmJMSAdminException(JMSResources.getMessage("10", "2123"));
				case 208:	// INVALIDTERRITORYMEMBER
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10", "2119"));
				case 45:	// BROKERDOESNOTEXIST
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10", "2118", name));
				case 44:	// BROKERISMALFORMED
					throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2109", name + "@" + host));
				default:
					handleError(error);
			}
		}
	}
	
	/**
	 * Sets the client type information for the given client ID.
	 */
	public void setInfo(int sessionID, String clientID, String clientType) throws JMSException
	{
		// Client info travels as a serialized message: a "JMS" transport-type message with one
		// ClientType string property, whose transport bytes form the payload.
		WmMessageImpl info = new WmMessageImpl();
		info.setTransportTypeName("JMS");
		info.setStringProperty("ClientType", clientType);
		byte[] infoBytes = info.getTransportData();
		int len = infoBytes.length;
		
		int reqID = nextRequestID();
		AsciiRequest cmd = new AsciiRequest("cl.setinfo ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		// The payload size follows the request ID after a dot, so request 7 with a 48-byte payload
		// is written as "7.48". The bytes themselves are handed to sendWithReply together with the
		// command.
		cmd.append('.');
		cmd.append(len);
		cmd.append(' ');
		cmd.appendANSIQuoted(clientID);
		cmd.append('\n');
		
		AsciiReply reply = (AsciiReply) sendWithReply(cmd, infoBytes, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		
		return;
	}
	
	/**
	 * Sets information for the EventType on the server.
	 * 
	 * @param sessionID the session ID
	 * @param eventType the name of the event type
	 * @param messageType the type of javax.jms.Message that will be delivered
	 * 									to topics of this Event Type.
	 */
	public void setEventTypeInfo(int sessionID, String eventType, String messageType) throws JMSException
	{
		WmMessageImpl info = new WmMessageImpl();
		info.setTransportTypeName("JMS");
		// Uses the same payload scheme as setInfo, with a MessageType property naming the Message
		// type used on this event type.
		info.setStringProperty("MessageType", messageType);
		byte[] infoBytes = info.getTransportData();
		int len = infoBytes.length;
		
		int reqID = nextRequestID();
		AsciiRequest cmd = new AsciiRequest("et.setinfo ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('.');
		cmd.append(len);
		cmd.append(' ');
		// The event type name is trimmed, and null is passed to appendANSIQuoted as it is.
		cmd.appendANSIQuoted(eventType != null ? eventType.trim() : eventType);
		cmd.append(' ');
		// The command repeats the transport type "JMS" and the payload length after the name, so
		// the length appears twice, as in "et.setinfo 12 7.48 <name> JMS 48".
		cmd.append("JMS");
		cmd.append(' ');
		cmd.append(len);
		cmd.append('\n');
		
		AsciiReply reply = (AsciiReply) sendWithReply(cmd, infoBytes, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		
		return;
	}
	
	/**
	 * Creates a queue on the server.
	 * 
	 * @param sessionID the session ID
	 * @param brokerClientID the ID of the client to get stored messages.
	 * @param clientGroup the name of the client group to which the client belongs
	 * @param application the application name
	 * @param sharedState whether to use shared state
	 * @param sharedStateOrdering ordering when shared state is used (ignored otherwise)
	 */
	public void createQueue(
		int sessionID,
		String brokerClientID,
		String clientGroup,
		String application,
		boolean sharedState,
		int sharedStateOrdering,
    	String userDN,
		String issuerDN
	)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cl.new ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(brokerClientID);
		cmd.append(' ');
		cmd.appendANSIQuoted(clientGroup);
		cmd.append(' ');
		cmd.appendANSIQuoted(application);
		cmd.append(' ');
		cmd.appendANSIQuoted(userDN);
		cmd.append(' ');
		cmd.appendANSIQuoted(issuerDN);
		// For a shared queue, ordering 0 adds " -event_order None". Any other ordering value adds
		// nothing and is not checked here, unlike createClient, which rejects values other than 0
		// and 1.
		if (sharedState)
		{
			cmd.append(" -shared_queue");
			if (sharedStateOrdering == 0)
			{
				cmd.append(" -event_order None");
			}
		}
		
		// From protocol version 5 on, a queue always gets volatile acknowledgement, guaranteed
		// storage, an explicit-destroy lifecycle and automatic redelivery counting; below that,
		// none of these flags are sent. _currentVersion is inherited.
		if (_currentVersion >= 5)
		{
			cmd.append(" -ack_volatile");
			cmd.append(" -storage Guaranteed");
			cmd.append(" -lifecycle ExplicitDestroy");
			cmd.append(" -redelivery_count Automatic");
		}
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));

		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				// Unlike createClient, these known codes raise a plain JMSException rather than
				// admin subclasses, so a caller catching WmJMSAdminException does not catch them.
				case 34: // INVALIDNAME
					throw new JMSException(JMSResources.getMessage("10", "2206", brokerClientID));
				case 47: // DOESNOTEXIST
					throw new JMSException(JMSResources.getMessage("10", "2219", clientGroup));
				case 73: // EXISTS
					throw new JMSException(JMSResources.getMessage("10", "2202", brokerClientID));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * Gets the client groups, optionally restricted to those that can
	 * subscribe or publish to the given topics.
	 */
	public String[] getClientGroups(
		int	sessionID,
		String canSub,
		String canPub)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("br.listcg ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		// Each filter is appended only when non-empty, and its topic text follows " -cansub " or "
		// -canpub " as it is, without quoting.
		if (canSub != null && canSub.length() > 0)
		{
			cmd.append(" -cansub ");
			cmd.append(canSub);
		}
		if (canPub != null && canPub.length() > 0)
		{
			cmd.append(" -canpub ");
			cmd.append(canPub);
		}
		cmd.append('\n');
		
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{			
				case 53:	// DOESNOTEXIST
					// The message names canSub whenever it is non-null, even when empty, and
					// otherwise names canPub.
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
									"2200", (canSub != null ? canSub : canPub)));
				default:
					handleError(reply.getError());
			}
		}
		// parseNameList turns the reply string into the returned group names.
		return parseNameList(reply.getReplyString());
	}
	
	/**
	 * Creates a client group, given the name of the new group.
	 */
	public void createClientGroup(int sessionID, String name, int storage)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cg.new ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		// Only storage codes 1 and 3 are accepted, each adding two flags. Any other value throws,
		// with the value in the message, before anything is sent.
		switch (storage)
		{
			case 1:
				cmd.append(" -id");	/*	Informational	*/
				cmd.append(" -v");	/*	Volatile	*/
				break;
			case 3:
				cmd.append(" -ed");	/*	Durable		*/
				cmd.append(" -g");	/*	Guaranteed	*/
				break;
			default:
				throw new WmJMSAdminException(
					JMSResources.getMessage("10",
						"2101",
						String.valueOf(storage)));
		}
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));

		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 79:	// EXISTS
					throw new WmJMSAdminAlreadyExistsException(JMSResources.getMessage("10", "2115", name));
				case 39:	// INVALIDNAME
					throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10", "2111", name));
				default:
					handleError(reply.getError());
			}
		}
	}

	/**
	 * Deletes a client group.
	 */
	public void deleteClientGroup(int sessionID, String name)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cg.del ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 47:	// DOESNOTEXIST
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
								"2219", name));
				// An in-use group is reported as a plain JMSException with the group name, not as
				// an admin subclass.
				case 78: // INUSE
					throw new JMSException(JMSResources.getMessage("10", "2125", name));
				default:
					handleError(reply.getError());
			}
		}
	}

	/**
	 * Returns List canPublish topics for the specified client group.
	 */
	public String[] getClientGroupCanPubList(int sessionID, String name)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cg.getcanpub ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 47:	// DOESNOTEXIST
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10", "2219",
										name));
				default:
					handleError(reply.getError());
			}
		}
		// The allowed topics come back as a name list.
		return parseNameList(reply.getReplyString());
	}
	
	/**
	 * Sets the list of topics the client group is allowed to publish to.
	 */
	public void setClientGroupCanPubList(int sessionID, String name, String[] topics)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cg.setcanpub ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		// Topics go unquoted, one per space-separated field, after the quoted group name. An empty
		// array sends just the name, and a null array fails on topics.length before any send.
		for (int i = 0; i < topics.length; i++)
		{
			cmd.append(' ');
			cmd.appendANSI(topics[i]);
		}
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			// These checks use ProtocolError constants instead of literal codes. For an unknown
			// event type, the reply string supplies the offending topic name for the message.
			if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN_CLIENTGROUP)	// DOESNOTEXIST (client group)
			{
				throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2219", name));
			} else if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN_TYPE) {	// DOESNOTEXIST (event type)
				throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2200", reply.getReplyString()));
			} else {
				handleError(reply.getError());
			}
		}
	}

	/**
	 * Returns List canSubscribe topics for the specified client group.
	 */
	public String[] getClientGroupCanSubList(int sessionID, String name)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cg.getcansub ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN_CLIENTGROUP)	// DOESNOTEXIST
			{
				throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2219", name));
			}
			else
			{
				handleError(reply.getError());
			}
		}
		return parseNameList(reply.getReplyString());
	}

	/**
	 * Sets the list of topics the client group is allowed to subscribe to.
	 */
	public void setClientGroupCanSubList(int sessionID, String name, String[] topics)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cg.setcansub ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		// Topic encoding and its empty and null cases match setClientGroupCanPubList.
		for (int i = 0; i < topics.length; i++)
		{
			cmd.append(' ');
			cmd.appendANSI(topics[i]);
		}
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN_CLIENTGROUP)	// DOESNOTEXIST (client group)
				throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
									"2219", name));
			else if (reply.getError() == ProtocolError.AWPR_ERROR_UNKNOWN_TYPE) {	// DOESNOTEXIST (event type)
				throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2200", reply.getReplyString()));
			} else {
				handleError(reply.getError());
			}
		}
	}

	/**
	 * Gets the IDs of clients, optionally restricted to a client group and
	 * to clients subscribed to an event type.
	 */
	public String[] getClientIDs(
		int sessionID,
		String clientGroup,
		String eventType)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("br.listcl ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		// Group and event type are independent optional filters, and the event type is tagged with
		// " #sub ". A call with only an event type therefore sends "br.listcl 12 7 #sub <type>".
		if (clientGroup != null)
		{
			cmd.append(' ');
			cmd.appendANSIQuoted(clientGroup);
		}
		if (eventType != null)
		{
			cmd.append(" #sub ");
			cmd.appendANSIQuoted(eventType);
		}
		cmd.append('\n');
		
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				// The code shows which filter was unknown, so the message names either the group
				// or the event type.
				case 47:	// DOESNOTEXIST (group)
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2219", clientGroup));
				case 53:	// DOESNOTEXIST (topic)
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2200", eventType));
				default:
					handleError(reply.getError());
			}
		}
		return parseNameList(reply.getReplyString());
	}
	
	/**
	 * Creates a client in the client group.
	 */
	public void createClient(
		int sessionID,
		String clientName,
		String clientGroup,
		String application,
    	String userDN,
		String issuerDN,
		boolean sharedState,
		int sharedStateOrdering,
		boolean ackVolatile,
		boolean redeliveryCount,
		int lifecycle,
		int storage,
		boolean priority)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cl.new ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(clientName);
		cmd.append(' ');
		cmd.appendANSIQuoted(clientGroup);
		cmd.append(' ');
		cmd.appendANSIQuoted(application);
		cmd.append(' ');
		cmd.appendANSIQuoted(userDN);
		cmd.append(' ');
		cmd.appendANSIQuoted(issuerDN);
		// Ordering is checked only for shared-state clients: 0 adds " -event_order None", 1 adds
		// nothing, and any other value throws before sending.
		if (sharedState == true)
		{
			cmd.append(" -shared_queue");
			if (sharedStateOrdering == 0)
			{
				cmd.append(" -event_order None");
			}
			else if (sharedStateOrdering != 1)
			{
				throw new WmJMSAdminException(
					JMSResources.getMessage("10",
						"2100",
						String.valueOf(sharedStateOrdering)));
			}
		}
		
		// Priority, acknowledgement, lifecycle and storage options exist only from protocol
		// version 5; below that, they are neither sent nor checked.
		if (_currentVersion >= 5)
		{
			if (priority == true) {
				cmd.append(" -priority");
			}
			if (ackVolatile == true) {
				cmd.append(" -ack_volatile");
			}
			
			// Lifecycle 1 selects destroy-on-disconnect and 2 explicit destroy, and any other
			// value throws before sending.
			if (lifecycle == 1)
			{
				cmd.append(" -lifecycle DestroyOnDisconnect");
			}
			else if (lifecycle == 2)
			{
				cmd.append(" -lifecycle ExplicitDestroy");
			}
			else
			{
				throw new WmJMSAdminException(
					JMSResources.getMessage("10",
						"2102",
						String.valueOf(lifecycle)));
			}
			// Storage uses the same codes as createClientGroup and createEventDefinition: 3 for
			// guaranteed and 1 for volatile.
			if (storage == 3)
			{
				cmd.append(" -storage Guaranteed");
			}
			else if (storage == 1)
			{
				cmd.append(" -storage Volatile");
			}
			else
			{
				throw new WmJMSAdminException(
					JMSResources.getMessage("10",
						"2101",
						String.valueOf(storage)));
			}
		}
		
		// Redelivery counting is sent at any protocol version, unlike the options above.
		if (redeliveryCount == true) {
			cmd.append(" -redelivery_count Automatic");
		}
		
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				// Invalid-name codes 39 and 34 tell the group apart from the client, so each
				// message names the right one.
				case 73:	// EXISTS
					throw new WmJMSAdminAlreadyExistsException(JMSResources.getMessage("10",
										"2113", clientName));
				case 39:	// INVALIDNAME (group id)
					throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10",
										"2111", clientGroup));
				case 34:	// INVALIDNAME (client id)
					throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10",
										"2112", clientName));
				case 47:	// DOESNOTEXIST
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2219", clientGroup));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * Deletes the specified client.
	 */
	public void destroyClient(int sessionID, String name)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cl.del ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 46:	// DOESNOTEXIST (client)
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2114", name));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * Subscribes the client to the given event type with the given filter
	 * expression.
	 */
	public void subscribeClient(int sessionID, String clientName, String eventType, String filter) throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cl.newsubs ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(clientName);
		cmd.append(' ');
		cmd.append(0);
		cmd.append(' ');
		cmd.appendANSIQuoted(eventType);
		cmd.append(' ');
		cmd.appendANSIQuoted(filter);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			String errinfo;
			
			switch (reply.getError())
			{
				// The keyword that parseQuotedStringFromString reads from the reply at position 4
				// picks the outcome. Because "subexist" falls through to the break, subscribing
				// twice returns normally.
				case 42:	// details are given in the reply string
					errinfo = parseQuotedStringFromString(reply.getReplyString(), 4);
					if (errinfo.equals("subexist"))		// SUBEXIST
					{
						// Already subscribed
						// break out of the switch
					}
					else if (errinfo.equals("etunknown"))	// ETUNKNOWN
					{
						throw new WmJMSAdminException(JMSResources.getMessage("10",
											"2200", eventType));
					}
					else if (errinfo.equals("noperm"))	// NOPERM
					{
						throw new WmJMSAdminSecurityException(JMSResources.getMessage("10",
											"5000", eventType));
					}
					else if(errinfo.equals("badfilter"))
					{
						throw new WmJMSAdminException(JMSResources.getMessage("10",
											"2121", filter));
					}
					else
					{
						// Just pop out the general message
						handleError(reply.getError());
					}
					// Reached after subexist, or after handleError returns for an unrecognised
					// keyword; both leave the method without an exception from here.
					break;
				case 46:	// DOESNOTEXIST (client)
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2114", clientName));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * Clears the client's queue.
	 */
	public void clearClientQueue(int sessionID, String name)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		// An unknown client is the only error with its own message; other codes go to handleError.
		cmd = new AsciiRequest("cl.clearq ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 46:	// DOESNOTEXIST (client)
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2114", name));
				default:
					handleError(reply.getError());
			}
		}
	}

	/**
	 * Closes the client.
	 */
	public void closeClient(int sessionID, String name)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		// Same shape as clearClientQueue, using cl.close.
		cmd = new AsciiRequest("cl.close ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 46:	// DOESNOTEXIST (client)
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2114", name));
				default:
					handleError(reply.getError());
			}
		}
	}

	/**
	 * Creates a new event type.
	 * 
	 * @param	name
	 * 			Name of the event type.
	 * @param	description
	 * 			A user-friendly description of the Event Type.
	 * @param	storage
	 * 			Whether the event type should be volatile or guaranteed (persistent).
	 * @param	ttl
	 * 			TTL value in seconds; must not be negative.
	 * @param	validation
	 * 			Defines if the EventType should be Open or Closed.  Or if Validation
	 * 			of Objects published on the EventType should be permitted.
	 */
	public void createEventDefinition(
		int sessionID,
		String name,
		String description,
		int storage,
		int ttl,
		int validation
	)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		// TTL is checked before a request ID is taken or any text is built, so a negative value
		// never reaches the server; zero is allowed.
		if (ttl < 0)
			throw new WmJMSAdminException(
				JMSResources.getMessage("10",
					"2104",
					String.valueOf(ttl)));
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("et.setdef ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name != null ? name.trim() : name);
		
		// Storage 3 sends " -g" and 1 sends " -v", and the validity letter below is appended
		// straight onto that flag. Storage 3 with validation 2 gives "-gO", with validation 3
		// gives "-gN", and validation 1 adds nothing. Other storage or validation values throw
		// before sending.
		switch (storage)
		{
			case 3:
				cmd.append(" -g");
				break;
			case 1:
				cmd.append(" -v");
				break;
			default:
				throw new WmJMSAdminException(
					JMSResources.getMessage("10",
						"2101",
						String.valueOf(storage)));
		}
		
		// validity character
		
		if (validation == 2)
			cmd.append('O');
		else if (validation == 3)
			cmd.append('N');
		else if (validation != 1)
			throw new WmJMSAdminException(
				JMSResources.getMessage("10",
					"2103",
					String.valueOf(validation)));
		
		cmd.append(' ');
		cmd.append(ttl);
		// default message infoset for the event type
		cmd.append(' ');
		// The name is trimmed here too. For example, " Orders " with storage 1, TTL 60 and
		// validation 3 yields "et.setdef 12 7 <quoted Orders> -vN 60 {E~Orders{0\}~} " followed by
		// the quoted description.
		cmd.append("{E~");
		cmd.appendANSI(name != null ? name.trim() : name);
		cmd.append("{0\\}~} ");
		
		cmd.appendANSIQuoted(description);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 104:	// EXISTS
					throw new WmJMSAdminAlreadyExistsException(JMSResources.getMessage("10",
										"2116", name));
				case 43:	// INVALIDNAME
					throw new WmJMSAdminInvalidNameException(JMSResources.getMessage("10",
										"2108", name));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * Deletes an existing Event Type.
	 * 
	 * @param	name
	 * 			Name of the event type.
	 */
	public void deleteEventDefinition(int sessionID, String name)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("et.del ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name != null ? name.trim() : name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
			
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				// An in-use type raises WmJMSAdminDependsException, kept apart from the
				// does-not-exist case.
				case 76:	// INUSE
					throw new WmJMSAdminDependsException(JMSResources.getMessage("10",
								"2126", name));
				case 53:	// DOESNOTEXIST
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
								"2200", name));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	/**
	 * List Event Types in a given Event Scope.
	 * 
	 * @param	scope
	 * 			The event scope, or null for all event types.
	 * @return	The names of the event types.
	 */
	public String[] getEventTypes(int sessionID, String scope)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		if (scope != null)
		{
			/*
			 * Strip a trailing scope delimiter.
			 */
			scope = scope.trim();
			// Only one trailing "::" is removed: "  Sales::  " becomes "Sales", while "A::::"
			// becomes "A::".
			if (scope.trim().endsWith("::"))
			{
				scope = scope.substring(0,
					(scope.length() - 2));
			}
		}
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("etnames ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		// With a null scope no scope field is sent, which per the javadoc lists all event types.
		if (scope != null)
		{
			cmd.append(' ');
			cmd.appendANSIQuoted(scope);
		}
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));

		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 108:
					// The message shows the scope after trimming and stripping, not as passed in.
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
								"2200", scope));
				default:
					handleError(reply.getError());
			}
		}
		return parseNameList(reply.getReplyString());
	}

	/**
	 * Get the event type's message infoset
	 * 
	 * @param	topic
	 * 			The name of the event type.
	 * @param	infosetName
	 * 			The name of the infoset.
	 */
	public WmMessageImpl getEventTypeInfoset(
		int sessionID,
		String topic,
		String infosetName
	)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("etinfo ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(topic != null ? topic.trim() : topic);
		cmd.append(' ');
		cmd.appendANSIQuoted(
			infosetName != null ? infosetName.trim() : infosetName);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		// The infoset stays null unless the reply is an event reply.
		WmMessageImpl infoset = null;
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
			
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			// Code 49 raises a JMSException that uses "2227" both as its message key and as its
			// JMS error code, naming the requested infoset.
			if (49 == reply.getError())
				throw new JMSException(	JMSResources.getMessage(
											"10",
											"2227",
											infosetName),
										"2227");
			handleError(reply.getError());
		}
		else if (reply.getType() == Reply.REPLY_EVENT)
		{
			// Any reply type other than error or event returns null.
			infoset = reply.getMessage();
		}
		return infoset;
	}
	
	/**
	 * Check to see if the specified event type already exists.
	 */
	public boolean eventDefinitionExists(int sessionID, String name)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("br.etdefs ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name != null ? name.trim() : name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			// Existence is decided by the error code alone: 53 gives false, any non-error reply
			// gives true, and the reply content is not read.
			switch (reply.getError())
			{
				case 53:	// DOESNOTEXIST
					return false;
				default:
					handleError(reply.getError());
			}
		}
		return true;
	}

	/**
	 * Check to see if the specified Client already exists.
	 */
	public boolean queueExists(int sessionID, String name)
	throws JMSException
	{
		// Queues are clients here, so the check is the same cl.stats request.
		return clientExists(sessionID, name);
	}
	
	/**
	 * Check to see if the specified Client already exists.  Equivalent in behavior
	 * to {@link #queueExists(int, String)}.
	 */
	public boolean clientExists(int sessionID, String name)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cl.stats ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			// Code 46 gives false, and a successful stats reply gives true without the statistics
			// being read.
			switch (reply.getError())
			{
				case 46:	// DOESNOTEXIST
					return false;
				default:
					handleError(reply.getError());
			}
		}
		return true;
	}

	
	/**
	 * Gets information for the client.
	 */
	public WmMessageImpl getClientInfoset(int sessionID, String clientName)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cl.getinfo ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(clientName != null ? clientName.trim() : clientName);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		WmMessageImpl infoset = null;
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
			
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			// Same handling as getEventTypeInfoset, except that the 2227 message gets an empty
			// argument.
			if (49 == reply.getError())
				throw new JMSException(JMSResources.getMessage("10", "2227", ""),
										"2227");
			handleError(reply.getError());
		}
		else if (reply.getType() == Reply.REPLY_EVENT)
		{
			infoset = reply.getMessage();
		}
		return infoset;
	}

	/**
	 * Lists the named client's subscriptions with cl.subs. Each entry in the counted reply carries
	 * three values and the second is returned, so "1 {c} {T} {f}" yields {"T"}.
	 */
	public String[] getClientSubscriptions(int sessionID, String name)
	throws JMSException
	{
		AsciiReply reply;
		AsciiRequest cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("cl.subs ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.appendANSIQuoted(name);
		cmd.append('\n');
		
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 46:	// DOESNOTEXIST
					throw new WmJMSAdminDoesNotExistException(JMSResources.getMessage("10",
										"2114", name));
				default:
					handleError(reply.getError());
			}
		}
		return parseList(reply.getReplyString(), 3, 1);
	}
	
	/**
	 * The mode is sent as a bare integer, with RECOVER_RESTRICTED and RECOVER_GLOBAL as the
	 * declared values, and a code-44 reply is reported with the rejected mode.
	 */
	public void setRecoverMode(int sessionID, int mode)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest	cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("tx.setglobalrecover ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.append(mode);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 44: // BADARGUMENT
					throw new WmJMSAdminException(
						JMSResources.getMessage("10",
							"2105",
							String.valueOf(mode)));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	public int getRecoverMode(int sessionID)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest	cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("tx.getglobalrecover ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		
		try
		{
			// Integer.parseInt takes the whole reply string without trimming. Surrounding
			// whitespace, other text or a null string therefore ends in the 4004 JMSException
			// rather than a NumberFormatException.
			return Integer.parseInt(reply.getReplyString());
		}
		catch (NumberFormatException ex)
		{
			throw new JMSException(JMSResources.getMessage("10",
				"4004"));
		}
	}
	
	/**
	 * The action is sent as an integer; TRANSACTION_COMMIT and TRANSACTION_ROLLBACK are the
	 * documented values.
	 */
	public void setPrepareTimeoutAction(int sessionID, int action)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest	cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("tx.setdefaultpostaction ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.append(action);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 44: // BADARGUMENT
					throw new WmJMSAdminException(
						JMSResources.getMessage("10",
							"2106",
							String.valueOf(action)));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	public int getPrepareTimeoutAction(int sessionID)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest	cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("tx.getdefaultpostaction ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		
		try
		{
			// Parsed like getRecoverMode, so only a bare integer string is accepted.
			return Integer.parseInt(reply.getReplyString());
		}
		catch (NumberFormatException ex)
		{
			throw new JMSException(JMSResources.getMessage("10",
				"4004"));
		}
	}
	
	/**
	 * Seconds go to tx.setdefaultposttimeout without a local check, and a code-44 reply reports
	 * the value with key 2107.
	 */
	public void setPrepareTimeout(int sessionID, int seconds)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest	cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("tx.setdefaultposttimeout ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.append(seconds);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 44: // BADARGUMENT
					throw new WmJMSAdminException(
						JMSResources.getMessage("10",
							"2107",
							String.valueOf(seconds)));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	public int getPrepareTimeout(int sessionID)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest	cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("tx.getdefaultposttimeout ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		
		try
		{
			return Integer.parseInt(reply.getReplyString());
		}
		catch (NumberFormatException ex)
		{
			throw new JMSException(JMSResources.getMessage("10",
				"4004"));
		}
	}	
	
	/**
	 * Counterpart on tx.setdefaultpretimeout, sharing message key 2107 with setPrepareTimeout.
	 */
	public void setTransactionTimeout(int sessionID, int seconds)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest	cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("tx.setdefaultpretimeout ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(' ');
		cmd.append(seconds);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
		{
			switch (reply.getError())
			{
				case 44: // BADARGUMENT
					throw new WmJMSAdminException(
						JMSResources.getMessage("10",
							"2107",
							String.valueOf(seconds)));
				default:
					handleError(reply.getError());
			}
		}
	}
	
	public int getTransactionTimeout(int sessionID)
		throws JMSException
	{
		AsciiReply reply;
		AsciiRequest	cmd;
		
		int reqID = nextRequestID();
		cmd = new AsciiRequest("tx.getdefaultpretimeout ");
		cmd.append(sessionID);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append('\n');
		reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
		
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		
		try
		{
			// Parsed like getRecoverMode, so only a bare integer string is accepted.
			return Integer.parseInt(reply.getReplyString());
		}
		catch (NumberFormatException ex)
		{
			throw new JMSException(JMSResources.getMessage("10",
				"4004"));
		}
	}		
	
	/**
	 * Opens a server session and returns its ID without storing it; server-wide callers such as
	 * getVersion save the ID in _serverSessionID.
	 */
	public int initializeConnection() throws JMSException
	{
		// The administrative session ID.
		int sessionID = 0;
		
		int reqID = nextRequestID();
		AsciiRequest cmd = new AsciiRequest("init ");
		// The protocol version string is picked from the inherited SUPPORTED_VERSIONS table by
		// _currentVersion, the same value createQueue and createClient test against 5.
		cmd.append(SUPPORTED_VERSIONS[_currentVersion]);
		cmd.append(' ');
		cmd.append(reqID);
		cmd.append(" /");
    	
		// The locale comes from the JVM default through getPosixFromLocale; the full line reads
		// "init <version> <reqID> / -locale <locale> 0\n".
		cmd.append(" -locale ");
		cmd.append(getPosixFromLocale(Locale.getDefault()));    	
		
		cmd.append(" 0\n");
		AsciiReply reply = (AsciiReply) sendWithReply(cmd, reqID);
		if (reply == null)
			throw new JMSException(JMSResources.getMessage("10", "4001", _url));
			
		// Zero is returned unless a non-error reply supplies the session ID.
		if (reply.getType() == Reply.REPLY_ERROR)
			handleError(reply.getError());
		else
			sessionID = reply.getSessionID();
		
		return sessionID;
	}

	
	/*	The following is helper function for parsing list results	*/
	static String[] parseList(String str, int numVals, int returnVal) throws JMSException
	{
		// The list starts with the number of entries, followed by
		// numVals values per entry; only value returnVal of each entry is kept.
		int index = 0;
		int len = str.length();
		char	c;
		int count = 0;
		
		// This loop skips leading whitespace and reads the count up to the next space. If the
		// count is the last token, indexOf gives -1, substring throws and the catch reports 4004.
		// An empty or all-blank string leaves count at 0 and yields an empty array.
		for (;index < len; index++)
		{
			c = str.charAt(index);
			if (Character.isWhitespace(c))
				continue;
			int end = str.indexOf(' ', index);
			try {
				count = Integer.parseInt(str.substring(index, end));
			} catch (RuntimeException ex) {
				throw new JMSException(JMSResources.getMessage("10", "4004"));
			}
			index = end;
			break;
		}
		
		// Slots for entries missing from the text stay null.
		String[] result = new String[count];
		String val = null;
		
		// i is the entry being filled, and j is the position of the current value within that
		// entry.
		int i = 0;
		int j = 0;
		// The loop stops after count entries even if more text follows, so trailing values are
		// ignored.
		while (index < len && i < count)
		{
			val = null;
			c = str.charAt(index);
			// Braced values may hold spaces and end at the next '}'. index is left on the brace,
			// and the shared index++ steps past it.
			if (c == '{')
			{
				int end = str.indexOf('}', index);
				val = str.substring(index + 1, end);
				index = end;
				if (j++ == returnVal)
					result[i] = val;
			}
			else if (!Character.isWhitespace(c))
			{
				int	end = str.indexOf(' ', index);
				if (end == -1)
					val = str.substring(index);
				else
					val = str.substring(index, end);
				// A bare token at the end of the string sets index to len, which ends the loop.
				index = (end == -1) ? len : end;
				if (j++ == returnVal)
					result[i] = val;
			}
			index++;
			// After numVals values the entry is complete, so j resets and the next entry starts;
			// with numVals 5 and returnVal 1, the second of every five values is kept.
			if (j == numVals)
			{
				j = 0;
				i++;
			}
		}
		return result;
	}
}
