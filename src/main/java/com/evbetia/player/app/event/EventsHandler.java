/*
 * Turns each event read from the serial device into a log line and a white toast through the app
 * context.
 */
package com.evbetia.player.app.event;

import android.graphics.Color;

import com.evbetia.player.app.conf.IAppContext;

import java.util.List;

/**
 * Receives the events read from the serial device: logs each one and shows it on the screen.
 */
public class EventsHandler {
    private final IAppContext appContext;

    public EventsHandler(IAppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * An empty list does nothing. Each event gets its own toast, in list order.
     */
    public void onEvent(List<String> events) {
        for (String event : events) {
            appContext.getLogger().info(this, "event: " + event);
            appContext.displaySystemMessage(this, event, Color.WHITE);
        }
    }
}
