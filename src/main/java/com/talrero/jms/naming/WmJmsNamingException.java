/*
 * Gives naming errors a numeric major code for the failing operation and a minor code for the
 * cause, and turns a code pair into text from a resource bundle loaded once when the class
 * initializes. All lookupMessage overloads read that shared bundle. The code-pair forms build ERR_
 * keys, fill the minor pattern with the caller's tokens and prefix both codes. The key form
 * formats any entry as given. A lookup whose key is absent returns the lookup failure's own
 * message instead of throwing.
 */
package com.talrero.jms.naming;

import COM.velderia.api.client.MessageLoader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class for naming exceptions, with error codes and lookup of their
 * localized messages.
 */
public abstract class WmJmsNamingException
        extends Exception
{
    public static final int MAJOR_NAMING_EX = 100;

    public static final int MAJOR_LOOKUKP_EX = 101; // Lookup exception

    public static final int MAJOR_BIND_EX = 102; // Bind exception

    public static final int MAJOR_REBIND_EX = 103; // Rebind exception

    public static final int MAJOR_UNBIND_EX = 104; // Unbind exception

    public static final int MAJOR_RENAME_EX = 105; // Rename exception

    public static final int MAJOR_LIST_EX = 106; // List exception

    public static final int MAJOR_LIST_BINDINGS_EX = 107; // List bindings exception

    public static final int MAJOR_DESTROY_CONTEXT_EX = 108; // Destroy context exception

    public static final int MAJOR_CREATE_CONTEXT_EX = 109; // Create context exception

    public static final int MAJOR_LOOKUP_LINK_EX = 110; // Lookup link exception

    public static final int MAJOR_GET_NAME_PARSER = 111; // Name parser exception

    public static final int MAJOR_COMPOSE_NAME = 112; // Compose Name exception

    public static final int MAJOR_ADD_TO_ENVIRONMENT = 113; // Add to environment exception

    public static final int MAJOR_REMOVE_FROM_ENVIRONMENT = 114; // Remove from environment exception

    public static final int MAJOR_GET_ENVIRONMENT = 115; // Get environment exception

    public static final int MAJOR_GET_NAME_IN_NAMESPACE = 116; // Get name in namespace exception

    public static final int MAJOR_URL_EX = 117; // Url syntax exception

    public static final int MAJOR_STORAGE_LOAD_EX = 118; // Broker storage exception

    public static final int MAJOR_STORAGE_STORE_EX = 119; // Broker storage exception

    public static final int MAJOR_STORAGE_DESTROY_EX = 120; // Broker storage exception

    public static final int MAJOR_PROPERTY_EX = 121; // Property exception

    /**
     * Minor codes mean nothing alone: a major and minor pair yields formatted text only when the
     * bundle holds the key ERR_major_minor, so adding a pair needs a matching bundle entry.
     */
    public static final int MINOR_CONNECTION_CLOSED = 1001;

    public static final int MINOR_NAME_NOT_FOUND = 1002;

    public static final int MINOR_NOT_A_CONTEXT = 1003;

    public static final int MINOR_UNABLE_TO_GET_OBJECT_INSTANCE = 1004;

    public static final int MINOR_NOT_A_BROKER_CONTEXT = 1005;

    public static final int MINOR_EMPTY_NAME = 1006;

    public static final int MINOR_NAME_ALREADY_BOUND = 1007;

    public static final int MINOR_NOT_SUPPORTED = 1008;

    public static final int MINOR_NO_VALUE = 1009;

    public static final int MINOR_TOO_MANY_COMPONENTS = 1010;

    public static final int MINOR_CONTEXT_NOT_EMPTY = 1011;

    public static final int MINOR_MISSING_URL_PROTOCOL = 1012;

    public static final int MINOR_FORMAT_NOT_RECOGNIZED = 1013;

    public static final int MINOR_MISSING_BROKER_INFO = 1014;

    public static final int MINOR_MISSING_CONTEXT_NAME = 1017;

    public static final int MINOR_INVALID_SUBCONTEXT_NAME = 1018;

    public static final int MINOR_CONNECTION_FACTORY_ERROR = 1019;

    public static final int MINOR_TOPIC_ERROR = 1020;

    public static final int MINOR_QUEUE_ERROR = 1021;

    public static final int MINOR_BROKER_ERROR = 1022;

    public static final int MINOR_IO_ERROR = 1023;

    public static final int MINOR_CLASS_ERROR = 1024;

    public static final int MINOR_READ_ONLY_ACCESS = 1025;

    public static final int MINOR_CONCURRENT_CHANGE = 1026;

    public static final int MINOR_PROPERTY_NOT_STRING = 1027;

    public static final int MINOR_INVALID_EVENT_TYPE_NAME = 1028;

    public static final int MINOR_COMPOSITE_CF_NOT_SET = 1029;

    public static final int MINOR_INVALID_OBJECT = 1030;

    static final String clientPkgString = "com.talrero.jms.naming.WmJmsNamingMessages";

    static final String clientJar = "wm-jmsnaming.jar";

    /**
     * Loaded during class initialization with the default locale current at that moment, so a
     * later change of the default locale does not change these messages.
     */
    static ResourceBundle _rb = MessageLoader.getResourceBundle(clientPkgString, clientJar, Locale.getDefault(), "WM_HOME", WmJmsNamingMessages.class.getClassLoader());

    public static String lookupMessage(int major, int minor, String[] tokens)
    {
        try
        {
            // The major key is read first, so a missing heading ends the lookup before the minor
            // key is tried. Example: major 101, minor 1002 and tokens {"jms/Q1"} read "Lookup
            // Error" and "Lookup failed: Name {0} not found.", giving "[BRN.101.1002] Lookup
            // Error: Lookup failed: Name jms/Q1 not found."
            String majorCode = _rb.getString("ERR_" + major);
            String minorCode = _rb.getString("ERR_" + major + "_" + minor);
            // With null tokens MessageFormat leaves each placeholder written as {0}, {1} and so
            // on, and surplus tokens are ignored.
            String minorMsg = MessageFormat.format(minorCode, (Object[]) tokens);
            String message = "";
            message = "[BRN." + major + "." + minor + "] " + majorCode + ": " + minorMsg;
            return message;
        }
        catch (MissingResourceException exc)
        {
            // Either key being absent lands here, so callers always receive a string, though it is
            // the exception text rather than a coded message.
            return exc.getMessage();
        }
    }

    public static String lookupMessage(int major, int minor)
    {
        return lookupMessage(major, minor, null);
    }

    /**
     * Uses the key exactly as given, with no ERR_ prefix added and no code prefix or heading in
     * the result.
     */
    public static String lookupMessage(String key, Object[] tokens)
    {
        try
        {
            String rawMessage = _rb.getString(key);
            return MessageFormat.format(rawMessage, tokens);
        }
        catch (MissingResourceException exc)
        {
            return exc.getMessage();
        }
    }

    protected WmJmsNamingException()
    {
    }

    protected WmJmsNamingException(String message)
    {
        super(message);
    }
}
