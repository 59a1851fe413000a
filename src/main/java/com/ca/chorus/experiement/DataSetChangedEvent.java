package com.ca.chorus.experiement;

/**
 * A guava event bus event used to notify listeners using the message bus, that the data set has changed.
 */
public class DataSetChangedEvent {

}
