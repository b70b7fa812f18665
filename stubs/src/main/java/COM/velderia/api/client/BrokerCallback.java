/*
 * Stand-in for the callback interface of the broker's native Java client API, which cannot be had.
 * BrokerClient.mainLoop hands each event queued for a client to the callback registered on it,
 * with the data given at registration.
 */
package COM.velderia.api.client;

public interface BrokerCallback {

    boolean handleBrokerEvent(BrokerClient client, BrokerEvent event, Object data);
}
