/* Stand-in for the base exception of the broker's native Java client API, which cannot be had.
 * Every failure of the stand-in client is a BrokerException or one of its subclasses. */
package COM.velderia.api.client;

public class BrokerException extends Exception {

    public BrokerException(String message) {
        super(message);
    }
}
