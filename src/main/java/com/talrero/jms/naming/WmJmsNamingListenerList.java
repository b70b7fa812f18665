/*
 * Holds naming listeners in a copy-on-write list, so getListenerList returns a snapshot array that
 * later adds and removes by other threads do not change.
 */
package com.talrero.jms.naming;

import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.event.NamingListener;

public class WmJmsNamingListenerList
{
    private CopyOnWriteArrayList listenerList = new CopyOnWriteArrayList();
    
    public Object[] getListenerList()
    {
        if (listenerList != null)
        {
            return listenerList.toArray();
        }
        return null;
    }
    
    public int getListenerCount()
    {
        if (listenerList != null)
        {
            return listenerList.size();
        }
        
        return -1;
        
    }
        
    /**
     * Null listeners are ignored. The same listener added twice is stored twice, and each remove
     * call drops only its first occurrence.
     */
    public void add(NamingListener nListener)
    {
        if (nListener != null)
        {
            listenerList.add(nListener);
        }
    }
    
    public void remove(EventListener eListener)
    {
        if (eListener != null)
        {
            listenerList.remove(eListener);
        }
    }


}
