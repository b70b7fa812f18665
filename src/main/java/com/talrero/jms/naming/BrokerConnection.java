package com.talrero.jms.naming;

import COM.velderia.api.client.BrokerAdminClient;
import COM.velderia.api.client.BrokerChangeLockInfo;
import COM.velderia.api.client.BrokerClient;
import COM.velderia.api.client.BrokerConnectionDescriptor;
import COM.velderia.api.client.BrokerException;
import COM.velderia.api.client.BrokerIncompatibleVersionException;
import COM.velderia.api.client.enums.KeystoreType;
import COM.velderia.api.client.enums.TruststoreType;

import com.talrero.jms.log.Log;

import java.util.UUID;

/**
 * A BrokerConnection instance manages a single connection to the native
 * Broker.
 */
public class BrokerConnection
{
    private String _brokerName = null;
    private String _brokerHost = null;
    private String _clientGroup = null;
    private String _sslKeystore = null;
    private String _sslTruststore = null;
    private String _sslKeystoreType = null;
    private String _sslTruststoreType = null;
    private String _user = null;
    private String _password = null;
    private boolean _sslEncrypted = true; /* default is encrypted */
    private BrokerClient _brokerClient = null;
    private Object _brokerLockHolder = null;
    private final Object _brokerLock = new Object();

    private static final String APP_NAME = "webMethods JMS Naming Service 10.5";

    /**
     * The clientID argument is ignored. connectToBroker always builds its own client ID.
     */
    @Deprecated
    public BrokerConnection(String brokerName, String brokerHost, String clientID, String clientGroup, String keystore, String truststore, String user,
                            String password, boolean sslEncrypted)
    {
        this(brokerName, brokerHost, clientGroup, keystore, truststore, user, password, sslEncrypted);
    }

    public BrokerConnection(String brokerName, String brokerHost, String clientGroup, String keystore, String truststore, String user, String password,
                            boolean sslEncrypted)
    {
        this(brokerName, brokerHost, clientGroup, keystore, truststore, user, password, sslEncrypted, null, null);
    }

    /**
     * A null or unknown store type name keeps the default, PKCS12 for the keystore and JKS for the
     * truststore.
     */
    public BrokerConnection(String brokerName, String brokerHost, String clientGroup, String keystore, String truststore, String user, String password,
                            boolean sslEncrypted, String keystoreType, String truststoreType)
    {
        _sslKeystoreType = keystoreType;
        _sslTruststoreType = truststoreType;
        _brokerHost = brokerHost;
        _brokerName = brokerName;
        _clientGroup = clientGroup;
        _sslKeystore = keystore;
        _sslTruststore = truststore;
        _user = user;
        _password = password;
        _sslEncrypted = sslEncrypted;
    }

    /**
     * Close the connection to the native broker by destroying the underlying
     * BrokerClient.
     */
    public void close()
    {
        disconnectFromBroker();
    }

    public BrokerClient getBrokerClient()
            throws BrokerException
    {
        // Connects only when no client exists yet. Otherwise every call returns the same client.
        if (_brokerClient == null)
        {
            connectToBroker();
        }
        return _brokerClient;
    }

    public BrokerAdminClient getBrokerAdminClient()
            throws BrokerException
    {
        // Only the client group "admin" gives an admin client. Any other group returns null
        // without connecting. The group must not be null.
        if (!_clientGroup.equals("admin"))
        {
            return null;
        }
        if (_brokerClient == null)
        {
            connectToBroker();
        }
        return (BrokerAdminClient) _brokerClient;
    }

    /*
     * Indicates whether the entire context is read-only, based on whether the
     * BrokerClient is an Admin client or not.
     * 
     * @return true if the BrokerClient is readonly.
     */
    public boolean isReadOnly()
    {
        // This is the same "admin" test that connectToBroker uses to choose between an admin and a
        // plain client.
        return (!_clientGroup.equals("admin"));
    }

    private static <T extends Enum<T>> T storeType(T defaultType, String name)
    {
        for (T type : defaultType.getDeclaringClass().getEnumConstants())
        {
            if (type.name().equalsIgnoreCase(name))
            {
                return type;
            }
        }
        return defaultType;
    }

