/* Stand-in for an exception of the broker's native Java client API, which cannot be had:
 * the event type has no infoset of that name. */
package COM.velderia.api.client;

public class BrokerUnknownInfosetException extends BrokerException {

    public BrokerUnknownInfosetException(String message) {
        super(message);
    }
}
