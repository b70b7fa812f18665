package com.talrero.jms.resources;

import com.talrero.jms.log.Log;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class ResourceManager extends ListResourceBundle {
    private static final String PRODUCT = "BRM";

    private static final String MESSAGE_FORMAT = "[{0}.{1}.{2}] {3}: {4}";

    // Resource bundle holding error message strings for this product.
    private static final ResourceBundle _rb;

    static {
        // Loaded once at class initialization with the default locale then in effect; later locale
        // changes do not affect it.
        _rb = getResourceBundle(JMSResources.class.getName(), Locale.getDefault());
    }

    /**
     * Retrieves and formats message with the specified major and minor codes.
     * 
     * @param major
     *                  the major error number
     * @param minor
     *                  the minor error number
     * 
     * @return the formatted message text
     */
    public static String getMessage(String major, String minor) {
        return formatMessage(major, minor, null);
    }

    /**
     * Retrieves and formats message with the specified major and minor codes.
     * 
     * @param major
     *                      the major error number
     * @param minor
     *                      the minor error number
     * @param arg
     *                      the message argument; to specify multiple arguments, pass an array of arguments
     * 
     * @return the formatted message text
     */
    public static String getMessage(String major, String minor, Object arg) {
        // An Object[] passed as the single argument fills all placeholders; any other value fills
        // {0} alone.
        if (arg instanceof Object[]) {
            return formatMessage(major, minor, (Object[]) arg);
        }
        Object[] args = new Object[] { arg };
        return formatMessage(major, minor, args);
    }

    public static String getLocalizedMessage(String minor, Object arg) {
        // No fallback here: a missing key throws MissingResourceException from the bundle.
        String formatStr = _rb.getString(minor);
        return (arg instanceof Object[]) ? MessageFormat.format(formatStr, (Object[]) arg) : MessageFormat.format(formatStr, arg);
    }

    /**
     * Retrieves and formats message with the specified major and minor codes.
     * 
     * @param major
     *                      the major error number
     * @param minor
     *                      the minor error number
     * @param arg1
     *                      the first message argument
     * @param arg2
     *                      the second message argument
     * 
     * @return the formatted message text
     */
    public static String getMessage(String major, String minor, Object arg1, Object arg2) {
        Object[] args = new Object[] { arg1, arg2 };
        return formatMessage(major, minor, args);
    }

    /**
     * Retrieves and formats message with the specified major and minor codes.
     * 
     * @param major
     *                      the major error number
     * @param resource
     *                      the minor error number
     * @param args
     *                      the message arguments
     * 
     * @return the formatted message text
     */
    public static String getMessage(String major, String resource, Object[] args) {
        return formatMessage(major, resource, args);
    }

    /**
     * Retrieves the specified message text.
     */
    private static String formatMessage(String major, String minor, Object[] args) {
        // Never fails on a missing key: absent major or minor text becomes "?".
        String majorText;
        try {
            majorText = _rb.getString(major);
        } catch (Exception ex) {
            majorText = "?";
        }
        String minorText;
        try {
            minorText = _rb.getString(minor);
            try {
                // If the arguments do not fit the pattern, the unformatted pattern text is kept.
                minorText = MessageFormat.format(minorText, args);
            } catch (IllegalArgumentException exc) {
            }
        } catch (Exception ex) {
            minorText = "?";
        }
        try {
            // E.g. major "10", minor "4011" gives "[BRM.10.4011] <major text>: <minor text>".
            return MessageFormat.format(MESSAGE_FORMAT, PRODUCT, major, minor, majorText, minorText);
        } catch (IllegalArgumentException ex) {
            // Falls back to the bare minor code if the final text cannot be assembled.
            return minor;
        }
    }

    /**
     * Loads resource bundle for the specified locale.
     */
    private static ResourceBundle getResourceBundle(String baseName, Locale locale) {
        Log.debug("Loading resource bundle: basename=" + baseName + " locale=" + locale);
        try {
            return ResourceLoader.getBundle(baseName, locale);
        } catch (Error err) {
            return ResourceBundle.getBundle(baseName, locale);
        }
    }
}
