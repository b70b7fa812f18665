/*
 * Stand-in for the date value of the broker's native Java client API, which cannot be had.
 * It keeps a point in time to the millisecond; two dates are equal when they name the same one.
 */
package COM.velderia.api.client;

import java.io.Serializable;
import java.util.Date;

public class BrokerDate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long time;

    public BrokerDate(Date date) {
        time = date.getTime();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BrokerDate && ((BrokerDate) other).time == time;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }
}
