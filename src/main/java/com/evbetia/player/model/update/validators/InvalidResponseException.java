/*
 * A subtype of IOException, so code that catches IOException also catches it; the retry flag is
 * fixed at construction and read back through shouldRetry.
 */
package com.evbetia.player.model.update.validators;

import java.io.IOException;

/**
 * A response that failed validation; shouldRetry tells whether loading again may help.
 */
public class InvalidResponseException extends IOException {

    private final boolean retry;

    public InvalidResponseException(String message, boolean retry) {
        super(message);
        this.retry = retry;
    }

    public boolean shouldRetry() {
        return retry;
    }
}
