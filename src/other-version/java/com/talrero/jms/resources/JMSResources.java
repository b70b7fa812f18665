/*
 * Maps string error keys to English message templates used across a messaging client, its admin
 * layer and its connection layer. Each public constant is a key whose value is a numeric string,
 * and the keys are grouped by range: 1000s cover message, selector and session errors, 2000s admin
 * and destination errors, 4000s connection, reconnect and transaction errors, 5000s permission and
 * SSL errors, and 6000s event marshalling errors. The private table pairs each key with its
 * template, and getContents is the only way the table leaves the class. Callers pass a constant
 * instead of literal text, so the wording lives in one place.
 */
package com.talrero.jms.resources;

/**
 * The class holds data only and adds no lookup or formatting logic of its own. Resolving keys,
 * handling locales and filling placeholders are all outside what this class defines, in
 * ResourceManager or its callers.
 */
public class JMSResources extends ResourceManager {
  /**
   * Key "10" maps to the bare word "JMS", not to an error sentence. Its value is two digits, so it
   * cannot collide with any four-digit error key below.
   */
  public static final String JMS = "10";

  //------- JMS Exceptions --------
  // Trying to set a property on a read-only message
  public static final String MESSAGE_IS_READ_ONLY = "1000";
  /**
   * The read-only and write-only templates have no placeholders, so they read the same no matter
   * which message object triggered them.
   */
  public static final String MESSAGE_IS_WRITE_ONLY = "1001";
  /**
   * The template takes two arguments, the property name and then the target type. With "count" and
   * "int" it reads: Unable to convert property "count" to int.
   */
  public static final String MESSAGE_PROPERTY_CONVERSION = "1002";
  /**
   * Takes one argument, the rejected property name, which the template shows in double quotes.
   */
  public static final String MESSAGE_WM_PROPERTY_INVALID = "1003";
  /**
   * Takes one argument, the envelope field that was given null. The text states that null is
   * rejected for that field.
   */
  public static final String MESSAGE_NULL_ENVELOPE_FIELD = "1004";
  public static final String MESSAGE_INVALID_OBJECT_TYPE = "1005";
  public static final String MESSAGE_IS_NULL = "1006";
  /**
   * These three keys describe failures while reading a serialized message.
   * MESSAGE_VERSION_MISMATCH takes the expected version as {0} and the received version as {1}, so
   * with 2 and 1 it reads: Incorrect message version. Expected 2, received 1.
   */
  public static final String MESSAGE_MISSING_VERSION = "1007";
  public static final String MESSAGE_VERSION_MISMATCH = "1008";
  public static final String MESSAGE_MISSING_DATA = "1009";

  /**
   * The null-name and empty-name cases have separate keys and separate texts, so a caller must
   * pick the one that matches the input it saw.
   */
  public static final String MESSAGE_NULL_PROPERTY_NAME = "1010";
  public static final String MESSAGE_EMPTY_STRING_PROPERTY_NAME = "1011";
  /**
   * The template puts {1} before {0}. Argument 0 is still the property name and argument 1 is a
   * leading word, so with "color" and "String" it reads: String property "color" was not found in
   * the message.
   */
  public static final String MESSAGE_PROPERTY_NOT_FOUND = "1012";
  public static final String MESSAGE_CANT_SET_DELIVERY_COUNT = "1013";
  /**
   * The template spells out the only two accepted values, 1 and 2, beside their constant names.
   * The text itself checks nothing.
   */
  public static final String MESSAGE_INVALID_DELIVERY_MODE = "1014";
  /**
   * Keys 1015 to 1018 each describe one property-name rule: no "JMS" prefix, a Java identifier
   * start character first, only Java identifier part characters after it, and no keyword. Each
   * takes the rejected name as {0}.
   */
  public static final String MESSAGE_PROPERTY_NAME_STARTS_WITH_JMS = "1015";
  public static final String MESSAGE_PROPERTY_NAME_INVALID_START_CHAR = "1016";
  public static final String MESSAGE_PROPERTY_NAME_INVALID_CHAR = "1017";
  public static final String MESSAGE_PROPERTY_NAME_IS_KEYWORD = "1018";
  /**
   * Keys 1019 to 1021 take the field name as {0}. The unknown-field and access-failure texts also
   * take the field type as {1}.
   */
  public static final String MESSAGE_READ_ONLY_ENVELOPE_FIELD = "1019";
  public static final String MESSAGE_UNKNOWN_ENVELOPE_FIELD = "1020";
  public static final String MESSAGE_ENVELOPE_FIELD = "1021";
  /**
   * Takes three arguments: the field name, the field's type, and the type of the value that was
   * offered. The declaration wraps onto the next line only because of its length.
   */
  public static final String MESSAGE_INCORRECT_TYPE_FOR_ENVELOPE_FIELD =
    "1022";
  public static final String MESSAGE_INVALID_TYPE_CONVERSION = "1023";
  
  /**
   * Bytes-message keys start at 1050, so no constant here uses 1024 through 1049. Each null-value
   * key names its method inside the text and takes no arguments.
   */
  public static final String BYTES_MESSAGE_WRITE_UTF_NULL_VALUE = "1050";
  public static final String BYTES_MESSAGE_WRITE_BYTES_NULL_VALUE = "1051";
  public static final String BYTES_MESSAGE_WRITE_OBJECT_NULL_VALUE = "1052";
  /**
   * Takes one argument, the class name of the rejected object, shown in double quotes.
   */
  public static final String BYTES_MESSAGE_WRITE_OBJECT_UNSUPPORTED_TYPE =
    "1053";
  public static final String BYTES_MESSAGE_EOF = "1054";
  /**
   * {0} receives the text of the IOException, shown in double quotes.
   */
  public static final String BYTES_MESSAGE_IOEXCEPTION = "1055";

