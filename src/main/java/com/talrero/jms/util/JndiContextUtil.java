/*
 * Extends InitialContext so that, when the provider URL names LDAP, lookup names are rewritten
 * into cn= form before the normal lookup. Two static helpers convert between a plain key and its
 * LDAP form by looking only at the first comma-separated component.
 */
package com.talrero.jms.util;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JndiContextUtil extends InitialContext
{
	private static String NAMING_PROVIDER_URL = "java.naming.provider.url";
	private static String LDAP = "ldap";
	
	private static String CN = "cn=";
	private static String OU = "ou=";
	private static String O = "o=";
	
	private String contextName = null;
	
	public JndiContextUtil(Hashtable<?,?> jndiProviderEnv) throws NamingException {
			super(jndiProviderEnv);
	}
	
	public JndiContextUtil() throws NamingException {
	}
	  
	public static JndiContextUtil getInstance(Hashtable<?,?> jndiProviderEnv, String name) throws NamingException, IOException {
		JndiContextUtil context = null;
		
		context = new JndiContextUtil(jndiProviderEnv);
		context.contextName = name;
		
		return context;
	  }
	
	public static JndiContextUtil getInstance(String name) throws NamingException {
		JndiContextUtil context = null;
		
		context = new JndiContextUtil();
		context.contextName = name;
		
		return context;
	  }
	
	public Object lookup(String objName) throws NamingException
	{
		if(isLDAPContext())
		{
			objName = getCompleteLDAPKey(objName);
		}
		return super.lookup(objName);
	}
	
	public boolean isLDAPContext()
	{
		try
		{
			String url = (String)getEnvironment().get(NAMING_PROVIDER_URL);
			
			if (url == null || url.indexOf(LDAP) < 0)
				return false;
			else
				return true;
		}
		catch (NamingException e) {
		}
		
		return false;
	}
	
	// strips a leading cn=, ou= or o= prefix from the first component of the key
	public static String getPlainKey(String key)
	{
		// For example, "ou=Queues,o=x" gives "Queues", dropping everything after the first comma,
		// and "myQueue" is returned unchanged. The prefix is tested on the trimmed lower-case
		// text, but the substring is taken from the untrimmed text.
		String t = key.indexOf(',') < 0 ? key : key.substring(0,key.indexOf(','));
		String lower = t.trim().toLowerCase();
		
		String retval = "";
		
		if (lower.startsWith(CN))
			retval = t.substring(3);
		else if(lower.startsWith(OU))
			retval = t.substring(3);
		else if(lower.startsWith(O))
			retval = t.substring(2);
		else
		return key;
		
		return retval;
	}
	
	// rewrites the first component of the key as a cn= entry, keeping the rest of the key
	public static String getCompleteLDAPKey(String key)
	{
		// For example, "ou=Queues,o=x" gives "cn=Queues,o=x", "o=Top" gives "cn=Top", and
		// "myQueue" gives "cn=myQueue".
		int idx = key.indexOf(',');
		String t = idx < 0 ? key : key.substring(0,idx);
		String lower = t.trim().toLowerCase();
		
		String retval = "";
		
		if (lower.startsWith(CN))
			retval += t;
		else if(lower.startsWith(OU))
			retval += CN + t.substring(3);
		else if(lower.startsWith(O))
			retval += CN + t.substring(2);
		else
		  retval += CN + t;
		
		// The comma itself is kept, so the remaining components follow unchanged.
		if(idx >= 0)
		retval += key.substring(idx);
		
		return retval;
	}
}
