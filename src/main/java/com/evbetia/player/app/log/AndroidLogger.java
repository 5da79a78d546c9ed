/*
 * Maps the logging interface onto android.util.Log, from verbose to error. Debug and trace are
 * fixed switches that hold for every tag. Tags become simple class names unless given as strings.
 */
package com.evbetia.player.app.log;

import android.util.Log;

/**
 * Logs through android.util.Log: debug on, trace off.
 */
public class AndroidLogger implements ILogger {
    private final boolean debug = true;
    private final boolean trace = false;

    /**
     * Examples: "Net" stays "Net", SoundService.class gives "SoundService", and an EventsHandler
     * instance gives "EventsHandler".
     */
    static String tagOf(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        return (tag instanceof Class ? (Class<?>) tag : tag.getClass()).getSimpleName();
    }

    @Override
    public boolean isDebug(Object tag) {
        // The tag is ignored: the answer is the same for every caller.
        return debug;
    }

    @Override
    public boolean isTrace(Object tag) {
        return trace;
    }

    @Override
    public void trace(Object tag, String message) {
        if (trace) Log.v(tagOf(tag), message);
    }

    @Override
    public void debug(Object tag, String message) {
        if (debug) Log.d(tagOf(tag), message);
    }

    @Override
    public void info(Object tag, String message) {
        Log.i(tagOf(tag), message);
    }

    @Override
    public void warning(Object tag, String message, Throwable t) {
        Log.w(tagOf(tag), message, t);
    }

    @Override
    public void error(Object tag, String message, Throwable t) {
        Log.e(tagOf(tag), message, t);
    }
}