  /**
   * MAP_MESSAGE_FIELD_CONVERSION follows the same argument order as MESSAGE_PROPERTY_CONVERSION:
   * field name first, target type second.
   */
  public static final String MAP_MESSAGE_FIELD_CONVERSION = "1060";
  public static final String MAP_MESSAGE_FIELD_INVALID_OBJECT_TYPE = "1061";
  /**
   * Null and empty field names again have separate keys, matching the split used for property
   * names at 1010 and 1011.
   */
  public static final String MAP_MESSAGE_NULL_FIELD_NAME = "1062";
  public static final String MAP_MESSAGE_EMPTY_STRING_FIELD_NAME = "1063";
  /**
   * Takes only the field name. The offset and length that failed the check do not appear in the
   * text.
   */
  public static final String MAP_MESSAGE_FIELD_OFFSET_EXCEEDS_LENGTH = "1064";

  /**
   * Both object-message keys take the underlying exception's description as {0} and show it in
   * double quotes.
   */
  public static final String OBJECT_MESSAGE_SET_EXCEPTION = "1070";
  public static final String OBJECT_MESSAGE_GET_EXCEPTION = "1071";

  /**
   * Stream keys identify a field by its position, passed as {0}, rather than by name. With 3 and
   * "long" the conversion text reads: Unable to convert Stream Message field at position 3 to
   * long.
   */
  public static final String STREAM_MESSAGE_FIELD_CONVERSION = "1080";
  public static final String STREAM_MESSAGE_FIELD_INVALID_OBJECT_TYPE = "1081";
  /**
   * Takes no arguments. The text reports that a read started while part of a bytes field was still
   * unread.
   */
  public static final String STREAM_MESSAGE_READ_WHILE_BYTES_REMAIN = "1082";
  public static final String STREAM_MESSAGE_EOF = "1083";

  /**
   * Selector keys run from 1100 to 1106. Most take one argument, the offending fragment, but
   * SELECTOR_INVALID_LIKE_ESCAPE takes none.
   */
  public static final String SELECTOR_SYNTAX_ERROR = "1100";
  public static final String SELECTOR_PROPERTY_UNKNOWN_WEBM = "1101";
  public static final String SELECTOR_PROPERTY_INVALID = "1102";
  public static final String SELECTOR_OPERATOR_UNKNOWN = "1103";
  /**
   * The template wraps {0} in angle brackets and states that the escape must be a single
   * character. With "ab" it reads: ... invalid ESCAPE character: <ab>. Must be a single character.
   */
  public static final String SELECTOR_INVALID_ESCAPE_CHAR = "1104";
  public static final String SELECTOR_INVALID_LIKE_ESCAPE = "1105";
  /**
   * The template lists the only two accepted words, PERSISTENT and NON_PERSISTENT, in single
   * quotes after the rejected value.
   */
  public static final String SELECTOR_INVALID_DELIVERY_MODE_VALUE = "1106";

  /**
   * The text of TRANSACTION_IN_PROGRESS is about calling commit or rollback on an XASession, which
   * the name does not say. Choose a key by its text, not its name.
   */
  public static final String TRANSACTION_IN_PROGRESS = "1200";
  public static final String SUBSCRIPTION_NAME_NULL = "1201";
  public static final String CLIENT_ID_NOT_SET = "1202";
  public static final String CLIENT_ID_ALREADY_SET = "1203";
  public static final String CONNECTION_CLOSED = "1204";
  public static final String SESSION_CLOSED = "1205";
  /**
   * SESSION_NOT_TRANSACTED and SESSION_TRANSACTED state opposite conditions and take no arguments,
   * so a caller must pick the one that describes the session's actual state.
   */
  public static final String SESSION_NOT_TRANSACTED = "1206";
  public static final String SESSION_TRANSACTED = "1207";
  /**
   * Takes the name of the method that was refused as {0}.
   */
  public static final String SESSION_ILLEGAL_ASYNC_METHOD = "1208";
  public static final String SESSION_CONFLICT = "1209";
  public static final String MESSAGE_PRODUCER_CLOSED = "1210";
  public static final String MESSAGE_CONSUMER_CLOSED = "1211";
  public static final String MESSAGE_CONSUMER_IS_ASYNC = "1212";
  public static final String QUEUE_BROWSER_CLOSED = "1213";
  /**
   * Takes the refused method's name as {0}, placed after a colon without quotes.
   */
  public static final String METHOD_NOT_VALID_IN_DOMAIN = "1214";
  /**
   * Keys 1215 to 1217 each take the temporary destination's name as {0}, in double quotes.
   */
  public static final String TEMPORARY_DESTINATION_DELETED = "1215";
  public static final String TEMPORARY_DESTINATION_INVALID = "1216";
  public static final String TEMPORARY_DESTINATION_IN_USE = "1217";
  public static final String SESSION_HAS_NO_MESSAGE_LISTENER = "1218";
  public static final String INVALID_ACKNOWLEDGE_MODE = "1219";
  public static final String INVALID_DELIVERY_MODE = "1220";
  /**
   * The template states the accepted range, 0 through 9, after the rejected value. With 12 it
   * reads: Invalid priority: 12. Must be between 0 and 9.
   */
  public static final String INVALID_PRIORITY_VALUE = "1221";
  public static final String DESTINATION_IS_READ_ONLY = "1222";
  public static final String CONNECTION_FACTORY_IS_READ_ONLY = "1223";
  /**
   * Despite its name, the text reports that a transaction was rolled back because the connection
   * was lost.
   */
  public static final String SESSION_RECONNECT_COMMIT = "1224";
  public static final String MESSAGE_LISTENER_EXCEPTION = "1225";
  /**
   * This is the last key in the 1200 block. Its text is about setting the client ID, not about the
   * connection in general.
   */
  public static final String CONNECTION_ALREADY_IN_USE = "1226";
  //-------- JMSAdmin Exceptions --------

