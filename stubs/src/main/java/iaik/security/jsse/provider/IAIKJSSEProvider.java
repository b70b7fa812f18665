/*
 * Stand-in for the IAIK JSSE provider, which cannot be had: a provider named "IAIK_JSSE" whose
 * TLS contexts and default key and trust manager factories are the JDK's own SunJSSE ones.
 */
package iaik.security.jsse.provider;

import java.security.Provider;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.JdkService;

public class IAIKJSSEProvider extends Provider {

    public IAIKJSSEProvider() {
        super("IAIK_JSSE", "1.0", "Stand-in IAIK JSSE provider on the JDK's SunJSSE");
        for (String protocol : new String[] { "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1" }) {
            putService(new JdkService(this, "SSLContext", protocol, "SunJSSE", protocol));
        }
        String kmf = KeyManagerFactory.getDefaultAlgorithm();
        String tmf = TrustManagerFactory.getDefaultAlgorithm();
        putService(new JdkService(this, "KeyManagerFactory", kmf, "SunJSSE", kmf));
        putService(new JdkService(this, "TrustManagerFactory", tmf, "SunJSSE", tmf));
    }
}
