/*
 * Defines a flat table of named integer error codes with no methods and no instance state, so
 * callers read the public static final fields directly. Every value is distinct, and the fields
 * appear in ascending numeric order, grouped into bands separated by unassigned gaps. Each field
 * is a compile-time constant, so Java copies its value into calling classes, and changing a number
 * means recompiling every class that uses it.
 */
package com.talrero.jms.protocol;

/**
 * Holds only static constants, so no instance is ever needed. Because each field is a constant
 * expression, a code can be compared with == or used directly as a case label in a switch.
 */
public class ProtocolError
{
	/**
	 * Zero is the only value meaning success; every other field here is positive, so a nonzero
	 * code always signals some failure.
	 */
	public static final int AWPR_NO_ERROR                     = 0;
	/**
	 * Value 1 stands alone below the first band; codes 2 through 9 are unassigned, so a received
	 * value in that range matches no field in this class.
	 */
	public static final int AWPR_ERROR_RECONNECTED            = 1;
	/**
	 * The 10-18 band holds the DESTROYED, LICENSE_EXPIRED, NO_MEMORY, permission, storage and
	 * SERVERCONFIG codes; 19 is unassigned.
	 */
	public static final int AWPR_ERROR_DESTROYED              = 10;
	public static final int AWPR_ERROR_LICENSE_EXPIRED        = 11;
	public static final int AWPR_ERROR_NO_MEMORY              = 12;
	public static final int AWPR_ERROR_NO_PERMISSION          = 13;
	public static final int AWPR_ERROR_STORAGE_CORRUPT        = 14;
	public static final int AWPR_ERROR_STORAGE_ERROR          = 15;
	public static final int AWPR_ERROR_NO_STORAGE             = 16;
	public static final int AWPR_ERROR_NO_PERMISSION_SYSDEF   = 17;
	public static final int AWPR_ERROR_SERVERCONFIG_CANNOT_WRITE   = 18;
	/**
	 * The 20-24 band covers missing arguments, MISSING_PI, protocol, unknown command and wrong
	 * version; 25 through 29 have no field.
	 */
	public static final int AWPR_ERROR_MISSING_ARGS           = 20;
	public static final int AWPR_ERROR_MISSING_PI             = 21;
	public static final int AWPR_ERROR_PROTOCOL               = 22;
	public static final int AWPR_ERROR_UNKNOWN_COMMAND        = 23;
	public static final int AWPR_ERROR_WRONG_VERSION          = 24;
	/**
	 * The longest unbroken run starts here: every integer from 30 to 84 has exactly one field,
	 * mostly INVALID_, UNKNOWN_, HINT_ and CLIENT_ codes. A new code placed in this neighbourhood
	 * can therefore only take 85 through 99 without reusing an existing value.
	 */
	public static final int AWPR_ERROR_BAD_CERT_FILE          = 30;
	public static final int AWPR_ERROR_DN_FORMAT              = 31;
	public static final int AWPR_ERROR_FILE_NOT_FOUND         = 32;
	public static final int AWPR_ERROR_INVALID_BROKER_NAME    = 33;
	public static final int AWPR_ERROR_INVALID_CLIENT_ID      = 34;
	public static final int AWPR_ERROR_INVALID_LICENSE        = 35;
	public static final int AWPR_ERROR_INVALID_LOG_CFG        = 36;
	public static final int AWPR_ERROR_INVALID_NAL            = 37;
	public static final int AWPR_ERROR_INVALID_DNAL           = 38;
	public static final int AWPR_ERROR_INVALID_GROUP_NAME     = 39;
	public static final int AWPR_ERROR_INVALID_PERMISSION     = 40;
	public static final int AWPR_ERROR_INVALID_PORT           = 41;
	public static final int AWPR_ERROR_INVALID_SUBSCRIPTION   = 42;
	public static final int AWPR_ERROR_INVALID_TYPE_NAME      = 43;
	public static final int AWPR_ERROR_INVALID_VALUE          = 44;
	public static final int AWPR_ERROR_UNKNOWN_BROKER         = 45;
	public static final int AWPR_ERROR_UNKNOWN_CLIENT         = 46;
	public static final int AWPR_ERROR_UNKNOWN_CLIENTGROUP    = 47;
	public static final int AWPR_ERROR_UNKNOWN_DN             = 48;
	public static final int AWPR_ERROR_UNKNOWN_INFOSET        = 49;
	public static final int AWPR_ERROR_UNKNOWN_REQUEST        = 50;
	public static final int AWPR_ERROR_UNKNOWN_SESSION        = 51;
	public static final int AWPR_ERROR_UNKNOWN_SUBS           = 52;
	public static final int AWPR_ERROR_UNKNOWN_TYPE           = 53;
	public static final int AWPR_ERROR_BAD_PASSWORD           = 54;
	public static final int AWPR_ERROR_FILE_ACCESS_DENIED     = 55;
	public static final int AWPR_ERROR_HINT_INVALID_CHAR      = 56;
    public static final int AWPR_ERROR_UNKNOWN_HINT           = 57;
    public static final int AWPR_ERROR_HINT_MISSING_VALUE     = 58;
    public static final int AWPR_ERROR_HINT_INVALID_VALUE     = 59;
    public static final int AWPR_ERROR_HINT_UNCLOSED          = 60;
    public static final int AWPR_ERROR_HINT_MISSING_PREFIX    = 61;
    public static final int AWPR_ERROR_HINT_MISSING_COMMA     = 62;
    public static final int AWPR_ERROR_LOCAL_TYPE             = 63;
    public static final int AWPR_ERROR_GROUP_ENCRYPT          = 64;
    public static final int AWPR_ERROR_CERT_NOT_VALID         = 65;
    public static final int AWPR_ERROR_MAX_EVENTTYPES         = 66;
    public static final int AWPR_ERROR_INVALID_CLIENT_VALUE   = 67;
    public static final int AWPR_ERROR_DUPLICATE_RECEIPT_SEQN_NUMBER    = 68;
    public static final int AWPR_ERROR_BAD_RECEIPT_SEQN_NUMBER = 69;
    public static final int AWPR_ERROR_BAD_ACK                = 70;
    public static final int AWPR_ERROR_BAD_FORMAT             = 71;
    public static final int AWPR_ERROR_CLIENT_CONTENTION      = 72;
    public static final int AWPR_ERROR_CLIENT_EXISTS          = 73;
    public static final int AWPR_ERROR_CLIENT_MAX_SHARE       = 74;
    public static final int AWPR_ERROR_CLIENT_NO_SHARE        = 75;
    public static final int AWPR_ERROR_EVENT_DEPENDS          = 76;
    public static final int AWPR_ERROR_EVENT_TOO_LARGE        = 77;
    public static final int AWPR_ERROR_GROUP_DEPENDS          = 78;
    public static final int AWPR_ERROR_GROUP_EXISTS           = 79;
    public static final int AWPR_ERROR_NO_LICENSE             = 80;
    public static final int AWPR_ERROR_SSL_DISABLED			 = 81;
    public static final int AWPR_ERROR_BROKER_EXISTS		 = 82;
    public static final int AWPR_ERROR_MANUAL_INCREMENT_OF_AUTOMATIC = 83;
    /**
     * 84 is the top of the run that began at 30; values 85 through 99 are unassigned.
     */
    public static final int AWPR_ERROR_INVALID_STATE		  = 84;
	/**
	 * The 100-109 band holds general outcomes such as CANCELED, EXISTS, FILTER, UNKNOWN and
	 * WRONG_ARGS; 110 through 119 are unassigned.
	 */
	public static final int AWPR_ERROR_BROKER_DELETED         = 100;
	public static final int AWPR_ERROR_CANCELED               = 101;
	public static final int AWPR_ERROR_CLIENT_DELETED         = 102;
	public static final int AWPR_ERROR_DISABLED               = 103;
	public static final int AWPR_ERROR_EXISTS                 = 104;
	public static final int AWPR_ERROR_FILTER                 = 105;
	public static final int AWPR_ERROR_INVALID_NAME           = 106;
	public static final int AWPR_ERROR_MULTIPLE_EVENT_REQ     = 107;
	public static final int AWPR_ERROR_UNKNOWN                = 108;
	public static final int AWPR_ERROR_WRONG_ARGS             = 109;
	/**
	 * The three CHLOCK and CHUNLOCK codes occupy 120-122 and are the only fields between 110 and
	 * 139.
	 */
	public static final int AWPR_ERROR_CHLOCK_HELD_BY_OTHER   = 120;
	public static final int AWPR_ERROR_CHUNLOCK_NOT_HELD      = 121;
	public static final int AWPR_ERROR_CHUNLOCK_HELD_BY_OTHER = 122;
	/**
	 * The LOCALE_ codes take 140-142, and 143 through 198 are unassigned.
	 */
	public static final int AWPR_ERROR_LOCALE_NAME_NOT_POSIX  = 140;
	public static final int AWPR_ERROR_LOCALE_CHARSET_NOT_SUPPORTED = 141;
	public static final int AWPR_ERROR_LOCALE_NOT_INSTALLED   = 142;
	/**
	 * INTERRUPTED at 199 is the only value between 143 and 199, so it sits directly before the
	 * band that starts at 200.
	 */
	public static final int AWPR_ERROR_INTERRUPTED            = 199;
	/**
	 * Every integer from 200 to 233 is assigned, covering the TERRITORY_, connection, GATEWAY_ and
	 * DIFFERENT_ codes; the next value in use is 250.
	 */
	public static final int AWPR_ERROR_TERRITORY_SET          = 200;
	public static final int AWPR_ERROR_HOST_NOT_FOUND         = 201;
	public static final int AWPR_ERROR_CONNECT_FAILED         = 202;
	public static final int AWPR_ERROR_JOIN_TERRITORY         = 203;
	public static final int AWPR_ERROR_DISCONNECTED           = 204;
	public static final int AWPR_ERROR_BUSY                   = 205;
	public static final int AWPR_ERROR_NOT_IMPLEMENTED        = 206;
	public static final int AWPR_ERROR_TERRITORY_MISMATCH     = 207;
	public static final int AWPR_ERROR_TERRITORY_NOT_SET      = 208;
	public static final int AWPR_ERROR_TERRITORY_ALREADY_JOINED = 209;
	public static final int AWPR_ERROR_TERRITORY_CONFLICT     = 210;
	public static final int AWPR_ERROR_ALREADY_CONNECTED      = 211;
	public static final int AWPR_ERROR_HELO_CONFLICT          = 212;
	public static final int AWPR_ERROR_ALREADY_LEAVING        = 213;
	public static final int AWPR_ERROR_GATEWAY_EXISTS         = 214;
	public static final int AWPR_ERROR_LOCAL_GATEWAY_EXISTS   = 215;
	public static final int AWPR_ERROR_GATEWAY_SELF           = 216;
	public static final int AWPR_ERROR_CONNECT_GATEWAY        = 217;
	public static final int AWPR_ERROR_NOT_GATEWAY            = 218;
	public static final int AWPR_ERROR_UNKNOWN_LOCAL_GATEWAY  = 219;
	public static final int AWPR_ERROR_TERRITORY_LOOP         = 220;
	public static final int AWPR_ERROR_GATEWAY_PERMISSIONS    = 221;
	public static final int AWPR_ERROR_GATEWAY_NOT_CONNECTED  = 222;
	public static final int AWPR_ERROR_DIFFERENT_TYPECODE     = 223;
	public static final int AWPR_ERROR_DIFFERENT_STORAGE      = 224;
	public static final int AWPR_ERROR_DIFFERENT_TTL          = 225;
	public static final int AWPR_ERROR_DIFFERENT_DESCRIPTION  = 226;
	public static final int AWPR_ERROR_DIFFERENT_INFOSET      = 227;
	public static final int AWPR_ERROR_GATEWAY_PERMISSIONS_REMOTE = 228;
	public static final int AWPR_ERROR_PURGE_SELF             = 229;
	public static final int AWPR_ERROR_DIFFERENT_PERMS        = 230;
	public static final int AWPR_ERROR_DIFFERENT_VALIDATION   = 231;
	public static final int AWPR_ERROR_GATEWAY_ALREADY_PAUSED = 232;
	public static final int AWPR_ERROR_GATEWAY_ALREADY_RESUMED= 233;
	/**
	 * Codes 250-253 concern the monitor, broker start-up and the broker publish pause; 254 through
	 * 299 are unassigned.
	 */
	public static final int AWPR_ERROR_MONITOR_CANNOT_START_SERVER = 250;
	public static final int AWPR_ERROR_BROKER_NOT_STARTING          = 251;
	public static final int AWPR_ERROR_BROKER_START_TIMEOUT         = 252;
	public static final int AWPR_ERROR_BROKER_PUBLISH_PAUSE		    = 253;
	/**
	 * The LABEL_ codes fill 300-307 contiguously.
	 */
	public static final int AWPR_ERROR_LABEL_REQUEST_TIMEOUT  = 300;
	public static final int AWPR_ERROR_LABEL_CANNOT_SEND_REQUEST = 301;
	public static final int AWPR_ERROR_LABEL_ERROR_REPLY      = 302;
	public static final int AWPR_ERROR_LABEL_NO_ID            = 303;
	public static final int AWPR_ERROR_LABEL_NO_ADAPTER       = 304;
	public static final int AWPR_ERROR_LABEL_PERM             = 305;
	public static final int AWPR_ERROR_LABEL_REQUIRED         = 306;
	public static final int AWPR_ERROR_LABEL_ALA_CLIENT       = 307;
	/**
	 * The SERVERLOG_ codes fill 350-353 contiguously.
	 */
	public static final int AWPR_ERROR_SERVERLOG_CANNOT_OPEN  = 350;
	public static final int AWPR_ERROR_SERVERLOG_CANNOT_LOCK  = 351;
	public static final int AWPR_ERROR_SERVERLOG_CANNOT_READ  = 352;
	public static final int AWPR_ERROR_SERVERLOG_PRUNE_ERROR  = 353;
	/**
	 * The 400-407 band holds the client lock, CQUEUE, cursor and QLOCK codes.
	 */
	public static final int AWPR_ERROR_CLIENT_LOCKED          = 400;
	public static final int AWPR_ERROR_CLIENT_LOCK_NOT_HELD   = 401;
	public static final int AWPR_ERROR_CLIENT_LOCK_HELD_BY_OTHER  = 402;
	public static final int AWPR_ERROR_BAD_CQUEUE_STATE       = 403;
	public static final int AWPR_ERROR_CURSOR_INDEX_OUT_OF_BOUNDS = 404;
	public static final int AWPR_ERROR_CLIENT_ALREADY_LOCKED  = 405;
	public static final int AWPR_ERROR_INVALID_QLOCK_HANDLE   = 406;
	public static final int AWPR_ERROR_DUPLICATE_QLOCK        = 407;
	/**
	 * The TX_ codes fill 430-440 without gaps.
	 */
	public static final int AWPR_ERROR_TX_UNKNOWN             = 430;
	public static final int AWPR_ERROR_TX_CLIENT_MISMATCH     = 431;
	public static final int AWPR_ERROR_TX_CLOSED              = 432;
	public static final int AWPR_ERROR_TX_INVALID_STATE       = 433;
	public static final int AWPR_ERROR_TX_ALREADY_OPEN        = 434;
	public static final int AWPR_ERROR_TX_NOT_REOPENABLE      = 435;
	public static final int AWPR_ERROR_TX_EXTERNALID_EXISTS_PREPARED = 436;
	public static final int AWPR_ERROR_TX_EXTERNALID_EXISTS_HEURISTIC = 437;
	public static final int AWPR_ERROR_TX_HEURROLLBACK        = 438;
	public static final int AWPR_ERROR_TX_HEURCOMMIT          = 439;
	public static final int AWPR_ERROR_TX_HEURROLLBACK_TIMEOUT = 440;
	/**
	 * INVALID_PRIORITY is alone at 450, with 441-449 and 451-459 unassigned.
	 */
	public static final int AWPR_ERROR_INVALID_PRIORITY       = 450;
	/**
	 * The queue, browser and event codes fill 460-467.
	 */
	public static final int AWPR_ERROR_QUEUE_ALREADY_LOCKED   = 460;
	public static final int AWPR_ERROR_QUEUE_LOCK_HELD_BY_OTHER  = 461;
	public static final int AWPR_ERROR_QUEUE_BROWSER_ALREADY_OPEN = 462;
	public static final int AWPR_ERROR_QUEUE_BROWSER_UNKNOWN  = 463;
	public static final int AWPR_ERROR_QUEUE_EXHAUSTED        = 464;
	public static final int AWPR_ERROR_EVENT_STORAGE_MISMATCH = 465;
	public static final int AWPR_ERROR_CANNOT_MODIFY_EVENT    = 466;
	public static final int AWPR_ERROR_QUEUE_BUSY             = 467;
	/**
	 * The two highest codes are 536 and 538. Nothing is assigned from 468 to 535, and 537 has no
	 * field, so 538 is the maximum value in the class.
	 */
	public static final int AWPR_ERROR_BASIC_AUTH_FAILURE     = 536;
	public static final int AWPR_ERROR_BROKER_SERVER_STOPPING = 538;
}
