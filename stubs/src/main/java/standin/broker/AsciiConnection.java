/*
 * Part of the stand-in broker, which cannot be had: the ASCII line protocol of the client's admin
 * API (AdminProtocolHandler over AsciiProtocolHandler), written
 * only from what that client code sends and reads. It serves, on the broker's one model, the
 * verbs the admin API sends: clients (queues and durable subscribers among them) with their
 * subscriptions and infosets, event types with their infosets, client groups with their
 * can-publish and can-subscribe lists (kept, not enforced) and transaction defaults (kept, not
 * applied). There is no broker server behind it, so the server-level verbs are plain stand-ins:
 * sv.* answers for this one broker, the brokers sv.newbr makes are names that serve nothing, and
 * the brokers of a territory are the stand-in brokers of this JVM that carry its name.
 */
package standin.broker;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Reads request lines "verb sessionID requestID[.length] words..." ("init version requestID
 * words..." opens a session), each followed by length bytes when given, and answers each with one
 * line: "result sess req text", "error sess req code text", or "result sess req.length" followed by
 * an infoset's bytes. Words are bare or braced with backslash escapes, and \\uXXXX stands for any
 * character; replies brace every name. Requests are handled one at a time under the broker's
 * monitor.
 */
final class AsciiConnection implements Broker.Owner {

    /** Server-level sessions (init with broker "/") are numbered apart from broker sessions. */
    private static final AtomicInteger LAST_SERVER_SESSION = new AtomicInteger(1 << 24);

    private final Broker broker;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final PrintStream log;
    private final Set<Integer> serverSessions = new HashSet<>();

    /**
     * @param in the socket input, past the first line
     * @param log where each request is logged, or null
     */
    AsciiConnection(Broker broker, Socket socket, InputStream in, PrintStream log) throws IOException {
        this.broker = broker;
        this.socket = socket;
        this.in = in;
        this.out = socket.getOutputStream();
        this.log = log;
    }

    /**
     * Serves the first line and those after it until the socket closes; the connection's sessions
     * then end as if disconnected.
     */
    void run(String first) throws IOException {
        try {
            for (String line = first; line != null; line = readLine()) {
                if (log != null) {
                    log.println(broker.name + ": " + line);
                }
                List<String> words = words(line);
                // "ok 0 0" answers an ALIVE, which the stand-in never sends
                if (words.size() < 3 || words.get(0).equals("ok")) {
                    continue;
                }
                String verb = words.get(0);
                boolean init = verb.equals("init");
                String[] request = words.get(2).split("\\.", 2);
                int session = 0;
                Object reply;
                try {
                    session = init ? 0 : number(words.get(1));
                    byte[] payload = new byte[request.length > 1 ? number(request[1]) : 0];
                    new DataInputStream(in).readFully(payload);
                    synchronized (broker) {
                        reply = init ? init(words) : answer(verb, session, words.subList(3, words.size()), payload);
                    }
                } catch (Broker.Failure f) {
                    reply = f;
                }
                String req = request[0];
                if (reply instanceof Broker.Failure f) {
                    send("error " + session + " " + req + " " + f.code + " " + String.join(" ", f.details), null);
                } else if (reply instanceof Broker.Session s) {
                    send("result " + s.id + " " + req + " " + quote(s.client.name) + " " + quote(s.client.group), null);
                } else if (reply instanceof Integer serverSession) {
                    send("result " + serverSession + " " + req, null);
                } else if (reply instanceof byte[] infoset) {
                    send("result " + session + " " + req + "." + infoset.length, infoset);
                } else {
                    send("result " + session + " " + req + " " + reply, null);
                }
            }
        } finally {
            broker.disconnect(this);
        }
    }

    /**
     * init: opens a server-level session (broker "/") or a session on a new or, with "get", an
     * existing client. Any version is accepted; keep-alive, credentials, locale and licence id are
     * not used.
     */
    private Object init(List<String> w) throws Broker.Failure {
        if (w.size() > 3 && w.get(3).equals("/")) {
            int id = LAST_SERVER_SESSION.incrementAndGet();
            serverSessions.add(id);
            return id;
        }
        if (w.size() < 8) {
            throw new Broker.Failure(20);
        } else if (!w.get(3).isEmpty() && !w.get(3).equals(broker.name)) {
            throw new Broker.Failure(45);
        }
        int flags = (w.get(4).equals("get") ? Broker.RECONNECT : 0) | (w.contains("-shared_queue") ? Broker.SHARED : 0);
        boolean explicitDestroy = "ExplicitDestroy".equals(option(w, "-lifecycle"));
        return broker.init(this, w.get(5), w.get(6), w.get(7), flags, explicitDestroy);
    }

    /** Handles one request on a session. @return the text of the result, or an infoset's bytes */
    private Object answer(String verb, int sessionId, List<String> a, byte[] payload) throws Broker.Failure {
        if (verb.startsWith("sv.")) {
            if (!serverSessions.contains(sessionId)) {
                throw new Broker.Failure(51);
            }
            return server(verb, a);
        }
        Broker.Session session = broker.session(sessionId, this);
        if (session == null) {
            throw new Broker.Failure(51);
        }
        switch (verb) {
        case "nop":
            return "";
        case "destroy":
            broker.destroy(session);
            return "";
        case "close":
            broker.disconnect(session);
            return "";
        case "broker":
            return quote(broker.name);
        case "getterr", "br.getterr":
            return quote(broker.territory);
        case "cl.setinfo":
            (a.isEmpty() ? session.client : client(a.get(0))).info = payload;
            return "";
        case "cl.new":
            return newClient(a);
        case "cl.del":
            broker.destroy(client(arg(a, 0)), null);
            return "";
        case "cl.stats":
            return String.valueOf(client(arg(a, 0)).queue.size());
        case "cl.getinfo":
            return infoset(client(arg(a, 0)).info);
        case "cl.subs": {
            List<Broker.Subscription> subscriptions = client(arg(a, 0)).subscriptions;
            // the client reads braced values up to the first '}', so these are not escaped
            return subscriptions.size() + " " + subscriptions.stream()
                    .map(s -> "{" + s.id() + "} {" + s.eventType() + "} {" + s.filterText() + "}")
                    .collect(Collectors.joining(" "));
        }
        case "cl.newsubs":
            return subscribe(client(arg(a, 0)), number(arg(a, 1)), arg(a, 2), a.size() > 3 ? a.get(3) : "");
        case "cl.clearq":
            client(arg(a, 0)).queue.clear();
            return "";
        case "cl.close": {
            Broker.Client client = client(arg(a, 0));
            // receives waiting on the closed sessions end as on an unknown session
            for (Broker.Parked p : client.parked) {
                p.session().owner.error(p.session(), p.requestId(), 51);
            }
            for (Broker.Session s : new ArrayList<>(client.sessions)) {
                broker.disconnect(s);
            }
            return "";
        }
        case "br.listcl": {
            int sub = a.indexOf("#sub");
            String group = sub == 0 || a.isEmpty() ? null : a.get(0);
            String type = sub < 0 ? null : arg(a, sub + 1);
            return list(broker.clients.values().stream()
                    .filter(c -> group == null || c.group.equals(group))
                    .filter(c -> type == null || c.subscriptions.stream().anyMatch(s -> s.eventType().equals(type)))
                    .map(c -> c.name).toList());
        }
        case "et.setdef": {
            String type = arg(a, 0);
            if (type.isEmpty() || type.contains("*") || type.contains(" ")) {
                throw new Broker.Failure(43);
            } else if (!broker.eventTypes.add(type)) {
                throw new Broker.Failure(104);
            }
            return "";
        }
        case "et.setinfo":
            broker.infosets.computeIfAbsent(eventType(arg(a, 0)), t -> new HashMap<>()).put(arg(a, 1), payload);
            return "";
        case "et.del": {
            String type = eventType(arg(a, 0));
            broker.eventTypes.remove(type);
            broker.infosets.remove(type);
            for (Broker.Group group : broker.groups.values()) {
                group.canPublish().remove(type);
                group.canSubscribe().remove(type);
            }
            return "";
        }
        case "br.etdefs":
            return quote(eventType(arg(a, 0)));
        case "etinfo":
            return infoset(broker.infosets.getOrDefault(eventType(arg(a, 0)), Map.of()).get(arg(a, 1)));
        case "etnames": {
            String scope = a.isEmpty() ? "" : a.get(0) + "::";
            List<String> types = broker.eventTypes.stream().filter(t -> t.startsWith(scope)).toList();
            if (types.isEmpty() && !scope.isEmpty()) {
                throw new Broker.Failure(108);
            }
            return list(types);
        }
        case "cg.new": {
            String name = arg(a, 0);
            if (name.isEmpty() || name.contains(" ")) {
                throw new Broker.Failure(39);
            } else if (broker.groups.putIfAbsent(name, new Broker.Group()) != null) {
                throw new Broker.Failure(79);
            }
            return "";
        }
        case "cg.del": {
            String name = arg(a, 0);
            group(name);
            if (broker.clients.values().stream().anyMatch(c -> c.group.equals(name))) {
                throw new Broker.Failure(78);
            }
            broker.groups.remove(name);
            return "";
        }
        case "cg.getcanpub":
            return list(group(arg(a, 0)).canPublish());
        case "cg.getcansub":
            return list(group(arg(a, 0)).canSubscribe());
        case "cg.setcanpub", "cg.setcansub": {
            Broker.Group group = group(arg(a, 0));
            for (String type : a.subList(1, a.size())) {
                eventType(type);
            }
            Set<String> types = verb.equals("cg.setcanpub") ? group.canPublish() : group.canSubscribe();
            types.clear();
            types.addAll(a.subList(1, a.size()));
            return "";
        }
        case "br.listcg": {
            String canSubscribe = option(a, "-cansub"), canPublish = option(a, "-canpub");
            return list(broker.groups.entrySet().stream()
                    .filter(e -> canSubscribe == null || e.getValue().canSubscribe().contains(canSubscribe))
                    .filter(e -> canPublish == null || e.getValue().canPublish().contains(canPublish))
                    .map(Map.Entry::getKey).toList());
        }
        default:
            return verb.startsWith("tx.") ? transactionSetting(verb, a) : territory(verb, a);
        }
    }

    /** cl.new: a client of an existing group that waits, with no session, for one to attach. */
    private String newClient(List<String> a) throws Broker.Failure {
        String name = arg(a, 0), group = arg(a, 1);
        if (name.isEmpty()) {
            throw new Broker.Failure(34);
        } else if (broker.clients.containsKey(name)) {
            throw new Broker.Failure(73);
        }
        group(group);
        broker.clients.put(name, new Broker.Client(name, group, "ExplicitDestroy".equals(option(a, "-lifecycle")),
                a.contains("-shared_queue"), a.contains("-priority")));
        return "";
    }

    /** cl.newsubs: ERROR 42 carries its kind at index 4 of the reply text, as the client reads it. */
    private String subscribe(Broker.Client client, int id, String type, String filterText) throws Broker.Failure {
        if (!broker.eventTypes.contains(type)) {
            throw new Broker.Failure(42, "0 0 etunknown");
        }
        Filter filter;
        try {
            filter = Filter.parse(filterText);
        } catch (IllegalArgumentException e) {
            throw new Broker.Failure(42, "0 0 badfilter");
        }
        if (client.subscriptions.stream()
                .anyMatch(s -> s.eventType().equals(type) && s.filterText().equals(filterText))) {
            throw new Broker.Failure(42, "0 0 subexist");
        }
        client.subscriptions.add(new Broker.Subscription(id, type, filterText, filter));
        return "";
    }

    /** tx.set* and tx.get*: the four transaction defaults; a value out of range is ERROR 44. */
    private String transactionSetting(String verb, List<String> a) throws Broker.Failure {
        String name = verb.substring(6);
        Integer value = broker.transactionSettings.get(name);
        if (value == null) {
            throw new Broker.Failure(23);
        } else if (verb.startsWith("tx.get")) {
            return value.toString();
        }
        int set = number(arg(a, 0));
        boolean valid = switch (name) {
        case "globalrecover" -> set == 0 || set == 1;
        case "defaultpostaction" -> set == 1 || set == 2;
        default -> set >= 0;
        };
        if (!valid) {
            throw new Broker.Failure(44);
        }
        broker.transactionSettings.put(name, set);
        return "";
    }

    /** The territory verbs br.listbr, br.setterr, br.jointerr and br.leaveterr, and br.del. */
    private String territory(String verb, List<String> a) throws Broker.Failure {
        switch (verb) {
        case "br.setterr": {
            String name = arg(a, 0);
            if (!broker.territory.isEmpty()) {
                throw new Broker.Failure(200);
            } else if (name.isEmpty() || name.contains(" ")) {
                throw new Broker.Failure(106);
            }
            broker.territory = name;
            return "";
        }
        case "br.jointerr": {
            String host = arg(a, 0), name = arg(a, 1);
            int colon = host.lastIndexOf(':');
            int port = colon < 0 || host.endsWith("]") ? StandInBroker.DEFAULT_PORT : number(host.substring(colon + 1));
            Broker other = StandInBroker.RUNNING.entrySet().stream()
                    .filter(e -> e.getValue() == port && e.getKey().name.equals(name))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            if (other == broker) {
                throw new Broker.Failure(210);
            } else if (other == null) {
                throw new Broker.Failure(45);
            } else if (!broker.territory.isEmpty()) {
                throw new Broker.Failure(200);
            } else if (other.territory.isEmpty()) {
                throw new Broker.Failure(208);
            }
            broker.territory = other.territory;
            return "";
        }
        case "br.del":
            // a territory member is refused; a destroyed broker takes no new sessions
            if (!broker.territory.isEmpty()) {
                throw new Broker.Failure(200);
            }
            broker.destroyed = true;
            return "";
        case "br.leaveterr":
            member();
            broker.territory = "";
            return "";
        case "br.listbr": {
            // the territory, then per broker its name, its server and three values the client skips
            String territory = member();
            InetAddress address = socket.getLocalAddress();
            String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]"
                    : address.getHostAddress();
            List<String> brokers = StandInBroker.RUNNING.entrySet().stream()
                    .filter(e -> e.getKey().territory.equals(territory))
                    .map(e -> quote(e.getKey().name) + " " + quote(host + ":" + e.getValue()) + " {} {} {}").toList();
            return quote(territory) + " " + brokers.size() + " " + String.join(" ", brokers);
        }
        default:
            throw new Broker.Failure(23);
        }
    }

    /** The broker's territory. @throws Broker.Failure 208 when it is in none */
    private String member() throws Broker.Failure {
        if (broker.territory.isEmpty()) {
            throw new Broker.Failure(208);
        }
        return broker.territory;
    }

    /** The server-level verbs, for the stand-in's server of this one broker and made-up names. */
    private String server(String verb, List<String> a) throws Broker.Failure {
        switch (verb) {
        case "sv.version":
            return StandInBroker.VERSION;
        case "sv.listbr": {
            // per broker its name, its description and a third value the client skips
            List<String> brokers = new ArrayList<>(List.of(quote(broker.name) + " {} {}"));
            broker.serverBrokers.forEach((name, description) ->
                    brokers.add(quote(name) + " " + quote(description) + " {}"));
            return brokers.size() + " " + String.join(" ", brokers);
        }
        case "sv.newbr": {
            String name = arg(a, 0);
            if (name.isEmpty() || name.contains("@") || name.contains(" ")) {
                throw new Broker.Failure(33);
            } else if (name.equals(broker.name) || broker.serverBrokers.containsKey(name)) {
                throw new Broker.Failure(82);
            }
            broker.serverBrokers.put(name, a.size() > 1 ? a.get(1) : "");
            if (a.contains("-default")) {
                broker.defaultBroker = name;
            }
            return "";
        }
        case "sv.setdefbr": {
            String name = arg(a, 0);
            if (!name.equals(broker.name) && !broker.serverBrokers.containsKey(name)) {
                throw new Broker.Failure(45);
            }
            broker.defaultBroker = name;
            return "";
        }
        case "sv.getdefbr":
            return quote(broker.defaultBroker == null ? broker.name : broker.defaultBroker);
        default:
            throw new Broker.Failure(23);
        }
    }

    private static String arg(List<String> a, int i) throws Broker.Failure {
        if (i >= a.size()) {
            throw new Broker.Failure(20);
        }
        return a.get(i);
    }

    /** The word after option in w, or null. */
    private static String option(List<String> w, String option) {
        int i = w.indexOf(option);
        return i < 0 || i + 1 >= w.size() ? null : w.get(i + 1);
    }

    private static int number(String s) throws Broker.Failure {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Broker.Failure(22);
        }
    }

    private Broker.Client client(String name) throws Broker.Failure {
        Broker.Client client = broker.clients.get(name);
        if (client == null) {
            throw new Broker.Failure(46);
        }
        return client;
    }

    private Broker.Group group(String name) throws Broker.Failure {
        Broker.Group group = broker.groups.get(name);
        if (group == null) {
            throw new Broker.Failure(47);
        }
        return group;
    }

    /** The name of an existing event type. @throws Broker.Failure 53, naming it, for another */
    private String eventType(String name) throws Broker.Failure {
        if (!broker.eventTypes.contains(name)) {
            throw new Broker.Failure(53, name);
        }
        return name;
    }

    /** An infoset for an event reply. @throws Broker.Failure 49 when there is none */
    private static byte[] infoset(byte[] infoset) throws Broker.Failure {
        if (infoset == null) {
            throw new Broker.Failure(49);
        }
        return infoset;
    }

    /** "count {name} {name}...", with a space after the count even when it is 0. */
    private static String list(Collection<String> names) {
        return names.size() + " " + names.stream().map(AsciiConnection::quote).collect(Collectors.joining(" "));
    }

    /** A name in braces, escaped as the client's parseQuotedStringFromString reads it. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("{");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '}') {
                b.append('\\').append(c);
            } else if (c == '\n' || c == '\r') {
                b.append(c == '\n' ? "\\n" : "\\r");
            } else if (c > 0xFF) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('}').toString();
    }

    /**
     * Splits a request line into words, bare or braced. In braces a backslash escapes the next
     * character (\n and \r stand for newline and CR); anywhere, \\uXXXX is a character and \\u\\u
     * the text \\u.
     */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int n = line.length();
        for (int i = 0; i < n; i++) {
            if (line.charAt(i) == ' ') {
                continue;
            }
            boolean braced = line.charAt(i) == '{';
            StringBuilder word = new StringBuilder();
            for (i += braced ? 1 : 0; i < n && line.charAt(i) != (braced ? '}' : ' '); i++) {
                char c = line.charAt(i);
                if (c == '\\' && line.startsWith("u\\u", i + 1)) {
                    word.append("\\u");
                    i += 3;
                } else if (c == '\\' && i + 5 < n && line.charAt(i + 1) == 'u'
                        && line.substring(i + 2, i + 6).matches("\\p{XDigit}{4}")) {
                    word.append((char) Integer.parseInt(line.substring(i + 2, i + 6), 16));
                    i += 5;
                } else if (c == '\\' && braced && i + 1 < n) {
                    c = line.charAt(++i);
                    word.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
                } else {
                    word.append(c);
                }
            }
            words.add(word.toString());
        }
        return words;
    }

    /** Reads a line without its newline; null at the end of the stream. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Writes a reply line, and the bytes after it when body is not null. */
    private void send(String line, byte[] body) {
        synchronized (out) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
                if (body != null) {
                    out.write(body);
                }
                out.flush();
            } catch (IOException e) {
                // the socket closed; the reader ends too
            }
        }
    }

    /** Never called: admin sessions do not receive. */
    @Override
    public void events(Broker.Session session, int requestId, List<Broker.Delivery> batch) {
    }

    @Override
    public void error(Broker.Session session, int requestId, int code) {
        send("error " + session.id + " " + requestId + " " + code, null);
    }
}
