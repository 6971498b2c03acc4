/*
 * Calls build on the wrapped buildable item when run; equality is by identity only.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.items.Buildable;

public class EventBuild extends Event {

    private final Buildable mItem;

    public EventBuild(Buildable item) {
        mItem = item;
    }

    @Override
    public void go() {
        mItem.build();
    }

    @Override
    public boolean equals(Object other) {
        return this == other;
    }
}
