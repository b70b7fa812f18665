package com.talrero.jms.selector;

import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;
import com.talrero.jms.selector.sql92.Node;
import com.talrero.jms.selector.sql92.RegularExpressionConverter;
import com.talrero.jms.selector.sql92.grammar.JmsSelectorParser;
import com.talrero.jms.selector.sql92.grammar.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.InvalidSelectorException;

/**
 * Converts JMS selectors to Broker filters.
 */
public class JmsSelector {

    /** @exclude */ public static final String    WEBM_HEADER_TRANSPORT_TYPE             = "_env.jms_transportType";
    /** @exclude */ public static final String    WEBM_HEADER_PUBLISHER_CONNECTION       = "_env.pubId";
    /** @exclude */ public static final String    JMS_HEADER_CORRELATION_ID              = "_env.jms_correlationID";
    /** @exclude */ public static final String    JMS_HEADER_DELIVERY_MODE               = "_env.storageType";
    /** @exclude */ public static final String    JMS_HEADER_DESTINATION                 = "_env.jms_destination";
    /** @exclude */ public static final String    JMS_HEADER_MESSAGE_ID                  = "_env.jms_messageID";
    /** @exclude */ public static final String    JMS_HEADER_PRIORITY                    = "_env.priority";
    /** @exclude */ public static final String    JMS_HEADER_REPLY_TO                    = "_env.jms_replyToDestination";
    /** @exclude */ public static final String    JMS_HEADER_TIMESTAMP                   = "_env.jms_timestamp";
    /** @exclude */ public static final String    JMS_HEADER_TYPE                        = "_env.jms_type";
    /** @exclude */ public static final String    JMSX_PROPERTY_GROUP_SEQ                = "Properties.JMSXGroupSeq";
    /** @exclude */ public static final String    JMSX_PROPERTY_GROUP_ID                 = "Properties.JMSXGroupID";
    /** @exclude */ public static final String    MESSAGE_USER_PROPERTIES                = "Properties";

    /**
     * Maps JMS header names usable in selectors to broker envelope fields; a JMS-prefixed
     * identifier absent from this map is rejected with code 1102.
     */
    private static HashMap<String, String> jmsProperties = new HashMap<String, String>();
    static {
        jmsProperties.put("JMSDeliveryMode", JMS_HEADER_DELIVERY_MODE); // is mapped to an integer. 
        jmsProperties.put("JMSPriority", JMS_HEADER_PRIORITY); // is mapped to an integer. 
        jmsProperties.put("JMSMessageID", JMS_HEADER_MESSAGE_ID); // is mapped to a string
        jmsProperties.put("JMSTimestamp", JMS_HEADER_TIMESTAMP); // is mapped to a long  
        jmsProperties.put("JMSCorrelationID", JMS_HEADER_CORRELATION_ID); // is mapped to a string
        jmsProperties.put("JMSType", JMS_HEADER_TYPE); // is mapped to a string

        // JMSX.. Non Standard properties set by the JMS provider.
        jmsProperties.put("JMSXGroupID", JMSX_PROPERTY_GROUP_ID); // is mapped to a string
        jmsProperties.put("JMSXGroupSeq", JMSX_PROPERTY_GROUP_SEQ); // is mapped to a long
    }

    /**
     * Converts a JMS selector into a broker filter.
     * 
     * @param selector  JMS selector
     * 
     * @return equivalent broker filter, or null if selector is null or empty string
     * 
     * @exception InvalidSelectorException Raised if jmsSelector is not valid JMS selector syntax
     */
    public static String JmsSelectorToBrokerFilter(String selector) throws InvalidSelectorException {
        return JmsSelectorToBrokerFilter(selector, (PrintStream) null);
    }

