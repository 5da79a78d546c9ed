/*
 * Opens a URL's connection cast to HttpURLConnection; a non-HTTP URL such as a file: URL makes the
 * cast throw ClassCastException.
 */
package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP(S) connections; the callers set method, timeouts and headers themselves.
 */
public final class Http {

    private Http() {
    }

    public static HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
