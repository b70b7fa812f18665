/*
 * Serves as the JNDI initial context factory: each getInitialContext call builds a fresh
 * WmJmsNamingContext from the caller's environment table.
 */
package com.talrero.jms.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class WmJmsNamingCtxFactory implements InitialContextFactory
{

    @Override
    public Context getInitialContext(Hashtable environment)
            throws NamingException
    {
        return new WmJmsNamingContext(environment);
    }

}