    /**
     * Converts a JMS selector into a broker filter, optionally and dumping out the selector parse tree to a print stream.
     * 
     * @param selector  JMS selector
     * @param dumpTree  output stream to print parse tree to (for diagnostic purposes only), or null
     * 
     * @return equivalent broker filter, or null if selector is null or empty string
     * 
     * @exception InvalidSelectorException Raised if selector is not valid JMS selector syntax
     */
    public static String JmsSelectorToBrokerFilter(String selector, PrintStream dumpTree) throws InvalidSelectorException {
        // Null values for selector are permitted
        if (selector == null || selector.equals("")) {
            return null;
        }
        try {
            JmsSelectorParser parser = new JmsSelectorParser();
            if (dumpTree != null) {
                // Parser tracing is on only when a dump stream is given.
                parser.enable_tracing();
            } else {
                parser.disable_tracing();
            }
            boolean loggable = Log.isLoggable(5, Log.Level.DEBUG);
            if (loggable) {
                Log.debug(5, "Selector: <" + selector + ">");
            }
            Node parseTree = parser.parse(selector);
            // A parse yielding no tree is treated like an empty selector and produces no filter.
            if (parseTree == null) {
                return null;
            }
            if (dumpTree != null)
                parseTree.dumpNode(dumpTree);
            String filter = convertToFilter(parseTree);
            if (loggable) {
                Log.debug(5, "BrokerFilter: <" + filter + ">");
            }
            return filter;
        } catch (ParseException exc) {
            // Syntax errors surface as InvalidSelectorException with code 1100 and the parser's
            // message.
            throw new InvalidSelectorException(JMSResources.getMessage("10", "1100", exc.getMessage()));
        }
    }

    /**
     * Converts a parsed selector tree into a broker filter.
     */
    private static String convertToFilter(Node parseTree) throws InvalidSelectorException {
        StringBuffer buf = new StringBuffer();
        traverseNode(buf, parseTree);
        return buf.toString();
    }

    /**
     * Traverses the parsed selector tree and converts each node into a broker filter.
     */
    private static void traverseNode(StringBuffer buf, Node node) throws InvalidSelectorException {
        // Child indices start at 1. Literals, identifiers, unary minus and parentheses are handled
        // here; every other node type goes to handleOperator.
        int op = node.getNodeType();
        switch (op) {
        case Node.BOOLEAN:
            handleBool(buf, node);
            break;
        case Node.FLOATING_POINT:
            handleFloatingPointLiteral(buf, node);
            break;
        case Node.INTEGER:
            handleIntegerLiteral(buf, node);
            break;
        case Node.STRING:
            handleStringLiteral(buf, node.getValue());
            break;
        case Node.IDENTIFIER:
            handleIdentifier(buf, node);
            break;
        case Node.NEGATIVE: {
            buf.append("-");
            traverseNode(buf, node.getChild(1));
            break;
        }
        case Node.PARENTHESIS:
            buf.append("(");
            traverseNode(buf, node.getChild(1));
            buf.append(")");
            break;
        default:
            handleOperator(buf, node);
            break;
        }
    }

    private static void handleBool(StringBuffer buf, Node bool) {
        // Broker Filters do not have a 'boolean true' or 'boolean false'.
        // These things are internally converted to 1 == 1 and 1 == 0.
        buf.append("(");
        // Any value other than "true", case ignored, becomes the false form.
        if (bool.getValue().equalsIgnoreCase("true")) {
            buf.append("1 == 1");
        } else {
            buf.append("1 == 0");
        }
        buf.append(")");
    }

    private static void handleFloatingPointLiteral(StringBuffer buf, Node aFloat) {
        String value = aFloat.getValue();
        // A trailing d or D suffix is dropped: "1.5d" becomes "1.5".
        if (value.endsWith("d") || value.endsWith("D")) {
            value = value.substring(0, value.length() - 1);
        }
        buf.append(value);
    }

    private static void handleIntegerLiteral(StringBuffer buf, Node anInt) {
        buf.append(anInt.getValue());
    }

