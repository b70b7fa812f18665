/*
 * Holds the client's JMS settings in one static Properties table, filled once at class
 * initialisation from wmjms.properties on the system class path and changed afterwards through the
 * typed setters. Every typed getter goes through getProperty(name), which checks JVM system
 * properties before the table, then parses the text and falls back to a compiled default when the
 * key is absent or, for numbers, unparseable. Setters check a range where the code has one, then
 * store the value as decimal or boolean text, so reads and writes share one text form. After a
 * successful load, updateProperties runs once if the file holds a password entry. Because the
 * table is static and shared, a setter call changes what every later caller in the JVM sees,
 * unless a system property with the same name shadows it.
 */
package com.talrero.jms;

import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.util.StringConversionUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The key strings below are looked up both in wmjms.properties and in JVM system properties, so
 * changing a constant's value changes which existing configuration entries take effect.
 */
public class WmJMSConfig {

    /**
     * Resolved through the system class loader at class initialisation. A file of this name
     * reachable only through another class loader is not found, and then all defaults apply.
     */
    public static final String CONFIG_FILENAME = "wmjms.properties";
    /**
     * No getter in this class reads the host and port defaults. They are public constants for
     * other classes to read.
     */
    public static final String DEFAULT_BROKER_HOST = "localhost";
    public static final int DEFAULT_BROKER_PORT = 6849;
    public static final String SOCKET_CONNECT_TIMEOUT = "com.talrero.jms.socket.connectTimeout";
    public static final String SOCKET_TIMEOUT = "com.talrero.jms.socket.soTimeout";
    public static final String SOCKET_SEND_BUFFER_SIZE = "com.talrero.jms.socket.sendBufferSize";
    public static final String SOCKET_RECV_BUFFER_SIZE = "com.talrero.jms.socket.recvBufferSize";
    public static final String SOCKET_TCP_NO_DELAY = "com.talrero.jms.socket.tcpNoDelay";
    public static final String SOCKET_LINGER = "com.talrero.jms.socket.linger";
    public static final String SOCKET_LINGER_TIMEOUT = "com.talrero.jms.socket.lingerTimeout";
    public static final String SOCKET_AUTO_FLUSH_SIZE = "com.talrero.jms.socket.autoFlushSize";
    public static final String SOCKET_AUTO_FLUSH_DELAY = "com.talrero.jms.socket.autoFlushDelay";
    public static final String BROKER_TIMEOUT = "com.talrero.jms.brokerTimeout";
    public static final String BROKER_IDLE_SOCKET_TIMEOUT = "com.talrero.jms.brokerIdleSocketTimeout";
    public static final String BROKER_SOCKET_TIMEOUT_POST_CONNECTION_CLOSE = "com.talrero.jms.brokerTimeoutPostConnectionClose";
    public static final String KEEP_ALIVE_INTERVAL = "com.talrero.jms.keepAliveInterval";
    public static final String KEEP_ALIVE_ATTEMPTS = "com.talrero.jms.keepAliveAttempts";
    /**
     * Same key text as KEEP_ALIVE_ATTEMPTS, so both getter pairs below read and write one entry,
     * and setting either one changes what both getters return.
     */
    public static final String KEEP_ALIVE_ATTEMPTS_BEFORE_DECLARING_CONNECTION_DROPPED = "com.talrero.jms.keepAliveAttempts";
    public static final String RECONNECT_DELAY = "com.talrero.jms.reconnectDelay";
    public static final String RECONNECT_ATTEMPTS = "com.talrero.jms.reconnectAttempts";
    public static final String BROKER_KEEP_ALIVE_INTERVAL = "com.talrero.jms.broker.keepAliveInterval";
    public static final String BROKER_KEEP_ALIVE_TIMEOUT = "com.talrero.jms.broker.keepAliveTimeout";
    public static final String BROKER_KEEP_ALIVE_ATTEMPTS = "com.webMethods.jms.broker.keepAliveAttempts";
    public static final String CONFIRM_DELIVERY = "com.talrero.jms.confirmDelivery";
    public static final String DISABLE_MESSAGE_DESTINATION = "com.talrero.jms.disableMessageDestination";
    public static final String DISABLE_MESSAGE_ID = "com.talrero.jms.disableMessageID";
    public static final String DISABLE_MESSAGE_TIMESTAMP = "com.talrero.jms.disableMessageTimestamp";
    /**
     * Also the fallback for AUTO_ACK_BATCHSIZE when that key is unset. See getAutoAckBatchSize.
     */
    public static final String MAX_RECEIVE = "com.talrero.jms.maxReceive";
    public static final String AUTO_ACK_BATCHSIZE_RETRY = "com.talrero.jms.autoAckBatchSizeRetry";
    public static final String AUTO_ACK_BATCHSIZE = "com.talrero.jms.autoAckBatchSize";
    public static final String AUTO_ACK_SERVICE_POLL_INTERVAL = "com.talrero.jms.autoAckServicePollInterval";
    public static final String AUTO_ACK_SERVICE_MIN_WAIT_TIME = "com.talrero.jms.autoAckServiceMinWaitTime";
    public static final String AUTO_ACK_SERVICE_MAX_WAIT_TIME = "com.talrero.jms.autoAckServiceMaxWaitTime";
    public static final String DEFAULT_DELIVERY_MODE = "com.talrero.jms.defaultDeliveryMode";
    public static final String DEFAULT_PRIORITY = "com.talrero.jms.defaultPriority";
    public static final String DEFAULT_TIME_TO_LIVE = "com.talrero.jms.defaultTimeToLive";
    public static final String COMPRESSION_THRESHOLD = "com.talrero.jms.compressionThreshold";
    public static final String AUTO_QUEUE_CREATE = "com.talrero.jms.autoQueueCreate";
    public static final String CLIENT_ID_SHARING = "com.talrero.jms.clientIDSharing";
    public static final String USERNAME = "com.talrero.jms.username";
    /**
     * If the loaded file contains this key, loadProperties goes on to call updateProperties after
     * reading.
     */
    public static final String PASSWORD = "com.talrero.jms.password";
    public static final String SSL_KEYSTORE = "com.talrero.jms.ssl.keystore";
    public static final String SSL_KEYSTORETYPE = "com.talrero.jms.ssl.keystoretype";
    public static final String SSL_TRUSTSTORE = "com.talrero.jms.ssl.truststore";
    public static final String SSL_TRUSTSTORETYPE = "com.talrero.jms.ssl.truststoretype";
    public static final String SSL_PROVIDER = "com.talrero.jms.ssl.provider";
    public static final String MAX_SSL_SOCKET_HANDSHAKE_COUNT = "com.talrero.jms.ssl.maxSocketHandshakeCount";
    public static final String MAX_SSL_SOCKET_HANDSHAKE_WAIT_TIMEOUT = "com.talrero.jms.ssl.socketHandshakeTimeout";
    public static final String SSL_CIPHERSUITES = "com.talrero.jms.ssl.ciphersuites";
    public static final String SSL_FIPS_MODE = "com.talrero.jms.ssl.fipsmode";
    public static final String MESSAGE_TRANSPORT_MAX_CACHE_SIZE = "com.talrero.jms.transport.maxCacheSize";
    public static final String JMS_CLUSTER_1PC_TRANSACTION_LOG_FILE = "com.talrero.jms.cluster.log1PC";
    public static final String SOCKET_KEEP_ALIVE_ENABLED = "com.talrero.jms.socket.keepAliveEnabled";

