/*
 * Stand-in for the Entrust toolkit's provider initializer, which cannot be had. It installs the
 * stand-in IAIK and Entrust providers and checks that the JDK allows unlimited-strength keys.
 */
package com.entrust.toolkit.security.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;

import iaik.security.provider.IAIK;

public class Initializer {

    private static final Initializer instance = new Initializer();

    private Initializer() {
    }

    public static Initializer getInstance() {
        return instance;
    }

    /**
     * Throws SecurityException if the JDK limits key lengths, e.g. AES to 128 bits.
     */
    public static void assertVeryStrongCryptoAllowed() {
        try {
            if (Cipher.getMaxAllowedKeyLength("AES") < Integer.MAX_VALUE) {
                throw new SecurityException("Unlimited strength cryptography is not allowed");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Appends the IAIK and Entrust providers to the installed ones; a provider already installed
     * under its name is kept. The mode, which chose the toolkit's provider order, is not used:
     * the JDK's providers stay first.
     */
    public void setProviders(int mode) {
        Security.addProvider(new IAIK());
        Security.addProvider(new Entrust());
    }
}