  public static final String CLIENT_ID_NULL = "2000";
  /**
   * Client ID keys from 2001 up take the ID as {0}. CLIENT_ID_NULL takes no argument.
   */
  public static final String CLIENT_ID_INVALID = "2001";
  public static final String CLIENT_ID_CONTENTION = "2002";
  public static final String CLIENT_ID_NO_SHARING = "2003";
  public static final String CLIENT_ID_UNKNOWN = "2004";
  /**
   * Takes three arguments: the client ID, a setting name and the value that setting already has.
   * With "c1", "mode" and "2" it reads: Client ID "c1" already exists with mode=2.
   */
  public static final String CLIENT_ID_VALUE_CONFLICT = "2005";
  /**
   * The admin validation keys jump to 2100, and each of 2100 through 2107 takes the rejected value
   * as {0}.
   */
  public static final String INVALID_SHARED_STATE_ORDERING = "2100";
  public static final String INVALID_STORAGE_VALUE = "2101";
  public static final String INVALID_LIFECYCLE_VALUE = "2102";
  public static final String INVALID_VALIDATION_VALUE = "2103";
  /**
   * The text treats zero as the value that turns TTL off, and asks for a value greater than zero
   * otherwise.
   */
  public static final String INVALID_TTL_VALUE = "2104";
  /**
   * The text names the only two accepted values, 0 for restricted and 1 for global.
   * INVALID_TIMEOUT_ACTION below does the same with 1 for commit and 2 for rollback.
   */
  public static final String INVALID_RECOVER_MODE = "2105";
  public static final String INVALID_TIMEOUT_ACTION = "2106";
  public static final String INVALID_TIMEOUT = "2107";
  /**
   * Keys 2108 to 2112 take the rejected name as {0}. Every one except the event type key shows it
   * in double quotes.
   */
  public static final String INVALID_EVENT_TYPE_NAME = "2108";
  public static final String INVALID_BROKER_NAME = "2109";
  public static final String INVALID_TERRITORY_NAME = "2110";
  public static final String INVALID_CLIENT_GROUP_NAME = "2111";
  public static final String INVALID_CLIENT_NAME = "2112";
  public static final String CLIENT_EXISTS = "2113";
  public static final String CLIENT_DOES_NOT_EXIST = "2114";
  public static final String CLIENT_GROUP_ALREADY_EXISTS = "2115";
  public static final String EVENT_TYPE_ALREADY_EXISTS = "2116";
  public static final String BROKER_ALREADY_EXISTS = "2117";
  /**
   * BROKER_NOT_IN_TERRITORY and BROKER_ALREADY_IN_TERRITORY take no arguments, so their texts do
   * not name the Broker involved.
   */
  public static final String BROKER_DOES_NOT_EXIST = "2118";
  public static final String BROKER_NOT_IN_TERRITORY = "2119";
  public static final String BROKER_ALREADY_IN_TERRITORY = "2120";
  /**
   * {0} is the filter text that failed to parse, shown in double quotes.
   */
  public static final String BAD_SUBSCRIPTION_FILTER = "2121";
  public static final String ADMIN_CLOSED = "2122";
  public static final String TERRITORY_CONFLICT = "2123";
  /**
   * Takes no arguments. The text refers to the current Broker without naming it.
   */
  public static final String PURGE_SELF = "2124";
  /**
   * Both dependency keys take the blocking object's name as {0}, and their texts tell the user
   * what has to be removed first.
   */
  public static final String CLIENT_GROUP_DEPENDS = "2125";
  public static final String EVENT_TYPE_DEPENDS = "2126";
  public static final String BROKER_DESTROY_IN_TERRITORY = "2127";

  //-------- Broker Interface Exceptions --------

  public static final String EVENT_TYPE_UNKNOWN = "2200";

  /**
   * Queue keys run from 2201 to 2206, one per failure kind, and each takes the queue name as {0}.
   */
  public static final String QUEUE_UNKNOWN = "2201";
  public static final String QUEUE_EXISTS = "2202";
  public static final String QUEUE_CONTENTION = "2203";
  public static final String QUEUE_NO_SHARE = "2204";
  /**
   * Takes the same three arguments as CLIENT_ID_VALUE_CONFLICT: the name, a setting and its value.
   * The text then adds that the queue already exists with a conflicting value.
   */
  public static final String QUEUE_CONFLICT = "2205";
  public static final String QUEUE_NAME_INVALID = "2206";

  /**
   * Subscription keys 2207 to 2212 mirror the queue keys 2201 to 2206 one for one, in the same
   * order and with the same arguments.
   */
  public static final String SUBSCRIPTION_UNKNOWN = "2207";
  public static final String SUBSCRIPTION_EXISTS = "2208";
  public static final String SUBSCRIPTION_CONTENTION = "2209";
  public static final String SUBSCRIPTION_NO_SHARE = "2210";
  public static final String SUBSCRIPTION_CONFLICT = "2211";
  public static final String SUBSCRIPTION_NAME_INVALID = "2212";

  /**
   * DESTINATION_INVALID_NULL says the destination name is null, while DESTINATION_NULL at 2221
   * says the destination itself is null.
   */
  public static final String DESTINATION_INVALID_NULL = "2213";
  public static final String DESTINATION_INVALID_CLASS = "2214";
  public static final String DESTINATION_INVALID_WILDCARD = "2215";
  public static final String DESTINATION_INVALID_NAME = "2216";

  /**
   * Both reachability keys take the queue name as {0}. The territory or Broker name that the
   * client is not connected to goes in {1}.
   */
  public static final String QUEUE_NOT_REACHABLE_TERRITORY = "2217";
  public static final String QUEUE_NOT_REACHABLE_BROKER = "2218";
  public static final String CLIENT_GROUP_UNKNOWN = "2219";
  /**
   * Takes no arguments, like DESTINATION_NULL below it.
   */
  public static final String CONNECTION_FACTORY_NULL = "2220";
  public static final String DESTINATION_NULL = "2221";
  //------- Client Exceptions --------
  public static final String BROKER_BAD_REPLY = "4000";

