/*
 * Checks that a change reaches this test's handler only while the test is registered on the bus.
 */
package com.ca.chorus.experiement;

import static org.junit.Assert.assertEquals;

import com.google.common.eventbus.Subscribe;

import org.junit.Test;

/**
 * Checks that the caller's listeners hear a change only while registered.
 */
public class MessageBusTest {

    private int changes;

    @Subscribe
    public void onDataChange(DataSetChangedEvent dataSetChangedEvent) {
        changes++;
    }

    @Test
    public void registeredListenerHearsChangesUntilUnregistered() {
        MessageBus messageBus = new MessageBus();
        messageBus.register(this);
        messageBus.change();
        messageBus.unregister(this);
        messageBus.change();

        // Only the first change counts; the one after unregistering is not heard.
        assertEquals(1, changes);
    }
}
