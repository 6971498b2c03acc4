/*
 * Base for queued actions; each subclass must define go and its own equality, and onRemoved does
 * nothing unless overridden.
 */
package com.ixvavik.factory.events;

public abstract class Event {

    public abstract void go();

    @Override
    public abstract boolean equals(Object other);

    public void onRemoved() { }
}