  /**
   * Client-error keys start at 4000. Most take the Broker's name or address as {0} and show it in
   * double quotes.
   */
  public static final String BROKER_NO_ACK = "4001";

  public static final String BROKER_LICENSE_EXPIRED = "4002";

  public static final String BROKER_PROTOCOL_MISSING_ARGS = "4003";

  public static final String BROKER_PROTOCOL = "4004";

  /**
   * {0} is the supported versions as a single string, so a caller with several versions must join
   * them before passing them in.
   */
  public static final String BROKER_WRONG_VERSION = "4005";

  public static final String BROKER_NO_DEFAULT = "4006";

  public static final String BROKER_UNKNOWN = "4007";

  public static final String BROKER_CONNECTION_LOST = "4008";

  public static final String BROKER_HOST_NOT_FOUND = "4009";

  public static final String BROKER_OUT_OF_RESOURCES = "4010";

  /**
   * Takes two arguments, the Broker address and a reason. The host-not-found and out-of-resources
   * keys above fix the reason in their text instead.
   */
  public static final String BROKER_CONNECT_FAILED = "4011";
  
  public static final String BROKER_PORT_NUMBER_INVALID = "4012";
  /**
   * This plural key covers a failure across several Brokers. {0} is one string naming all of them.
   */
  public static final String BROKER_CONNECTIONS_FAILED = "4013";
  
  /**
   * Numbering resumes at 4028 after 4013, so no constant here uses 4014 through 4027.
   */
  public static final String BROKER_INVALID_LICENSE = "4028";
  
  public static final String BROKER_MULTIPLE_EVENT_REQ = "4029";
  public static final String BROKER_INTERRUPTED = "4030";
  public static final String BROKER_CLIENT_DELETED = "4031";
  public static final String BROKER_CURSOR_INDEX_OUT_OF_BOUNDS = "4032";
  public static final String BROKER_BAD_ACK = "4033";
  public static final String BROKER_DUPLICATE_SEQUENCE_NUMBER = "4034";
  public static final String BROKER_BAD_SEQUENCE_NUMBER = "4035";
  public static final String BROKER_CLIENT_DESTROYED = "4036";
  public static final String BROKER_NO_STORAGE = "4037";
  /**
   * BROKER_MISSING_ARGS has the same text as BROKER_PROTOCOL_MISSING_ARGS, so the rendered text
   * alone cannot tell the two keys apart.
   */
  public static final String BROKER_MISSING_ARGS = "4038";
  public static final String BROKER_STORAGE_CORRUPT = "4039";
  public static final String BROKER_STORAGE_ERROR = "4040";
  public static final String BROKER_UNKNOWN_COMMAND = "4041";
  public static final String BROKER_ERROR = "4042";
  /**
   * BROKER_UNKNOWN_SESSION reads "Connection is closed.", the same text as CONNECTION_CLOSED at
   * 1204.
   */
  public static final String BROKER_UNKNOWN_SESSION = "4043";
  /**
   * No constant uses 4044; the sequence goes from 4043 straight to 4045.
   */
  public static final String BROKER_NO_MEMORY = "4045";
  /**
   * Although it sits among the error keys, the text reports a successful reconnection to the
   * Broker named in {0}.
   */
  public static final String BROKER_RECONNECT = "4046";
  
  /**
   * Takes a target name as {0} and a delay in seconds as {1}. With "b1" and 5 it reads:
   * Reconnecting to "b1" in 5 seconds.
   */
  public static final String RECONNECT_STARTED = "4100";
  public static final String RECONNECT_SUCCESS = "4101";
  
  /**
   * Transaction keys 4236 to 4245 take no arguments. Their texts name a state or outcome, not a
   * transaction ID.
   */
  public static final String TX_UNKNOWN = "4236";
  public static final String TX_MISMATCH = "4237";
  public static final String TX_CLOSED = "4238";
  public static final String TX_INVALID_STATE = "4239";
  public static final String TX_ALREADY_OPEN = "4240";
  public static final String TX_NOT_REOPENABLE = "4241";
  public static final String TX_EXISTS_PREPARED = "4242";
  public static final String TX_EXISTS_HEURISTIC = "4243";
  public static final String TX_HEURISTIC_ROLLBACK = "4244";
  public static final String TX_HEURISTIC_COMMIT = "4245";

  /**
   * NO_PERMISSION takes no arguments. The send and receive keys below take the event type as {0}
   * and the client group as {1}.
   */
  public static final String NO_PERMISSION = "5000";
  
  public static final String DESTINATION_PERMISSION_SEND = "5001";
  public static final String DESTINATION_PERMISSION_RECEIVE = "5002";
  
  /**
   * Takes the client group name as {0}. The template ends without a period, unlike most templates
   * in the table.
   */
  public static final String ENCRYPTION_REQUIRED = "5003";
  
  /* SSL */
  public static final String SSL_HANDSHAKE_FAILED = "5057";
  /**
   * Keys 5057 to 5071 are SSL keys. The handshake and not-running keys take the Broker address,
   * while the certificate keys take the certificate name or distinguished name.
   */
  public static final String SSL_NOT_RUNNING_ON_BROKER = "5058";
  public static final String SSL_NOT_AVAILABLE = "5059";
  public static final String SSL_CERTIFICATE_NOT_FOUND = "5060";
  public static final String SSL_CERTIFICATE_BAD = "5061";
  public static final String SSL_CERTIFICATE_NULL = "5062";
  public static final String SSL_INVALID_PASSWORD = "5063";
  public static final String SSL_CREATE_CONTEXT_FAILED = "5064";
  public static final String SSL_CERTIFICATE_EXPIRED = "5065";
  public static final String SSL_UNKNOWN_SSL_NAME = "5066";
  public static final String SSL_MULTIPLE_VALID_CERTS = "5067";
  public static final String SSL_MALFORMED_DIST_NAME = "5068";
  /**
   * Takes no arguments. It covers an SSL failure that no other key here describes.
   */
  public static final String SSL_UNKNOWN = "5069";
  public static final String SSL_NOT_CERTIFIED = "5070";
  public static final String SSL_SERVER_CERTIFICATE_EXPIRED = "5071";
  
