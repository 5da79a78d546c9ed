/*
 * The logging interface used across the app. isDebug and isTrace let a caller check first and skip
 * building a message that would be dropped.
 */
package com.evbetia.player.app.log;

/**
 * A tag is an object: a String names itself, a Class its simple name, any other object its
 * class's simple name. A Throwable may be null.
 */
public interface ILogger {
    boolean isDebug(Object tag);

    boolean isTrace(Object tag);

    void trace(Object tag, String message);

    void debug(Object tag, String message);

    void info(Object tag, String message);

    void warning(Object tag, String message, Throwable t);

    void error(Object tag, String message, Throwable t);
}
