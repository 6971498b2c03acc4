/*
 * Turns a change or error into one event per subscriber and posts each to the factory's UI or
 * background queue. Event objects come from a fixed stack of 400 recycled instances. Acquire pops
 * from that stack or builds a new event, and release pushes one back unless the stack is full.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.Factory;
import com.ixvavik.factory.events.EventSubscriber;

import java.util.Collection;

public class SubscriptonUtil
{
    /**
     * Once 400 released events are held, further releases are dropped.
     */
    private static final int POOL_SIZE = 400;

    // Stack of recycled events; the index points at the top, -1 when empty
    private static EventSubscriber[] sEventSubscriberPool = new EventSubscriber[POOL_SIZE];
    private static int sEventSubscriberPoolIndex = -1;

    /**
     * Pops the top event, or builds a new one when the stack is empty; locking on the array keeps
     * pops and pushes from interleaving across threads.
     */
    public static EventSubscriber acquireEventSubscriber()
    {
        synchronized( sEventSubscriberPool )
        {
            EventSubscriber event;
            if( sEventSubscriberPoolIndex == -1 )
            {
                event = new EventSubscriber();
            }
            else
            {
                event = sEventSubscriberPool[sEventSubscriberPoolIndex];
                sEventSubscriberPoolIndex--;
            }
            return event;
        }
    }

    public static void releaseEventSubscriber( EventSubscriber event )
    {
        synchronized( sEventSubscriberPool )
        {
            if( sEventSubscriberPoolIndex != sEventSubscriberPool.length -1 )
            {
                sEventSubscriberPoolIndex++;
                sEventSubscriberPool[sEventSubscriberPoolIndex] = event;
            }
        }
    }

    /**
     * A null key matches every static key: ("state", null) is true, and ("state", "totals") is
     * false; staticKey must be non-null.
     */
    public static boolean nullOrEquals( String staticKey, String key )
    {
        return key == null || staticKey.equals( key );
    }

    public static void notifyChange( Collection<Subscriber> list, Subscribable item, String key )
    {
        SubscriptonUtil.notify( list, item, Subscriber.EventType.CHANGE, key );
    }

    public static void notifyError( Collection<Subscriber> list, Subscribable item, ErrorCode error )
    {
        SubscriptonUtil.notify( list, item, Subscriber.EventType.ERROR, error );
    }

    /**
     * Each subscriber gets its own event, queued as it chooses. The list stays locked for the
     * whole loop, so other code synchronizing on it waits until every post is done.
     */
    public static void notify( Collection<Subscriber> list, Subscribable item, Subscriber.EventType type, Object value )
    {
        Factory factory = ActivityFactory.getFactory();
        synchronized( list )
        {
            for( Subscriber subscriber : list )
            {
                EventSubscriber event = acquireEventSubscriber().set( item, subscriber, type, value );

                if( subscriber.shouldExecuteOnUI() )
                    factory.postEventUI( event );
                else
                    factory.postEvent( event );
            }
        }
    }
}
