/*
 * Stand-in for the administration client of the broker's native Java client API, which cannot be
 * had. It changes the broker file described in BrokerClient: event types and their infosets,
 * client groups and their can-subscribe lists. Creating, changing or destroying an event type
 * marks it, which raises EventTypeChange activity for subscribed clients. The change lock is one
 * per broker, held across processes through a FileLock on a lock file beside the broker file.
 */
package COM.velderia.api.client;

import java.util.Arrays;
import java.util.HashMap;

public class BrokerAdminClient extends BrokerClient {

    private BrokerAdminClient(String host, String brokerName) throws BrokerException {
        super(host, brokerName);
    }

    public static BrokerAdminClient newOrReconnectAdmin(String host, String brokerName, String clientId, String clientGroup,
                                                        String appName, BrokerConnectionDescriptor descriptor)
            throws BrokerException {
        return new BrokerAdminClient(host, brokerName);
    }

    /** Waits while another client holds the lock; acquired is false if it is not freed in time. */
    public BrokerChangeLockInfo acquireChangeLock() throws BrokerException {
        return store.acquireChangeLock(live());
    }

    public void releaseChangeLock() throws BrokerException {
        store.releaseChangeLock(this);
    }

    public BrokerAdminTypeDef getEventAdminTypeDef(String eventTypeName) throws BrokerException {
        Store.Data data = read();
        data.eventType(eventTypeName);
        return data.types.get(eventTypeName);
    }

    public void setEventAdminTypeDef(BrokerAdminTypeDef typeDef) throws BrokerException {
        String name = typeDef.getTypeName();
        change(data -> {
            data.types.put(name, typeDef);
            data.infosets.putIfAbsent(name, new HashMap<>());
            data.touch(name);
        });
    }

    public void setEventTypeInfoset(String eventTypeName, String infosetName, BrokerEvent infoset) throws BrokerException {
        BrokerEvent copy = infoset.copy();
        change(data -> {
            data.eventType(eventTypeName).put(infosetName, copy);
            data.touch(eventTypeName);
        });
    }

    /** Also takes the type off every can-subscribe list. No client holds events here, so force changes nothing. */
    public void destroyEventType(String eventTypeName, boolean force) throws BrokerException {
        change(data -> {
            data.eventType(eventTypeName);
            data.types.remove(eventTypeName);
            data.infosets.remove(eventTypeName);
            data.changes.remove(eventTypeName);
            data.groups.replaceAll((group, list) -> Arrays.stream(list).filter(t -> !t.equals(eventTypeName)).toArray(String[]::new));
        });
    }

    public String[] getClientGroupCanSubscribeList(String clientGroup) throws BrokerException {
        return read().group(clientGroup).clone();
    }

    public void setClientGroupCanSubscribeList(String clientGroup, String[] eventTypeNames) throws BrokerException {
        String[] list = eventTypeNames.clone();
        change(data -> {
            data.group(clientGroup);
            for (String name : list) {
                data.eventType(name);
            }
            data.groups.put(clientGroup, list);
        });
    }

    /** The group starts with an empty can-subscribe list; life cycle and storage type matter only to real clients. */
    public void createClientGroup(String clientGroup, int lifeCycle, int storageType) throws BrokerException {
        change(data -> {
            if (data.groups.putIfAbsent(clientGroup, new String[0]) != null) {
                throw new BrokerException("Client group " + clientGroup + " exists");
            }
        });
    }

    public String[] getClientGroupsWhichCanSubscribe(String eventTypeName) throws BrokerException {
        Store.Data data = read();
        data.eventType(eventTypeName);
        return data.groups.keySet().stream()
                .filter(group -> Arrays.asList(data.groups.get(group)).contains(eventTypeName))
                .toArray(String[]::new);
    }
}
