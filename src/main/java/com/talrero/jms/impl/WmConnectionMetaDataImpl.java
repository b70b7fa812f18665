/*
 * Supplies the fixed JMS metadata of connections through one shared instance. The JMS version is
 * the literal 1.1, and the provider name is a constant. The provider version values are read once
 * from Version when the class initialises.
 */
package com.talrero.jms.impl;

import com.talrero.jms.Version;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

class WmConnectionMetaDataImpl
    implements ConnectionMetaData
{
    /**
     * Created eagerly at class load; the private constructor leaves getInstance as the only way to
     * obtain an instance.
     */
    private static WmConnectionMetaDataImpl _singleton = new WmConnectionMetaDataImpl();
    private static final int  JMS_MAJOR_VERSION = 1;
    private static final int  JMS_MINOR_VERSION = 1;
    private static final String JMS_VERSION = "1.1";
    private static final String JMS_PROVIDER_NAME = "webMethods JMS Provider";
    private static final int  JMS_PROVIDER_MAJOR_VERSION = Version.getMajor();
    private static final int  JMS_PROVIDER_MINOR_VERSION = Version.getMinor();
    private static final String JMS_PROVIDER_VERSION = Version.getNumber();


    private WmConnectionMetaDataImpl ()
    {
    }

    public static WmConnectionMetaDataImpl getInstance ()
    {
        return _singleton;
    }

    public String getJMSVersion () throws JMSException
    {
        return JMS_VERSION;
    }
    public int getJMSMajorVersion () throws JMSException
    {
        return JMS_MAJOR_VERSION;
    }
    public int getJMSMinorVersion () throws JMSException
    {
        return JMS_MINOR_VERSION;
    }
    public String getJMSProviderName () throws JMSException
    {
        return JMS_PROVIDER_NAME;
    }
    public String getProviderVersion () throws JMSException
    {
        return JMS_PROVIDER_VERSION;
    }
    public int getProviderMajorVersion () throws JMSException
    {
        return JMS_PROVIDER_MAJOR_VERSION;
    }
    public int getProviderMinorVersion () throws JMSException
    {
        return JMS_PROVIDER_MINOR_VERSION;
    }

    /**
     * Builds a new Vector on every call, so each caller gets its own enumeration of the three JMSX
     * property names.
     */
    public Enumeration<String> getJMSXPropertyNames () throws JMSException
    {
        Vector<String> jmsxPropertyNames = new Vector<String>();
        jmsxPropertyNames.add("JMSXDeliveryCount");
        jmsxPropertyNames.add("JMSXGroupID");
        jmsxPropertyNames.add("JMSXGroupSeq");
        return jmsxPropertyNames.elements();
    }
}
