/*
 * Stand-in for the Entrust toolkit's security provider, which cannot be had: a provider named
 * "Entrust" whose "PbeWithMD5AndDES_CBC" cipher is the JDK's PBEWithMD5AndDES (PKCS#5 PBES1,
 * DES-CBC) and whose "Entrust" key store is the JDK's PKCS12 key store.
 */
package com.entrust.toolkit.security.provider;

import java.security.Provider;

import standin.JdkService;

public class Entrust extends Provider {

    public Entrust() {
        super("Entrust", "1.0", "Stand-in Entrust provider on the JDK's SunJCE and SUN");
        putService(new JdkService(this, "Cipher", "PbeWithMD5AndDES_CBC", "SunJCE", "PBEWithMD5AndDES"));
        putService(new JdkService(this, "KeyStore", "Entrust", "SUN", "PKCS12"));
    }
}
