/*
 * Receives change and error callbacks; shouldExecuteOnUI selects which factory queue delivers
 * them.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.core.ErrorCode;

public interface Subscriber
{
    void onChange( Subscribable subscribable, String key );

    void onError( Subscribable subscribable, ErrorCode code );

    boolean shouldExecuteOnUI();

    enum EventType
    {
        ADD, CHANGE, ERROR, REMOVE
    }
}
