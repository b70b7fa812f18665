/*
 * Stand-in for the IAIK random number source, which cannot be had: the default generator is the
 * JDK's SecureRandom.
 */
package iaik.security.random;

import java.security.SecureRandom;

public class SecRandom {

    private static final SecureRandom defaultRandom = new SecureRandom();

    private SecRandom() {
    }

    public static SecureRandom getDefault() {
        return defaultRandom;
    }
}