    private static void handleStringLiteral(StringBuffer buf, String aString) {
        // Output is double-quoted: embedded double quotes are backslash-escaped and a doubled
        // single quote collapses to one, so My Computer''s becomes "My Computer's".
        buf.append("\"");
        for (int i = 0; i < aString.length(); i++) {

            char ch = aString.charAt(i);
            switch (ch) {
            // A backslash the broker would take as an escape (before another backslash, before a
            // double quote, or at the end) is doubled; any other stays single, so filters that
            // already worked are unchanged.
            case '\\':
                if (i + 1 == aString.length() || aString.charAt(i + 1) == '\\' || aString.charAt(i + 1) == '"') {
                    buf.append("\\\\");
                } else {
                    buf.append(ch);
                }
                break;
            // Escape the double quotes
            case '"':
                buf.append("\\\"");
                break;
            // Handle quotes in the string. e.g. My Computer''s Address
            case '\'':
                // If there are only 2 single quotes then do not use the escape character.
                if (i + 1 != aString.length() && aString.charAt(i + 1) == '\'') {
                    buf.append('\'');
                    i++;
                } else {
                    buf.append(ch);
                }
                break;
            default:
                buf.append(ch);
                break;
            }
        }
        buf.append("\"");
    }

    private static void handleIdentifier(StringBuffer buf, Node id) throws InvalidSelectorException {
        String identifier = id.getValue();
        if (identifier.startsWith("JMS_WM")) {
            // "JMS_WM_env." is 11 characters, so at least one field character must follow;
            // "JMS_WM_env.priority" yields "_env.priority".
            if (identifier.length() > 11 && identifier.startsWith("JMS_WM_env.")) {
                // Strip the JMS_WM prefix to get the envelope field name
                String headerName = identifier.substring(6);
                buf.append(headerName);
            } else if (identifier.equals("JMS_WM_COMPRESSED")) {
                // Special case for compressed message.
                buf.append(MESSAGE_USER_PROPERTIES);
                buf.append(".");
                buf.append(identifier);

            } else {
                // Any other JMS_WM identifier is rejected with code 1101.
                throw new InvalidSelectorException(JMSResources.getMessage("10", "1101", identifier));
            }

        } else if (identifier.startsWith("JMS")) {
            String headerName = jmsProperties.get(identifier);
            if (headerName == null) {
                throw new InvalidSelectorException(JMSResources.getMessage("10", "1102", identifier));
            }
            // Delivery mode and priority are read through getField with a second argument of 1 and
            // 4 respectively; other mapped headers are emitted as bare field names.
            if (identifier.equals("JMSDeliveryMode")) {
                buf.append("getField(\"");
                buf.append(headerName);
                buf.append("\"");
                buf.append(", ");
                buf.append(1);
                buf.append(")");

            } else if (identifier.equals("JMSPriority")) {
                buf.append("getField(\"");
                buf.append(headerName);
                buf.append("\"");
                buf.append(", ");
                buf.append(4);
                buf.append(") ");
            } else {
                buf.append(headerName);
            }
        } else {
            // Identifiers without a JMS prefix are user properties: "color" becomes
            // "Properties.color".
            buf.append(MESSAGE_USER_PROPERTIES);
            buf.append(".");
            buf.append(identifier);
        }
    }

