/*
 * Wraps an ILogger for one owner, which is passed as the tag on every call, and puts a fixed
 * prefix before each message. Overloads without a throwable pass null through.
 */
package com.evbetia.player.app.log;

/**
 * Logs for one owner, each message behind the owner's prefix.
 */
public class ObjectLogger {
    private final ILogger logger;
    private final Object owner;
    private final String prefix;

    public ObjectLogger(ILogger logger, Object owner, String prefix) {
        this.logger = logger;
        this.owner = owner;
        // For example, "ReportUpload" becomes "[ReportUpload] ". A null or empty prefix adds
        // nothing.
        this.prefix = prefix != null && !prefix.isEmpty() ? "[" + prefix + "] " : "";
    }

    public boolean isLogTrace() {
        return logger.isTrace(owner);
    }

    public boolean isLogDebug() {
        return logger.isDebug(owner);
    }

    public void trace(String message) {
        logger.trace(owner, prefix + message);
    }

    public void debug(String message) {
        logger.debug(owner, prefix + message);
    }

    public void info(String message) {
        logger.info(owner, prefix + message);
    }

    public void warning(String message) {
        warning(message, null);
    }

    public void warning(String message, Throwable t) {
        logger.warning(owner, prefix + message, t);
    }

    /**
     * Same as warning(message): a null throwable is passed on.
     */
    public void warn(String message) {
        warning(message, null);
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable t) {
        logger.error(owner, prefix + message, t);
    }
}
