/*
 * Stand-in for the change-lock result of the broker's native Java client API, which cannot be had.
 */
package COM.velderia.api.client;

public class BrokerChangeLockInfo {

    /** True when the caller now holds the broker's change lock. */
    public boolean acquired;

    BrokerChangeLockInfo(boolean acquired) {
        this.acquired = acquired;
    }
}
