package com.talrero.jms.naming;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names of the naming service. Components are read from left to right and separated by
 * "/", so "a/b/c" has the components a, b and c. There are no escape or quote characters, and
 * components are case-sensitive and not trimmed.
 */
public class WmJmsNamingParser implements NameParser
{
    private static final String SEPARATOR = "/";

    private static final Properties _syntax = new Properties();

    static
    {
        _syntax.put("jndi.syntax.direction", "left_to_right");
        _syntax.put("jndi.syntax.separator", SEPARATOR);
    }

    /**
     * Parse a name into its components.
     * 
     * @param name
     *                the name to parse, for example "jms/QCF"
     * @return the parsed name; the empty string gives a name without components
     */
    public Name parse(String name)
            throws NamingException
    {
        return new CompoundName(name, _syntax);
    }

    /**
     * Returns the separator between the components of a name.
     * 
     * @return "/"
     */
    public String getSeparator()
    {
        return SEPARATOR;
    }
}
