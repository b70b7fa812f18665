/*
 * Splits a destination string such as "jmsqueue:/orders@grp" into four parts: the protocol, the
 * name, comma-separated positionals and key=value options. The parse method finds the boundaries,
 * and the constructor turns the two tail strings into an array and a map. createDestination then
 * picks the destination class from the protocol, applies the options as attributes and, for a
 * queue, takes positional 0 as its client group.
 */
package com.talrero.jms.impl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The results of parsing a destination-definition string.
 * 
 */
class WmDestinationNameImpl {

    private String destinationType;
    private String destinationName;
    private String[] positionals;
    private HashMap<String, String> options;

    WmDestinationNameImpl(String destType,
            String name,
            String positionalString,
            String optionString) {
        destinationType = destType;
        destinationName = name;
        // Either tail string may be null, and then the matching field stays null rather than
        // empty.
        positionals = parsePositionals(positionalString);
        options = parseOptions(optionString);
    }

    private static String[] parsePositionals(String positionalString) {
        if (positionalString == null) {
            return null;
        }
        int start = 0, limit = positionalString.length();
        int pos = positionalString.indexOf(',');
        ArrayList<String> parms = new ArrayList<String>();
        // Each comma ends a piece, and empty pieces between commas are kept: "a,,b" gives three
        // entries. A trailing comma adds no entry, and an empty string gives an empty array.
        while (start < limit) {
            if (pos == -1) {
                pos = limit;
            }
            parms.add(positionalString.substring(start, pos));
            start = pos + 1;
            pos = positionalString.indexOf(',', start);
        }
        if (start < positionalString.length()) {
            parms.add(positionalString.substring(start));
        }
        String[] result = new String[parms.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = parms.get(i);
        }

        return result;
    }

    private static HashMap<String, String> parseOptions(String optionString) {
        if (optionString == null) {
            return null;
        }
        int start = 0, limit = optionString.length();
        int pos = optionString.indexOf(',');

        HashMap<String, String> result = new HashMap<String, String>();
        while (start < limit) {
            if (pos == -1) {
                pos = limit;
            }
            String option = optionString.substring(start, pos);
            int equalSign = option.indexOf('=');
            // Pieces with no '=' are dropped. The split is at the first '=', so "a=b=c" maps "a"
            // to "b=c", and a repeated key keeps its last value.
            if (equalSign != -1) {
                result.put(option.substring(0, equalSign),
                        option.substring(equalSign + 1));
            }
            start = pos + 1;
            pos = optionString.indexOf(',', start);
        }
        return result;
    }

    String getDestinationName() {
        return destinationName;
    }

    String getDestinationType() {
        return destinationType;
    }

    public String[] getPositionals() {
        return positionals;
    }

    public String getPositional(int index) {
        // Gives null when there are no positionals or the index is past the end.
        if (positionals != null && index < positionals.length) {
            return positionals[index];
        }
        return null;
    }

    public int getNPositionals() {
        return (positionals != null) ? positionals.length : 0;
    }

    HashMap<String, String> getOptions() {
        return options;
    }

    static WmDestinationNameImpl parse(String destStrIn) {
        String destStr = destStrIn.trim();
        int colonPos = destStr.indexOf(':');

        // No colon means no protocol, and createDestination treats the null result as an invalid
        // destination.
        if (colonPos == -1) {
            return null;
        }
        String protocol = destStr.substring(0, colonPos);
        String options = null;
        String positionals = null;
        int positionalsStart = destStr.indexOf('@');
        if (positionalsStart != -1) {
            // When a '?' follows the '@', positionals lie between the two characters and options
            // come after the '?'.
            int optionsStart = destStr.indexOf('?', positionalsStart);
            if (optionsStart != -1) {
                positionals = destStr.substring(positionalsStart + 1, optionsStart);
                options = destStr.substring(optionsStart + 1);
            } else {
                options = destStr.substring(positionalsStart + 1);
                // Without a '?', the tail counts as options only if it holds an '='. So "@grp"
                // becomes one positional, while "@localOnly=true", the form createDestinationName
                // writes, becomes options.
                if (options.indexOf('=') == -1) {
                    positionals = options;
                    options = null;
                }
            }
        } else {
            positionalsStart = destStr.length();
        }
        // Skips one '/' after the colon, so "jmstopic:/prices" and "jmstopic:prices" both give the
        // name "prices".
        int nameStart = (colonPos + 1 < destStr.length() && destStr.charAt(colonPos + 1) == '/')
                ? colonPos + 2
                : colonPos + 1;
        String name = destStr.substring(nameStart, positionalsStart);
        return new WmDestinationNameImpl(protocol, name, positionals, options);
    }
}
