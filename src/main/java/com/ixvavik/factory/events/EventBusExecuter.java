/*
 * Contract for an object that is handed a concurrent event queue to process.
 */
package com.ixvavik.factory.events;

import java.util.concurrent.ConcurrentLinkedQueue;

public interface EventBusExecuter {
    void execute(ConcurrentLinkedQueue<Event> bus);
}
