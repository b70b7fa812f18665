/*
 * Checks that a BasicJMSLockManager write lock on a child node holds off a write lock on its
 * parent. A second thread asking for the parent's write lock stays queued on the parent's _rwLock
 * until the child's lock is released. A read try on the child from another thread fails while the
 * lock is held and succeeds afterwards.
 */
package com.talrero.locks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** A write lock on a child holds off a write lock on its parent until it is released. */
class BasicJMSLockManagerTest {

    /**
     * A minimal Node subclass so the test can build a parent and its child.
     */
    static class Item extends Node {
        Item(Node parent) {
            super(parent);
        }
    }

    @Test
    void childWriteLockBlocksParentWriteLockUntilReleased() throws Exception {
        LockManager locks = BasicJMSLockManager.getInstance();
        Item parent = new Item(null);
        Item child = new Item(parent);
        AtomicBoolean parentLocked = new AtomicBoolean();
        Thread writer = new Thread(() -> {
            locks.takeObjectWriteLock(parent, 0);
            parentLocked.set(true);
            locks.releaseObjectWriteLock(parent, 0);
        });

        locks.takeObjectWriteLock(child, 0);
        try {
            writer.start();
            // Polls every 5 ms for up to 10 seconds until the writer is queued on the parent's
            // _rwLock, so the checks below run once it is really blocked and not merely unstarted.
            long deadline = System.currentTimeMillis() + 10000;
            while (!parent._rwLock.hasQueuedThread(writer) && System.currentTimeMillis() < deadline)
                Thread.sleep(5);
            assertTrue(parent._rwLock.hasQueuedThread(writer));
            assertFalse(parentLocked.get());
            // another thread cannot read the child now; the caller releases after a failed try
            assertFalse(CompletableFuture.supplyAsync(() -> {
                boolean taken = locks.tryTakeObjectReadLock(child);
                locks.tryReleaseObjectReadLock(child);
                return taken;
            }).get(10, TimeUnit.SECONDS));
        } finally {
            // Released in finally so the writer is not left blocked when an assertion fails.
            locks.releaseObjectWriteLock(child, 0);
        }
        // join gives up after 10 seconds; parentLocked then shows whether the writer got the
        // parent's lock.
        writer.join(10000);
        assertTrue(parentLocked.get());
        assertTrue(locks.tryTakeObjectReadLock(child));
        locks.releaseObjectReadLock(child);
    }
}