    // log4j logging
    public static final String LOG_DESTINATION          = "com.talrero.jms.log.destination";
    public static final String LOG_FILENAME             = "com.talrero.jms.log.filename";
    public static final String LOG_LOG4J_PROPERTIES     = "com.talrero.jms.log.log4j.properties";
    public static final String LOG_LEVEL                = "com.talrero.jms.log.level";
    public static final String LOG_TIMESTAMP_FORMAT     = "com.talrero.jms.log.timestamp";
    public static final String LOG_THREAD_ID            = "com.talrero.jms.log.threadId";

    /**
     * Created once by loadProperties during static initialisation and never replaced, so it is
     * non-null in every static method. Setters change it in place, and getProperties hands out
     * this same instance. Properties extends Hashtable, so each single get or put is synchronized,
     * but a read followed by a write is not atomic.
     */
    private static Properties _properties;

    // defaults
    private static final int DEFAULT_SOCKET_CONNECT_TIMEOUT = 0;
    private static final int DEFAULT_SOCKET_TIMEOUT = 60;
    /**
     * 256 * 1024 = 262144, and the receive buffer default below is the same.
     */
    private static final int DEFAULT_SOCKET_SEND_BUFFER_SIZE = 256 * 1024;
    private static final int DEFAULT_SOCKET_RECV_BUFFER_SIZE = 256 * 1024;
    private static final boolean DEFAULT_SOCKET_TCP_NO_DELAY = true;
    private static final boolean DEFAULT_SOCKET_LINGER = false;
    private static final int DEFAULT_SOCKET_LINGER_TIMEOUT = 1;
    private static final int DEFAULT_SOCKET_AUTO_FLUSH_SIZE = 32 * 1024; // 32k
    private static final long DEFAULT_SOCKET_AUTO_FLUSH_DELAY = 0;
    private static final int DEFAULT_BROKER_TIMEOUT = 60;
    private static final int DEFAULT_BROKER_IDLE_SOCKET_TIMEOUT = 60;
    private static final int DEFAULT_BROKER_TIMEOUT_POST_CONNECTION_CLOSE = 30;
    private static final int DEFAULT_KEEP_ALIVE_INTERVAL = 30;
    private static final int DEFAULT_KEEP_ALIVE_ATTEMPTS = 2;
    private static final int DEFAULT_RECONNECT_DELAY = 15;
    private static final int DEFAULT_RECONNECT_ATTEMPTS = 1;
    private static final int DEFAULT_BROKER_KEEP_ALIVE_INTERVAL = 60;
    private static final int DEFAULT_BROKER_KEEP_ALIVE_TIMEOUT = 60;
    private static final int DEFAULT_BROKER_KEEP_ALIVE_ATTEMPTS = 1;
    /**
     * Also the effective default for getAutoAckBatchSize, so with neither key set both getters
     * return 160.
     */
    private static final int DEFAULT_MAX_RECEIVE = 160;
    private static final int DEFAULT_AUTO_ACK_BATCHSIZE_MAX_RETRY = 3;
    private static final int DEFAULT_AUTO_ACK_SERVICE_POLL_INTERVAL = 1;
    private static final int DEFAULT_AUTO_ACK_SERVICE_MIN_WAIT_TIME = 1;
    private static final int DEFAULT_AUTO_ACK_SERVICE_MAX_WAIT_TIME = 10;
    private static final int DEFAULT_MESSAGE_TRANSPORT_MAX_CACHE_SIZE = 2048;

    private static final boolean DEFAULT_CONFIRM_DELIVERY = true;
    private static final boolean DEFAULT_DISABLE_MESSAGE_DESTINATION = false;
    private static final boolean DEFAULT_DISABLE_MESSAGE_ID = false;
    private static final boolean DEFAULT_DISABLE_MESSAGE_TIMESTAMP = false;
    private static final boolean DEFAULT_AUTO_QUEUE_CREATE = false;
    private static final boolean DEFAULT_CLIENT_ID_SHARING = false;
    /**
     * Returned as -1 when the key is unset. setCompressionThreshold has no range check, so other
     * negative values can also be stored explicitly.
     */
    private static final int DEFAULT_COMPRESSION_THRESHOLD = -1;
    private static final boolean DEFAULT_SOCKET_KEEP_ALIVE_ENABLED = true;
    private static final boolean DEFAULT_SSL_FIPS_MODE_ENABLED = false;
    private static final int DEFAULT_MAX_SSL_SOCKET_HANDSHAKE = 16;
    /**
     * Declared long so that the long overload of getProperty is chosen in
     * getMaxSSLSocketHandshakeTimeout.
     */
    private static final long DEFAULT_MAX_SSL_SOCKET_HANDSHAKE_WAIT_TIMEOUT = 300L;

