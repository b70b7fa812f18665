/* Stand-in for an exception of the broker's native Java client API, which cannot be had:
 * the broker is too old for a request (the stand-in never throws it). */
package COM.velderia.api.client;

public class BrokerIncompatibleVersionException extends BrokerException {

    public BrokerIncompatibleVersionException(String message) {
        super(message);
    }
}
