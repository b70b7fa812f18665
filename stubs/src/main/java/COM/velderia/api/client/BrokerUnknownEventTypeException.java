/* Stand-in for an exception of the broker's native Java client API, which cannot be had:
 * the broker has no event type of that name. */
package COM.velderia.api.client;

public class BrokerUnknownEventTypeException extends BrokerException {

    public BrokerUnknownEventTypeException(String message) {
        super(message);
    }
}
