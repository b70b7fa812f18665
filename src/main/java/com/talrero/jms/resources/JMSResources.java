/*
 * Defines numeric string IDs for a JMS client's error and status messages as public constants, and
 * pairs each ID with an English text template in one static two-column table. In each row the
 * first element is the ID and the second is the text. Numbered placeholders such as {0} and {1}
 * mark where a condition's arguments go, so the arguments must be passed in that numeric order.
 * The table is built once when the class is initialized, and getContents returns it. The leading
 * digit groups the IDs: 1 for messages, selectors and usage; 2 for client ID, administration and
 * naming; 4 for broker link and transactions; 5 for security and transfers; 6 for marshalling and
 * access labels; 7 for the parser; 8 for compression; 9 for clustering, passwords and security
 * providers. The one exception is the two-digit component entry "10", which maps to "JMS".
 */
package com.talrero.jms.resources;

/**
 * <p>
 * Resource messages for JMS exceptions. Each message ID is 4 digits.
 * The leading digit indicates the type of exception.
 */


public class JMSResources extends ResourceManager {

    // Component name (just once)
    public static final String JMS                                = "10";

    // Resource key constants


    // JMS Messages -- 1xxx

    public static final String MESSAGE_IS_READ_ONLY               = "1000";
    /**
     * These IDs are compile-time constant strings, so any class that reads one copies its value
     * into its own compiled code. If you change a value here, recompile every user of that
     * constant, or it will keep sending the old ID. Like the read-only entry above it, the
     * write-only text takes no placeholder argument.
     */
    public static final String MESSAGE_IS_WRITE_ONLY              = "1001";
    /**
     * Takes two arguments in order: {0} is the property name, shown in quotes, and {1} is the
     * target type, shown bare. For example, "count" and "boolean" give: Unable to convert property
     * "count" to boolean.
     */
    public static final String MESSAGE_PROPERTY_CONVERSION        = "1002";
    public static final String MESSAGE_WM_PROPERTY_INVALID        = "1003";
    public static final String MESSAGE_NULL_ENVELOPE_FIELD        = "1004";
    public static final String MESSAGE_INVALID_OBJECT_TYPE        = "1005";
    public static final String MESSAGE_IS_NULL                    = "1006";
    /**
     * 1007 and 1009 take no arguments and each names a field missing from a serialized message.
     * 1008 compares versions, with the expected version as {0} and the received one as {1}. With 3
     * and 2 it reads "Incorrect message version. Expected 3, received 2."; swapping the arguments
     * reverses the meaning.
     */
    public static final String MESSAGE_MISSING_VERSION            = "1007";
    public static final String MESSAGE_VERSION_MISMATCH           = "1008";
    public static final String MESSAGE_MISSING_DATA               = "1009";
    /**
     * Null and empty property names have separate IDs, 1010 and 1011, so a name check tests null
     * first, then the empty string, and uses the matching ID. The null-value entry 1024 sits in
     * the table directly after 1010 rather than in numeric order. Each row names its own constant,
     * so a row's place in the table is not what pairs an ID with its text.
     */
    public static final String MESSAGE_NULL_PROPERTY_NAME         = "1010";
    public static final String MESSAGE_EMPTY_STRING_PROPERTY_NAME = "1011";
    /**
     * The text puts {1} first and {0} second: {1} is the kind of property and {0} is its quoted
     * name. With {0} = "region" and {1} = "String" it reads: String property "region" was not
     * found in the message. The argument order therefore differs from the reading order.
     */
    public static final String MESSAGE_PROPERTY_NOT_FOUND         = "1012";
    /**
     * 1013 names JMSXDeliveryCount in its own text and takes no argument, so it only fits an
     * attempt to set that one property.
     */
    public static final String MESSAGE_CANT_SET_DELIVERY_COUNT    = "1013";
    /**
     * 1014 echoes the rejected value in {0} and spells out the two accepted values, 1 and 2.
     * Compare 1220 below, which reports a bad delivery mode without listing the accepted values,
     * and 1106, which covers the same setting written as a word inside a selector.
     */
    public static final String MESSAGE_INVALID_DELIVERY_MODE      = "1014";
    /**
     * Takes four arguments. {0} and {1} are quoted names, while {2} and {3} are placed directly
     * after "get" and "set" and before "()", so they must be the bare method suffix. Passing
     * "JMSPriority" for all four ends the text with: use the getJMSPriority() or setJMSPriority()
     * methods. Passing "getJMSPriority" as {2} would print getgetJMSPriority().
     */
    public static final String MESSAGE_PROPERTY_NAME_STARTS_WITH_JMS      = "1015";
    /**
     * 1016, 1017 and 1018 split a bad property name by the rule it breaks: the first character,
     * any later character, or a name that is a JMS keyword. Each takes the whole name as {0}. The
     * caller picks the ID by which rule failed, because the text never shows which character was
     * at fault.
     */
    public static final String MESSAGE_PROPERTY_NAME_INVALID_START_CHAR   = "1016";
    public static final String MESSAGE_PROPERTY_NAME_INVALID_CHAR         = "1017";
    public static final String MESSAGE_PROPERTY_NAME_IS_KEYWORD           = "1018";
    /**
     * The envelope-field IDs 1019 to 1022 take more arguments as they go. 1019 takes only the
     * field name; 1020 and 1021 take the field name and its type; 1022 takes the field name, the
     * field's type and the type of the value given. For example, "priority", "int" and "String"
     * give: Attempt to set envelope field "priority" of type "int" with a value of type "String".
     */
    public static final String MESSAGE_READ_ONLY_ENVELOPE_FIELD           = "1019";
    public static final String MESSAGE_UNKNOWN_ENVELOPE_FIELD             = "1020";
    public static final String MESSAGE_ENVELOPE_FIELD                     = "1021";
    public static final String MESSAGE_INCORRECT_TYPE_FOR_ENVELOPE_FIELD  = "1022";
    /**
     * 1023 takes no argument at all, unlike 1002 and 1060, which both say what was being converted
     * and to which type.
     */
    public static final String MESSAGE_INVALID_TYPE_CONVERSION            = "1023";
    public static final String MESSAGE_NULL_PROPERTY_VALUE                = "1024";
    /**
     * 1025 holds the JMSX prefix rule. In the table it sits just after 1015, the JMS-prefix header
     * rule, even though it is numbered after 1024. Its text quotes the rejected name as {0}.
     */
    public static final String MESSAGE_PROPERTY_NAME_STARTS_WITH_JMSX     = "1025";

    // BytesMessage -- 105x

    public static final String BYTES_MESSAGE_WRITE_UTF_NULL_VALUE         = "1050";
    /**
     * The three write-null IDs take no argument because the method name is fixed in each text.
     * 1053 instead quotes the class name of the rejected object as {0}; for example,
     * "java.util.Date" yields: BytesMessage.writeObject Objects of class "java.util.Date" are not
     * allowed.
     */
    public static final String BYTES_MESSAGE_WRITE_BYTES_NULL_VALUE       = "1051";
    public static final String BYTES_MESSAGE_WRITE_OBJECT_NULL_VALUE      = "1052";
    public static final String BYTES_MESSAGE_WRITE_OBJECT_UNSUPPORTED_TYPE = "1053";
    /**
     * 1054 reports that a bytes body ended early but gives no position, whereas 1083 for stream
     * bodies gives the field position in {0}. 1055 wraps the text of a caught IOException as {0},
     * so the underlying reason only reaches the message through that argument.
     */
    public static final String BYTES_MESSAGE_EOF                             = "1054";
    public static final String BYTES_MESSAGE_IOEXCEPTION                     = "1055";

    // MapMessage -- 106x

    public static final String MAP_MESSAGE_FIELD_CONVERSION               = "1060";
    /**
     * Map fields are identified by name, where stream fields use a position. 1060 takes the field
     * name and the target type, and 1061 takes the field name and the rejected type. 1062 and 1063
     * mirror 1010 and 1011 for field names, split between null and the empty string.
     */
    public static final String MAP_MESSAGE_FIELD_INVALID_OBJECT_TYPE      = "1061";
    public static final String MAP_MESSAGE_NULL_FIELD_NAME                = "1062";
    public static final String MAP_MESSAGE_EMPTY_STRING_FIELD_NAME        = "1063";
    /**
     * Used when offset plus length is larger than the byte value; {0} is the field name. For a
     * 10-byte value, offset 4 and length 8 reach 12, which exceeds 10. Offset 2 and length 8 end
     * exactly at 10 and fit.
     */
    public static final String MAP_MESSAGE_FIELD_OFFSET_EXCEEDS_LENGTH    = "1064";

    // ObjectMessage -- 107x

    public static final String OBJECT_MESSAGE_SET_EXCEPTION               = "1070";
    /**
     * 1070 and 1071 wrap an exception raised while storing or reading the object, with that
     * exception's text quoted as {0}. Neither text ends with a period.
     */
    public static final String OBJECT_MESSAGE_GET_EXCEPTION               = "1071";

    // StreamMessage -- 108x

    public static final String STREAM_MESSAGE_FIELD_CONVERSION                = "1080";
    /**
     * Stream field IDs identify the field by position, not by name. 1080 takes the position and
     * the target type, and 1081 takes the position and the rejected type. With position 3 and
     * "long", 1080 reads: Unable to convert Stream Message field at position 3 to long.
     */
    public static final String STREAM_MESSAGE_FIELD_INVALID_OBJECT_TYPE       = "1081";
    /**
     * 1082 takes no argument. It covers reading another field while part of a bytes field is still
     * unread.
     */
    public static final String STREAM_MESSAGE_READ_WHILE_BYTES_REMAIN         = "1082";
    public static final String STREAM_MESSAGE_EOF                             = "1083";
	/**
	 * 1084 is the stream-body counterpart of 1064, but it names no field and takes no argument. It
	 * only reports that offset plus length went past the array size.
	 */
	public static final String STREAM_MESSAGE_INVALID_ARRAY_SIZE              = "1084";

