/*
 * Shares the latest remote event's properties between threads, replacing the whole map at once.
 */
package com.evbetia.player.app.event;

import java.util.Map;

/**
 * The properties of the latest remote event, e.g. "sounds": a JSON array of sound file names.
 */
public class RemoteEventPropertiesStore {
    /**
     * volatile, so a map set on one thread is seen by readers on others. It is null until the
     * first set.
     */
    private volatile Map<String, Object> eventProperties;

    public Map<String, Object> getEventProperties() {
        return eventProperties;
    }

    public void setEventProperties(Map<String, Object> eventProperties) {
        this.eventProperties = eventProperties;
    }
}
