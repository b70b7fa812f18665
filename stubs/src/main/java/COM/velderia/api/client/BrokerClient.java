/*
 * Stand-in for the client class of the broker's native Java client API, which cannot be had.
 *
 * There is no broker server here. Each broker, named by host (case-insensitive; ":6849" is added
 * when the host has no port) and broker name, is one file shared by every process on the machine,
 * in the folder named by the system property standin.broker.store (default: the java.io.tmpdir
 * folder). The file holds the broker's event types, their infosets, and its client groups with
 * their can-subscribe lists. Every read holds a shared and every change an exclusive java.nio FileLock on the file;
 * a change raises the file's version and marks each event type it touched with that version.
 *
 * A client subscribed to Broker::Activity::EventTypeChange gets one such event, with the string
 * sequence infoChanged = {type name}, for each event type created, changed or destroyed since it
 * last looked, whichever process made the change: getEvent and mainLoop compare the marks in the
 * file with the ones the client saw last. mainLoop hands the events of every client of this JVM
 * that has a callback to that callback, until stopMainLoop is called.
 *
 * The callers give every client a new ID, so newOrReconnect always makes a new client. The client
 * ID, group, application name and descriptor are not needed to reach the file and are not kept.
 */
package COM.velderia.api.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrokerClient {

    static final String STORE_PROPERTY = "standin.broker.store";
    private static final String ACTIVITY = "Broker::Activity::EventTypeChange";
    private static final int DEFAULT_PORT = 6849;
    private static final long POLL_MS = 100;
    private static final long LOCK_WAIT_MS = 10000;

    private static final List<BrokerClient> clients = new CopyOnWriteArrayList<>();
    private static final Object loopLock = new Object();
    private static int loopRun;

    final Store store;
    private final Deque<BrokerEvent> queue = new ArrayDeque<>();
    /** The broker content whose type marks were last looked at, null while not subscribed to activity. */
    private Store.Data seen;
    private volatile BrokerCallback callback;
    private volatile Object callbackData;
    private volatile boolean destroyed;

    BrokerClient(String host, String brokerName) throws BrokerException {
        store = Store.of(host, brokerName);
        clients.add(this);
    }

    public static BrokerClient newOrReconnect(String host, String brokerName, String clientId, String clientGroup,
                                              String appName, BrokerConnectionDescriptor descriptor) throws BrokerException {
        return new BrokerClient(host, brokerName);
    }

    public BrokerEvent getEventTypeInfoset(String eventTypeName, String infosetName) throws BrokerException {
        BrokerEvent infoset = read().eventType(eventTypeName).get(infosetName);
        if (infoset == null) {
            throw new BrokerUnknownInfosetException("Event type " + eventTypeName + " has no infoset " + infosetName);
        }
        return infoset.copy();
    }

    public void destroy() throws BrokerException {
        destroyed = true;
        clients.remove(this);
        store.releaseChangeLock(this);
    }

    /** Only activity events are raised here; the filter is not used (the callers give none). */
    public void newSubscription(String eventTypeName, String filter) throws BrokerException {
        if (!ACTIVITY.equals(eventTypeName)) {
            throw new BrokerException("The stand-in broker raises only " + ACTIVITY + ", not " + eventTypeName);
        }
        Store.Data data = read();
        synchronized (this) {
            if (seen == null) {
                seen = data;
            }
        }
    }

    public void registerCallback(BrokerCallback callback, Object data) throws BrokerException {
        live();
        callbackData = data;
        this.callback = callback;
    }

    /** The next event of this client; waits up to msecs (for ever when negative), then throws. */
    public BrokerEvent getEvent(int msecs) throws BrokerException {
        long end = System.currentTimeMillis() + msecs;
        BrokerEvent event;
        while ((event = live().next()) == null) {
            long left = msecs < 0 ? POLL_MS : end - System.currentTimeMillis();
            if (left <= 0) {
                throw new BrokerException("No event within " + msecs + " ms");
            }
            try {
                Thread.sleep(Math.min(left, POLL_MS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new BrokerException("Interrupted while waiting for an event");
            }
        }
        return event;
    }

    /** Dispatches the events of all clients with a callback until stopMainLoop or an interrupt. */
    public static void mainLoop() throws BrokerException {
        int run;
        synchronized (loopLock) {
            run = loopRun;
        }
        while (true) {
            for (BrokerClient client : clients) {
                BrokerCallback handler = client.callback;
                try {
                    for (BrokerEvent event; handler != null && (event = client.next()) != null; ) {
                        handler.handleBrokerEvent(client, event, client.callbackData);
                    }
                } catch (BrokerException e) {
                    // this client's broker cannot be read now; it is tried again next round
                }
            }
            synchronized (loopLock) {
                try {
                    if (run == loopRun) {
                        loopLock.wait(POLL_MS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (run != loopRun) {
                    return;
                }
            }
        }
    }

    /** Makes the mainLoop calls running now return; later calls run again. */
    public static void stopMainLoop() throws BrokerException {
        synchronized (loopLock) {
            loopRun++;
            loopLock.notifyAll();
        }
    }

    BrokerClient live() throws BrokerException {
        if (destroyed) {
            throw new BrokerException("The client has been destroyed");
        }
        return this;
    }

    Store.Data read() throws BrokerException {
        return live().store.read();
    }

    void change(Store.Change change) throws BrokerException {
        live().store.change(change);
    }

    /** Queues an activity event for each event type whose mark moved, then takes the next event. */
    private BrokerEvent next() throws BrokerException {
        Store.Data data = seen == null ? null : store.read();
        synchronized (this) {
            if (data != null && data.version > seen.version) {
                Set<String> types = new TreeSet<>(seen.changes.keySet());
                types.addAll(data.changes.keySet());
                for (String type : types) {
                    if (!Objects.equals(seen.changes.get(type), data.changes.get(type))) {
                        BrokerEvent event = new BrokerEvent(null, ACTIVITY);
                        event.set("infoChanged", new String[] {type});
                        queue.add(event);
                    }
                }
                seen = data;
            }
            return queue.poll();
        }
    }

    /** One broker's file and change lock, shared by the clients of this JVM that use it. */
    static final class Store {

        interface Change {
            void apply(Data data) throws BrokerException;
        }

        /** A broker's content. Data handed out by read is shared and must not be changed. */
        static final class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            long version;
            final Map<String, BrokerAdminTypeDef> types = new HashMap<>();
            final Map<String, Map<String, BrokerEvent>> infosets = new HashMap<>();
            final Map<String, String[]> groups = new HashMap<>();
            /** Event type to the version that last changed it. */
            final Map<String, Long> changes = new HashMap<>();

            /** The infosets of an event type, which must exist. */
            Map<String, BrokerEvent> eventType(String name) throws BrokerUnknownEventTypeException {
                Map<String, BrokerEvent> sets = infosets.get(name);
                if (sets == null) {
                    throw new BrokerUnknownEventTypeException("Unknown event type: " + name);
                }
                return sets;
            }

            /** The can-subscribe list of a client group, which must exist. */
            String[] group(String name) throws BrokerUnknownClientGroupException {
                String[] list = groups.get(name);
                if (list == null) {
                    throw new BrokerUnknownClientGroupException("Unknown client group: " + name);
                }
                return list;
            }

            void touch(String eventType) {
                changes.put(eventType, version);
            }
        }

        private static final Map<Path, Store> stores = new HashMap<>();

        private final Path file;
        private final Path lockFile;
        private Data cache = new Data();
        private BrokerClient lockOwner;
        private FileChannel lockChannel;
        private FileLock lock;

        private Store(Path file) {
            this.file = file;
            lockFile = file.resolveSibling(file.getFileName() + ".lock");
        }

        static synchronized Store of(String host, String brokerName) throws BrokerException {
            String address = host.toLowerCase(Locale.ROOT);
            String key = (address.indexOf(':') < 0 ? address + ":" + DEFAULT_PORT : address) + "#" + (brokerName == null ? "" : brokerName);
            Path folder = Paths.get(System.getProperty(STORE_PROPERTY, System.getProperty("java.io.tmpdir")));
            try {
                Files.createDirectories(folder);
            } catch (IOException e) {
                throw new BrokerException("Cannot create the broker store folder " + folder + ": " + e);
            }
            Path file = folder.resolve("standin-broker-" + URLEncoder.encode(key, StandardCharsets.UTF_8)).toAbsolutePath();
            return stores.computeIfAbsent(file, Store::new);
        }

        synchronized Data read() throws BrokerException {
            // a read does not make the file: a broker nobody has changed is empty
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ);
                 FileLock shared = channel.lock(0, Long.MAX_VALUE, true)) {
                return cache = load(channel, false);
            } catch (NoSuchFileException e) {
                return cache = new Data();
            } catch (IOException | ClassNotFoundException e) {
                throw new BrokerException("Cannot read the broker store " + file + ": " + e);
            }
        }

        /** Applies a change to a fresh copy of the data and writes it back with the next version. */
        synchronized void change(Change change) throws BrokerException {
            try (FileChannel channel = open(); FileLock exclusive = channel.lock()) {
                Data data = load(channel, true);
                data.version++;
                change.apply(data);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeLong(data.version);
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(data);
                }
                channel.truncate(0);
                channel.write(ByteBuffer.wrap(bytes.toByteArray()), 0);
                cache = data;
            } catch (IOException | ClassNotFoundException e) {
                throw new BrokerException("Cannot write the broker store " + file + ": " + e);
            }
        }

        /** Waits up to LOCK_WAIT_MS for the change lock, which another client here or elsewhere may hold. */
        synchronized BrokerChangeLockInfo acquireChangeLock(BrokerClient client) throws BrokerException {
            long end = System.currentTimeMillis() + LOCK_WAIT_MS;
            try {
                if (lockChannel == null) {
                    lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                }
                while (lockOwner != client) {
                    if (lockOwner == null && (lock = lockChannel.tryLock()) != null) {
                        lockOwner = client;
                    } else if (System.currentTimeMillis() >= end) {
                        return new BrokerChangeLockInfo(false);
                    } else {
                        wait(POLL_MS);
                    }
                }
                return new BrokerChangeLockInfo(true);
            } catch (IOException e) {
                throw new BrokerException("Cannot lock " + lockFile + ": " + e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new BrokerChangeLockInfo(false);
            }
        }

        synchronized void releaseChangeLock(BrokerClient client) throws BrokerException {
            if (lockOwner != client) {
                return;
            }
            lockOwner = null;
            notifyAll();
            try {
                lock.release();
            } catch (IOException e) {
                throw new BrokerException("Cannot unlock " + lockFile + ": " + e);
            }
        }

        private FileChannel open() throws IOException {
            return FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        }

        /** The data in the file: the cached copy when the version is unchanged, unless a copy to change is asked for. */
        private Data load(FileChannel channel, boolean toChange) throws IOException, ClassNotFoundException {
            ByteBuffer version = ByteBuffer.allocate(Long.BYTES);
            if (channel.read(version, 0) < Long.BYTES) {
                return new Data();
            }
            if (!toChange && version.getLong(0) == cache.version) {
                return cache;
            }
            channel.position(Long.BYTES);
            return (Data) new ObjectInputStream(Channels.newInputStream(channel)).readObject();
        }
    }
}
