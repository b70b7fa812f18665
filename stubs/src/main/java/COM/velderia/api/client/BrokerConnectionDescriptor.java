/*
 * Stand-in for the connection settings of the broker's native Java client API, which cannot be
 * had. The stand-in broker is a shared file (see BrokerClient), reached without a wire or a login,
 * so state sharing, encryption and the login have no effect here. SSL stores, when given, are
 * opened with the JDK, so a missing file or a wrong password fails as it would on connecting.
 */
package COM.velderia.api.client;

import COM.velderia.api.client.enums.KeystoreType;
import COM.velderia.api.client.enums.TruststoreType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class BrokerConnectionDescriptor {

    public BrokerConnectionDescriptor() {
    }

    public void setStateShare(boolean stateShare) throws BrokerException {
    }

    public void setSSLCertificate(String keystore, String truststore, KeystoreType keystoreType,
                                  TruststoreType truststoreType, String password) throws BrokerException {
        open(keystore, keystoreType == null ? null : keystoreType.name(), password);
        open(truststore, truststoreType == null ? null : truststoreType.name(), null);
    }

    public void setSSLEncrypted(boolean sslEncrypted) throws BrokerException {
    }

    public void setAuthInfo(String user, String password) throws BrokerException {
    }

    private static void open(String file, String type, String password) throws BrokerException {
        if (file == null) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType())
                    .load(in, password == null ? null : password.toCharArray());
        } catch (IOException | GeneralSecurityException e) {
            throw new BrokerException("Cannot open key store " + file + ": " + e.getMessage());
        }
    }
}
