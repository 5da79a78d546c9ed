/*
 * A base class whose log methods use this object as the tag, so lines carry the subclass's simple
 * name. Each call looks up the current AppContext's logger, so one must already exist.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;

/**
 * Logging through the app's logger, tagged with this object.
 */
public class Loggable {
    protected boolean isLogTrace() {
        return AppContext.logger().isTrace(this);
    }

    protected boolean isLogDebug() {
        return AppContext.logger().isDebug(this);
    }

    protected void logTrace(String message) {
        AppContext.logger().trace(this, message);
    }

    protected void logDebug(String message) {
        AppContext.logger().debug(this, message);
    }

    protected void logInfo(String message) {
        AppContext.logger().info(this, message);
    }

    protected void logWarning(String message) {
        // The single-argument forms pass a null throwable.
        AppContext.logger().warning(this, message, null);
    }

    protected void logWarning(String message, Throwable t) {
        AppContext.logger().warning(this, message, t);
    }

    protected void logError(String message) {
        AppContext.logger().error(this, message, null);
    }

    protected void logError(String message, Throwable t) {
        AppContext.logger().error(this, message, t);
    }
}