    public void connectToBroker()
            throws BrokerException
    {

        if (Log.isLoggable(11, Log.Level.DEBUG))
        {
            Log.debug(11, "Connecting to Broker: " + _brokerName + ", " + _brokerHost + ", " + _clientGroup);
        }

        BrokerConnectionDescriptor bcd = new BrokerConnectionDescriptor();
        // State sharing is set on every connection, whichever credential branch below applies.
        bcd.setStateShare(true);
        // Try to use a keystore, if provided
        if (_sslKeystore != null)
        {
            // Here the password opens the PKCS12 keystore, and no user credentials are set in this
            // branch.
            bcd.setSSLCertificate(_sslKeystore, _sslTruststore, storeType(KeystoreType.PKCS12, _sslKeystoreType), storeType(TruststoreType.JKS, _sslTruststoreType), _password);
            bcd.setSSLEncrypted(_sslEncrypted);
            // Do this else try to use a truststore
        }
        else if (_sslTruststore != null)
        {
            // With only a truststore, no client certificate is sent, so a non-empty user name
            // becomes the identity.
            bcd.setSSLCertificate(null, _sslTruststore, null, storeType(TruststoreType.JKS, _sslTruststoreType), null);
            bcd.setSSLEncrypted(_sslEncrypted);
            if (_user != null && _user.length() > 0)
            {
                bcd.setAuthInfo(_user, _password);
            }
            // Do this else try to login with a username/password, if provided.
        }
        else if (_user != null && _user.length() > 0)
        {
            // With neither keystore nor truststore, _sslEncrypted has no effect on the descriptor.
            bcd.setAuthInfo(_user, _password);
        }

        // Finally, create the connection
        if (_clientGroup.equals("admin"))
        {
            // The random UUID makes every client ID new, so each call opens a fresh client instead
            // of reconnecting an earlier one. Any previous _brokerClient is replaced, not
            // destroyed.
            _brokerClient = BrokerAdminClient.newOrReconnectAdmin(_brokerHost, _brokerName, "WmJndiClient#" + UUID.randomUUID(), _clientGroup, APP_NAME, bcd);
        }
        else
        {
            _brokerClient = BrokerClient.newOrReconnect(_brokerHost, _brokerName, "WmJndiClient#" + UUID.randomUUID(), _clientGroup, APP_NAME, bcd);
        }
    }

    /**
     * Establish an exclusive lock on the Broker for making changes to the
     * namespace. Waits until no other requestor holds the lock, then acquires
     * the Broker change-lock.
     * 
     * @param requestor
     *                the object that becomes the holder of the lock
     * @return true if the change lock was acquired, or if the Broker does not
     *         support change-locks.
     */
    public boolean lockBroker(Object requestor)
            throws BrokerException
    {
        boolean returnValue = false;
        synchronized (_brokerLock)
        {
            // Only one requestor in this process may hold the lock. The loop re-checks after each
            // wake-up, and an interrupt does not end the wait.
            while (_brokerLockHolder != null)
            {
                try
                {
                    _brokerLock.wait();
                }
                catch (InterruptedException exc)
                {
                }
            }
            // The requestor stays holder even when the Broker lock is not acquired or an exception
            // follows. unlockBroker(requestor) must always be called afterwards, or other
            // requestors wait forever.
            _brokerLockHolder = requestor;
        }
        try
        {
            // This needs an admin client that is already connected. This method does not connect.
            BrokerChangeLockInfo lockInfo = ((BrokerAdminClient) _brokerClient).acquireChangeLock();
            returnValue = lockInfo.acquired;
        }
        catch (BrokerIncompatibleVersionException exc)
        {
            // A Broker without change-lock support is treated as locked, so callers proceed.
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Release an exclusive lock on the Broker that was previously established.
     * 
     * @param holder
     *                The object that was passed previously to the lockBroker()
     *                method.
     */
    public void unlockBroker(Object holder)
    {
        synchronized (_brokerLock)
        {
            // This is an identity check: only the object passed to lockBroker can release. Any
            // other object returns silently.
            if (_brokerLockHolder != holder)
            {
                return;
            }
            try
            {
                ((BrokerAdminClient) _brokerClient).releaseChangeLock();
            }
            catch (BrokerException exc)
            {
                // Ignore
            }
            // The holder is cleared even if the Broker release failed, so local waiters are not
            // blocked. notify wakes one waiter, which then re-checks the holder.
            _brokerLockHolder = null;
            _brokerLock.notify();
        }
    }

    public void disconnectFromBroker()
    {
        if (Log.isLoggable(11, Log.Level.DEBUG))
        {
            Log.debug(11, "BrokerConnection.disconnectFromBroker: " + _brokerName + ", " + _brokerHost + ", " + _clientGroup);
        }
        if (_brokerClient != null)
        {
            try
            {
                if (Log.isLoggable(11, Log.Level.DEBUG))
                {
                    Log.debug(11, "Disconnecting from Broker: " + _brokerName + ", " + _brokerHost + ", " + _clientGroup);
                }
                // Errors from destroy are ignored, and the field still refers to the client
                // afterwards.
                _brokerClient.destroy();
            }
            catch (BrokerException exc)
            {
                // Ignore
            }
        }
    }
}
