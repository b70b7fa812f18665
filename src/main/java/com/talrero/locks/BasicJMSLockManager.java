/*
 * Locks a node together with its chain of ancestors, using the ReentrantReadWriteLock each Node
 * carries. The take methods recurse to the parent before locking the node itself, so locks are
 * always acquired root first; the release methods unlock the node first and then walk upward.
 * Callers must release from the same thread, with the same node and writeUpwards value they locked
 * with.
 */
package com.talrero.locks;

import com.talrero.jms.log.Log;

public class BasicJMSLockManager implements LockManager 
{
    private static final BasicJMSLockManager _instance = new BasicJMSLockManager();

    private BasicJMSLockManager() 
    {
    }

    public static BasicJMSLockManager getInstance() 
    {
        return _instance;
    }

    /**
     * Example with C under B under A: writeUpwards 1 gives A read, B write, C write; writeUpwards
     * 0 gives A and B read, C write.
     */
    @Override
    public void takeObjectWriteLock(Node node, int writeUpwards) 
    {
        assert writeUpwards >= 0;

        Node parent = node.getParent();

        if ( parent != null && writeUpwards > 0 ) 
        {
            int newWriteUpWards = writeUpwards - 1;
            takeObjectWriteLock( parent, newWriteUpWards );
        }
        else 
        {
            if ( parent != null && writeUpwards == 0 ) 
            {
                takeObjectReadLock( parent );
            }
        }
        node._rwLock.writeLock().lock();

    }

    @Override
    public void releaseObjectWriteLock(Node node, int writeUpwards) 
    {
        assert (writeUpwards >= 0);

        node._rwLock.writeLock().unlock();
        Node parent = node.getParent();
        if (parent != null && writeUpwards > 0) 
        {
            int newWriteUpWards = writeUpwards - 1;
            releaseObjectWriteLock(parent, newWriteUpWards);
        }
        else 
        {
            if (parent != null && writeUpwards == 0) 
            {
                releaseObjectReadLock(parent);
            }
        }

    }

    @Override
    public void takeObjectReadLock(Node node) 
    {
        Node parent = node.getParent();
        if (parent != null) 
        {
            takeObjectReadLock(parent);
        }

        node._rwLock.readLock().lock();

    }

    @Override
    public void releaseObjectReadLock(Node node) 
    {
        node._rwLock.readLock().unlock();
        Node parent = node.getParent();
        if (parent != null) 
        {
            releaseObjectReadLock(parent);
        }

    }

    /**
     * Returns false at the first ancestor whose tryLock fails, and skips every node below it.
     * Ancestors above that point stay locked.
     */
    @Override
    public boolean tryTakeObjectReadLock(Node node) 
    {
        Node parent = node.getParent();
        boolean readLockObtained = true;

        if (parent != null) 
        {
            readLockObtained = tryTakeObjectReadLock(parent);
        }
        return readLockObtained && node._rwLock.readLock().tryLock();
    }

    /**
     * Walks to the root, logging and ignoring IllegalMonitorStateException for any lock this
     * thread does not hold. This lets it follow a partly failed tryTakeObjectReadLock.
     */
    @Override
    public void tryReleaseObjectReadLock(Node node) 
    {
        try 
        {
            node._rwLock.readLock().unlock();
        }
        catch (IllegalMonitorStateException imex) 
        {
            Log.log( Log.Level.DEBUG, "Illegal monitor state while releasing the read lock." +
                                      "Ignoring the exception." );
        }
        Node parent = node.getParent();
        if (parent != null) 
        {
            tryReleaseObjectReadLock(parent);
        }
    }
}
