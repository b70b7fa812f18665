/*
 * Shared by the stand-ins for the IAIK and Entrust security providers, which cannot be had: a
 * service offered under a stand-in provider's name whose engine is the JDK's own implementation
 * of the algorithm, taken from the named JDK provider.
 */
package standin;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public final class JdkService extends Provider.Service {

    private final Provider.Service jdkService;

    /**
     * Offers type/algorithm in provider, served by jdkAlgorithm of the JDK provider jdkProvider.
     */
    public JdkService(Provider provider, String type, String algorithm, String jdkProvider, String jdkAlgorithm) {
        this(provider, type, algorithm, Security.getProvider(jdkProvider).getService(type, jdkAlgorithm));
    }

    private JdkService(Provider provider, String type, String algorithm, Provider.Service jdkService) {
        super(provider, type, algorithm, jdkService.getClassName(), null, null);
        this.jdkService = jdkService;
    }

    @Override
    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
        return jdkService.newInstance(constructorParameter);
    }
}