	// log4j defaults
    private static final String DEFAULT_LOG_DESTINATION          = "com.talrero.jms.log.LogFile";
    private static final String DEFAULT_LOG_FILENAME             = "System.err";
    private static final String DEFAULT_LOG_LOG4J_PROPERTIES     = "log4j2.xml";
    private static final String DEFAULT_LOG_LEVEL                = "ERROR";
    /**
     * This class only stores and returns the pattern text. It never validates or parses it.
     */
    private static final String DEFAULT_LOG_TIMESTAMP_FORMAT     = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final boolean DEFAULT_LOG_THREAD_ID           = true;

    // static block
    static {
        // Runs once, when the class is first initialised and before any static getter or setter
        // can run, which is why no method checks _properties for null.
        loadProperties();
    }

    /**
     * Private, so no instances exist and all state lives in the static table.
     */
    private WmJMSConfig() {}

    public static int getSocketConnectTimeout() {
        // Reads the system property first, then the table, then 0. A non-numeric entry such as
        // "5s" also yields 0.
        return getProperty(SOCKET_CONNECT_TIMEOUT, DEFAULT_SOCKET_CONNECT_TIMEOUT);
    }

    public static void setSocketConnectTimeout(int socketConnectTimeout) {
        // Zero passes the check. A negative value throws IllegalArgumentException before anything
        // is stored.
        checkPositive(SOCKET_CONNECT_TIMEOUT, socketConnectTimeout);
        // Going through String.valueOf and the String overload stores the same text as the int
        // overload that the other setters use. For example, 30 becomes "30".
        setProperty(SOCKET_CONNECT_TIMEOUT, String.valueOf(socketConnectTimeout));
    }

