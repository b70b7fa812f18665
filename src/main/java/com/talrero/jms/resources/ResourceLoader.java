/*
 * Delegates bundle lookup for a base name and locale to MessageLoader, adding a fixed component
 * name, the "WM_HOME" key and this class's class loader.
 */
package com.talrero.jms.resources;

import COM.velderia.api.client.MessageLoader;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceLoader {
    public static ResourceBundle getBundle(String baseName, Locale locale) {
        return MessageLoader.getResourceBundle(baseName, "wm-jmsclient", locale, "WM_HOME", ResourceLoader.class.getClassLoader());
    }
}
