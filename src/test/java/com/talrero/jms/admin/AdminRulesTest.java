/*
 * Exercises the admin API against the fresh broker b1 that AdminTestBase starts for each test. It
 * covers credential checks made by WmJMSAdminFactory, the exception subclasses raised when the
 * broker refuses a request, how qualified queue names resolve, and how client groups are filtered
 * by permissions. Sessions come from admin(), so the base class closes them after each test. No
 * state is shared between tests, because each one gets its own broker.
 */
package com.talrero.jms.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The rules and error paths of WmJMSAdminImpl and AdminProtocolHandler. */
class AdminRulesTest extends AdminTestBase {

    /**
     * Runs create and requires it to throw WmJMSAdminException or a subclass, since assertThrows
     * accepts subtypes. It then compares the exception's error code with code.
     */
    private static void assertCode(String code, Executable create) {
        assertEquals(code, assertThrows(WmJMSAdminException.class, create).getErrorCode());
    }

    @Test
    void credentialsAreCheckedBeforeConnecting() throws Exception {
        // Each call has one blank, null or empty credential, and each expects its own error code:
        // a blank user with a password gives 5077, a user with a null password gives 5078. In the
        // nine-argument form, an empty final string gives 5102, and a blank string after a
        // keystore name gives 5103.
        assertCode("5077", () -> WmJMSAdminFactory.create(host(), "b1", null, null, " ", "pw"));
        assertCode("5078", () -> WmJMSAdminFactory.create(host(), "b1", null, null, "user", null));
        assertCode("5102", () -> WmJMSAdminFactory.create(host(), "b1", null, null, null, null, false, "user", ""));
        assertCode("5103", () -> WmJMSAdminFactory.create(host(), "b1", null, null, "keystore.p12", " ", false, null, "pw"));
        // A non-blank user and password succeed, and getBroker reports the broker name that was
        // passed in.
        WmJMSAdmin admin = WmJMSAdminFactory.create(host(), "b1", null, null, "user", "pw");
        assertEquals("b1", admin.getBroker());
        admin.close();
    }

    @Test
    void refusedRequestsRaiseTheirAdminExceptions() throws Exception {
        WmJMSAdmin admin = admin();
        admin.createClientGroup("g1", 3);
        // A second group named g1 is refused as already existing, even with a different second
        // argument.
        assertThrows(WmJMSAdminAlreadyExistsException.class, () -> admin.createClientGroup("g1", 1));
        admin.createQueue("q1", "g1", null, false, 1, false);
        assertThrows(WmJMSAdminAlreadyExistsException.class, () -> admin.createQueue("q1", "g1", null, false, 1, false));
        // Group g2 was never created, so the queue request fails, and the next line checks that no
        // queue q2 was left behind.
        assertThrows(WmJMSAdminDoesNotExistException.class, () -> admin.createQueue("q2", "g2", null, false, 1, false));
        assertFalse(admin.queueExists("q2"));
        assertThrows(WmJMSAdminDoesNotExistException.class, () -> admin.destroyQueue("q2"));
        assertThrows(WmJMSAdminDoesNotExistException.class, () -> admin.setSendPermissions("g1", new String[] {"t9"}));
        assertThrows(WmJMSAdminDoesNotExistException.class, () -> admin.destroyEventType("t9"));
        assertThrows(WmJMSAdminDoesNotExistException.class, () -> admin.setDefaultBroker("b9"));
        // Mode 7 is only required to fail with the base exception type; no subclass or code is
        // checked.
        assertThrows(WmJMSAdminException.class, () -> admin.setRecoverMode(7));
        admin.createTerritory("t1");
        // Once territory t1 exists, creating another territory under a different name is refused
        // as already existing.
        assertThrows(WmJMSAdminAlreadyExistsException.class, () -> admin.createTerritory("t2"));
    }

    @Test
    void queueNamesAreResolvedAgainstTheTerritoryAndBroker() throws Exception {
        WmJMSAdmin admin = admin();
        admin.createTerritory("t1");
        // The queue is created under a /territory/broker/name path; with territory t1 and broker
        // b1 it resolves to q1, which the plain-name lookup then finds.
        admin.createQueue("/t1/b1/q1", "admin", null, false, 1, false);
        assertTrue(admin.queueExists("q1"));
        // A path naming broker b2 instead of b1 is rejected as an invalid name rather than
        // reported absent, while the plain name 1q merely yields false.
        assertThrows(WmJMSAdminInvalidNameException.class, () -> admin.queueExists("/t1/b2/q1"));
        assertFalse(admin.queueExists("1q"));
    }

    @Test
    void groupsAreListedByWhatTheyMaySendAndReceive() throws Exception {
        WmJMSAdmin admin = admin();
        admin.createTopic("t1");
        for (String group : new String[] {"g1", "g2"}) {
            admin.createClientGroup(group, 3);
            admin.addSendPermission(group, "t1");
        }
        admin.addReceivePermission("g2", "t1");
        // Both groups may send t1 but only g2 may also receive it, so only g2 is listed; once g2
        // loses its send permission, no group qualifies.
        assertEquals(List.of("g2"), List.of(admin.getClientGroups("t1", "t1")));
        admin.removeSendPermission("g2", "t1");
        assertEquals(0, admin.getClientGroups("t1", "t1").length);
    }
}