    // FileMessage -- 109x

    public static final String FILE_MESSAGE_NOT_RECEIVED                          = "1090";

    // JMS selectors -- 11x

    public static final String SELECTOR_SYNTAX_ERROR                          = "1100";
    public static final String SELECTOR_PROPERTY_UNKNOWN_WEBM                 = "1101";
    /**
     * 1100, 1102 and 1103 each add one detail as an unquoted {0} after a colon: the parser's
     * message, the bad property name, or the unknown operator.
     */
    public static final String SELECTOR_PROPERTY_INVALID                      = "1102";
    public static final String SELECTOR_OPERATOR_UNKNOWN                      = "1103";
    /**
     * 1104 wraps the given escape text in angle brackets and says it must be a single character,
     * so an escape of "ab" shows as <ab>. 1105 covers an escape character left as the last
     * character of the selector and takes no argument.
     */
    public static final String SELECTOR_INVALID_ESCAPE_CHAR                   = "1104";
    public static final String SELECTOR_INVALID_LIKE_ESCAPE                   = "1105";
    /**
     * 1106 names the only two words a selector may compare JMSDeliveryMode against, PERSISTENT and
     * NON_PERSISTENT, and shows the rejected value as {0}.
     */
    public static final String SELECTOR_INVALID_DELIVERY_MODE_VALUE           = "1106";

    // Selector errors -- 115x

    public static final String SELECTOR_ERROR_NUMERIC_COMPATIBILITY           = "1150";
    /**
     * The texts of 1150 to 1157 closely match those of 7001 to 7008 below. The 7xxx texts add a
     * final period, and the identifier case reads "IDENTIFIER expected, not" instead of
     * "identifier expected, found". Because the wording is so close, only the ID shows which
     * family raised the error. 1150 to 1153 take no argument; 1154 to 1157 show the offending
     * operand as {0}.
     */
    public static final String SELECTOR_ERROR_LOGICAL_COMPATIBILITY           = "1151";
    public static final String SELECTOR_ERROR_REL_COMPATIBILITY_BOOLEAN       = "1152";
    public static final String SELECTOR_ERROR_REL_COMPATIBILITY_STRING        = "1153";
    public static final String SELECTOR_ERROR_EQ_COMPATIBILITY_BOOLEAN        = "1154";
    public static final String SELECTOR_ERROR_EQ_COMPATIBILITY_NUMERIC        = "1155";
    public static final String SELECTOR_ERROR_EQ_COMPATIBILITY_STRING         = "1156";
    public static final String SELECTOR_ERROR_IDENTIFIER_EXPECTED             = "1157";


    // JMS usage -- 12x

    public static final String TRANSACTION_IN_PROGRESS                        = "1200";
    /**
     * The text of 1200 refers to commit or rollback on an XASession and takes no argument. 1201
     * reports a null subscription name, also without an argument.
     */
    public static final String SUBSCRIPTION_NAME_NULL                         = "1201";
    public static final String CLIENT_ID_NOT_SET                              = "1202";
    public static final String CLIENT_ID_ALREADY_SET                          = "1203";
    /**
     * The text of 1204 is word for word the same as that of 4043 below, so only the ID tells the
     * two apart in a log.
     */
    public static final String CONNECTION_CLOSED                              = "1204";
    public static final String SESSION_CLOSED                                 = "1205";
    public static final String SESSION_NOT_TRANSACTED                         = "1206";
    public static final String SESSION_TRANSACTED                             = "1207";
    /**
     * 1208 names the forbidden call as {0}. 1209 takes no argument and reports a conflict between
     * a consumer and a listener on the same session.
     */
    public static final String SESSION_ILLEGAL_ASYNC_METHOD                   = "1208";
    public static final String SESSION_CONFLICT                               = "1209";
    public static final String MESSAGE_PRODUCER_CLOSED                        = "1210";
    public static final String MESSAGE_CONSUMER_CLOSED                        = "1211";
    public static final String MESSAGE_CONSUMER_IS_ASYNC                      = "1212";
    public static final String QUEUE_BROWSER_CLOSED                           = "1213";
    public static final String METHOD_NOT_VALID_IN_DOMAIN                     = "1214";
    /**
     * All three temporary-destination IDs quote the destination name as {0}: 1215 when it has been
     * deleted, 1216 when it belongs to another connection, and 1217 when it is still in use.
     */
    public static final String TEMPORARY_DESTINATION_DELETED                  = "1215";
    public static final String TEMPORARY_DESTINATION_INVALID                  = "1216";
    public static final String TEMPORARY_DESTINATION_IN_USE                   = "1217";
    public static final String SESSION_HAS_NO_MESSAGE_LISTENER                = "1218";
    /**
     * 1219 and 1220 only echo the bad value as {0}; 1221 also states the valid range. With 12,
     * 1221 reads: Invalid priority: 12. Valid priority values range from 0 to 9.
     */
    public static final String INVALID_ACKNOWLEDGE_MODE                       = "1219";
    public static final String INVALID_DELIVERY_MODE                          = "1220";
    public static final String INVALID_PRIORITY_VALUE                         = "1221";
    /**
     * 1222 and 1223 report a write to a destination or connection factory that is read-only.
     * Neither takes an argument.
     */
    public static final String DESTINATION_IS_READ_ONLY                       = "1222";
    public static final String CONNECTION_FACTORY_IS_READ_ONLY                = "1223";
    /**
     * The text of 1224 says the transaction was rolled back because the connection was lost, so it
     * reports an outcome rather than a rejected call. 1225 reports an exception thrown by an
     * asynchronous listener.
     */
    public static final String SESSION_RECONNECT_COMMIT                       = "1224";
    public static final String MESSAGE_LISTENER_EXCEPTION                     = "1225";
    /**
     * 1226 covers setting a client ID after the connection is already in use, while 1203 covers
     * setting it a second time.
     */
    public static final String CONNECTION_ALREADY_IN_USE                      = "1226";
    /**
     * 1227 to 1230 share the same opening sentence and one argument, the marshalling class name.
     * They differ only in the cause named after it: wrong type, class not found,
     * InstantiationException, or IllegalAccessException. 1231 quotes a name rejected because it is
     * not a valid Java class name.
     */
    public static final String MARSHALLING_CLASS_INCORRECT_TYPE               = "1227";
    public static final String MARSHALLING_CLASS_NOT_FOUND                    = "1228";
    public static final String MARSHALLING_CLASS_CANNOT_INSTANTIATE           = "1229";
    public static final String MARSHALLING_CLASS_ILLEGAL_ACCESS               = "1230";
    public static final String MARSHALLING_INVALID_CLASSNAME                  = "1231";
    /**
     * 1232 and 1235 both concern queue browser enumeration. The text of 1235 is only the method
     * reference QueueBrowser Enumeration.hasMoreElements, not a sentence. 1236 reports a failure
     * while retrieving the browser's messages.
     */
    public static final String QUEUE_BROWSER_NO_MORE_ELEMENT                  = "1232";
    /**
     * 1233 asks the user to retry because the client queue is busy, and 1234 ties a failed publish
     * to a broker shutting down. Neither takes an argument.
     */
    public static final String CLIENT_QUEUE_BUSY                              = "1233";
    public static final String BROKER_SERVER_STOPPING                         = "1234";
    public static final String QUEUE_BROWSER_MORE_ELEMENT                     = "1235";
    public static final String QUEUE_BROWSER_MESSAGE_RETRIEVE                 = "1236";

    // ClientID -- 2xxx

    public static final String CLIENT_ID_NULL                                 = "2000";
    /**
     * The client ID entries 2001 to 2005 quote the ID as {0}; 2000 takes no argument. 2005 adds a
     * setting name as {1} and the existing value as {2}. With "c1", "sharedState" and "true" it
     * reads: Client ID "c1" already exists with sharedState=true.
     */
    public static final String CLIENT_ID_INVALID                              = "2001";
    public static final String CLIENT_ID_CONTENTION                           = "2002";
    public static final String CLIENT_ID_NO_SHARING                           = "2003";
    public static final String CLIENT_ID_UNKNOWN                              = "2004";
    public static final String CLIENT_ID_VALUE_CONFLICT                       = "2005";

    // Administrative exceptions -- 21xx

