/*
 * Pairs outgoing requests with incoming replies by request ID. A caller registers a Notification
 * with put and then blocks in listen until post attaches the matching Reply and wakes it; if the
 * notification has a callback, post hands the reply to the callback instead. The map and each
 * Notification are guarded by their own monitors. put must run before the reply arrives, or post
 * finds no entry and only logs.
 */
package com.talrero.jms.protocol;

import com.talrero.jms.log.Log;

import java.util.HashMap;
import java.util.Iterator;

public class ReplyQueue
{
   /**
    * Written through registerLastSocketReceiveActivity and read by threads waiting in listen,
    * which is why it is volatile.
    */
   private volatile long _lastSocketReceiveActivity = System.currentTimeMillis();
   private volatile boolean _forceTimeoutPostConnectionClose = false;
   class ReplyKey
   {
      int _value;

      ReplyKey(int value)
      {
         _value = value;
      }

      ReplyKey() { }

      void set(int value)
      {
         _value = value;
      }

      public int hashCode()
      {
         return( _value );
      }

      public boolean equals(Object obj)
      {
         if( obj == null )
         {
            return( false );
         }
   
         if( obj instanceof ReplyKey )
         {
            return(_value == ((ReplyKey)obj)._value);
         }
         return( false );
      }
   }

   private HashMap<ReplyKey, Notification> _map = new HashMap<ReplyKey, Notification>();
   /**
    * Shared lookup key that get and remove mutate only while holding the _map lock, to avoid
    * allocating a new key. It must never be stored in the map, which is why put creates a fresh
    * ReplyKey.
    */
   private ReplyKey _key = new ReplyKey();
   private boolean _isLoggable;

	public ReplyQueue()
	{
		// Evaluated once at construction, so later changes to the log level do not affect the
		// logging done in post.
		_isLoggable = Log.isLoggable(6, Log.Level.DEBUG);
	}

	public void put(Notification notification)
	{
		synchronized (_map)
		{
			_map.put( new ReplyKey(notification.getRequestID()), notification);
		}
	}

	public Notification get(int requestID)
	{
		synchronized (_map)
		{
			_key.set(requestID);
			return( _map.get(_key) );
		}
	}

	public Notification remove(int requestID)
	{
		synchronized (_map)
		{
			_key.set(requestID);
			return( _map.remove(_key) );
		}
	}

	public Reply listen(Notification notification, long idleSocketTimeout, long maxTimeout, long timeoutAfterConnectionClose)
	{
		long startTime = System.currentTimeMillis();
		long timeout = idleSocketTimeout;
		Reply reply = null;
		synchronized (notification)
		{
			long currentTime;
			do
			{
				// Once a close without an exception has been flagged, all three limits collapse to
				// timeoutAfterConnectionClose, so a waiter woken by interrupt waits only that much
				// longer.
				if(_forceTimeoutPostConnectionClose)
				{
				   maxTimeout = idleSocketTimeout = timeout = timeoutAfterConnectionClose;
				}
				if (notification.getReply() == null)
				{
					try
					{
						// A negative timeout waits with no limit. A zero timeout skips waiting
						// entirely, so the loop only re-checks the reply and the exit conditions.
						if( timeout < 0 )
						{
							notification.wait();
						}
						else if(timeout > 0)
						{
							notification.wait(timeout);
						}
					}
					catch (InterruptedException ex)
					{
						Log.debug( 6, "Interrupted after " + 
								( System.currentTimeMillis() - startTime ) + 
								" milliseconds. Stopping the wait");
						Thread.currentThread().interrupt();
						reply = notification.getReply();
						break;
					}
				}
				reply = notification.getReply();
				currentTime = System.currentTimeMillis();
			}
			// The loop ends on a reply, after maxTimeout since the start, or once no socket data
			// has arrived for idleSocketTimeout. For example, with idle 5000 and max 30000, data
			// seen 2000 ms ago keeps the loop waiting, while data seen 6000 ms ago stops it.
			while (reply == null && 
					currentTime - startTime < maxTimeout &&
					(reply == null && currentTime - _lastSocketReceiveActivity < idleSocketTimeout));
		}
      
		if (reply == null)
		{
			// Drops the unanswered entry so that a late reply finds no notification and is only
			// logged.
			remove(notification.getRequestID());
		}
		if (reply == null)
      	{
			Log.debug( 6, "Waited for " + 
					( System.currentTimeMillis() - startTime ) + 
					" milliseconds, but received no reply from broker reqID=" + notification.getRequestID());
      	}
		else
		{
			Log.debug( 6, "Received reply from broker in " + 
					( System.currentTimeMillis() - startTime ) + 
					" milliseconds. sessID=" + reply.getSessionID() + 
					" reqID=" + reply.getRequestID());
		}
		return (reply);
	}

	public void connectionMarkedForClose(boolean exceptionOccured)
	{
	   _forceTimeoutPostConnectionClose = !exceptionOccured;
	   interrupt();
	}
	
	public void registerLastSocketReceiveActivity(long lastSocketReceiveActivity)
	{
	   _lastSocketReceiveActivity = lastSocketReceiveActivity;
	}

	public void post( Reply reply )
	{
		Notification notification = get(reply.getRequestID());
		if (notification != null)
		{
			ReplyCb cb = null;
			synchronized (notification)
			{
				notification.setReply(reply);

				// With a callback the entry stays in the map; only the waiting path removes it
				// before calling notifyAll.
				if ((cb = notification.getCb()) != null)
				{
					cb.onReply(notification);
				}
				else
				{
					remove(notification.getRequestID());
					notification.notifyAll();
				}
			}
			if( _isLoggable )
			{
			   Log.debug( 6, "Notification: " + notification);
			}
		}
		else if( _isLoggable )
		{
			Log.debug( 6, "No notification request for reply: " +  reply);
		}
	}

	public void interrupt()
	{
		Notification[] notifications = null;

		synchronized (_map)
		{
			// Snapshots the entries under the map lock, then wakes each one under its own lock, so
			// no thread holds both locks at once here.
			notifications = new Notification[_map.size()];
			_map.values().toArray(notifications);
		}

		for (int i = 0; i < notifications.length; i++)
		{
			synchronized (notifications[i])
			{
				notifications[i].notifyAll();
				ReplyCb cb = null;
				if ((cb = notifications[i].getCb()) != null)
				{
					cb.onReply(notifications[i]);
				}
			}
		}
	}

	public String toString()
	{
		StringBuffer sb = null;
		sb = new StringBuffer("Reply Queue: \n");
		synchronized (_map)
		{
			Iterator<Notification> iter = _map.values().iterator();
			for (Object obj = null; iter.hasNext();)
			{
				obj = iter.next();
				sb.append("  " + obj.toString() + "\n" );
			}
		}
		// Removes the trailing newline; with an empty map, it removes the newline after the header
		// instead.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

}
