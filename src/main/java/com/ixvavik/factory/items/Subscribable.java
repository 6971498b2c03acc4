/*
 * A contract for objects that keep subscribers and broadcast change keys or error codes to them.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.core.ErrorCode;

public interface Subscribable
{
    void addSubscriber( Subscriber subscriber );

    void removeSubscriber( Subscriber subscriber );

    void notifySubscribersChange( String key );

    void notifySubscribersError( ErrorCode code );
}
