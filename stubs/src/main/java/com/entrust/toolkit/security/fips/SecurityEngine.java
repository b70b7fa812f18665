/*
 * Stand-in for the Entrust toolkit's FIPS security engine, which cannot be had. The engine's
 * start-up check becomes a check that the JDK providers the IAIK and Entrust stand-ins hand their
 * work on to are installed; no FIPS-validated module is involved.
 */
package com.entrust.toolkit.security.fips;

import java.security.Security;

public class SecurityEngine {

    private SecurityEngine() {
    }

    /**
     * Throws SecurityException if SunJCE, SUN or SunJSSE is not installed.
     */
    public static void initialize(boolean fipsMode) {
        for (String name : new String[] { "SunJCE", "SUN", "SunJSSE" }) {
            if (Security.getProvider(name) == null) {
                throw new SecurityException("Security provider " + name + " is not installed");
            }
        }
    }
}
