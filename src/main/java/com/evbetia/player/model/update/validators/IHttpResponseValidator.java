/*
 * Each hook throws IOException to reject a download; validateBeforeConnect sees only the two file
 * names, validateAfterConnect the live connection with its status and headers, and
 * validateBeforeCommit only the finished file.
 */
package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Checks a download at its three stages; an InvalidResponseException asking for a retry makes
 * the loader start the download again.
 */
public interface IHttpResponseValidator {

    void validateBeforeConnect(String fileName, String supportFileName) throws IOException;

    void validateAfterConnect(HttpURLConnection conn, String fileName, String supportFileName) throws IOException;

    void validateBeforeCommit(File file) throws IOException;
}
