/*
 * Holds a protocol subscription's id, name and filter, with one leading "{" and one trailing "}"
 * stripped from the filter once in the constructor; the getters only read the stored values.
 */
package com.talrero.jms.protocol;

/**
 *  This is a Subscription used by the Protocol.
 *
 */
public class Subscription {

private int     _subID;
private String  _name;
private String  _filter;

public Subscription(int subID, String name, String filter) {
        _subID = subID;
        _name = name;
        _filter = removeQuotes(filter);
}

public int  getSubID() {
        return _subID;
}

public String  getName() {
        return _name;
}

public String  getFilter() {
        return _filter;
}

/**
 * Null passes through unchanged, so "{a=1}" becomes "a=1" and "{}" becomes "" through the len 1
 * branch.
 */
private String removeQuotes(String string) {
    if (string != null) {
        if (string.startsWith("{")) {
            string = string.substring(1);
        }

        if (string.endsWith("}")) {
            int len = string.length();
            if (len > 1) {
                string = string.substring(0, len - 1);
            } else {
                string = "";
            }
        }
    }

    return string;
}
}