    public static final String INVALID_SHARED_STATE_ORDERING               = "2100";
    /**
     * 2100 to 2103 echo a rejected administrative value as {0} without saying which values are
     * accepted.
     */
    public static final String INVALID_STORAGE_VALUE                       = "2101";
    public static final String INVALID_LIFECYCLE_VALUE                     = "2102";
    public static final String INVALID_VALIDATION_VALUE                    = "2103";
    /**
     * By its text, 2104 treats both positive values and zero as valid, with zero turning TTL off,
     * so only a negative value fits it. With -5 it reads: Invalid TTL value: -5. Must be greater
     * than zero, or zero to disable TTL.
     */
    public static final String INVALID_TTL_VALUE                           = "2104";
    /**
     * 2105 lists 0 and 1 as the valid recover modes, while 2106 lists 1 and 2 as the valid timeout
     * actions. Because the two ranges start at different numbers, 0 is valid for one and invalid
     * for the other.
     */
    public static final String INVALID_RECOVER_MODE                        = "2105";
    public static final String INVALID_TIMEOUT_ACTION                      = "2106";
    public static final String INVALID_TIMEOUT                             = "2107";
    public static final String INVALID_EVENT_TYPE_NAME                     = "2108";
    /**
     * The name entries 2109 to 2112 quote the rejected name. 2113 and 2114 report a client that
     * already exists or does not exist.
     */
    public static final String INVALID_BROKER_NAME                         = "2109";
    public static final String INVALID_TERRITORY_NAME                      = "2110";
    public static final String INVALID_CLIENT_GROUP_NAME                   = "2111";
    public static final String INVALID_CLIENT_NAME                         = "2112";
    public static final String CLIENT_EXISTS                               = "2113";
    public static final String CLIENT_DOES_NOT_EXIST                       = "2114";
    public static final String CLIENT_GROUP_ALREADY_EXISTS                 = "2115";
    public static final String EVENT_TYPE_ALREADY_EXISTS                   = "2116";
    public static final String BROKER_ALREADY_EXISTS                       = "2117";
    public static final String BROKER_DOES_NOT_EXIST                       = "2118";
    /**
     * 2119 and 2120 take no argument. 2127 refuses to destroy a broker that is still in a
     * territory, and 2124 refuses to remove the current broker from one.
     */
    public static final String BROKER_NOT_IN_TERRITORY                     = "2119";
    public static final String BROKER_ALREADY_IN_TERRITORY                 = "2120";
    /**
     * 2121 quotes the filter text that failed to parse as {0}.
     */
    public static final String BAD_SUBSCRIPTION_FILTER                     = "2121";
    public static final String ADMIN_CLOSED                                = "2122";
    public static final String TERRITORY_CONFLICT                          = "2123";
    public static final String PURGE_SELF                                  = "2124";
    /**
     * 2125 and 2126 each name an object that still has dependents: a client group with existing
     * clients, or an event type with publish or subscribe permissions. Both tell the user to
     * remove those dependents first.
     */
    public static final String CLIENT_GROUP_DEPENDS                        = "2125";
    public static final String EVENT_TYPE_DEPENDS                          = "2126";
    public static final String BROKER_DESTROY_IN_TERRITORY                 = "2127";
    /**
     * 2128 takes three arguments in this order: the path key, the path value, and the error text.
     */
    public static final String INVALID_CLIENT_LICENSE_ID                   = "2128";

    // Naming exceptions -- 22xx.

    public static final String EVENT_TYPE_UNKNOWN             = "2200";
    /**
     * The naming entries quote the queue or subscription name as {0}. The cases unknown, exists,
     * in use and share limit come in matching sets for queues (2201 to 2204) and durable
     * subscriptions (2207 to 2210).
     */
    public static final String QUEUE_UNKNOWN                  = "2201";
    public static final String QUEUE_EXISTS                   = "2202";
    public static final String QUEUE_CONTENTION               = "2203";
    public static final String QUEUE_NO_SHARE                 = "2204";
    /**
     * 2205 and 2211 take the name as {0}, the setting as {1} and the requested value as {2}. With
     * "orders", "shared" and "false", 2205 reads: Cannot connect to queue "orders" with
     * shared=false. It already exists with a conflicting value.
     */
    public static final String QUEUE_CONFLICT                 = "2205";
    public static final String QUEUE_NAME_INVALID             = "2206";
    public static final String SUBSCRIPTION_UNKNOWN           = "2207";
    public static final String SUBSCRIPTION_EXISTS            = "2208";
    public static final String SUBSCRIPTION_CONTENTION        = "2209";
    public static final String SUBSCRIPTION_NO_SHARE          = "2210";
    public static final String SUBSCRIPTION_CONFLICT          = "2211";
    public static final String SUBSCRIPTION_NAME_INVALID      = "2212";
    /**
     * Three null checks have separate IDs: 2213 for a null destination name, 2220 for a null
     * connection factory, and 2221 for a null destination. None of them takes an argument.
     */
    public static final String DESTINATION_INVALID_NULL       = "2213";
    public static final String DESTINATION_INVALID_CLASS      = "2214";
    /**
     * 2215 and 2216 quote the rejected destination, and 2215 adds that wildcards are not allowed.
     * 2214 quotes a rejected destination class.
     */
    public static final String DESTINATION_INVALID_WILDCARD   = "2215";
    public static final String DESTINATION_INVALID_NAME       = "2216";
    /**
     * 2217 and 2218 take the queue name as {0} and the territory or broker name as {1}.
     */
    public static final String QUEUE_NOT_REACHABLE_TERRITORY  = "2217";
    public static final String QUEUE_NOT_REACHABLE_BROKER     = "2218";
    public static final String CLIENT_GROUP_UNKNOWN           = "2219";
    public static final String CONNECTION_FACTORY_NULL        = "2220";
    public static final String DESTINATION_NULL               = "2221";
    /**
     * The text of 2222 refuses to create a consumer when the broker list defines more than one
     * broker server.
     */
    public static final String NOT_ALLOWED_TO_CREATED_IN_CLUSTERING = "2222";
    /**
     * 2223 and 2226 take no argument. 2224 reports a null file name, and 2225 adds the corruption
     * detail as {0} before a final period.
     */
    public static final String MAGIC_NUMBER_NOT_FOUND         = "2223";
    public static final String FILE_NAME_IS_NULL              = "2224";
    public static final String EVENT_IS_CORRUPTED             = "2225";
    public static final String FAIL_GET_REFERENCE             = "2226";
    public static final String INFOSET_UNKNOWN                = "2227";
    /**
     * 2228 and 2229 read as descriptions rather than errors, and they take the queue or topic name
     * as {0}. Both texts end with a space after the period, and that space is part of the output.
     */
    public static final String USED_FOR_JMS_QUEUE             = "2228";
    public static final String USED_FOR_JMS_TOPIC             = "2229";
    
    // Link and Broker level errors -- 40xx

    public static final String BROKER_BAD_REPLY                   = "4000";
    /**
     * Most of the link IDs 4000 to 4013 name the broker or its address as {0}. 4002, 4003 and 4004
     * take no argument.
     */
    public static final String BROKER_NO_ACK                      = "4001";
    public static final String BROKER_LICENSE_EXPIRED             = "4002";
    /**
     * 4003 has the same text as 4038 below, so only the ID shows which one was raised.
     */
    public static final String BROKER_PROTOCOL_MISSING_ARGS       = "4003";
    public static final String BROKER_PROTOCOL                    = "4004";
    /**
     * 4005 lists the supported versions as {0}. 4047, placed next to it in the table, reports the
     * same incompatibility without an argument.
     */
    public static final String BROKER_WRONG_VERSION               = "4005";
    public static final String BROKER_NO_DEFAULT                  = "4006";
    public static final String BROKER_UNKNOWN                     = "4007";
    public static final String BROKER_CONNECTION_LOST             = "4008";
    public static final String BROKER_HOST_NOT_FOUND              = "4009";
    public static final String BROKER_OUT_OF_RESOURCES            = "4010";
    /**
     * 4011 takes the address as {0} and a reason as {1}, so "b1" and "timed out" give: Unable to
     * connect to Broker at "b1": timed out. 4009 and 4010 fix the reason in their text and take
     * only the address. 4013 quotes a single value that covers several brokers.
     */
    public static final String BROKER_CONNECT_FAILED              = "4011";
    /**
     * 4012 shows the rejected port value as {0}, without quotes.
     */
    public static final String BROKER_PORT_NUMBER_INVALID         = "4012";
    public static final String BROKER_CONNECTIONS_FAILED          = "4013";
    
    // Broker link errors

    public static final String BROKER_INVALID_LICENSE             = "4028";
    /**
     * The link error IDs jump from 4013 to 4028, and 4044 is not assigned between 4043 and 4045.
     */
    public static final String BROKER_MULTIPLE_EVENT_REQ          = "4029";
    public static final String BROKER_INTERRUPTED                 = "4030";
    public static final String BROKER_CLIENT_DELETED              = "4031";
    public static final String BROKER_CURSOR_INDEX_OUT_OF_BOUNDS  = "4032";
    public static final String BROKER_BAD_ACK                     = "4033";
    public static final String BROKER_DUPLICATE_SEQUENCE_NUMBER   = "4034";
    public static final String BROKER_BAD_SEQUENCE_NUMBER         = "4035";
    public static final String BROKER_CLIENT_DESTROYED            = "4036";
    public static final String BROKER_NO_STORAGE                  = "4037";
    public static final String BROKER_MISSING_ARGS                = "4038";
    public static final String BROKER_STORAGE_CORRUPT             = "4039";
    public static final String BROKER_STORAGE_ERROR               = "4040";
    public static final String BROKER_UNKNOWN_COMMAND             = "4041";
    /**
     * 4042 adds a protocol detail as {0}, while 4004 reports a protocol error with fixed text.
     */
    public static final String BROKER_ERROR                       = "4042";
    public static final String BROKER_UNKNOWN_SESSION             = "4043";
    public static final String BROKER_NO_MEMORY                   = "4045";
    public static final String BROKER_RECONNECT                   = "4046";
    public static final String BROKER_WRONG_VERSION_CONNECTION_ERROR = "4047";
    /**
     * The text of 4048 says that publish processing on the broker was paused by an administrator.
     * It takes no argument.
     */
    public static final String BROKER_PUBLISH_PAUSE               = "4048";

    // Broker reconnect events

    public static final String RECONNECT_STARTED                          = "4100";
    /**
     * 4100 takes the target as {0} and the delay in seconds as {1}, so "b1" and 30 give:
     * Reconnecting to "b1" in 30 seconds. 4101 takes only the target. These report progress rather
     * than failure, as does 4046 for a completed reconnect.
     */
    public static final String RECONNECT_SUCCESS                          = "4101";

    // Transactions -- 423x

    public static final String TX_UNKNOWN                                     = "4236";
    /**
     * The transaction IDs run from 4236 to 4246. None takes an argument, so the texts cannot say
     * which transaction was involved.
     */
    public static final String TX_MISMATCH                                    = "4237";
    public static final String TX_CLOSED                                      = "4238";
    public static final String TX_INVALID_STATE                               = "4239";
    public static final String TX_ALREADY_OPEN                                = "4240";
    public static final String TX_NOT_REOPENABLE                              = "4241";
    public static final String TX_EXISTS_PREPARED                             = "4242";
    public static final String TX_EXISTS_HEURISTIC                            = "4243";
    /**
     * 4244 and 4245 report heuristic outcomes, rollback and commit respectively. 4246 is the
     * rollback case caused by a timeout.
     */
    public static final String TX_HEURISTIC_ROLLBACK                          = "4244";
    public static final String TX_HEURISTIC_COMMIT                            = "4245";
    public static final String TX_HEURISTIC_ROLLBACK_TIMEOUT                  = "4246";