    public static int getSoTimeout() {
        return getProperty(SOCKET_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
    }

    public static void setSoTimeout(int socketTimeout) {
        checkPositive(SOCKET_TIMEOUT, socketTimeout);
        setProperty(SOCKET_TIMEOUT, String.valueOf(socketTimeout));
    }

    public static int getSocketSendBufferSize() {
        return getProperty(SOCKET_SEND_BUFFER_SIZE, DEFAULT_SOCKET_SEND_BUFFER_SIZE);
    }

    public static void setSocketSendBufferSize(int socketSendBufferSize) {
        checkPositive(SOCKET_SEND_BUFFER_SIZE, socketSendBufferSize);
        setProperty(SOCKET_SEND_BUFFER_SIZE, socketSendBufferSize);
    }

    public static int getSocketRecvBufferSize() {
        return getProperty(SOCKET_RECV_BUFFER_SIZE, DEFAULT_SOCKET_RECV_BUFFER_SIZE);
    }

    public static void setSocketRecvBufferSize(int socketRecvBufferSize) {
        checkPositive(SOCKET_RECV_BUFFER_SIZE, socketRecvBufferSize);
        setProperty(SOCKET_RECV_BUFFER_SIZE, socketRecvBufferSize);
    }

    public static boolean getSocketTcpNoDelay() {
        // Any text other than "true" (case ignored) parses as false rather than falling back to
        // the default. For example, "yes" returns false even though the default is true.
        return getProperty(SOCKET_TCP_NO_DELAY, DEFAULT_SOCKET_TCP_NO_DELAY);
    }

    public static void setSocketTcpNoDelay(boolean socketTcpNoDelay) {
        setProperty(SOCKET_TCP_NO_DELAY, socketTcpNoDelay);
    }

    public static boolean getSocketLinger() {
        return getProperty(SOCKET_LINGER, DEFAULT_SOCKET_LINGER);
    }

    public static void setSocketLinger(boolean socketLinger) {
        setProperty(SOCKET_LINGER, socketLinger);
    }

    public static int getSocketLingerTimeout() {
        return getProperty(SOCKET_LINGER_TIMEOUT, DEFAULT_SOCKET_LINGER_TIMEOUT);
    }

    public static void setSocketLingerTimeout(int socketLingerTimeout) {
        checkPositive(SOCKET_LINGER_TIMEOUT, socketLingerTimeout);
        setProperty(SOCKET_LINGER_TIMEOUT, socketLingerTimeout);
    }

    public static int getSocketAutoFlushSize() {
        return getProperty(SOCKET_AUTO_FLUSH_SIZE, DEFAULT_SOCKET_AUTO_FLUSH_SIZE);
    }

    public static void setSocketAutoFlushSize(int socketAutoFlushSize) {
        checkPositive(SOCKET_AUTO_FLUSH_SIZE, socketAutoFlushSize);
        setProperty(SOCKET_AUTO_FLUSH_SIZE, socketAutoFlushSize);
    }

    /**
     * Read through the long overload because the default constant is long. A file value above
     * Integer.MAX_VALUE therefore parses here, even though the setter accepts only int.
     */
    public static long getSocketAutoFlushDelay() {
        return getProperty(SOCKET_AUTO_FLUSH_DELAY, DEFAULT_SOCKET_AUTO_FLUSH_DELAY);
    }

    /**
     * Takes an int while the getter returns a long. The stored text is the int's decimal form,
     * which Long.parseLong reads back unchanged.
     */
    public static void setSocketAutoFlushDelay(int socketAutoFlushDelay) {
        checkPositive(SOCKET_AUTO_FLUSH_DELAY, socketAutoFlushDelay);
        setProperty(SOCKET_AUTO_FLUSH_DELAY, socketAutoFlushDelay);
    }

    public static int getBrokerTimeout() {
        return getProperty(BROKER_TIMEOUT, DEFAULT_BROKER_TIMEOUT);
    }

    public static void setBrokerTimeout(int brokerTimeout) {
        checkPositive(BROKER_TIMEOUT, brokerTimeout);
        setProperty(BROKER_TIMEOUT, brokerTimeout);
    }

    public static int getBrokerTimeoutOnIdleSocket() {
        return getProperty(BROKER_IDLE_SOCKET_TIMEOUT, DEFAULT_BROKER_IDLE_SOCKET_TIMEOUT);
    }

    public static void setBrokerTimeoutOnIdleSocket(int brokerTimeoutOnIdleSocket) {
        checkPositive(BROKER_IDLE_SOCKET_TIMEOUT, brokerTimeoutOnIdleSocket);
        setProperty(BROKER_IDLE_SOCKET_TIMEOUT, brokerTimeoutOnIdleSocket);
    }

    public static int getBrokerTimeoutPostConnectionClose() {
        return getProperty(BROKER_SOCKET_TIMEOUT_POST_CONNECTION_CLOSE, DEFAULT_BROKER_TIMEOUT_POST_CONNECTION_CLOSE);
    }

    public static void setBrokerTimeoutPostConnectionClose(int brokerTimeoutPostConnectionClose) {
        checkPositive(BROKER_SOCKET_TIMEOUT_POST_CONNECTION_CLOSE, brokerTimeoutPostConnectionClose);
        setProperty(BROKER_SOCKET_TIMEOUT_POST_CONNECTION_CLOSE, brokerTimeoutPostConnectionClose);
    }

    public static int getKeepAliveInterval() {
        return getProperty(KEEP_ALIVE_INTERVAL, DEFAULT_KEEP_ALIVE_INTERVAL);
    }

    public static void setKeepAliveInterval(int keepAliveInterval) {
        checkPositive(KEEP_ALIVE_INTERVAL, keepAliveInterval);
        setProperty(KEEP_ALIVE_INTERVAL, keepAliveInterval);
    }

    /**
     * Same as {@link #getKeepAliveAttemptsBeforeDeclaringConnectionDead()}.
     */
    public static int getKeepAliveAttempts() {
        return getProperty(KEEP_ALIVE_ATTEMPTS, DEFAULT_KEEP_ALIVE_ATTEMPTS);
    }

    public static int getKeepAliveAttemptsBeforeDeclaringConnectionDead() {
        return getProperty(KEEP_ALIVE_ATTEMPTS_BEFORE_DECLARING_CONNECTION_DROPPED, DEFAULT_KEEP_ALIVE_ATTEMPTS);
    }

    /**
     * Same as {@link #setKeepAliveAttemptsBeforeDeclaringConnectionDead(int)}.
     */
    public static void setKeepAliveAttempts(int keepAliveInterval) {
        checkPositive(KEEP_ALIVE_ATTEMPTS, keepAliveInterval);
        setProperty(KEEP_ALIVE_ATTEMPTS, keepAliveInterval);
    }

    public static void setKeepAliveAttemptsBeforeDeclaringConnectionDead(int keepAliveInterval) {
        checkPositive(KEEP_ALIVE_ATTEMPTS_BEFORE_DECLARING_CONNECTION_DROPPED, keepAliveInterval);
        setProperty(KEEP_ALIVE_ATTEMPTS_BEFORE_DECLARING_CONNECTION_DROPPED, keepAliveInterval);
    }

    public static int getReconnectDelay() {
        return getProperty(RECONNECT_DELAY, DEFAULT_RECONNECT_DELAY);
    }

    public static void setReconnectDelay(int reconnectDelay) {
        checkPositive(RECONNECT_DELAY, reconnectDelay);
        setProperty(RECONNECT_DELAY, reconnectDelay);
    }

    public static int getReconnectAttempts() {
        return getProperty(RECONNECT_ATTEMPTS, DEFAULT_RECONNECT_ATTEMPTS);
    }

    public static void setReconnectAttempts(int reconnectAttempts) {
        checkPositive(RECONNECT_ATTEMPTS, reconnectAttempts);
        setProperty(RECONNECT_ATTEMPTS, reconnectAttempts);
    }

    public static int getBrokerKeepAliveInterval() {
        return getProperty(BROKER_KEEP_ALIVE_INTERVAL, DEFAULT_BROKER_KEEP_ALIVE_INTERVAL);
    }

    public static void setBrokerKeepAliveInterval(int brokerKeepAliveInterval) {
        checkPositive(BROKER_KEEP_ALIVE_INTERVAL, brokerKeepAliveInterval);
        setProperty(BROKER_KEEP_ALIVE_INTERVAL, brokerKeepAliveInterval);
    }

    public static int getBrokerKeepAliveTimeout() {
        return getProperty(BROKER_KEEP_ALIVE_TIMEOUT, DEFAULT_BROKER_KEEP_ALIVE_TIMEOUT);
    }

    public static void setBrokerKeepAliveTimeout(int brokerKeepAliveTimeout) {
        checkPositive(BROKER_KEEP_ALIVE_TIMEOUT, brokerKeepAliveTimeout);
        setProperty(BROKER_KEEP_ALIVE_TIMEOUT, brokerKeepAliveTimeout);
    }

    public static int getBrokerKeepAliveAttempts() {
        return getProperty(BROKER_KEEP_ALIVE_ATTEMPTS, DEFAULT_BROKER_KEEP_ALIVE_ATTEMPTS);
    }

    public static void setBrokerKeepAliveAttempts(int brokerKeepAliveAttempts) {
        checkPositive(BROKER_KEEP_ALIVE_ATTEMPTS, brokerKeepAliveAttempts);
        setProperty(BROKER_KEEP_ALIVE_ATTEMPTS, brokerKeepAliveAttempts);
    }

    public static int getAutoAckServicePollInterval() {
        return getProperty(AUTO_ACK_SERVICE_POLL_INTERVAL, DEFAULT_AUTO_ACK_SERVICE_POLL_INTERVAL);
    }

    public static void setAutoAckServicePollInterval(int autoAckServicePollInterval) {
        checkPositive(AUTO_ACK_SERVICE_POLL_INTERVAL, autoAckServicePollInterval);
        setProperty(AUTO_ACK_SERVICE_POLL_INTERVAL, autoAckServicePollInterval);
    }

    /**
     * Each wait-time bound is checked only for negativity, independently of the other setting.
     */
    public static int getAutoAckServiceMinWaitTime() {
        return getProperty(AUTO_ACK_SERVICE_MIN_WAIT_TIME, DEFAULT_AUTO_ACK_SERVICE_MIN_WAIT_TIME);
    }

    public static void setAutoAckServiceMinWaitTime(int autoAckServiceMinWaitTime) {
        checkPositive(AUTO_ACK_SERVICE_MIN_WAIT_TIME, autoAckServiceMinWaitTime);
        setProperty(AUTO_ACK_SERVICE_MIN_WAIT_TIME, autoAckServiceMinWaitTime);
    }

    public static int getAutoAckServiceMaxWaitTime() {
        return getProperty(AUTO_ACK_SERVICE_MAX_WAIT_TIME, DEFAULT_AUTO_ACK_SERVICE_MAX_WAIT_TIME);
    }

    public static void setAutoAckServiceMaxWaitTime(int autoAckServiceMaxWaitTime) {
        checkPositive(AUTO_ACK_SERVICE_MAX_WAIT_TIME, autoAckServiceMaxWaitTime);
        setProperty(AUTO_ACK_SERVICE_MAX_WAIT_TIME, autoAckServiceMaxWaitTime);
    }

    public static int getAutoAckBatchSize() {
        // The fallback is computed on every call, so it follows the current MAX_RECEIVE. With the
        // batch key unset and maxReceive set to 50, this returns 50; with both unset it returns
        // 160. An unparseable batch value also falls back to the maxReceive value.
        return getProperty(AUTO_ACK_BATCHSIZE, getMaxReceive());
    }

    public static void setAutoAckBatchSize(int autoAckBatchSize) {
        checkPositive(AUTO_ACK_BATCHSIZE, autoAckBatchSize);
        setProperty(AUTO_ACK_BATCHSIZE, autoAckBatchSize);
    }

    public static int getAutoAckBatchSizeRetry() {
        return getProperty(AUTO_ACK_BATCHSIZE_RETRY, DEFAULT_AUTO_ACK_BATCHSIZE_MAX_RETRY);
    }

    public static void setAutoAckBatchSizeRetry(int autoAckBatchSizeRetry) {
        checkPositive(AUTO_ACK_BATCHSIZE_RETRY, autoAckBatchSizeRetry);
        setProperty(AUTO_ACK_BATCHSIZE_RETRY, autoAckBatchSizeRetry);
    }

    public static int getMaxReceive() {
        return getProperty(MAX_RECEIVE, DEFAULT_MAX_RECEIVE);
    }

    public static void setMaxReceive(int maxReceive) {
        checkPositive(MAX_RECEIVE, maxReceive);
        setProperty(MAX_RECEIVE, maxReceive);
    }

    public static int getMessageTransportMaxCacheSize() {
        return getProperty(MESSAGE_TRANSPORT_MAX_CACHE_SIZE, DEFAULT_MESSAGE_TRANSPORT_MAX_CACHE_SIZE);
    }

    public static void setMessageTransportMaxCacheSize(int size) {
        checkPositive(MESSAGE_TRANSPORT_MAX_CACHE_SIZE, size);
        setProperty(MESSAGE_TRANSPORT_MAX_CACHE_SIZE, (size >= 0) ? size : 0);
    }

    public static boolean getConfirmDelivery() {
        return getProperty(CONFIRM_DELIVERY, DEFAULT_CONFIRM_DELIVERY);
    }

    public static void setConfirmDelivery(boolean confirmDelivery) {
        setProperty(CONFIRM_DELIVERY, confirmDelivery);
    }

    public static boolean getDisableMessageDestination() {
        return getProperty(DISABLE_MESSAGE_DESTINATION, DEFAULT_DISABLE_MESSAGE_DESTINATION);
    }

    public static void setDisableMessageDestination(boolean disableMessageDestination) {
        setProperty(DISABLE_MESSAGE_DESTINATION, disableMessageDestination);
    }

    public static boolean getDisableMessageID() {
        return getProperty(DISABLE_MESSAGE_ID, DEFAULT_DISABLE_MESSAGE_ID);
    }

    public static void setDisableMessageID(boolean disableMessageID) {
        setProperty(DISABLE_MESSAGE_ID, disableMessageID);
    }

    public static boolean getDisableMessageTimestamp() {
        return getProperty(DISABLE_MESSAGE_TIMESTAMP, DEFAULT_DISABLE_MESSAGE_TIMESTAMP);
    }

    public static void setDisableMessageTimestamp(boolean disableMessageTimestamp) {
        setProperty(DISABLE_MESSAGE_TIMESTAMP, disableMessageTimestamp);
    }

    public static int getDefaultDeliveryMode() {
        // Falls back to the JMS PERSISTENT constant (2). An integer from the file is returned as
        // is, because only the setter compares values against the two delivery modes.
        return getProperty(DEFAULT_DELIVERY_MODE, DeliveryMode.PERSISTENT);
    }

    public static void setDefaultDeliveryMode(int defaultDeliveryMode) {
        // Only the javax.jms.DeliveryMode constants NON_PERSISTENT (1) and PERSISTENT (2) pass.
        // For example, 0 or 3 throws IllegalArgumentException and nothing is stored.
        if (defaultDeliveryMode != DeliveryMode.NON_PERSISTENT
                && defaultDeliveryMode != DeliveryMode.PERSISTENT) {
            throw new IllegalArgumentException(JMSResources.getMessage("10", "1220", String.valueOf(defaultDeliveryMode)));
        }
        setProperty(DEFAULT_DELIVERY_MODE, defaultDeliveryMode);
    }

    public static int getDefaultPriority() {
        // Defaults to Message.DEFAULT_PRIORITY, which the JMS API fixes at 4.
        return getProperty(DEFAULT_PRIORITY, Message.DEFAULT_PRIORITY);
    }

    public static void setDefaultPriority(int defaultPriority) {
        // Accepts the inclusive range 0 to 9 that JMS defines for priority. For example, 9 is
        // stored, while 10 or -1 throws before any write.
        if (defaultPriority >= 0 && defaultPriority <= 9) {
            setProperty(WmJMSConfig.DEFAULT_PRIORITY, defaultPriority);
        } else {
            throw new IllegalArgumentException(JMSResources.getMessage("10", "1221", String.valueOf(defaultPriority)));
        }
    }

    public static long getDefaultTimeToLive() {
        // Message.DEFAULT_TIME_TO_LIVE is 0L, which JMS treats as never expiring. That constant's
        // long type selects the long overload of getProperty.
        return getProperty(WmJMSConfig.DEFAULT_TIME_TO_LIVE, Message.DEFAULT_TIME_TO_LIVE);
    }

    /**
     * Takes an int, so the largest value this setter can store is Integer.MAX_VALUE, although a
     * larger value written in the file still reads back through the long getter.
     */
    public static void setDefaultTimeToLive(int defaultTimeToLive) {
        // Zero is accepted. A negative value throws before anything is stored.
        if (defaultTimeToLive < 0) {
            throw new IllegalArgumentException(JMSResources.getMessage("10", "2104", String.valueOf(defaultTimeToLive)));
        } else {
            setProperty(WmJMSConfig.DEFAULT_TIME_TO_LIVE, defaultTimeToLive);
        }
    }

    public static boolean getAutoQueueCreate() {
        return getProperty(AUTO_QUEUE_CREATE, DEFAULT_AUTO_QUEUE_CREATE);
    }

    public static void setAutoQueueCreate(boolean autoQueueCreate) {
        setProperty(AUTO_QUEUE_CREATE, autoQueueCreate);
    }

    public static boolean getClientIDSharing() {
        return getProperty(CLIENT_ID_SHARING, DEFAULT_CLIENT_ID_SHARING);
    }

    public static void setClientIDSharing(boolean clientIDSharing) {
        setProperty(CLIENT_ID_SHARING, clientIDSharing);
    }

    public static int getCompressionThreshold() {
        return getProperty(COMPRESSION_THRESHOLD, DEFAULT_COMPRESSION_THRESHOLD);
    }

    public static void setCompressionThreshold(int compressionThreshold) {
        // No range check, so any int, including negatives other than the -1 default, is stored.
        setProperty(COMPRESSION_THRESHOLD, compressionThreshold);
    }

    public static String getSSLKeystore() {
        // No default: returns null when neither a system property nor a table entry exists, so
        // callers must handle null. The other String getters without a default behave the same
        // way.
        return getProperty(SSL_KEYSTORE);
    }

    public static void setSSLKeystore(String sslKeystore) {
        // Passing null removes the entry through the String overload of setProperty. After that
        // the getter returns null unless a system property of this name exists.
        setProperty(SSL_KEYSTORE, sslKeystore);
    }

    public static void setSSLTruststore(String sslTruststore) {
        setProperty(SSL_TRUSTSTORE, sslTruststore);
    }

    public static String getSSLTruststore() {
        return getProperty(SSL_TRUSTSTORE);
    }

    public static void setSSLTruststoreType(String sslTruststore) {
        setProperty(SSL_TRUSTSTORETYPE, sslTruststore);
    }

    public static String getSSLTruststoreType() {
        return getProperty(SSL_TRUSTSTORETYPE);
    }

    public static String getSSLKeystoreType() {
        return getProperty(SSL_KEYSTORETYPE);
    }

    public static void setSSLKeystoreType(String sslKeystore) {
        setProperty(SSL_KEYSTORETYPE, sslKeystore);
    }

    public static void setSSLProvider(String provider) {
        setProperty(SSL_PROVIDER, provider);
    }

    public static String getSSLProvider() {
        return getProperty(SSL_PROVIDER);
    }

    public static void setSSLCipherSuites(String cipherSuites) {
        setProperty(SSL_CIPHERSUITES, cipherSuites);
    }

    public static String getSSLCipherSuites() {
        return getProperty(SSL_CIPHERSUITES);
    }

    /**
     * Enable or disable the SSL FIPS mode.
     *
     * @param enable    If true, enable the SSL FIPS mode; if false, disable it.
     */
    public static void setSSLFIPSModeEnabled(boolean enable) {
        setProperty(SSL_FIPS_MODE, enable);
    }

    /**
     * Check whether the SSL FIPS mode is enabled or not.
     *
     * @return  Whether the SSL FIPS mode is enabled.
     */
    public static boolean isSSLFIPSModeEnabled() {
        return getProperty(SSL_FIPS_MODE, DEFAULT_SSL_FIPS_MODE_ENABLED);
    }

    public static String getUsername() {
        return getProperty(USERNAME);
    }

    public static void setUsername(String username) {
        setProperty(USERNAME, username);
    }

    public static String getPassword() {
        return getProperty(PASSWORD);
    }

    public static void setPassword(String password) {

        // A null argument removes the key. updateProperties runs only during loading, so a
        // password set here never reaches updatePropertyFile.
        setProperty(PASSWORD, password);

    }

    /**
     * Set a new value for a given configuration property name. A null value removes the property.
     *
     * @param name  the name of the property.
     * @param value the value of the property.
     */
    public static void setProperty(String name, String value) {
        // Properties, being a Hashtable, throws NullPointerException for null values. Removing the
        // key instead makes later reads fall back to the system property or the default.
        if (value == null) {
            _properties.remove(name);
        } else {
            _properties.setProperty(name, value);
        }
    }

    /**
     * Set a new value for a given configuration property name.
     *
     * @param name  the name of the property.
     * @param value the value of the property.
     */
    public static void setProperty(String name, int value) {
        // Stores decimal text, for example -1 becomes "-1", which the int and long getters parse
        // back exactly.
        _properties.setProperty(name, String.valueOf(value));
    }

    /**
     * Set a new value for a given configuration property name.
     *
     * @param name  the name of the property.
     * @param value the value of the property.
     */
    public static void setProperty(String name, boolean value) {
        // Stores "true" or "false", which Boolean.valueOf reads back as the same value.
        _properties.setProperty(name, String.valueOf(value));
    }

    /**
     * Get a property based on name, looking at the system properties first and then at
     * the loaded configuration. If the property does not exist, return null.
     *
     * @param name the name of the property to retrieve.
     * @return the value of the property if it exists, otherwise null.
     */
    public static String getProperty(String name) {
        // System properties are checked on every call, so a -D value with the same key shadows
        // both the file and any setter call. setProperty changes only the table, so the shadowing
        // lasts until the system property is cleared.
        String value = System.getProperty(name);
        if (value == null) {
            // Reached only when no system property exists. The table was built with the
            // no-argument constructor, so it has no secondary defaults table to consult.
            value = _properties.getProperty(name);
        }
        return value;
    }

    /**
     * Get a property based on name. Return the value if found, otherwise return
     * the default value.
     *
     * @param name the name of the property to retrieve.
     * @param defaultValue the default value to return.
     * @return the value of the property if it exists, otherwise the default value.
     */
    public static String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        // An empty string counts as found and is returned instead of the default.
        return (value != null) ? value : defaultValue;
    }

