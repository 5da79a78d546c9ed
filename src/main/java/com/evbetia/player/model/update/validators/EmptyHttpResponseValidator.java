/*
 * No-op validator: all three stages return at once without throwing, so none of them can stop or
 * restart a download.
 */
package com.evbetia.player.model.update.validators;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Accepts every response.
 */
public class EmptyHttpResponseValidator implements IHttpResponseValidator {

    @Override
    public void validateBeforeConnect(String fileName, String supportFileName) {
    }

    @Override
    public void validateAfterConnect(HttpURLConnection conn, String fileName, String supportFileName) {
    }

    @Override
    public void validateBeforeCommit(File file) {
    }
}
