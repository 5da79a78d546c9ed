/*
 * Two connection callbacks: initConnection while the request settings can still change, and
 * onResponse once the server has answered; both may throw IOException.
 */
package com.evbetia.player.model.update;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Hooks into a download's connection: before it connects and once the response is in.
 */
public interface IHttpConnHandler {

    void initConnection(HttpURLConnection conn) throws IOException;

    void onResponse(HttpURLConnection conn) throws IOException;
}
