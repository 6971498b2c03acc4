/*
 * Contract for anything that is advanced by an elapsed-time delta on each tick.
 */
package com.ixvavik.factory.core;

public interface Updateable {
    public void update(int delta);
}
