/*
 * Stand-in for the message loader of the broker's native Java client API, which cannot be had.
 * It finds a resource bundle through the given class loader; the jar name and home variable
 * arguments, which named where the real library looked first, are not used.
 */
package COM.velderia.api.client;

import java.util.Locale;
import java.util.ResourceBundle;

public class MessageLoader {

    private MessageLoader() {
    }

    public static ResourceBundle getResourceBundle(String baseName, String jarName, Locale locale,
                                                   String homeEnvVar, ClassLoader loader) {
        if (loader == null) {
            loader = MessageLoader.class.getClassLoader();
        }
        return ResourceBundle.getBundle(baseName, locale, loader);
    }
}
