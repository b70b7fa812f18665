/*
 * Part of the stand-in broker, which cannot be had: parses and evaluates the broker filter
 * language the client produces from JMS selectors (JmsSelector) and subscription options
 * (createFilter of WmMessageConsumerImpl and WmJMSAdminImpl).
 */
package standin.broker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed broker filter. Expressions use field paths (Properties.x, _env.x), double-quoted
 * string literals with backslash escapes, integer and floating point literals, the operators
 * ! * / + - &lt; &lt;= &gt; &gt;= == != &amp;&amp; || with C precedence, parentheses and the
 * functions getField(path, default), isSet(path) and regexpMatch(value, pattern). Hints such as
 * {hint: LocalOnly} are ignored. Evaluation uses SQL three-valued logic: an unset field or a type
 * mismatch gives UNKNOWN (null), and only TRUE matches.
 */
final class Filter {

    /** One token after optional white space: hint, string literal, number, name or operator. */
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:(\\{hint:[^}]*\\})|\"((?:[^\"\\\\]|\\\\.)*)\""
            + "|(0[xX]\\p{XDigit}+[lL]?|(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?[fFdDlL]?)"
            + "|(\\p{javaJavaIdentifierStart}[\\p{javaJavaIdentifierPart}.]*)"
            + "|(==|!=|<=|>=|&&|\\|\\||[-!*/+<>(),]))", Pattern.DOTALL);

    /** Token kinds: the group of TOKEN that matched; END closes the token list. */
    private static final int END = 0, STRING = 2, NUMBER = 3, NAME = 4, OPERATOR = 5;

    /** Binary operators from the loosest to the tightest binding. */
    private static final String[][] LEVELS = {
        {"||"}, {"&&"}, {"==", "!="}, {"<", "<=", ">", ">="}, {"+", "-"}, {"*", "/"}
    };

    /** Parsed expression, or null when the filter holds no expression and matches everything. */
    private final Expr expr;

    private Filter(Expr expr) {
        this.expr = expr;
    }

    /**
     * Parses a broker filter; "" or only hints matches everything.
     *
     * @throws IllegalArgumentException for a bad filter (the broker answers ERROR 42 badfilter).
     */
    static Filter parse(String text) {
        Parser parser = new Parser(text);
        return new Filter(parser.tokens.size() == 1 ? null : parser.parseAll());
    }

    /**
     * True only when the filter is TRUE for the event (SQL three-valued logic).
     */
    boolean matches(Fields fields) {
        return expr == null || Boolean.TRUE.equals(expr.eval(fields));
    }

    /**
     * What a filter reads: path "_env.&lt;name&gt;" (envelope fields, plus "_env.pubId" =
     * publisher client id) or "Properties.&lt;name&gt;"; returns
     * Integer/Long/Short/Byte/Float/Double/Boolean/String/Character, or null when unset.
     */
    interface Fields {
        Object get(String path);
    }

    /** A parsed (sub)expression; yields Boolean, Long, Double, String, or null for UNKNOWN. */
    private interface Expr {
        Object eval(Fields fields);
    }

    private record Token(int kind, String text) {
    }

    /** Recursive-descent parser over the token list of one filter. */
    private static final class Parser {

        private final String text;
        private final List<Token> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            this.text = text;
            Matcher m = TOKEN.matcher(text);
            for (int at = 0; !text.substring(at).isBlank(); at = m.end()) {
                if (!m.region(at, text.length()).lookingAt()) {
                    throw bad("unexpected character at " + at);
                }
                int kind = STRING;
                while (kind <= OPERATOR && m.group(kind) == null) {
                    kind++;
                }
                if (kind <= OPERATOR) {
                    tokens.add(new Token(kind, m.group(kind)));
                }
            }
            tokens.add(new Token(END, "end of filter"));
        }

        Expr parseAll() {
            Expr e = binary(0);
            if (tokens.get(pos).kind != END) {
                throw bad("unexpected '" + tokens.get(pos).text + "'");
            }
            return e;
        }

        private Expr binary(int level) {
            if (level == LEVELS.length) {
                return unary();
            }
            Expr e = binary(level + 1);
            while (true) {
                String op = null;
                for (int i = 0; op == null && i < LEVELS[level].length; i++) {
                    op = take(LEVELS[level][i]) ? LEVELS[level][i] : null;
                }
                if (op == null) {
                    return e;
                }
                Expr left = e, right = binary(level + 1);
                String operator = op;
                e = fields -> apply(operator, left, right, fields);
            }
        }

        private Expr unary() {
            if (take("!")) {
                Expr x = unary();
                return fields -> {
                    Object v = x.eval(fields);
                    return v instanceof Boolean ? !(Boolean) v : null;
                };
            }
            if (take("-")) {
                Expr x = unary();
                return fields -> {
                    Object v = x.eval(fields);
                    return v instanceof Long ? (Object) (-(Long) v) : v instanceof Double ? (Object) (-(Double) v) : null;
                };
            }
            return primary();
        }

        private Expr primary() {
            Token t = tokens.get(pos++);
            if (t.kind == STRING) {
                String s = unescape(t.text);
                return fields -> s;
            } else if (t.kind == NUMBER) {
                Object n = number(t.text);
                return fields -> n;
            } else if (t.kind == NAME) {
                return take("(") ? call(t.text) : fields -> value(fields.get(t.text));
            } else if (t.text.equals("(")) {
                Expr e = binary(0);
                expect(")");
                return e;
            }
            throw bad("unexpected '" + t.text + "'");
        }

        private Expr call(String name) {
            Expr result;
            if (name.equals("getField")) {
                String path = string();
                expect(",");
                Expr fallback = binary(0);
                result = fields -> {
                    Object v = value(fields.get(path));
                    return v != null ? v : fallback.eval(fields);
                };
            } else if (name.equals("isSet")) {
                String path = string();
                result = fields -> fields.get(path) != null;
            } else if (name.equals("regexpMatch")) {
                Expr x = binary(0);
                expect(",");
                Pattern p = regex(string());
                result = fields -> {
                    Object v = x.eval(fields);
                    return v instanceof String ? p.matcher((String) v).matches() : null;
                };
            } else {
                throw bad("unknown function " + name);
            }
            expect(")");
            return result;
        }

        /** Reads a string literal argument. */
        private String string() {
            Token t = tokens.get(pos++);
            if (t.kind != STRING) {
                throw bad("string expected instead of '" + t.text + "'");
            }
            return unescape(t.text);
        }

        private boolean take(String operator) {
            Token t = tokens.get(pos);
            if (t.kind == OPERATOR && t.text.equals(operator)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String operator) {
            if (!take(operator)) {
                throw bad("'" + operator + "' expected instead of '" + tokens.get(pos).text + "'");
            }
        }

        private IllegalArgumentException bad(String message) {
            return new IllegalArgumentException("bad filter (" + message + "): " + text);
        }
    }

    /** Undoes the \\ and \" escapes of a string literal; other backslashes stay as they are. */
    private static String unescape(String s) {
        return s.replaceAll("\\\\([\\\\\"])", "$1");
    }

    /**
     * Reads an integer literal (decimal, 0x hex or 0 octal, optional L) as Long and any other
     * number as Double (a trailing f or d is allowed).
     */
    private static Object number(String text) {
        String t = text.toLowerCase();
        if (!t.startsWith("0x") && !t.matches("\\d+l?")) {
            return Double.parseDouble(text);
        }
        t = t.endsWith("l") ? t.substring(0, t.length() - 1) : t;
        if (t.startsWith("0x")) {
            return Long.parseUnsignedLong(t.substring(2), 16);
        }
        return t.length() > 1 && t.startsWith("0") ? Long.parseUnsignedLong(t, 8) : Long.parseLong(t);
    }

    /**
     * Compiles a regexpMatch pattern. The client writes a regular expression character that a
     * LIKE pattern holds literally as a doubly escaped backslash plus the character, so one more
     * level of backslashes is removed; + ? ( ) { } | are left unescaped by the client and so are
     * taken literally here.
     */
    private static Pattern regex(String pattern) {
        String p = pattern.replace("\\\\", "\\");
        StringBuilder java = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char ch = p.charAt(i);
            if (ch == '\\' && i + 1 < p.length()) {
                java.append(ch).append(p.charAt(++i));
            } else {
                java.append("+?(){}|".indexOf(ch) >= 0 ? "\\" : "").append(ch);
            }
        }
        return Pattern.compile(java.toString(), Pattern.DOTALL);
    }

    /** Widens a field value: integral numbers to Long, Float to Double, Character to String. */
    private static Object value(Object v) {
        if (v instanceof Byte || v instanceof Short || v instanceof Integer) {
            return ((Number) v).longValue();
        } else if (v instanceof Float) {
            return ((Float) v).doubleValue();
        } else if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** Evaluates a binary operator; &amp;&amp; and || follow SQL three-valued logic. */
    private static Object apply(String op, Expr left, Expr right, Fields fields) {
        Object a = left.eval(fields);
        if (op.equals("&&") || op.equals("||")) {
            // FALSE decides an AND and TRUE an OR alone; otherwise both must be known.
            Boolean decisive = op.equals("||");
            if (decisive.equals(a)) {
                return decisive;
            }
            Object b = right.eval(fields);
            if (decisive.equals(b)) {
                return decisive;
            }
            return a instanceof Boolean && b instanceof Boolean ? !decisive : null;
        }
        Object b = right.eval(fields);
        if ("+-*/".contains(op)) {
            return arithmetic(op.charAt(0), a, b);
        }
        Integer c = compare(a, b, op.equals("==") || op.equals("!="));
        if (c == null) {
            return null;
        }
        switch (op) {
        case "==":
            return c == 0;
        case "!=":
            return c != 0;
        case "<":
            return c < 0;
        case "<=":
            return c <= 0;
        case ">":
            return c > 0;
        default:
            return c >= 0;
        }
    }

    private static Object arithmetic(char op, Object a, Object b) {
        if (!(a instanceof Number && b instanceof Number)) {
            return null;
        }
        if (a instanceof Long && b instanceof Long) {
            long x = (Long) a, y = (Long) b;
            switch (op) {
            case '+':
                return x + y;
            case '-':
                return x - y;
            case '*':
                return x * y;
            default:
                return y == 0 ? null : (Object) (x / y);
            }
        }
        double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
        switch (op) {
        case '+':
            return x + y;
        case '-':
            return x - y;
        case '*':
            return x * y;
        default:
            return x / y;
        }
    }

    /**
     * Orders two values: numbers by value, strings lexically, booleans for equality only;
     * null (UNKNOWN) when a value is unset or the types do not fit.
     */
    private static Integer compare(Object a, Object b, boolean equality) {
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        } else if (a instanceof Number && b instanceof Number) {
            double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
            return Double.isNaN(x) || Double.isNaN(y) ? null : Integer.valueOf(x < y ? -1 : x > y ? 1 : 0);
        } else if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (equality && a instanceof Boolean && b instanceof Boolean) {
            return a.equals(b) ? 0 : 1;
        }
        return null;
    }
}
