/*
 * Turns a SQL LIKE pattern into a regular expression string anchored with ^ and $. An unescaped %
 * becomes .* and an unescaped _ becomes ., regex metacharacters get a backslash prefix, and every
 * other character is copied unchanged. With an escape character, the character after it is treated
 * as a literal. For example "a_%" becomes "^a..*$".
 */
package com.talrero.jms.selector.sql92;

import com.talrero.jms.resources.JMSResources;

import javax.jms.InvalidSelectorException;

public class RegularExpressionConverter
{
    public static StringBuffer convertPattern(String pattern, char escapeChar)
        throws InvalidSelectorException
    {
        return convert(pattern, escapeChar, true);
    }

    public static StringBuffer convertPattern(String pattern)
        throws InvalidSelectorException
    {
        // useEscape is false, so the escape character argument is never compared.
        return convert(pattern, (char)0, false);
    }

    protected static StringBuffer convert(String pattern, char escapeChar, boolean useEscape)
        throws InvalidSelectorException
    {
        int patternLen = pattern.length();
        StringBuffer newPattern = new StringBuffer(patternLen+10);
        newPattern.append('^');
        for (int i = 0; i < patternLen; i++)
        {
            // Reset for every character, because only the one character after an escape is
            // literal.
            boolean escaped = false;
            char ch = pattern.charAt(i);
            if (useEscape  &&  escapeChar == ch)
            {
                // An escape character at the very end has nothing after it to escape, so the
                // pattern is rejected.
                if (++i >= patternLen)
                    throw new InvalidSelectorException(JMSResources.getMessage("10","1105"));
                escaped = true;
                ch = pattern.charAt(i);
            }

            switch (ch)
            {
                // These characters carry meaning in a regex, so a run of backslashes is added
                // before the character itself.
                case '*':
                case '.':
                case '^':
                case ']':
                case '[':
                case '$':
                case '\\':
                {
                    newPattern.append("\\\\\\\\");
                    newPattern.append(ch);
                    break;
                }

                case '_':
                {
                    // With '!' as the escape, "a!_b" yields "^a_b$", which matches only a literal
                    // underscore.
                    if (escaped)
                        newPattern.append(ch);
                    else
                        newPattern.append('.');
                    break;
                }

                case '%':
                {
                    if (escaped)
                        newPattern.append(ch);
                    else
                        newPattern.append(".*");
                    break;
                }

                default:
                    newPattern.append(ch);
                    break;
            }
        }

        newPattern.append('$');
        return newPattern;
    }
}