    // Permissions -- 5xxx

    public static final String NO_PERMISSION                                 = "5000";
    /**
     * 5001 and 5002 take the event type as {0} and the client group as {1}. For example, "Orders"
     * and "g1" give: No send permissions for event type "Orders" in client group "g1". 5000 takes
     * no argument.
     */
    public static final String DESTINATION_PERMISSION_SEND                   = "5001";
    public static final String DESTINATION_PERMISSION_RECEIVE                = "5002";
    /**
     * 5003 quotes the client group that requires encryption. Like 5001 and 5002, its text has no
     * final period.
     */
    public static final String ENCRYPTION_REQUIRED                           = "5003";

    // SSL 

    public static final String  SSL_HANDSHAKE_FAILED = "5057";
    /**
     * The SSL IDs run from 5057 to 5075, but the table lists 5073 right after 5059 and 5072 right
     * after 5060, which groups server availability and keystore or truststore lookups together.
     */
    public static final String  SSL_NOT_RUNNING_ON_BROKER = "5058";
    /**
     * 5059 adds the reason SSL is unavailable as an unquoted {0}, and 5073 adds the host the same
     * way. 5058 quotes the address where a secure socket could not be set up.
     */
    public static final String  SSL_NOT_AVAILABLE = "5059";
    public static final String  SSL_CERTIFICATE_NOT_FOUND = "5060";
    /**
     * Certificate errors are split by cause. 5060 (keystore not found), 5061 (bad certificate) and
     * 5063 (wrong password) quote the keystore or certificate as {0}. 5062, 5065, 5069, 5070 and
     * 5071 take no argument.
     */
    public static final String  SSL_CERTIFICATE_BAD = "5061";
    public static final String  SSL_CERTIFICATE_NULL = "5062";
    public static final String  SSL_INVALID_PASSWORD = "5063";
    public static final String  SSL_CREATE_CONTEXT_FAILED = "5064";
    public static final String  SSL_CERTIFICATE_EXPIRED = "5065";
    /**
     * 5066 and 5068 both quote a distinguished name as {0}: one for a name that was not found, one
     * for a malformed name. 5074 reports a certificate's distinguished name that differs from the
     * username.
     */
    public static final String  SSL_UNKNOWN_SSL_NAME = "5066";
    public static final String  SSL_MULTIPLE_VALID_CERTS = "5067";
    public static final String  SSL_MALFORMED_DIST_NAME = "5068";
    public static final String  SSL_UNKNOWN = "5069";
    public static final String  SSL_NOT_CERTIFIED = "5070";
    public static final String  SSL_SERVER_CERTIFICATE_EXPIRED = "5071";
    public static final String  SSL_TRUSTSTORE_NOT_FOUND = "5072";
    public static final String  SSL_SERVER_NOT_AVAILABLE = "5073";
    public static final String  SSL_INCONSISTENT_DIST_NAME = "5074";
    /**
     * The text of 5075 begins with a space, which becomes part of the output.
     */
    public static final String  SSL_PROVIDER_NON_FIPS_COMPLIANT = "5075";

    // Basic authentication
    public static final String BASIC_AUTH_VALIDATION_FAILURE               = "5076";
    /**
     * 5076 puts the username as {0} after two spaces. 5077 and 5078 report a missing username or
     * password without an argument.
     */
    public static final String BASIC_AUTH_MISSING_USERNAME                 = "5077";
    public static final String BASIC_AUTH_MISSING_PASSWORD                 = "5078";
    

    // Missing connection settings
    public static final String MISSING_KEYSTORE     = "5100";
    /**
     * 5100 to 5103 each name one setting that must be present before a connection can be made.
     * 5101 and 5102 repeat the missing username and password cases of 5077 and 5078 for
     * authenticated connections in general.
     */
    public static final String MISSING_USERNAME     = "5101";
    public static final String MISSING_PASSWORD     = "5102";
    public static final String MISSING_TRUSTSTORE   = "5103";
    
    // Transfers -- 520x

    public static final String TRANSFER_ERROR               = "5200";
    /**
     * Only 5202 takes an argument, the unexpected message as {0}. 5203 is a timeout in which no
     * consumer was present, kept separate from the plain timeout 5201.
     */
    public static final String TRANSFER_TIMED_OUT           = "5201";
    public static final String TRANSFER_UNEXPECTED_MESSAGE  = "5202";
    public static final String TRANSFER_NO_CONSUMERS        = "5203";

    // Marshalling -- 6xxx

    public static final String MARSHAL_OUT_ERROR      = "6048";
    /**
     * The marshalling IDs are 6048 to 6054, with 6051 not assigned. 6050 takes no argument, and
     * the others quote an exception's text as {0}. The OUT entries cover marshalled events, the IN
     * entries cover events turned into messages, and 6052 covers building an event from wire
     * format.
     */
    public static final String MARSHAL_OUT_RUNTIME_ERROR     = "6049";
    public static final String MARSHAL_NO_EVENT_TYPE_NAME    = "6050";
    public static final String MARSHAL_EVENT_FROM_DATA       = "6052";
    public static final String MARSHAL_IN_ERROR              = "6053";
    public static final String MARSHAL_IN_RUNTIME_ERROR      = "6054";

    // Access label support -- 605x

    public static final String LABEL_ERROR_REPLY                 = "6055";
    /**
     * The access label IDs 6055 to 6060 take no arguments. 6059 rejects negative label values, and
     * 6060 refuses a connection when no label ID is given.
     */
    public static final String LABEL_ERROR_PERMISSION            = "6056";
    public static final String LABEL_NO_ADAPTER                  = "6057";
    public static final String LABEL_CANNOT_SEND_REQUEST         = "6058";
    public static final String NEGATIVE_LABEL_VALUE              = "6059";
    public static final String LABEL_NO_ID                       = "6060";

    // Parser Exceptions -- 7xxx

	public static final String PARSER_OP_NOT_NUMERIC                          = "7001";
	public static final String PARSER_INVALID_OPERAND_FOR_LOGIC_OP            = "7002";
	public static final String PARSER_INVALID_OPERATION_FOR_BOOLEAN_OPERAND   = "7003";
	public static final String PARSER_INVALID_OPERATION_FOR_STRING_OPERAND    = "7004";
	public static final String PARSER_EXPECTED_BOOLEAN_OPERAND                = "7005";
	public static final String PARSER_EXPECTED_NUMERIC_OPERAND                = "7006";
	public static final String PARSER_EXPECTED_STRING_OPERAND                 = "7007";
	public static final String PARSER_EXPECTED_IDENTIFIER_OPERAND             = "7008";
	public static final String PARSER_INVALID_ESCAPE_CHAR                     = "7009";

	// JavaCC parser exceptions -- 70xx

	public static final String PARSER_INTERNAL_ERROR                          = "7010";
	/**
	 * 7010, 7011 and 7012 have fixed texts. 7013 names the ignored lexical state as {0} and says
	 * the state stays unchanged. 7014 rejects an IN list whose operands are of mixed types.
	 */
	public static final String PARSER_MISSING_RETURN_STATEMENT                = "7011";
	public static final String PARSER_STATIC_CHARSTREAM                       = "7012";
	public static final String PARSER_INVALID_LEXICAL_STATE                   = "7013";
	public static final String PARSER_OPERAND_MISMATCH_FOR_IN_OP              = "7014";

	// Compression Manager -- 8xxx

	public static final String COMPRESSION_MGR_COMPRESSION_ERROR              = "8001";
	/**
	 * 8001 and 8002 take no argument, so the text does not include the failed data or the cause.
	 */
	public static final String COMPRESSION_MGR_DECOMPRESSION_ERROR            = "8002";

	// Clustering Exceptions -- 9xxx
	