  /**
   * The three missing-setting keys take no arguments, and each text starts with the same "Cannot
   * make SSL connection to Broker" prefix.
   */
  public static final String MISSING_KEYSTORE = "5100";
  public static final String MISSING_USERNAME = "5101";
  public static final String MISSING_PASSWORD = "5102";
  
  //-------- EventBuilder Exceptions --------
  
  public static final String MARSHAL_OUT_ERROR = "6048";
  /**
   * Marshalling keys run from 6048 to 6055, and no constant uses 6051. Every one except
   * MARSHAL_NO_EVENT_TYPE_NAME takes the underlying error's description as {0}.
   */
  public static final String MARSHAL_OUT_RUNTIME_ERROR = "6049";
  public static final String MARSHAL_NO_EVENT_TYPE_NAME = "6050";
  public static final String MARSHAL_EVENT_FROM_DATA = "6052";
  public static final String MARSHAL_IN_ERROR = "6053";
  public static final String MARSHAL_IN_RUNTIME_ERROR = "6054";

  /**
   * Each row is a two-element array: the key constant, then its template. Every constant declared
   * above has exactly one row, in declaration order, so adding a key means adding both a constant
   * and a row. Placeholders {0}, {1} and {2} refer to caller arguments by index, not by where they
   * appear in the text. The array is typed Object[][], but every cell here holds a String.
   */
  private static final Object[][] _contents = {

    // JMS Operation Exceptions
    { JMS,"JMS" },
    { MESSAGE_IS_READ_ONLY, "Message is read-only." },
    { MESSAGE_IS_WRITE_ONLY,"Message is write-only." },
    { MESSAGE_PROPERTY_CONVERSION,"Unable to convert property \"{0}\" to {1}." },
    { MESSAGE_WM_PROPERTY_INVALID,"Invalid webMethods specific property: \"{0}\"." },
    { MESSAGE_NULL_ENVELOPE_FIELD,"Null is not a valid value for envelope field: \"{0}\"." },
    { MESSAGE_INVALID_OBJECT_TYPE,"Invalid object type for Message field: \"{0}\"." },
    { MESSAGE_IS_NULL,"Message is null." },
    { MESSAGE_MISSING_VERSION,"Version field is missing in serialized message." },
    { MESSAGE_VERSION_MISMATCH,"Incorrect message version. Expected {0}, received {1}." },
    { MESSAGE_MISSING_DATA,"Message data field is missing in serialized message." },
    { MESSAGE_NULL_PROPERTY_NAME,"Property name cannot be null." },
    { MESSAGE_EMPTY_STRING_PROPERTY_NAME, "Property name cannot be an empty string." },
    { MESSAGE_PROPERTY_NOT_FOUND, "{1} property \"{0}\" was not found in the message." },
    { MESSAGE_CANT_SET_DELIVERY_COUNT, "JMSXDeliveryCount is read-only." },
    { MESSAGE_INVALID_DELIVERY_MODE,"Invalid delivery mode specified: \"{0}\". Use either DeliveryMode.NON_PERSISTENT (1) or DeliveryMode.PERSISTENT (2)." },
    { MESSAGE_PROPERTY_NAME_STARTS_WITH_JMS, "Invalid property name \"{0}\"; cannot start with \"JMS\"." },
    { MESSAGE_PROPERTY_NAME_INVALID_START_CHAR, "Invalid property name \"{0}\"; must start with Java identifier start character." },
    { MESSAGE_PROPERTY_NAME_INVALID_CHAR,"Invalid property name \"{0}\"; must contain only Java identifier part characters." },
    { MESSAGE_PROPERTY_NAME_IS_KEYWORD,"Invalid property name \"{0}\"; must not be a JMS keyword." },
    { MESSAGE_READ_ONLY_ENVELOPE_FIELD,"Attempt to set read-only envelope field \"{0}\"." },
    { MESSAGE_UNKNOWN_ENVELOPE_FIELD,"Attempt to access unknown envelope field \"{0}\" of type \"{1}\"." },
    { MESSAGE_ENVELOPE_FIELD,"Unable to access envelope field \"{0}\" of type \"{1}\"." },
    { MESSAGE_INCORRECT_TYPE_FOR_ENVELOPE_FIELD,"Attempt to set envelope field \"{0}\" of type \"{1}\" with a value of type \"{2}\"." },
    { MESSAGE_INVALID_TYPE_CONVERSION,"Invalid type conversion." },
    
    { BYTES_MESSAGE_WRITE_UTF_NULL_VALUE,"BytesMessage.writeUTF cannot take a null value parameter." },
    { BYTES_MESSAGE_WRITE_BYTES_NULL_VALUE,"BytesMessage.writeBytes cannot take a null value parameter." },
    { BYTES_MESSAGE_WRITE_OBJECT_NULL_VALUE,"BytesMessage.writeObject cannot take a null value parameter." },
    { BYTES_MESSAGE_WRITE_OBJECT_UNSUPPORTED_TYPE,"BytesMessage.writeObject Objects of class \"{0}\" are not allowed." },
    { BYTES_MESSAGE_EOF,"Unexpected end of stream when reading message." },
    { BYTES_MESSAGE_IOEXCEPTION,"IOException \"{0}\" while processing data field." },

    { MAP_MESSAGE_FIELD_CONVERSION,"Unable to convert Map Message field \"{0}\" to {1}." },
    { MAP_MESSAGE_FIELD_INVALID_OBJECT_TYPE,"Map Message field \"{0}\" cannot have type \"{1}\"." },
    { MAP_MESSAGE_NULL_FIELD_NAME,"Map Message field name cannot be null." },
    { MAP_MESSAGE_EMPTY_STRING_FIELD_NAME,"Map Message field name cannot be an empty string." },
    { MAP_MESSAGE_FIELD_OFFSET_EXCEEDS_LENGTH,"MapMessage.setBytes for field \"{0}\": offset + length exceeds value size." },

    { OBJECT_MESSAGE_SET_EXCEPTION, "Exception occurred while setting object in Object Message: \"{0}\"" },
    { OBJECT_MESSAGE_GET_EXCEPTION, "Exception occurred while getting object from Object Message: \"{0}\"" },

    { STREAM_MESSAGE_FIELD_CONVERSION,"Unable to convert Stream Message field at position {0} to {1}." },
    { STREAM_MESSAGE_FIELD_INVALID_OBJECT_TYPE,"Stream Message field at position {0} cannot have type \"{1}\"." },
    { STREAM_MESSAGE_READ_WHILE_BYTES_REMAIN,"Read called while bytes still remain in bytes field." },
    { STREAM_MESSAGE_EOF,"Unexpected end of stream when reading message at position {0}." },

    { SELECTOR_SYNTAX_ERROR, "Selector syntax error: {0}" },
    { SELECTOR_PROPERTY_UNKNOWN_WEBM, "Selector contains unknown webMethods property name: {0}" },
    { SELECTOR_PROPERTY_INVALID, "Selector contains invalid property name: {0}" },
    { SELECTOR_OPERATOR_UNKNOWN, "Selector contains unknown operator: {0}" },
    { SELECTOR_INVALID_ESCAPE_CHAR, "Selector constains invalid ESCAPE character: <{0}>. Must be a single character." },
    { SELECTOR_INVALID_LIKE_ESCAPE, "Selector contains invalid LIKE ESCAPE pattern: escape character at end of selector." },
    { SELECTOR_INVALID_DELIVERY_MODE_VALUE,"Selector contains invalid value for JMSDeliveryMode: {0}. Must be 'PERSISTENT' or 'NON_PERSISTENT'." },

    { TRANSACTION_IN_PROGRESS, "Cannot call commit or rollback on an XASession." },
    { SUBSCRIPTION_NAME_NULL,"Subscription name is null." },
    { CLIENT_ID_NOT_SET,"Client ID is not set."},
    { CLIENT_ID_ALREADY_SET,"Client ID is already set."},
    { CONNECTION_CLOSED,"Connection is closed."},
    { SESSION_CLOSED,"Session is closed."},
    { SESSION_NOT_TRANSACTED,"Session is not transacted."},
    { SESSION_TRANSACTED,"Session is transacted."},
    { SESSION_ILLEGAL_ASYNC_METHOD,"Illegal method call from message listener: {0}"},
    { SESSION_CONFLICT,"Session conflict between message consumer and listener."},
    { MESSAGE_PRODUCER_CLOSED,"Message producer is closed."},
    { MESSAGE_CONSUMER_CLOSED,"Message consumer is closed."},
    { MESSAGE_CONSUMER_IS_ASYNC, "Message consumer is receiving messages asynchronously." },
    { QUEUE_BROWSER_CLOSED,"Queue browser is closed."},
    { METHOD_NOT_VALID_IN_DOMAIN,"Invalid method in domain: {0}"},
    { TEMPORARY_DESTINATION_DELETED,"Temporary destination \"{0}\" has been deleted."},
    { TEMPORARY_DESTINATION_INVALID,"Temporary destination \"{0}\" does not belong to this connection."},
    { TEMPORARY_DESTINATION_IN_USE,"Temporary destination \"{0}\" is in use."},
    { SESSION_HAS_NO_MESSAGE_LISTENER,"Session has no message listener."},
    { INVALID_ACKNOWLEDGE_MODE,"Invalid acknowledge mode: {0}"},
    { INVALID_DELIVERY_MODE,"Invalid delivery mode value: {0}"},
    { INVALID_PRIORITY_VALUE,"Invalid priority: {0}. Must be between 0 and 9."},
    { DESTINATION_IS_READ_ONLY,"Destination is read-only."},
    { CONNECTION_FACTORY_IS_READ_ONLY,"Connection factory is read-only."},
    { SESSION_RECONNECT_COMMIT, "Transaction rolled back due to lost connection." },
    { MESSAGE_LISTENER_EXCEPTION, "Asynchronous message listener has thrown an exception." },
    { CONNECTION_ALREADY_IN_USE, "Client ID cannot be set because the connection is already in use." },

    // JMSAdmin Operation Exceptions
    { CLIENT_ID_NULL,"Client ID is null."}, 
    { CLIENT_ID_INVALID, "Client ID is invalid: \"{0}\""},
    { CLIENT_ID_CONTENTION,"Client ID \"{0}\" is already in use."},
    { CLIENT_ID_NO_SHARING,"Client ID \"{0}\" shared state connection limit has been exceeded."},
    { CLIENT_ID_UNKNOWN,"Client ID \"{0}\" does not exist."},
    { CLIENT_ID_VALUE_CONFLICT,"Client ID \"{0}\" already exists with {1}={2}."},
    { INVALID_SHARED_STATE_ORDERING,"Invalid shared state ordering value: {0}"}, 
    { INVALID_STORAGE_VALUE, "Invalid storage value: {0}" },
    { INVALID_LIFECYCLE_VALUE, "Invalid lifecycle value: {0}" },
    { INVALID_VALIDATION_VALUE, "Invalid validation value: {0}" },
    { INVALID_TTL_VALUE, "Invalid TTL value: {0}. Must be greater than zero, or zero to disable TTL." },
    { INVALID_RECOVER_MODE, "Invalid recover mode: {0}. Must be either 0 (restricted) or 1 (global)." }, 
    { INVALID_TIMEOUT_ACTION, "Invalid timeout action: {0}. Must be either 1 (commit) or 2 (rollback)." },
    { INVALID_TIMEOUT, "Invalid timeout: {0}" }, 
    { INVALID_EVENT_TYPE_NAME,"Invalid event type name: {0}" },
    { INVALID_BROKER_NAME, "Invalid Broker name: \"{0}\"" },
    { INVALID_TERRITORY_NAME, "Invalid territory name: \"{0}\"" },
    { INVALID_CLIENT_GROUP_NAME, "Invalid client group name: \"{0}\"" },
    { INVALID_CLIENT_NAME, "Invalid client name: \"{0}\"" },
    { CLIENT_EXISTS, "Client \"{0}\" already exists." },
    { CLIENT_DOES_NOT_EXIST, "Client \"{0}\" does not exist." },
    { CLIENT_GROUP_ALREADY_EXISTS, "Client group \"{0}\" already exists." },
    { EVENT_TYPE_ALREADY_EXISTS, "Event type \"{0}\" already exists." },
    { BROKER_ALREADY_EXISTS, "Broker \"{0}\" already exists." },
    { BROKER_DOES_NOT_EXIST, "Broker \"{0}\" does not exist." },
    { BROKER_NOT_IN_TERRITORY, "Broker is not in a territory." },
    { BROKER_ALREADY_IN_TERRITORY, "Broker is already in a territory." },
    { BAD_SUBSCRIPTION_FILTER, "The filter \"{0}\" contains a parse error." },
    { ADMIN_CLOSED, "Administration client is closed." },
    { TERRITORY_CONFLICT, "Conflicting event types and/or client groups with territory to be joined." },
    { PURGE_SELF, "Cannot remove current Broker from territory." },
    { CLIENT_GROUP_DEPENDS, "The client group \"{0}\" has existing clients which should be destroyed first." },
    { EVENT_TYPE_DEPENDS, "The event type \"{0}\" has client groups which can publish or can subscribe to it.  These permissions should be removed first." },
    { BROKER_DESTROY_IN_TERRITORY, "Cannot destroy a Broker while it is in a territory." },

    // Broker Interface Exceptions
    { EVENT_TYPE_UNKNOWN,"Event type \"{0}\" does not exist."}, 

    { QUEUE_UNKNOWN,"Queue \"{0}\" does not exist."}, 
    { QUEUE_EXISTS,"Queue \"{0}\" already exists."}, 
    { QUEUE_CONTENTION,"Queue \"{0}\" is in use."}, 
    { QUEUE_NO_SHARE,"Queue \"{0}\" has reached it's maximum share limit."}, 
    { QUEUE_CONFLICT,"Cannot connect to queue \"{0}\" with {1}={2}. It already exists with a conflicting value."}, 
    { QUEUE_NAME_INVALID,"Queue name is invalid: \"{0}\""},

    { SUBSCRIPTION_UNKNOWN,"Durable subscription \"{0}\" does not exist."},
    { SUBSCRIPTION_EXISTS,"Durable subscription \"{0}\" already exists."},
    { SUBSCRIPTION_CONTENTION,"Durable subscription \"{0}\" is in use."},
    { SUBSCRIPTION_NO_SHARE,"Durable subscription \"{0}\" has reached it's maximum share limit."},
    { SUBSCRIPTION_CONFLICT,"Cannot connect to durable subscription \"{0}\" with {1}={2}. It already exists with a conflicting value."}, 
    { SUBSCRIPTION_NAME_INVALID,"Durable subscription name is invalid: \"{0}\""},

    { DESTINATION_INVALID_NULL,"Destination name is null."},
    { DESTINATION_INVALID_CLASS,"Invalid destination class: \"{0}\""},
    { DESTINATION_INVALID_WILDCARD,"Invalid destination: \"{0}\". Wildcard not allowed."},
    { DESTINATION_INVALID_NAME, "Invalid destination: \"{0}\"" },

    { QUEUE_NOT_REACHABLE_TERRITORY,"Invalid queue \"{0}\"; client not connected to territory \"{1}\"."},
    { QUEUE_NOT_REACHABLE_BROKER,"Invalid queue \"{0}\"; client not currently connected to Broker \"{1}\"."},
    { CLIENT_GROUP_UNKNOWN, "Client group \"{0}\" does not exist." },
    { CONNECTION_FACTORY_NULL,"Connection factory is null."},
    { DESTINATION_NULL,"Destination is null."},

    // Client Errors
    { BROKER_BAD_REPLY, "Bad Broker reply: \"{0}\"" },
    { BROKER_NO_ACK, "No response from Broker \"{0}\"." },
    { BROKER_LICENSE_EXPIRED, "License expired." },
    { BROKER_PROTOCOL_MISSING_ARGS, "Protocol is missing arguments." },
    { BROKER_PROTOCOL, "Broker protocol error." },
    { BROKER_WRONG_VERSION, "Incompatible Broker version. Supported versions are {0}." },
    { BROKER_NO_DEFAULT, "No default Broker at {0}." },
    { BROKER_UNKNOWN, "Unknown Broker \"{0}\"." },
    { BROKER_CONNECTION_LOST, "Lost connection to Broker \"{0}\"." },
    { BROKER_HOST_NOT_FOUND, "Unable to connect to Broker at \"{0}\": host not found"},
    { BROKER_OUT_OF_RESOURCES, "Unable to connect to Broker at \"{0}\": out of resources"},
    { BROKER_CONNECT_FAILED, "Unable to connect to Broker at \"{0}\": {1}" },
    { BROKER_PORT_NUMBER_INVALID,"Invalid port number: {0}"},
    { BROKER_CONNECTIONS_FAILED, "Unable to connect to Brokers at \"{0}\"."},

    { BROKER_INVALID_LICENSE, "Invalid license." },
    { BROKER_MULTIPLE_EVENT_REQ, "Multiple event requests." },
    { BROKER_INTERRUPTED, "Operation interrupted." },
    { BROKER_CLIENT_DELETED, "Client has been deleted." },
    { BROKER_CURSOR_INDEX_OUT_OF_BOUNDS, "Queue cursor is out of bounds."},
    { BROKER_BAD_ACK, "Acknowledgement is out of order." },
    { BROKER_DUPLICATE_SEQUENCE_NUMBER, "Duplicate sequence number." },
    { BROKER_BAD_SEQUENCE_NUMBER, "Bad sequence number." },
    { BROKER_CLIENT_DESTROYED, "Client has been destroyed." },
    { BROKER_NO_STORAGE, "Broker has run out of storage." },
    { BROKER_MISSING_ARGS, "Protocol is missing arguments." },
    { BROKER_STORAGE_CORRUPT, "Broker storage is corrupt." },
    { BROKER_STORAGE_ERROR, "Broker storage error." },
    { BROKER_UNKNOWN_COMMAND, "Command not recognized by Broker." },
    { BROKER_ERROR, "Broker protocol error: {0}" }, 
    { BROKER_UNKNOWN_SESSION, "Connection is closed." },
    { BROKER_NO_MEMORY, "Broker is out of memory." },
    { BROKER_RECONNECT, "Connection to Broker \"{0}\" has been reconnected." },
    
    { RECONNECT_STARTED, "Reconnecting to \"{0}\" in {1} seconds."},
    { RECONNECT_SUCCESS, "Reconnected successfully to \"{0}\"." },
    
    { TX_UNKNOWN, "Transaction unknown." },  
    { TX_MISMATCH, "Transaction mismatch." }, 
    { TX_CLOSED, "Transaction closed." }, 
    { TX_INVALID_STATE, "Transaction invalid state." }, 
    { TX_ALREADY_OPEN, "Transaction already open." },
    { TX_NOT_REOPENABLE, "Transaction cannot be reopened." }, 
    { TX_EXISTS_PREPARED, "Transaction exists (prepared)." },
    { TX_EXISTS_HEURISTIC, "Transaction exists (heuristic)." },
    { TX_HEURISTIC_ROLLBACK, "Transaction has been heuristically rolled-back." },
    { TX_HEURISTIC_COMMIT, "Transaction has been heuristically committed." },
    
    { NO_PERMISSION, "No permissions for current operation." },
    { DESTINATION_PERMISSION_SEND, "No send permissions for event type \"{0}\" in client group \"{1}\"" },
    { DESTINATION_PERMISSION_RECEIVE, "No receive permissions for event type \"{0}\" in client group \"{1}\"" },
    
    { ENCRYPTION_REQUIRED, "Client group \"{0}\" requires encryption" },

    /* SSL */
    { SSL_HANDSHAKE_FAILED, "SSL handshake failed with Broker at \"{0}\"" },
    { SSL_NOT_RUNNING_ON_BROKER, "SSL not running on Broker at \"{0}\"" },
    { SSL_NOT_AVAILABLE, "SSL is not available: {0}" },
    { SSL_CERTIFICATE_NOT_FOUND, "SSL certificate \"{0}\": not found" },
    { SSL_CERTIFICATE_BAD, "SSL certificate \"{0}\": bad" },
    { SSL_CERTIFICATE_NULL, "SSL certificate is null." },
    { SSL_INVALID_PASSWORD, "SSL certificate \"{0}\": invalid password" },
    { SSL_CREATE_CONTEXT_FAILED, "SSL context create failed: {0}" },
    { SSL_CERTIFICATE_EXPIRED, "SSL client certificate is expired." },
    { SSL_UNKNOWN_SSL_NAME, "SSL certificate for distinguished name \"{0}\" not found." },
    { SSL_MULTIPLE_VALID_CERTS, "SSL certificate file contains multiple valid certificates." },
    { SSL_MALFORMED_DIST_NAME, "SSL distinguished name \"{0}\" is malformed." },
    { SSL_UNKNOWN, "SSL unknown error." },
    { SSL_NOT_CERTIFIED, "SSL certificate is not certified." },
    { SSL_SERVER_CERTIFICATE_EXPIRED, "SSL server certificate is expired." },
    { MISSING_KEYSTORE, "Cannot make SSL connection to Broker: keystore is missing." },
    { MISSING_USERNAME, "Cannot make SSL connection to Broker: username is missing." },
    { MISSING_PASSWORD, "Cannot make SSL connection to Broker: password is missing." },

    // EventBuilder Exceptions
    { MARSHAL_OUT_ERROR, "Exception occured while processing marshalled event: \"{0}\""},
    { MARSHAL_OUT_RUNTIME_ERROR, "Runtime exeception in marshalling method: \"{0}\""},
    { MARSHAL_NO_EVENT_TYPE_NAME, "Marshalling method returned an event that does not have an event type name." },
    { MARSHAL_EVENT_FROM_DATA, "Exception occured creating event from wire format: \"{0}\""},
    { MARSHAL_IN_ERROR, "Exception occured while marshalling event to message: \"{0}\""},
    { MARSHAL_IN_RUNTIME_ERROR, "Runtime error occured while marshalling event to message: \"{0}\""}
  };

  /**
   * Returns the static array itself rather than a copy, so every call hands back the same rows.
   * This is the only member that exposes the private table.
   */
  protected Object[][] getContents() {
    return _contents;
  }
}