    private static void handleOperator(StringBuffer buf, Node op) throws InvalidSelectorException {
        int operation = op.getNodeType();
        switch (operation) {
        case Node.AND:
        case Node.OR:
        case Node.ADD:
        case Node.SUBTRACT:
        case Node.MULTIPLY:
        case Node.DIVIDE:
        case Node.GT:
        case Node.GE:
        case Node.LT:
        case Node.LE:
            // binary arithmetic, comparison and logical operators
            traverseNode(buf, op.getChild(1));
            addSpace(buf);
            addOperatorName(buf, operation);
            addSpace(buf);
            traverseNode(buf, op.getChild(2));
            break;

        case Node.EQUAL:
        case Node.NOT_EQUAL:
            handleEqualOperator(buf, op);
            break;

        case Node.NOT:
            // Logical negation is written as !( ... ).
            buf.append("!(");
            traverseNode(buf, op.getChild(1));
            buf.append(")");
            break;

        case Node.BETWEEN:
            // Broker filters do not support the range operator, but these are converted to more low level operators.
            traverseNode(buf, op.getChild(1));
            // Child 1 is emitted twice: x with bounds 1 and 5 gives "Properties.x >= 1 &&
            // Properties.x <= 5".
            buf.append(" >= ");
            traverseNode(buf, op.getChild(2));
            buf.append(" && ");
            traverseNode(buf, op.getChild(1));
            buf.append(" <= ");
            traverseNode(buf, op.getChild(3));
            break;
        case Node.NOT_BETWEEN:
            // Same operands give "(Properties.x < 1 || Properties.x > 5)".
            buf.append("(");
            traverseNode(buf, op.getChild(1));
            buf.append(" < ");
            traverseNode(buf, op.getChild(2));
            buf.append(" || ");
            traverseNode(buf, op.getChild(1));
            buf.append(" > ");
            traverseNode(buf, op.getChild(3));
            buf.append(")");
            break;
        case Node.LIKE:
        case Node.LIKE_WITH_ESCAPE:
            handleLikeOperator(buf, op);
            break;

        case Node.IN:
            handleInOperator(buf, op, true);
            break;

        case Node.NOT_IN:
            handleInOperator(buf, op, false);
            break;

        case Node.IS_NULL: {
            // Delivery mode and priority always have a value (an absent field reads as the
            // default), so IS NULL is false for them.
            if (isAlwaysSetHeader(op.getChild(1))) {
                buf.append("1 == 0");
                break;
            }
            // The operand is written inside quotes, e.g. !isSet("Properties.x").
            buf.append("!isSet(\"");
            traverseNode(buf, op.getChild(1));
            buf.append("\")");
            break;
        }
        case Node.IS_NOT_NULL: {
            if (isAlwaysSetHeader(op.getChild(1))) {
                buf.append("1 == 1");
                break;
            }
            buf.append("isSet(\"");
            traverseNode(buf, op.getChild(1));
            buf.append("\")");
            break;
        }
        default:
            // Node types not listed above are rejected with code 1103 and the numeric type.
            throw new InvalidSelectorException(JMSResources.getMessage("10", "1103", String.valueOf(op.getNodeType())));
        }
    }

    private static boolean isAlwaysSetHeader(Node node) {
        return node.getNodeType() == Node.IDENTIFIER
            && (node.getValue().equals("JMSDeliveryMode") || node.getValue().equals("JMSPriority"));
    }

    private static void handleEqualOperator(StringBuffer buf, Node op) throws InvalidSelectorException {
        Node child1 = op.getChild(1);
        Node child2 = op.getChild(2);
        // Based on the Java Message specification (JMS Selectors section)
        //'JMSDeliveryMode' where the literal can be either 'NON_PERSISTENT' or 'PERSISTENT'.
        // Replace the text identifies with their integer equivalent.
        String fName = "JMSDeliveryMode";
        // JMSDeliveryMode may be on either side; the other side must be the string literal
        // PERSISTENT or NON_PERSISTENT, else code 1106, and these are written as 1 and 4.
        if (child1.getNodeType() == Node.IDENTIFIER && child1.getValue().equals(fName)) {
            if (child2.getNodeType() != Node.STRING || !child2.getValue().equals("PERSISTENT") && !child2.getValue().equals("NON_PERSISTENT")) {
                throw new InvalidSelectorException(JMSResources.getMessage("10", "1106", child2.getValue()));
            }
            // Note: The Java value used in JMS Record differs to the JMS specified value. 
            traverseNode(buf, op.getChild(1));
            addSpace(buf);
            addOperatorName(buf, op.getNodeType());
            addSpace(buf);
            int val = child2.getValue().equals("PERSISTENT") ? 1 : 4;
            buf.append(val);
        } else if (child2.getNodeType() == Node.IDENTIFIER && child2.getValue().equals(fName)) {
            if (child1.getNodeType() != Node.STRING || !child1.getValue().equals("PERSISTENT") && !child1.getValue().equals("NON_PERSISTENT")) {
                throw new InvalidSelectorException(JMSResources.getMessage("10", "1106", child1.getValue()));
            }
            int val = child1.getValue().equals("PERSISTENT") ? 1 : 4;
            buf.append(val);
            addSpace(buf);
            addOperatorName(buf, op.getNodeType());
            addSpace(buf);
            traverseNode(buf, op.getChild(2));
        } else {
            traverseNode(buf, op.getChild(1));
            addSpace(buf);
            addOperatorName(buf, op.getNodeType());
            addSpace(buf);
            traverseNode(buf, op.getChild(2));
        }

    }

