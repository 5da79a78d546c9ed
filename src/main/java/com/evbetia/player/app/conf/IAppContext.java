/*
 * Lists what the rest of the code needs from the running app: logging, on-screen messages, a
 * storage folder, the reporting switch and HTTP settings. AndroidAppContext implements it.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;

import java.io.File;

public interface IAppContext extends IDependenciesProvider {
    ILogger getLogger();

    void reportUnexpectedError(Object source, String message, Throwable t);

    /**
     * Shows a message on the screen, in an ARGB colour (e.g. -65536 for red).
     */
    void displaySystemMessage(Object source, String message, int color);

    File getStorageDirectory();

    boolean isReportingEnabled();

    /**
     * Milliseconds, as passed to HttpURLConnection by the report upload; getReadTimeout uses the
     * same unit.
     */
    int getConnectionTimeout();

    int getReadTimeout();

    String getUserAgentString();
}