    /**
     * Get a property based on name. Return the value if found, otherwise return
     * the default value.
     *
     * @param name the name of the property to retrieve.
     * @param defaultValue the default value to return.
     * @return the value of the property if it exists, otherwise the default value.
     */
    public static boolean getProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        // Unlike the numeric overloads, this one cannot fail to parse. Unrecognised text such as
        // "on" yields false, not defaultValue.
        return (value != null) ? Boolean.valueOf(value).booleanValue() : defaultValue;
    }

    /**
     * Get a property based on name. Return the value if found and parseable, otherwise return
     * the default value.
     *
     * @param name the name of the property to retrieve.
     * @param defaultValue the default value to return.
     * @return the value of the property if it exists, otherwise the default value.
     */
    public static int getProperty(String name, int defaultValue) {
        String value = getProperty(name);
        try {
            // Integer.parseInt rejects trailing spaces, decimals and values outside int range, for
            // example "60 " or "3000000000". Each such case silently returns defaultValue and logs
            // nothing.
            return (value != null) ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException exc) {
            return defaultValue;
        }
    }

    /**
     * Get a property based on name. Return the value if found and parseable, otherwise return
     * the default value.
     *
     * @param name the name of the property to retrieve.
     * @param defaultValue the default value to return.
     * @return the value of the property if it exists, otherwise the default value.
     */
    public static long getProperty(String name, long defaultValue) {
        String value = getProperty(name);
        try {
            // Same rules with the long range. For example, "3000000000" parses here but would fall
            // back to the default in the int overload.
            return (value != null) ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException exc) {
            return defaultValue;
        }
    }

    /**
     * Retrieve the loaded configuration properties.
     *
     * @return the configuration properties.
     */
    public static Properties getProperties() {
        // Returns the live shared object, not a copy, so writes through it skip the setters' range
        // checks. System properties are not merged into it.
        return _properties;
    }

    /**
     * Internal method to load the property file from the classpath.
     */
    private static void loadProperties() {
        // Keeps the table from being created twice. The static block is the only caller in this
        // class.
        if (_properties == null) {
            _properties = new Properties();
            try {
                WmJMSConfig.class.getClassLoader();
                // Searches only the system class loader's resources. A null stream means the file
                // is absent.
                InputStream inputStream = ClassLoader.getSystemResourceAsStream(CONFIG_FILENAME);

                if (inputStream == null) {
                    // This is thrown only to reach the catch below, which does not log it, so the
                    // message is never shown. With no file, _properties stays empty and every
                    // getter returns its default.
                    throw new FileNotFoundException("JMS Property file '" + CONFIG_FILENAME + "' not found, applying default settings.");
                }
                // If reading fails partway, the exception is logged below. Entries parsed
                // before the failure stay in _properties, and the found message and
                // updateProperties are skipped.
                try {
                    _properties.load(inputStream);
                } finally {
                    // Closed in finally so the stream is released even if load throws.
                    inputStream.close();
                }
                WmJMSConfig.class.getClassLoader();
                // Printed to standard output rather than the log. A second resource lookup
                // supplies the path text.
                java.lang.System.out.println("JMS Property file '" + ClassLoader.getSystemResource(CONFIG_FILENAME).getPath() + "' found, overriding the default settings. ");
                // Runs only after a successful load, so a missing or unreadable file never reaches
                // the password handling.
                updateProperties();
            } catch (Exception exc) {
                // Every failure is swallowed, so static initialisation still completes and getters
                // fall back to defaults for any key not loaded. Only exceptions other than
                // FileNotFoundException are logged.
                if (!(exc instanceof FileNotFoundException)) {
                    Log.error(exc.getMessage());
                }
            }
        }
    }

    /**
     * Update security related properties (like password) in the property file.
     */
    private static void updateProperties() {
        try {
            // Checks only the loaded table, not system properties, so a password supplied only
            // with -D never triggers this step.
            if (_properties.containsKey(WmJMSConfig.PASSWORD)) {
                WmJMSConfig.class.getClassLoader();
                // The URL's path is used both in the message for a missing provider and as the
                // target file passed to updatePropertyFile.
                URL configFilename = ClassLoader.getSystemResource(CONFIG_FILENAME);
                // check if the IAIK provider is present in the classpath
                try {
                    // Only the presence of the class matters. Class.forName loads and initialises
                    // it, but nothing else is done with the result.
                    Class.forName("iaik.security.provider.IAIK");
                } catch (ClassNotFoundException e) {
                    String msg = (JMSResources.getMessage("10", "9047", new Object[]{configFilename.getPath()}));
                    System.out.println(msg);
                    // The outer catch below catches this JMSException and only logs it, so a
                    // missing provider skips the file update without failing class initialisation.
                    // The same text was printed to standard output just above.
                    throw new JMSException(JMSResources.getMessage("10", msg));
                }

                // Reached only when the password key exists and the provider class loads.
                // updatePropertyFile receives the key, the whole table and the file path.
                StringConversionUtil util = new StringConversionUtil();
                // Update password property in property file
                util.updatePropertyFile(WmJMSConfig.PASSWORD, _properties, configFilename.getPath());
            }
        } catch (Exception exc) {
            // Any failure, including the JMSException above, is logged by its message text only
            // and not rethrown.
            Log.error(exc.getMessage());
        }
    }

    /**
     * Check specified property value to make sure is not negative.
     *
     * @param property The property to check.
     * @param value The value to check.
     */
    private static void checkPositive(String property, int value) {
        // Zero passes, so the setters that call this enforce non-negative rather than strictly
        // positive values.
        if (value < 0) {
            // The message is the key and the value joined by =, for example
            // com.talrero.jms.brokerTimeout=-5.
            throw new IllegalArgumentException(property + "=" + String.valueOf(value));
        }
    }

    public static String getJMSCluster1PCTxLogDestination() {

        // No default, so this returns null when neither a system property nor a table entry
        // exists.
        return WmJMSConfig.getProperty(JMS_CLUSTER_1PC_TRANSACTION_LOG_FILE);
    }

    public static void setJMSCluster1PCTxLogDestination(String txLogdestination) {
        // A null argument removes the entry through the String overload of setProperty.
        setProperty(WmJMSConfig.JMS_CLUSTER_1PC_TRANSACTION_LOG_FILE, txLogdestination);
    }

    public static boolean getSocketKeepAliveEnabled() {
        return getProperty(SOCKET_KEEP_ALIVE_ENABLED, DEFAULT_SOCKET_KEEP_ALIVE_ENABLED);
    }

    public static void setSocketKeepAliveEnabled(boolean enabled) {
       setProperty(SOCKET_KEEP_ALIVE_ENABLED, enabled);
    }

    public static int getMaxSSLSocketHandshakeCount() {
        return getProperty(MAX_SSL_SOCKET_HANDSHAKE_COUNT, DEFAULT_MAX_SSL_SOCKET_HANDSHAKE);
    }

    public static void setMaxSSLSocketHandshakeCount(int maxSSLSocketHandshakeCount) {
        checkPositive(MAX_SSL_SOCKET_HANDSHAKE_COUNT, maxSSLSocketHandshakeCount);
        setProperty(MAX_SSL_SOCKET_HANDSHAKE_COUNT, maxSSLSocketHandshakeCount);
    }

    public static long getMaxSSLSocketHandshakeTimeout() {
        // Uses the long overload because the default is 300L. A non-numeric value yields 300.
        return getProperty(MAX_SSL_SOCKET_HANDSHAKE_WAIT_TIMEOUT, DEFAULT_MAX_SSL_SOCKET_HANDSHAKE_WAIT_TIMEOUT);
    }

    public static void setMaxSSLSocketHandshakeTimeout(long timeout) {
        checkPositive(MAX_SSL_SOCKET_HANDSHAKE_WAIT_TIMEOUT, (int) timeout);
        setProperty(MAX_SSL_SOCKET_HANDSHAKE_WAIT_TIMEOUT, (int) timeout);
    }

    public static String getLogDestination() {
        return getProperty(LOG_DESTINATION, DEFAULT_LOG_DESTINATION);
    }

    public static void setLogDestination(String destination) {
        setProperty(LOG_DESTINATION, destination);
    }

    public static String getLogFileName() {
        return getProperty(LOG_FILENAME, DEFAULT_LOG_FILENAME);
    }

    public static void setLogFileName(String filename) {
        setProperty(LOG_FILENAME, filename);
    }

    public static String getLogLog4JProperties() {
        // The current key is read first. Only when it is unset is the older key
        // com.talrero.jms.log.Log4j.properties (with a capital L) consulted, and only after that
        // does log4j2.xml apply. For example, with only the older key set to custom.xml, this
        // returns custom.xml.
        String value =  getProperty(LOG_LOG4J_PROPERTIES);
        if( value == null )
        {
        	String oldprop = "com.talrero.jms.log.Log4j.properties";
        	value = getProperty(oldprop, DEFAULT_LOG_LOG4J_PROPERTIES);
        }
        return value;
    }

    public static void setLogLog4JProperties(String filename) {
        // Writes only the current key. An entry under the older key stays in the table but is
        // ignored while this key is set. Passing null removes the current key, so the older key is
        // read again.
        setProperty(LOG_LOG4J_PROPERTIES, filename);
    }

    public static String getLogLevel() {
        // The level text is returned exactly as stored and defaults to ERROR. No validation
        // happens here.
        return getProperty(LOG_LEVEL, DEFAULT_LOG_LEVEL);
    }

    public static void setLogLevel(String level) {
        setProperty(LOG_LEVEL, level);
    }

    public static String getLogTimestampFormat() {
        // Returns the pattern exactly as stored. An empty string set explicitly is returned as is
        // rather than replaced by the default.
        return getProperty(LOG_TIMESTAMP_FORMAT, DEFAULT_LOG_TIMESTAMP_FORMAT);
    }

    public static void setLogTimestampFormat(String format) {
        setProperty(LOG_TIMESTAMP_FORMAT, format);
    }

    public static boolean getLogThreadId() {
        return getProperty(LOG_THREAD_ID, DEFAULT_LOG_THREAD_ID);
    }

    public static void setLogThreadId(boolean enable) {
        setProperty(LOG_THREAD_ID, enable);
    }
}
