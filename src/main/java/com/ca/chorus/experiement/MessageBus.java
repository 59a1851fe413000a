/*
 * Posts a DataSetChangedEvent from change() to each registered listener whose @Subscribe method
 * takes it, through one shared Guava EventBus.
 */
package com.ca.chorus.experiement;

import com.google.common.eventbus.EventBus;

public class MessageBus {

    private final EventBus eventBus = new EventBus();

    /**
     * Subscribers run on the calling thread while this lock is held.
     */
    public synchronized void change() {
        eventBus.post(new DataSetChangedEvent());
    }

    public synchronized void register(Object listener) {
        eventBus.register(listener);
    }

    public synchronized void unregister(Object listener) {
        eventBus.unregister(listener);
    }


}
