/*
 * A checked exception that carries an HTTP error's status code with its message, so that callers
 * can branch on the code, e.g. 404 versus 500.
 */
package com.evbetia.player.model.update;

/**
 * An HTTP error answer: its status, a message and the error body the server sent.
 */
public class HttpResultException extends Exception {

    private final int httpStatus;
    private final String body;

    public HttpResultException(int status, String message, String body) {
        super(message);
        this.httpStatus = status;
        this.body = body;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
