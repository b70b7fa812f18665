/*
 * Stand-in for the event type definition of the broker's native Java client API, which cannot be
 * had. It names an event type; the short given with it is kept as it was given.
 */
package COM.velderia.api.client;

import java.io.Serializable;

public class BrokerAdminTypeDef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String typeName;
    private final short kind;

    public BrokerAdminTypeDef(String typeName, short kind) throws BrokerException {
        BrokerPacked.validateEventTypeName(typeName);
        this.typeName = typeName;
        this.kind = kind;
    }

    String getTypeName() {
        return typeName;
    }
}
