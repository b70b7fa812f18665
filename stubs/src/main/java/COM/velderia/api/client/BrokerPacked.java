/*
 * Stand-in for the name checks of the broker's native Java client API, which cannot be had.
 * An event type name is one or more scopes joined by "::"; each scope starts with a letter and
 * holds only letters, digits and '_'.
 */
package COM.velderia.api.client;

import java.util.regex.Pattern;

public class BrokerPacked {

    private static final String SCOPE = "\\p{L}[\\p{L}\\p{N}_]*";
    private static final Pattern EVENT_TYPE_NAME = Pattern.compile(SCOPE + "(::" + SCOPE + ")*");

    private BrokerPacked() {
    }

    public static void validateEventTypeName(String name) throws BrokerException {
        if (name == null || !EVENT_TYPE_NAME.matcher(name).matches()) {
            throw new BrokerException("Invalid event type name: " + name);
        }
    }
}
