/*
 * Stand-in for the keystore types of the broker's native Java client API, which cannot be had.
 * The constant's name is the JDK KeyStore type it opens.
 */
package COM.velderia.api.client.enums;

public enum KeystoreType {
    PKCS12
}
