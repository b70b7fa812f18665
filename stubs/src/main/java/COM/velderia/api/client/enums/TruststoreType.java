/*
 * Stand-in for the truststore types of the broker's native Java client API, which cannot be had.
 * The constant's name is the JDK KeyStore type it opens.
 */
package COM.velderia.api.client.enums;

public enum TruststoreType {
    JKS
}
