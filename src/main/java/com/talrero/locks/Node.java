/*
 * Base for lockable tree elements: each node keeps a fixed parent, null at the root, and its own
 * read-write lock, used through the shared BasicJMSLockManager.
 */
package com.talrero.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class Node 
{
    private final Node _parent;

    protected final LockManager _lockManager;

    final ReentrantReadWriteLock _rwLock = new ReentrantReadWriteLock();

    public Node( Node parent ) 
    {
        _parent = parent;
        _lockManager = BasicJMSLockManager.getInstance();
    }

    public final Node getParent() 
    {
        return _parent;
    }

    public final LockManager getLockManager() 
    {
        return _lockManager;
    }
}
