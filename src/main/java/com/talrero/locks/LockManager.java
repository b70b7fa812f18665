/*
 * Contract for locking a Node with its ancestors; writeUpwards counts the ancestors that are
 * write-locked too.
 */
package com.talrero.locks;

public interface LockManager 
{

    void takeObjectWriteLock(Node node, int writeUpwards);

    void releaseObjectWriteLock(Node node, int writeUpwards);

    void takeObjectReadLock(Node server);

    void releaseObjectReadLock(Node server);

    boolean tryTakeObjectReadLock(Node server);

    void tryReleaseObjectReadLock(Node server);

}
