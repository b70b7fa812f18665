/* Stand-in for an exception of the broker's native Java client API, which cannot be had:
 * a BrokerEvent getter was asked for a field that is not set. */
package COM.velderia.api.client;

public class BrokerFieldNotFoundException extends BrokerException {

    public BrokerFieldNotFoundException(String message) {
        super(message);
    }
}