	public static final String CLUSTER_POLICY_NAME_ERROR                      = "9001";
    /**
     * 9002 places the factory name as {0} in the middle of its text, before "from JNDI provider".
     * 9003 adds the broker list or cause as {0} after a colon, in the same shape as 9035 for
     * composite clusters.
     */
    public static final String CONNECTION_FACTORY_LOOKUP_ERROR                = "9002";
    public static final String CLUSTER_BROKER_CONNECT_FAILED                  = "9003";
    public static final String CLUSTER_LOCAL_TX_NOT_SUPPORTED                 = "9004";
    /**
     * The per-broker IDs 9005, 9007, 9009 and 9011 take three arguments: the listener or
     * destination as {0}, the broker as {1}, and the exception message as {2}. For example, "q1",
     * "b2" and "timeout" give: Failed to create Queue: q1 for Broker:b2. Exception Message is:
     * timeout. Their cluster-wide partners 9006, 9008, 9010 and 9012 take only {0}.
     */
    public static final String CLUSTER_SET_MSG_LISTENER_FAILED_FOR_BROKER     = "9005";
    public static final String CLUSTER_SET_MSG_LISTENER_FAILED                = "9006";
    public static final String CLUSTER_CREATE_QUEUE_FAILED_FOR_BROKER         = "9007";
    public static final String CLUSTER_CREATE_QUEUE_FAILED                    = "9008";
    public static final String CLUSTER_CREATE_TOPIC_FAILED_FOR_BROKER         = "9009";
    public static final String CLUSTER_CREATE_TOPIC_FAILED                    = "9010";
    public static final String CLUSTER_CREATE_TEMP_QUEUE_FAILED_FOR_BROKER    = "9011";
    public static final String CLUSTER_CREATE_TEMP_QUEUE_FAILED               = "9012";
    /**
     * 9013 and 9014 begin with a space that appears in the output, and neither takes an argument.
     */
    public static final String ASF_NOT_SUPPORTED_IN_CLUSTERING_EXCEPTION      = "9013";
    public static final String OPERATION_NOT_SUPPORTED_IN_CLUSTERING_EXCEPTION= "9014";
    /**
     * 9015 takes the message as {0}. 9042 names, as {0}, the brokers requested for a policy
     * override that are not available.
     */
    public static final String CLUSTER_BROKERS_UNAVAILABLE_TO_PUBLISH         = "9015";
    /**
     * 9016, 9017 and 9019 take the message as {0}. 9019 is the composite-cluster form of 9017.
     * 9044 names, as {0}, the broker for which no XA session could be created.
     */
    public static final String CLUSTER_MULTISEND_BEST_EFFORT_FAILED           = "9016";
    public static final String CLUSTER_XA_PUBLISH_FAILED                      = "9017";
    /**
     * 9018 and 9045 state the same bound in two ways. For whole numbers, "greater than or equal to
     * one" and "greater than zero" accept the same values, so a count of 0 fits either text and a
     * count of 1 fits neither.
     */
    public static final String CLUSTER_MULTI_SEND_BROKER_COUNT                = "9018";
    public static final String COMPOSITE_CLUSTER_XA_PUBLISH_FAILED            = "9019";
    public static final String SPECIFIED_CLUSTER_POLICY_INVALID               = "9020";
    /**
     * 9021, 9022 and 9023 report a null broker list, cluster name or policy name, without an
     * argument. 9020 quotes the invalid policy as {0}. 9024 takes the broker as {0} and the
     * cluster as {1}.
     */
    public static final String SPECIFIED_CLUSTER_BROKERS_NULL                 = "9021";
    public static final String SPECIFIED_CLUSTER_NAME_NULL                    = "9022";
    public static final String SPECIFIED_CLUSTER_POLICY_NAME_NULL             = "9023";
    public static final String SPECIFIED_BROKER_NOT_IN_CLUSTER                = "9024";
    public static final String CLUSTER_BROKERS_NOT_AVAILABLE_TO_RECIEVE       = "9025";
    /**
     * 9026 and 9027 tie each multi-send policy to a transaction mode: best effort is refused in XA
     * mode, and guaranteed is only allowed in XA mode. 9004 separately refuses local transactions
     * under best effort.
     */
    public static final String MULTISEND_BEST_EFFORT_NOT_SUPPORTED_IN_XA      = "9026";
    public static final String MULTISEND_GUARANTEED_ONLY_IN_XA_MODE           = "9027";
    public static final String COMPOSITE_CF_TYE_CHECK                         = "9028";
    /**
     * 9029 and 9031 are per broker, while 9030 and 9032 are cluster-wide. 9029 takes the
     * subscription as {0}, the broker as {1} and the exception text as {2}. 9030 takes the
     * exception text as {1}, and 9032 takes it as {0}.
     */
    public static final String CLUSTER_UNSUBSCRIBE_FAILED_FOR_BROKER          = "9029";
    public static final String CLUSTER_UNSUBSCRIBE_FAILED                     = "9030";
    public static final String CLUSTER_ACK_FAILED_FOR_BROKER                  = "9031";
    public static final String CLUSTER_ACK_FAILED                             = "9032";
    /**
     * 9033 and 9034 take no argument, and both describe a failure on all brokers of the cluster.
     */
    public static final String CLUSTER_REQUEST_EVENTS_FAILED                  = "9033";
    public static final String CLUSTER_CANCEL_EVENTS_FAILED                   = "9034";
    public static final String COMPOSITE_BROKER_CONNECT_FAILED                = "9035";
    public static final String SPECIFIED_COMPOSITE_CLUSTER_POLICY_NOT_SUPPORTED = "9036";
    public static final String COMPOSITE_CHILD_CLUSTER_POLICY_NOT_SUPPORTED   = "9037";
    /**
     * 9038 limits XA resource requests to the multi-send guaranteed policy, and 9039 reports that
     * too few resources are available for it. 9040 quotes the path of the 1PC log file as {0}.
     */
    public static final String INVALID_GET_XA_RESOURCES_INVOCATION            = "9038";
    public static final String XA_RESOURCES_UNOBTAINABLE                      = "9039";
    public static final String CANNOT_OPEN_1_PC_TRANSACTION_LOG_FILE          = "9040"; 
    /**
     * 9041 takes the current policy as {0}. 9043 takes the broker list as {0} and asks the user to
     * check it against the cluster connection factory.
     */
    public static final String OVERRIDE_BROKER_COUNT_EXCEEDS_POLICY           = "9041";
    public static final String OVERRIDE_CLUSTER_BROKERS_UNAVAILABLE_FOR_PUBLISH = "9042";
    public static final String OVERRIDE_CLUSTER_BROKERS_INVALID                = "9043";
    /**
     * 9044 names the broker as {0}. 9045 takes no argument.
     */
    public static final String CLUSTER_CREATE_SESSION_FAILED                   = "9044";
    public static final String CLUSTER_INVALID_MULTISEND_COUNT                 = "9045";

    // Password obfuscation errors
    public static final String ERROR_OBFUSCATE_PWD                             = "9046";
    /**
     * 9046 takes the property file as a quoted {0} and an error detail as {1}. 9047 takes only the
     * file, because its cause is fixed in the text. 9048 takes no argument.
     */
    public static final String ERROR_MISSING_ENTTOOLKIT                        = "9047";
    
    // Security provider initialization error
    public static final String ERROR_INIT_SECURITY_PROVIDER                = "9048";

    // resource contents

