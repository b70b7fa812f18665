/*
 * Stand-in for the IAIK JCE provider, which cannot be had: a provider named "IAIK" whose "PBE"
 * secret key factory (PKCS#5 password-based keys) is the JDK's own PBEWithMD5AndDES factory.
 */
package iaik.security.provider;

import java.security.Provider;

import standin.JdkService;

public class IAIK extends Provider {

    public IAIK() {
        super("IAIK", "1.0", "Stand-in IAIK provider on the JDK's SunJCE");
        putService(new JdkService(this, "SecretKeyFactory", "PBE", "SunJCE", "PBEWithMD5AndDES"));
    }
}