    private static void handleLikeOperator(StringBuffer buf, Node op) throws InvalidSelectorException {
        buf.append("regexpMatch");

        buf.append("(");
        traverseNode(buf, op.getChild(1));
        buf.append(", \"");

        // Child 3 exists only when an escape character was given; it must be exactly one
        // character, else code 1104.
        if (op.getChild(3) != null) {
            String escapeCharStr = op.getChild(3).getValue();
            if (escapeCharStr.length() != 1) {
                throw new InvalidSelectorException(JMSResources.getMessage("10", "1104", escapeCharStr));
            }
            char escapeChar = escapeCharStr.charAt(0);
            buf.append(RegularExpressionConverter.convertPattern(op.getChild(2).getValue(), escapeChar));
        } else {
            buf.append(RegularExpressionConverter.convertPattern(op.getChild(2).getValue()));
        }

        buf.append("\")");
    }

    private static void handleInOperator(StringBuffer buf, Node op, boolean inOperator) throws InvalidSelectorException {
        boolean isFirst = true;

        StringBuffer inArg = new StringBuffer();
        // The tested operand is rendered once into its own buffer and repeated before each list
        // value.
        traverseNode(inArg, op.getChild(1));
        String inArgString = inArg.toString();

        buf.append("(");
        Node stringListNode = op.getChild(2);
        Iterator values = stringListNode.getChildren().iterator();
        // List values are quoted as string literals only when the list's type class is 4;
        // otherwise they are appended as they stand.
        boolean stringType = stringListNode.getTypeClass() == Node.CLASS_STRING;

        while (values.hasNext()) {
            if (!isFirst) {
                // With inOperator true, equality tests are joined by ||, e.g. (Properties.x == "a"
                // || Properties.x == "b"); otherwise inequality tests are joined by &&.
                buf.append((inOperator) ? " || " : " && ");
            }
            String value = (String) values.next();
            buf.append(inArgString);
            buf.append((inOperator) ? " == " : " != ");
            if (stringType) {
                handleStringLiteral(buf, value);
            } else {
                buf.append(value);
            }
            isFirst = false;
        }
        buf.append(")");
    }

    private static void addSpace(StringBuffer buf) {
        buf.append(" ");
    }

    private static void addOperatorName(StringBuffer buf, int operation) {
        // Operation codes not listed append nothing.
        switch (operation) {
        case Node.ADD:
            buf.append("+");
            break;
        case Node.SUBTRACT:
            buf.append("-");
            break;
        case Node.AND:
            buf.append("&&");
            break;
        case Node.OR:
            buf.append("||");
            break;
        case Node.MULTIPLY:
            buf.append("*");
            break;
        case Node.DIVIDE:
            buf.append("/");
            break;
        case Node.EQUAL:
            buf.append("==");
            break;
        case Node.NOT_EQUAL:
            buf.append("!=");
            break;
        case Node.GT:
            buf.append(">");
            break;
        case Node.GE:
            buf.append(">=");
            break;
        case Node.LT:
            buf.append("<");
            break;
        case Node.LE:
            buf.append("<=");
            break;
        case Node.NOT:
            buf.append("!");
            break;
        case Node.NEGATIVE:
            buf.append("-");
            break;
        default:
            break;
        }
    }

    /**
     * Interactive tester: reads selectors from standard input one per line until end of input or
     * "exit", printing each resulting filter or the error.
     */
    public static void main(String[] args) {
        String selector = null;
        if (args.length == 1)
            selector = args[0];
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        try {
            if (selector != null) {
                printFilter(selector);
            }
            System.out.print("> ");
            while ((selector = in.readLine()) != null && !(selector.equalsIgnoreCase("exit"))) {
                printFilter(selector);
                System.out.print("> ");
            }
            in.close();
        } catch (IOException exc) {
            System.err.println("IOException: " + exc.getMessage());
        }
    }

    /** Prints the selector and its broker filter, or why the selector is invalid. */
    private static void printFilter(String selector) {
        try {
            String brokerFilter = JmsSelectorToBrokerFilter(selector);
            System.out.println("Selector: '" + selector + "'");
            System.out.println("Filter:   '" + brokerFilter + "'");
        } catch (InvalidSelectorException exc) {
            System.err.println("Invalid Selector: " + exc.getMessage());
        }
    }
}