    private static final Object[][] _contents =
    {
        { JMS, "JMS" },

        // JMS messages

        { MESSAGE_IS_READ_ONLY, "Message is read-only." },
        { MESSAGE_IS_WRITE_ONLY, "Message is write-only." },
        { MESSAGE_PROPERTY_CONVERSION, "Unable to convert property \"{0}\" to {1}." },
        { MESSAGE_WM_PROPERTY_INVALID, "Invalid webMethods specific property: \"{0}\"." },
        { MESSAGE_NULL_ENVELOPE_FIELD, "Null is not a valid value for envelope field: \"{0}\"." },
        { MESSAGE_INVALID_OBJECT_TYPE, "Invalid object type for Message field: \"{0}\"." },
        { MESSAGE_IS_NULL, "Message is null." },
        { MESSAGE_MISSING_VERSION, "Version field is missing in serialized message." },
        { MESSAGE_VERSION_MISMATCH, "Incorrect message version. Expected {0}, received {1}." },
        { MESSAGE_MISSING_DATA, "Message data field is missing in serialized message." },
        { MESSAGE_NULL_PROPERTY_NAME, "Property name cannot be null." },
        { MESSAGE_NULL_PROPERTY_VALUE, "Property value is null." },
        { MESSAGE_EMPTY_STRING_PROPERTY_NAME, "Property name cannot be an empty string." },
        { MESSAGE_PROPERTY_NOT_FOUND, "{1} property \"{0}\" was not found in the message." },
        { MESSAGE_CANT_SET_DELIVERY_COUNT, "JMSXDeliveryCount is read-only." },
        { MESSAGE_INVALID_DELIVERY_MODE, "Invalid delivery mode specified: \"{0}\". Use either DeliveryMode.NON_PERSISTENT (1) or DeliveryMode.PERSISTENT (2)." },
        { MESSAGE_PROPERTY_NAME_STARTS_WITH_JMS, 
            "Attempt to set or get a JMS message standard header field \"{0}\" as a property failed. To get and set the message property \"{1}\" use the get{2}() or set{3}() methods." },
        { MESSAGE_PROPERTY_NAME_STARTS_WITH_JMSX, "Invalid property name \"{0}\". JMS reserves the 'JMSX' property name prefix for JMS defined properties." },
        { MESSAGE_PROPERTY_NAME_INVALID_START_CHAR, "Invalid property name \"{0}\"; must start with Java identifier start character." },
        { MESSAGE_PROPERTY_NAME_INVALID_CHAR, "Invalid property name \"{0}\"; must contain only Java identifier part characters." },
        { MESSAGE_PROPERTY_NAME_IS_KEYWORD, "Invalid property name \"{0}\"; must not be a JMS keyword." },
        { MESSAGE_READ_ONLY_ENVELOPE_FIELD, "Attempt to set read-only envelope field \"{0}\"." },
        { MESSAGE_UNKNOWN_ENVELOPE_FIELD, "Attempt to access unknown envelope field \"{0}\" of type \"{1}\"." },
        { MESSAGE_ENVELOPE_FIELD, "Unable to access envelope field \"{0}\" of type \"{1}\"." },
        { MESSAGE_INCORRECT_TYPE_FOR_ENVELOPE_FIELD, "Attempt to set envelope field \"{0}\" of type \"{1}\" with a value of type \"{2}\"." },
        { MESSAGE_INVALID_TYPE_CONVERSION, "Invalid type conversion." },

        // BytesMessage

        { BYTES_MESSAGE_WRITE_UTF_NULL_VALUE, "BytesMessage.writeUTF cannot take a null value parameter." },
        { BYTES_MESSAGE_WRITE_BYTES_NULL_VALUE, "BytesMessage.writeBytes cannot take a null value parameter." },
        { BYTES_MESSAGE_WRITE_OBJECT_NULL_VALUE, "BytesMessage.writeObject cannot take a null value parameter." },
        { BYTES_MESSAGE_WRITE_OBJECT_UNSUPPORTED_TYPE, "BytesMessage.writeObject Objects of class \"{0}\" are not allowed." },
        { BYTES_MESSAGE_EOF, "Unexpected end of stream when reading message." },
        { BYTES_MESSAGE_IOEXCEPTION, "IOException \"{0}\" while processing data field." },

        // MapMessage

        { MAP_MESSAGE_FIELD_CONVERSION, "Unable to convert Map Message field \"{0}\" to {1}." },
        { MAP_MESSAGE_FIELD_INVALID_OBJECT_TYPE, "Map Message field \"{0}\" cannot have type \"{1}\"." },
        { MAP_MESSAGE_NULL_FIELD_NAME, "Map Message field name cannot be null." },
        { MAP_MESSAGE_EMPTY_STRING_FIELD_NAME, "Map Message field name cannot be an empty string." },
        { MAP_MESSAGE_FIELD_OFFSET_EXCEEDS_LENGTH, "MapMessage.setBytes for field \"{0}\": offset + length exceeds value size." },

        // ObjectMessage

        { OBJECT_MESSAGE_SET_EXCEPTION, "Exception occurred while setting object in Object Message: \"{0}\"" },
        { OBJECT_MESSAGE_GET_EXCEPTION, "Exception occurred while getting object from Object Message: \"{0}\"" },

        // StreamMessage

        { STREAM_MESSAGE_FIELD_CONVERSION, "Unable to convert Stream Message field at position {0} to {1}." },
        { STREAM_MESSAGE_FIELD_INVALID_OBJECT_TYPE, "Stream Message field at position {0} cannot have type \"{1}\"." },
        { STREAM_MESSAGE_READ_WHILE_BYTES_REMAIN, "Read called while bytes still remain in bytes field." },
        { STREAM_MESSAGE_EOF, "Unexpected end of stream when reading message at position {0}." },
        { STREAM_MESSAGE_INVALID_ARRAY_SIZE, "Offset + length greater than array size" },

        // FileMessage

        { FILE_MESSAGE_NOT_RECEIVED, "WmFileMessage.saveFile can only be called on a received message." },

        // JMS selectors

        { SELECTOR_SYNTAX_ERROR, "Selector syntax error: {0}" },
        { SELECTOR_PROPERTY_UNKNOWN_WEBM, "Selector contains unknown webMethods property name: {0}" },
        { SELECTOR_PROPERTY_INVALID, "Selector contains invalid property name: {0}" },
        { SELECTOR_OPERATOR_UNKNOWN, "Selector contains unknown operator: {0}" },
        { SELECTOR_INVALID_ESCAPE_CHAR, "Selector constains invalid ESCAPE character: <{0}>. Must be a single character." },
        { SELECTOR_INVALID_LIKE_ESCAPE, "Selector contains invalid LIKE ESCAPE pattern: escape character at end of selector." },
        { SELECTOR_INVALID_DELIVERY_MODE_VALUE, "Selector contains invalid value for JMSDeliveryMode: {0}. Must be 'PERSISTENT' or 'NON_PERSISTENT'." },

        // Selector Errors

        { SELECTOR_ERROR_NUMERIC_COMPATIBILITY, "Syntax Error: operand is not numeric" },
        { SELECTOR_ERROR_LOGICAL_COMPATIBILITY, "Syntax Error: Logical operations can only be used with boolean operands or identifiers" },
        { SELECTOR_ERROR_REL_COMPATIBILITY_BOOLEAN, "Syntax Error: boolean operands can only be compared with '=' or '<>'" },
        { SELECTOR_ERROR_REL_COMPATIBILITY_STRING, "Syntax Error: string operands can only be compared with '=' or '<>'" },
        { SELECTOR_ERROR_EQ_COMPATIBILITY_BOOLEAN, "Syntax Error: expected boolean type operand, found: {0}" },
        { SELECTOR_ERROR_EQ_COMPATIBILITY_NUMERIC, "Syntax Error: expected numeric type operand, found: {0}" },
        { SELECTOR_ERROR_EQ_COMPATIBILITY_STRING, "Syntax Error: expected string type operand, found: {0}" },
        { SELECTOR_ERROR_IDENTIFIER_EXPECTED, "Syntax Error: identifier expected, found: {0}" },

        // JMS usage

        { TRANSACTION_IN_PROGRESS, "Cannot call commit or rollback on an XASession." },
        { SUBSCRIPTION_NAME_NULL, "Subscription name is null." },
        { CLIENT_ID_NOT_SET, "Client ID is not set." },
        { CLIENT_ID_ALREADY_SET, "Client ID is already set." },
        { CONNECTION_CLOSED, "Connection is closed." },
        { SESSION_CLOSED, "Session is closed." },
        { SESSION_NOT_TRANSACTED, "Session is not transacted." },
        { SESSION_TRANSACTED, "Session is transacted." },
        { SESSION_ILLEGAL_ASYNC_METHOD, "Illegal method call from message listener: {0}" },
        { SESSION_CONFLICT, "Session conflict between message consumer and listener." },
        { MESSAGE_PRODUCER_CLOSED, "Message producer is closed." },
        { MESSAGE_CONSUMER_CLOSED, "Message consumer is closed." },
        { MESSAGE_CONSUMER_IS_ASYNC, "Message consumer is receiving messages asynchronously." },
        { QUEUE_BROWSER_CLOSED, "Queue browser is closed." },
        { METHOD_NOT_VALID_IN_DOMAIN, "Invalid method in domain: {0}" },
        { TEMPORARY_DESTINATION_DELETED, "Temporary destination \"{0}\" has been deleted." },
        { TEMPORARY_DESTINATION_INVALID, "Temporary destination \"{0}\" does not belong to this connection." },
        { TEMPORARY_DESTINATION_IN_USE, "Temporary destination \"{0}\" is in use." },
        { SESSION_HAS_NO_MESSAGE_LISTENER, "Session has no message listener." },
        { INVALID_ACKNOWLEDGE_MODE, "Invalid acknowledge mode: {0}" },
        { INVALID_DELIVERY_MODE, "Invalid delivery mode value: {0}" },
        { INVALID_PRIORITY_VALUE, "Invalid priority: {0}. Valid priority values range from 0 to 9." },
        { DESTINATION_IS_READ_ONLY, "Destination is read-only." },
        { CONNECTION_FACTORY_IS_READ_ONLY, "Connection factory is read-only." },
        { SESSION_RECONNECT_COMMIT, "Transaction rolled back due to lost connection." },
        { MESSAGE_LISTENER_EXCEPTION, "Asynchronous message listener has thrown an exception." },
        { CONNECTION_ALREADY_IN_USE, "Client ID cannot be set because the connection is already in use." },
        { MARSHALLING_CLASS_INCORRECT_TYPE, "Unable to instantiate marshalling class: {0}. Incorrect type." },
        { MARSHALLING_CLASS_NOT_FOUND, "Unable to instantiate marshalling class: {0}. Class not found." },
        { MARSHALLING_CLASS_CANNOT_INSTANTIATE, "Unable to instantiate marshalling class: {0}. InstantiationException." },
        { MARSHALLING_CLASS_ILLEGAL_ACCESS, "Unable to instantiate marshalling class: {0}. IllegalAccessException." },
        { MARSHALLING_INVALID_CLASSNAME, "Unable to set marshalling classname: \"{0}\" is not a valid Java Class name." },
        { QUEUE_BROWSER_NO_MORE_ELEMENT, "No more element in queue browser." },
        { CLIENT_QUEUE_BUSY, "The operation failed because the client queue is busy. Please retry your operation." },
        { BROKER_SERVER_STOPPING, "Publish operation failed as the Broker is shutting down." },
        { QUEUE_BROWSER_MORE_ELEMENT, "QueueBrowser Enumeration.hasMoreElements" },
        { QUEUE_BROWSER_MESSAGE_RETRIEVE, "Exception while retrieving the QueueBrowser messages." },
        
        // Client ID

        { CLIENT_ID_NULL, "Client ID is null." },
        { CLIENT_ID_INVALID, "Client ID is invalid: \"{0}\"" },
        { CLIENT_ID_CONTENTION, "Client ID \"{0}\" is already in use." },
        { CLIENT_ID_NO_SHARING, "Client ID \"{0}\" shared state connection limit has been exceeded." },
        { CLIENT_ID_UNKNOWN, "Client ID \"{0}\" does not exist." },
        { CLIENT_ID_VALUE_CONFLICT, "Client ID \"{0}\" already exists with {1}={2}." },

        // Administration

        { INVALID_SHARED_STATE_ORDERING, "Invalid shared state ordering value: {0}" },
        { INVALID_STORAGE_VALUE, "Invalid storage value: {0}" },
        { INVALID_LIFECYCLE_VALUE, "Invalid lifecycle value: {0}" },
        { INVALID_VALIDATION_VALUE, "Invalid validation value: {0}" },
        { INVALID_TTL_VALUE, "Invalid TTL value: {0}. Must be greater than zero, or zero to disable TTL." },
        { INVALID_RECOVER_MODE, "Invalid recover mode: {0}. Must be either 0 (restricted) or 1 (global)." },
        { INVALID_TIMEOUT_ACTION, "Invalid timeout action: {0}. Must be either 1 (commit) or 2 (rollback)." },
        { INVALID_TIMEOUT, "Invalid timeout: {0}" },
        { INVALID_EVENT_TYPE_NAME, "Invalid event type name: {0}" },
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
        { EVENT_TYPE_DEPENDS, "The event type \"{0}\" has client groups which has \"can publish\" or \"can subscribe\" permission.  These permissions should be removed first." },
        { BROKER_DESTROY_IN_TERRITORY, "Cannot destroy a Broker while it is in a territory." },
        { INVALID_CLIENT_LICENSE_ID, "Invalid client license. Path key: {0}, Path value: {1}, Error: {2}." },

        // Naming

        { EVENT_TYPE_UNKNOWN, "Event type \"{0}\" does not exist." },
        { QUEUE_UNKNOWN, "Queue \"{0}\" does not exist." },
        { QUEUE_EXISTS, "Queue \"{0}\" already exists." },
        { QUEUE_CONTENTION, "Queue \"{0}\" is in use." },
        { QUEUE_NO_SHARE, "Queue \"{0}\" has reached its maximum share limit." },
        { QUEUE_CONFLICT, "Cannot connect to queue \"{0}\" with {1}={2}. It already exists with a conflicting value." },
        { QUEUE_NAME_INVALID, "Queue name is invalid: \"{0}\"" },
        { SUBSCRIPTION_UNKNOWN, "Durable subscription \"{0}\" does not exist." },
        { SUBSCRIPTION_EXISTS, "Durable subscription \"{0}\" already exists." },
        { SUBSCRIPTION_CONTENTION, "Durable subscription \"{0}\" is in use." },
        { SUBSCRIPTION_NO_SHARE, "Durable subscription \"{0}\" has reached its maximum share limit." },
        { SUBSCRIPTION_CONFLICT, "Cannot connect to durable subscription \"{0}\" with {1}={2}. It already exists with a conflicting value." },
        { SUBSCRIPTION_NAME_INVALID, "Durable subscription name is invalid: \"{0}\"" },
        { DESTINATION_INVALID_NULL, "Destination name is null." },
        { DESTINATION_INVALID_CLASS, "Invalid destination class: \"{0}\"" },
        { DESTINATION_INVALID_WILDCARD, "Invalid destination: \"{0}\". Wildcard not allowed." },
        { DESTINATION_INVALID_NAME, "Invalid destination: \"{0}\"" },
        { QUEUE_NOT_REACHABLE_TERRITORY, "Invalid queue \"{0}\"; client not connected to territory \"{1}\"." },
        { QUEUE_NOT_REACHABLE_BROKER, "Invalid queue \"{0}\"; client not currently connected to Broker \"{1}\"." },
        { CLIENT_GROUP_UNKNOWN, "Client group \"{0}\" does not exist." },
        { CONNECTION_FACTORY_NULL, "Connection factory is null." },
        { DESTINATION_NULL, "Destination is null." },
        { NOT_ALLOWED_TO_CREATED_IN_CLUSTERING, "Consumer is not allowed to be created if more than one Broker server defined in the Broker list." },
        { MAGIC_NUMBER_NOT_FOUND, "Magic number not found." },
        { FILE_NAME_IS_NULL, "File name is null."},
        { EVENT_IS_CORRUPTED, "Corrupt Event: {0}." },
        { FAIL_GET_REFERENCE, "ObjectFactory.getReference() caught an exception." },
        { INFOSET_UNKNOWN, "Infoset \"{0}\" does not exist." },
        { USED_FOR_JMS_QUEUE, "Used by JMS clients when sending messages to queue \"{0}\". " },
        { USED_FOR_JMS_TOPIC, "Used by JMS clients when sending messages to topic \"{0}\". " },
       
        // Link and Broker level errors

        { BROKER_BAD_REPLY, "Bad Broker reply: \"{0}\"" },
        { BROKER_NO_ACK, "No response from Broker \"{0}\"." },
        { BROKER_LICENSE_EXPIRED, "License expired." },
        { BROKER_PROTOCOL_MISSING_ARGS, "Protocol is missing arguments." },
        { BROKER_PROTOCOL, "Broker protocol error." },
        { BROKER_WRONG_VERSION, "Incompatible Broker version. Supported versions are {0}." },
        { BROKER_WRONG_VERSION_CONNECTION_ERROR, "Incompatible Broker version. Cannot connect to Broker server."},
        { BROKER_NO_DEFAULT, "No default Broker at {0}." },
        { BROKER_UNKNOWN, "Unknown Broker \"{0}\"." },
        { BROKER_CONNECTION_LOST, "Lost connection to Broker \"{0}\"." },
        { BROKER_HOST_NOT_FOUND, "Unable to connect to Broker at \"{0}\": host not found" },
        { BROKER_OUT_OF_RESOURCES, "Unable to connect to Broker at \"{0}\": out of resources" },
        { BROKER_CONNECT_FAILED, "Unable to connect to Broker at \"{0}\": {1}" },
        { BROKER_PORT_NUMBER_INVALID, "Invalid port number: {0}" },
        { BROKER_CONNECTIONS_FAILED, "Unable to connect to Brokers at \"{0}\"." },

        // Broker link errors

        { BROKER_INVALID_LICENSE, "Invalid license." },
        { BROKER_MULTIPLE_EVENT_REQ, "Multiple event requests." },
        { BROKER_INTERRUPTED, "Operation interrupted." },
        { BROKER_CLIENT_DELETED, "Client has been deleted." },
        { BROKER_CURSOR_INDEX_OUT_OF_BOUNDS, "Queue cursor is out of bounds." },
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
        { BROKER_PUBLISH_PAUSE, "The publish operation could not be completed, because the Broker publication processing was paused by the administrator."},

        // reconnect events
        { RECONNECT_STARTED, "Reconnecting to \"{0}\" in {1} seconds." },
        { RECONNECT_SUCCESS, "Reconnected successfully to \"{0}\"." },

        // Transactions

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
        { TX_HEURISTIC_ROLLBACK_TIMEOUT, "Transaction timed out and has been heuristically rolled-back." },
        
		{ NO_PERMISSION, "No permissions for current operation." },
        { DESTINATION_PERMISSION_SEND, "No send permissions for event type \"{0}\" in client group \"{1}\"" },
        { DESTINATION_PERMISSION_RECEIVE, "No receive permissions for event type \"{0}\" in client group \"{1}\"" },
        { ENCRYPTION_REQUIRED, "Client group \"{0}\" requires encryption" },
        
        { SSL_HANDSHAKE_FAILED, "SSL handshake failed with Broker at \"{0}\"" },
        { SSL_NOT_RUNNING_ON_BROKER, "Cannot establish a secure socket connection on \"{0}\". However, Broker Server is running." },
        { SSL_NOT_AVAILABLE, "SSL is not available: {0}" },
        { SSL_SERVER_NOT_AVAILABLE, "The host was found, but no Broker Server is running with secure sockets support on that host: {0}" },
        { SSL_CERTIFICATE_NOT_FOUND, "SSL keystore \"{0}\": not found" },
        { SSL_TRUSTSTORE_NOT_FOUND, "SSL truststore \"{0}\": not found" },
        { SSL_CERTIFICATE_BAD, "SSL certificate \"{0}\": bad certificate." },
        { SSL_CERTIFICATE_NULL, "SSL certificate is not found." },
        { SSL_INVALID_PASSWORD, "SSL certificate \"{0}\": invalid password" },
        { SSL_CREATE_CONTEXT_FAILED, "SSL context create failed: {0}" },
        { SSL_CERTIFICATE_EXPIRED, "SSL client certificate is expired."},
        { SSL_UNKNOWN_SSL_NAME, "SSL certificate for distinguished name \"{0}\" not found."},
        { SSL_MULTIPLE_VALID_CERTS, "SSL certificate file contains multiple valid certificates."},
        { SSL_MALFORMED_DIST_NAME, "SSL distinguished name \"{0}\" is malformed."},
        { SSL_UNKNOWN, "SSL error."},
        { SSL_NOT_CERTIFIED, "SSL certificate is not certified."},
        { SSL_SERVER_CERTIFICATE_EXPIRED, "SSL server certificate is expired."},
        { SSL_INCONSISTENT_DIST_NAME, "DN in certificate is not the same as username."},
        { SSL_PROVIDER_NON_FIPS_COMPLIANT, " SSL Provider is not FIPS Compliant."},
        { BASIC_AUTH_VALIDATION_FAILURE, "Basic Authentication failed for username:  {0}"},
        { BASIC_AUTH_MISSING_USERNAME, "Cannot make an Basic Authenication connection to Broker: username is missing."},
        { BASIC_AUTH_MISSING_PASSWORD, "Cannot make an Basic Authenication connection to Broker: password is missing."},

        { MISSING_KEYSTORE,  "Cannot make SSL connection to Broker: keystore is missing."},
        { MISSING_USERNAME, "Cannot make an authenticated connection to Broker: username is missing."},
        { MISSING_PASSWORD, "Cannot make an authenticated connection to Broker: password is missing."},
        { MISSING_TRUSTSTORE, "Cannot make SSL connection to Broker: truststore is missing."},
        
        
        // Transfers

        { TRANSFER_ERROR, "Transfer error." },
        { TRANSFER_TIMED_OUT, "Transfer timed out." },
        { TRANSFER_UNEXPECTED_MESSAGE, "Transfer received unexpected message: {0}" },
        { TRANSFER_NO_CONSUMERS, "Transfer timed out: no consumers" },

        // Marshalling

        { MARSHAL_OUT_ERROR, "Exception occurred while processing marshalled event: \"{0}\"" },
        { MARSHAL_OUT_RUNTIME_ERROR, "Runtime exeception in marshalling method: \"{0}\"" },
        { MARSHAL_NO_EVENT_TYPE_NAME, "Marshalling method returned an event that does not have an event type name." },
        { MARSHAL_EVENT_FROM_DATA, "Exception occurred creating event from wire format: \"{0}\"" },
        { MARSHAL_IN_ERROR, "Exception occurred while marshalling event to message: \"{0}\"" },
        { MARSHAL_IN_RUNTIME_ERROR, "Runtime error occurred while marshalling event to message: \"{0}\"" },
        
        //  Access label support

        { LABEL_ERROR_REPLY, "The access label adapter process reported an error in looking up the client access label." },
        { LABEL_ERROR_PERMISSION, "Cannot publish or deliver a document with a control label value that exceeds client access label." },
        { LABEL_NO_ADAPTER, "The access label adapter process is not running, please check with your system administrator." },
        { LABEL_CANNOT_SEND_REQUEST, "Error in sending access label request, please check with your system administrator to see if access label adapter is running." },
        { NEGATIVE_LABEL_VALUE, "Access label cannot be set to negative value(s)." },
        { LABEL_NO_ID, "Cannot create connection to Broker: Access Label ID is not specified." },
        
        { PARSER_OP_NOT_NUMERIC                     , "Syntax Error: operand is not numeric."},
        { PARSER_INVALID_OPERAND_FOR_LOGIC_OP       , "Syntax Error: Logical operations can only be used with boolean operands or identifiers."},
        { PARSER_INVALID_OPERATION_FOR_BOOLEAN_OPERAND  , "Syntax Error: boolean operands can only be compared with '=' or '<>'."},
        { PARSER_INVALID_OPERATION_FOR_STRING_OPERAND   , "Syntax Error: string operands can only be compared with '=' or '<>'."},
        { PARSER_EXPECTED_BOOLEAN_OPERAND           , "Syntax Error: expected boolean operand, found: {0}."},
        { PARSER_EXPECTED_NUMERIC_OPERAND           , "Syntax Error: expected numeric operand, found: {0}."},
        { PARSER_EXPECTED_STRING_OPERAND            , "Syntax Error: expected string operand, found: {0}."},
        { PARSER_EXPECTED_IDENTIFIER_OPERAND        , "IDENTIFIER expected, not {0}."},
        { PARSER_INVALID_ESCAPE_CHAR                , "Invalid escape character at line {0} column {1}."},
        { PARSER_INTERNAL_ERROR                     , "Internal Error."},
        { PARSER_MISSING_RETURN_STATEMENT           , "Missing return statement in function."},
        { PARSER_STATIC_CHARSTREAM                  , "Cannot use a static CharStream class with a non-static lexical analyzer."},
        { PARSER_INVALID_LEXICAL_STATE              , "Ignoring invalid lexical state : {0}. State unchanged."},
        { PARSER_OPERAND_MISMATCH_FOR_IN_OP         , "Syntax Error: IN operation can only be used with one type of operand."},
        
        { COMPRESSION_MGR_COMPRESSION_ERROR         , "Compression failed."},
        { COMPRESSION_MGR_DECOMPRESSION_ERROR       , "Decompression failed."},

        // Clustering - policy management
        { CLUSTER_POLICY_NAME_ERROR                 , "Specified load balancing policy is not valid. Please provide a valid load balancing policy"},
        
        // Connection factory problems
        { CONNECTION_FACTORY_LOOKUP_ERROR           , "Error looking up Cluster Connection Factory {0} from JNDI provider."},
        { CLUSTER_BROKER_CONNECT_FAILED             , "Unable to connect to any Brokers in the cluster: {0}"},
        
        // Multi send operations
        { CLUSTER_LOCAL_TX_NOT_SUPPORTED            , "Local Transactions are not supported for Multi Send Best Effort policy."},
        { CLUSTER_MULTISEND_BEST_EFFORT_FAILED      , "Cluster Multi-Send Best Effort publish failed for message: {0}"},
        { CLUSTER_XA_PUBLISH_FAILED                 , "Could not publish message {0} as an XA session is not available to publish."},
        { CLUSTER_CREATE_SESSION_FAILED             , "Cannot create XA session for Broker {0}."},
        { COMPOSITE_CLUSTER_XA_PUBLISH_FAILED       , "Composite Cluster: Could not publish message {0} as an XA session is not available to publish."},
        { CLUSTER_MULTI_SEND_BROKER_COUNT           , " Cluster Multi Send Broker count should be greater than or equal to one."},
        { CLUSTER_INVALID_MULTISEND_COUNT           , "Multisend count for Cluster connection should be greater than zero."},
        
        // Destination operations
        { CLUSTER_SET_MSG_LISTENER_FAILED_FOR_BROKER, "Failed to set Message Listener: {0} for Broker:{1}. Exception Message is: {2}."},
        { CLUSTER_SET_MSG_LISTENER_FAILED           , "Failed to set Message Listener: {0} for the Cluster. " },
        { CLUSTER_CREATE_QUEUE_FAILED_FOR_BROKER    , "Failed to create Queue: {0} for Broker:{1}. Exception Message is: {2}." },
        { CLUSTER_CREATE_QUEUE_FAILED               , "Failed to create Queue: {0} for the Cluster. "},
        { CLUSTER_CREATE_TOPIC_FAILED_FOR_BROKER    , "Failed to create Topic: {0} for Broker:{1}. Exception Message is: {2}." },
        { CLUSTER_CREATE_TOPIC_FAILED               , "Failed to create Topic: {0} for the Cluster. "},
        { CLUSTER_CREATE_TEMP_QUEUE_FAILED_FOR_BROKER, "Failed to create Temporary Queue: {0} for Broker:{1}. Exception Message is: {2}." },
        { CLUSTER_CREATE_TEMP_QUEUE_FAILED          , "Failed to create Temporary Queue: {0} for the Cluster. "},

        // Application Server Facilities are not supported in clustering
        { ASF_NOT_SUPPORTED_IN_CLUSTERING_EXCEPTION , " Application Server Facilities is not supported in JMS Clustering."},
        
        // Operations not supported for clustered connections
        { OPERATION_NOT_SUPPORTED_IN_CLUSTERING_EXCEPTION , " This Operation is not supported in the JMS Clustering mode."},
        
        // Client availability/failover -- produce and consume
        { CLUSTER_BROKERS_UNAVAILABLE_TO_PUBLISH    , "Could not publish message: {0} as no Brokers are available to publish"},
        { OVERRIDE_CLUSTER_BROKERS_UNAVAILABLE_FOR_PUBLISH, "Cluster Policy Override failed as the specific Brokers {0} are not available for publish."},
        { OVERRIDE_BROKER_COUNT_EXCEEDS_POLICY      , "Brokers specified for Cluster Policy Override inconsistent with current policy {0}"},
        { OVERRIDE_CLUSTER_BROKERS_INVALID          , "Please verify all the Brokers {0} specified for Cluster Policy Override are a part of the Cluster Connection Factory."},
        { CLUSTER_UNSUBSCRIBE_FAILED_FOR_BROKER     , "Could not unsubscribe {0} on Broker {1} . Exception message is: {2} "},
        { CLUSTER_UNSUBSCRIBE_FAILED                , "Could not unsubscribe {0} on the Cluster . Exception message is: {1} "},
        { CLUSTER_ACK_FAILED_FOR_BROKER             , "Could not acknowledge: {0} "},
        { CLUSTER_ACK_FAILED                        , "Could not acknowledge on the Cluster: Exception message is: {0} "},
        { CLUSTER_REQUEST_EVENTS_FAILED             , "Request events failed on all Brokers of the cluster"},
        { CLUSTER_CANCEL_EVENTS_FAILED              , "Cancel events failed on all Brokers of the cluster"},
        { CLUSTER_BROKERS_NOT_AVAILABLE_TO_RECIEVE  , "Not able to recieve messages. Cluster Brokers not available."},
        
        // Validation and parameters
        { SPECIFIED_CLUSTER_POLICY_INVALID          , "Specified Cluster Policy {0} is invalid."},
        { SPECIFIED_CLUSTER_BROKERS_NULL            , "Specified Cluster Brokers is null. Please specify valid Brokers for the cluster."},
        { SPECIFIED_CLUSTER_NAME_NULL               , "Specified Cluster name is null. Please specify a valid name for the cluster."},
        { SPECIFIED_CLUSTER_POLICY_NAME_NULL        , "Specified Cluster Policy name is null. Please specify a valid name for the cluster policy."},
        { SPECIFIED_BROKER_NOT_IN_CLUSTER           , "Could not create the cluster connection. Specified Broker: {0} not a part of Cluster {1}"},

        // Policy compatibility
        { MULTISEND_BEST_EFFORT_NOT_SUPPORTED_IN_XA , "Multi Send Best effort policy is not supported in XA mode."},
        { MULTISEND_GUARANTEED_ONLY_IN_XA_MODE      , "Multi Send Guaranteed policy is only supported in XA mode."},
        { COMPOSITE_CF_TYE_CHECK                    , "Please check the type of composite child factories set .It is inconsistent with the Composite Cluster Factory."},

        // Composite Clustering Severe Errors
        { COMPOSITE_BROKER_CONNECT_FAILED           , "Unable to connect to any Brokers in the composite cluster: {0}"},
        { SPECIFIED_COMPOSITE_CLUSTER_POLICY_NOT_SUPPORTED  , " Specified Cluster Policy {0} is not supported for Composite Cluster Connection Factory."},
        { COMPOSITE_CHILD_CLUSTER_POLICY_NOT_SUPPORTED  , "Specified Cluster Policy {0} is not supported for Child Composite Cluster Connection Factory."},
        
        // create XA session call checks
        { INVALID_GET_XA_RESOURCES_INVOCATION       , "Request for XA resources is only supported for Multi-Send Guaranteed policy."},
        { XA_RESOURCES_UNOBTAINABLE                 , "Adequate XA resources not available for Multi-Send Guaranteed policy."},
        { CANNOT_OPEN_1_PC_TRANSACTION_LOG_FILE     , "Cannot open 1PC transaction log file: {0}"},

        
        { ERROR_OBFUSCATE_PWD                       , "An error occurred while obfuscating the password in the  \"{0}\" property file. {1}" },    
        { ERROR_MISSING_ENTTOOLKIT                  , "An error occurred while obfuscating the password in the  \"{0}\" property file. The 'enttoolkit.jar' file is missing in the classpath." },    
        { ERROR_INIT_SECURITY_PROVIDER              , "An error occurred while initializing the security providers." },    
        
    };

    /**
     * Each row of the table has two elements, the key constant first and the text second. Because
     * the keys are compile-time constants, their values are already set when the static table is
     * built during class initialization.
     */
    @Override
    protected Object[][] getContents()
    {
        // Returns the same static array on every call rather than a copy, so a change to any row
        // is seen by every later caller. The rows are built only once, when the class is
        // initialized.
        return _contents;
    }
}
