/* Stand-in for an exception of the broker's native Java client API, which cannot be had:
 * the broker has no client group of that name. */
package COM.velderia.api.client;

public class BrokerUnknownClientGroupException extends BrokerException {

    public BrokerUnknownClientGroupException(String message) {
        super(message);
    }
}
