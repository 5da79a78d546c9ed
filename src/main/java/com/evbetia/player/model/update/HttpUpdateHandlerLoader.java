/*
 * Downloads a URL into the content cache by streaming the body into a ".part" temp file and then
 * renaming it over the cached file once every check passes. The caller's handler takes size and
 * progress updates, reports cancellation through isTerminated, and is told at the end whether the
 * download failed. The validator is asked three times: before connecting, after the response
 * headers arrive, and before the commit. The optional connection handler can adjust the request
 * and read the response. Failures the validator marks as retryable restart the whole download
 * recursively, and the temp file's write lock is held for the entire attempt.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.validators.EmptyHttpResponseValidator;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.model.update.validators.InvalidResponseException;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.time.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class HttpUpdateHandlerLoader extends Loggable {

    /**
     * Passes 3 as the number of whole-download restarts allowed after retryable validation
     * failures, so there are at most four attempts.
     */
    public void loadData(UpdateHandlerBase<?> handler, final String dataUrl, final String fileName,
                         final IHttpConnHandler connHandler, final IHttpResponseValidator responseValidator) throws IOException, InterruptedException
    {
        loadData(handler, dataUrl, fileName, connHandler, responseValidator, 3);
    }

    /**
     * retriesLeft bounds the recursion depth: each restart in the final catch block calls this
     * method again with one less.
     */
    public void loadData(UpdateHandlerBase<?> handler, final String dataUrl, final String fileName,
                          final IHttpConnHandler connHandler, final IHttpResponseValidator _responseValidator, final int retriesLeft) throws IOException, InterruptedException
    {
        // Copied into a local so a null validator can be replaced by an empty one; that
        // replacement is then passed on to any recursive retry.
        IHttpResponseValidator responseValidator = _responseValidator;
        try{
            Platform.INSTANCE.setThreadTrafficStatsTag(5);
            // Negative progress is raised to zero before a new attempt starts reporting progress.
            if (handler.getLoadProgress() < 0) {
                handler.setLoadProgress(0);
            }

            if (responseValidator == null) {
                responseValidator = new EmptyHttpResponseValidator();
            }

            final IAppContext appContext = AppContext.getInstance();
            final IContentCacheManager cacheManager = appContext.getCacheManager();

            final String tempFileName = fileName + ".part";

            // support file name handed to the validator
            final String fileNameSupport = fileName + ".size";

            // Both files are resolved through the cache manager, so the temp file sits next to the
            // cached file and the later rename stays inside the cache.
            File tmpFile = cacheManager.getCachedFile(tempFileName);
            File cacheFile = cacheManager.getCachedFile(fileName);

            // Read before any network I/O; later stored as the modified timestamp whenever it is
            // newer than the cached value or the server's Last-Modified.
            long lastModifiedAttemptStartTime = handler.getNotModifiedSince();

            // Paired with the unlockWrite at the end of the outer finally block, so any exception
            // after this point still releases the lock.
            cacheManager.lockWrite(tempFileName);
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            long cachedLastModified = 0;
            // Stays true on every exit except the 304 return and a completed commit, and is handed
            // to the handler in the finally block.
            boolean downloadFailed = true;
            try {
                responseValidator.validateBeforeConnect(fileName, fileNameSupport);

                // When no cached file exists, cachedLastModified stays 0, which disables the
                // If-Modified-Since header below.
                if (cacheFile.exists()) {
                    cachedLastModified = cacheManager.getModifiedTimestamp(fileName);
                }

                final int maxRetryCount = 5;
                final int sleepInterval = 100; // millis

                // Starting at 500 makes the loop condition true, so the first attempt always runs.
                int responseCode = 500;
                Exception cachedException = null;
                URL url = null;
                int totalContentSize = 0;
                // Allows at most six attempts (retryCount 0 to 5) and stops at the first response
                // code below 500; only EOFException is retried here, and any other exception
                // leaves the loop at once.
                for (int retryCount=0; retryCount<=maxRetryCount && responseCode>=500; retryCount++) {

                    // sleep & retry on server error
                    if (retryCount > 1) {
                        // Attempts 0 and 1 have no delay; attempt 2 waits 2000 ms and later
                        // attempts wait 3000 ms. The wait is split into 100 ms slices, for example
                        // 20 slices for 2000 ms, so a cancellation is noticed within one slice.
                        int sleepMillis = Math.min(retryCount * 1000, 3000);
                        for (int i=0; i*sleepInterval < sleepMillis; i++) {
                            if (handler.isTerminated()) {
                                throw new InterruptedException("download has been canceled");
                            }
                            Thread.sleep(sleepInterval);
                        }
                    }

                    // The previous attempt's connection is released before a new one is opened.
                    if (conn != null) {
                        conn.disconnect();
                    }

                    // The marker is stripped only from the URL sent to the server; the unmodified
                    // dataUrl is still checked below to decide on the conditional header.
                    String normalizedDataUrl = removeForceRedirectRefreshParameter(dataUrl);

                    url = new URL(normalizedDataUrl);
                    conn = Http.openConnection(url);

                    Platform.INSTANCE.setThreadTrafficStatsTag(8);

                    conn.setConnectTimeout(appContext.getConnectionTimeout());
                    conn.setReadTimeout(appContext.getReadTimeout());
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", appContext.getUserAgentString());

                    // HTTPS connections use the custom TLS socket factory
                    if (conn instanceof HttpsURLConnection) {
                        // If the factory cannot be built, the error is only logged and the
                        // connection keeps its default socket factory.
                        try {
                            ((HttpsURLConnection)conn).setSSLSocketFactory(new TLSSocketFactory());
                        }
                        catch (KeyManagementException | NoSuchAlgorithmException ex) {
                            logError("set custom SSLSocketFactory", ex);
                        }
                    }

                    // A conditional request is sent only when a cached copy has a timestamp and
                    // the URL lacks the force-reload marker; otherwise the server is asked for the
                    // full body.
                    if (cachedLastModified > 0 && !urlContainsForceReloadParameter(dataUrl)) {
                        conn.setIfModifiedSince(cachedLastModified);
                    }

                    // Runs after all the settings above, so the hook can override any of them
                    // before connect.
                    if (connHandler != null){
                        connHandler.initConnection(conn);
                    }

                    try {
                        if (handler.isTerminated()) {
                            throw new InterruptedException("download has been canceled");
                        }

                        logDebug("opening connection to " + dataUrl);

                        conn.connect();
                        try {
                            responseCode = conn.getResponseCode();
                        }
                        catch (Exception ex) {
                            // the first attempt to read the response code may fail,
                            // try to get response code one more time
                            responseCode = conn.getResponseCode();
                        }
                        // Clearing the saved exception means an EOF on an earlier attempt is
                        // forgotten once a later attempt gets a response code.
                        cachedException = null;
                    }
                    catch (EOFException ex) {
                        // treat EOF as a server error and reconnect
                        cachedException = ex;
                        // Forcing 500 keeps the loop going; if every attempt ends in EOF, the last
                        // EOFException is rethrown after the loop.
                        responseCode = 500;
                    }

                }

                int thisContentSize;
                if (conn != null) {
                    in = null;
                    // Any 4xx code, or a 5xx code still present after the retries run out, becomes
                    // an HttpResultException carrying the status and the error body.
                    if (cachedException == null && responseCode >= 400) {
                        StringBuilder message = new StringBuilder("error ").append(responseCode);
                        StringBuilder body = new StringBuilder();
                        // If both streams fail or are null, the reader setup throws, the inner
                        // catch swallows it, and the body stays empty.
                        try {
                            try {
                                in = conn.getErrorStream();
                            }
                            catch (Exception ex) {
                                in = conn.getInputStream();
                            }
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                                body.append(line);
                            }
                        }
                        catch (Exception ex) {
                            // the error body is optional
                        }
                        cachedException = new HttpResultException(responseCode, message.toString(), body.toString());
                    }

                    // An EOFException is rethrown unchanged, while HTTP errors are wrapped in an
                    // IOException whose message carries the status.
                    if (cachedException != null) {
                        if (cachedException instanceof IOException) {
                            throw (IOException) cachedException;
                        }
                        if (cachedException instanceof HttpResultException) {
                            throw new IOException("HTTP error: " + ((HttpResultException) cachedException).getHttpStatus(), cachedException);
                        }
                        throw new IOException(cachedException.getMessage(), cachedException);
                    }

                    // Server time is taken only once, from the Date header of a response whose
                    // host ends with one of the two checked suffixes.
                    if (TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime()) {
                        // time already set, skip it
                    } else {
                        if (url.getHost().endsWith("content-host.example") || url.getHost().endsWith("media-host.example")) {
                            TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(conn.getDate());
                        }
                    }

                    if (connHandler != null){
                        connHandler.onResponse(conn);
                    }

                    // On 304 the cached file is kept: its timestamp moves forward to the attempt
                    // start if that is later, and its length is reported as both size and
                    // progress. The finally block still deletes the temp file and releases the
                    // lock.
                    if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        logDebug("HTTP_NOT_MODIFIED, skip " + dataUrl);
                        if (lastModifiedAttemptStartTime > cachedLastModified) {
                            cacheManager.setModifiedTimestamp(fileName, lastModifiedAttemptStartTime);
                        }
                        totalContentSize = (int) cacheFile.length();
                        handler.setLoadSize(totalContentSize);
                        handler.setLoadProgress(totalContentSize);
                        handler.dispatchProgress(totalContentSize);

                        downloadFailed = false;
                        return;
                    }

                    // This is -1 when there is no Content-Length header, and in that case the
                    // length check after the download is skipped.
                    thisContentSize = conn.getContentLength();
                    handler.setLoadSize(thisContentSize);

                    in = conn.getInputStream();
                    in = new BufferedInputStream(in, 16*1024);
                }
                else {
                    throw new RuntimeException();
                }

                logDebug("reading data from " + dataUrl);

                if (!tmpFile.getParentFile().exists()) {
                    tmpFile.getParentFile().mkdirs();
                }

                // An InvalidResponseException thrown here skips the download entirely and reaches
                // the retry logic in the final catch block.
                responseValidator.validateAfterConnect(conn, fileName, fileNameSupport);

                out = new FileOutputStream(tmpFile);
                out = new BufferedOutputStream(out, 16 * 1024);
                int bytes = 0;
                long lastDispatchTime = TimeProvider.elapsedRealtime();
                long lastSleepTime = TimeProvider.elapsedRealtime();
                long totalReadBytes = 0;
                final byte[] buf = new byte[8 * 1024];
                // Only the first chunk is logged, up to 64 bytes, with non-printable bytes written
                // as 'x' plus hex; because of sign extension, byte 0x80 is shown as "xffffff80".
                boolean logFirstChunk = isLogDebug();
                try {
                    while ((bytes = in.read(buf)) > 0) {
                        if (logFirstChunk) {
                            StringBuilder sb = new StringBuilder(" done first chunk ");
                            sb.append(bytes).append(" bytes: ");
                            for (int i=0; i< bytes && i < 64; i++) {
                                if (buf[i] < 32 || buf[i] >= 127) {
                                    sb.append('x').append(Integer.toHexString(buf[i]));
                                }
                                else {
                                    sb.append((char) buf[i]);
                                }
                            }
                            sb.append("... ").append(dataUrl);
                            logDebug(sb.toString());
                            logFirstChunk = false;
                        }

                        // Cancellation is checked once per chunk. out is closed and nulled here so
                        // the finally blocks do not close it again, and the partial temp file is
                        // deleted in the outer finally.
                        if (handler.isTerminated()) {
                            logDebug("handler is terminated, interrupting download");
                            out.close();
                            out = null;
                            throw new InterruptedException("download has been canceled");
                        }

                        out.write(buf, 0, bytes);
                        totalReadBytes += bytes;

                        // Once more bytes arrive than advertised, the load size is reset to -1;
                        // with no Content-Length header (-1) this happens on the first chunk.
                        if (thisContentSize < totalReadBytes) {
                            handler.setLoadSize(-1);
                        }

                        handler.setLoadProgress((int) totalReadBytes);
                        // The throttling runs only while the handler reports completion: it sleeps
                        // 10 ms at most once per second, and dispatches progress at most once per
                        // second when the update interval is zero or less.
                        if (handler.isLoadComplete()){
                            if(TimeProvider.elapsedRealtime() - lastSleepTime > 1_000){
                                lastSleepTime = TimeProvider.elapsedRealtime();
                                Thread.sleep(10);
                            }
                            // dispatch progress only if update interval is turned off
                            if (handler.getUpdateInterval() <= 0 && TimeProvider.elapsedRealtime() - lastDispatchTime > 1_000){
                                lastDispatchTime = TimeProvider.elapsedRealtime();
                                handler.dispatchProgress(totalReadBytes);
                            }
                        }
                    }

                    // Flushed inside the try so buffered bytes reach the file before the size
                    // checks; the finally block only closes the stream.
                    out.flush();
                }
                finally {
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                }

                logDebug("done reading " + totalReadBytes + " bytes from " + dataUrl);

                tmpFile = new File(tmpFile.getAbsolutePath());
                // Fewer bytes on disk than were read means part of the write was lost.
                if (tmpFile.length() < totalReadBytes && totalReadBytes > 0){
                    throw new IOException("error writing to disk");
                }

                // Bodies shorter than 2 bytes are rejected even when they match Content-Length.
                if(tmpFile.length() < 2) {
                    throw new IOException("empty content received");
                }

                // validate content length only if Content-Length header is specified
                if (thisContentSize != -1 && totalReadBytes != thisContentSize) {
                    throw new IOException("total read bytes is not equal to expected content size: " + totalReadBytes + " != " + thisContentSize);
                }

                // The final file is locked only for the commit. The signature is built from the
                // temp file before validation, and a validation failure leaves the old cached file
                // in place because the rename has not happened yet.
                try {
                    cacheManager.lockWrite(fileName);

                    cacheManager.createSignatureFile(fileName, tmpFile);

                    responseValidator.validateBeforeCommit(tmpFile);

                    renameFile(tmpFile, cacheFile);
                    // getLastModified returns 0 when the header is absent, so any positive attempt
                    // start time wins the comparison.
                    long atime = conn.getLastModified();
                    if (lastModifiedAttemptStartTime > atime) {
                        atime = lastModifiedAttemptStartTime;
                    }
                    cacheManager.setModifiedTimestamp(fileName, atime);
                }
                finally {
                    cacheManager.unlockWrite(fileName);
                }
                logDebug("renamed tmp to cache file "+ cacheFile + " for " + dataUrl);
                // The final progress is dispatched only after the rename and the timestamp succeed
                // and the lock is released.
                handler.dispatchProgress(totalReadBytes);

                downloadFailed = false;
            }
            finally {
                // The temp file is deleted on every path; after a successful rename its path no
                // longer exists, so the delete has nothing to remove.
                handler.setDownloadFailed(downloadFailed);
                if (tmpFile != null) {
                    tmpFile.delete();
                }

                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Exception ex) {
                        logError("error closing in");
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (Exception ex) {
                        logError("error closing out");
                    }
                }

                if (conn != null) {
                    conn.disconnect();
                }

                cacheManager.unlockWrite(tempFileName);
            }
        }
        catch (InvalidResponseException ex) {
            // By the time this catch runs, the inner finally has already released the lock and
            // deleted the temp file. A retryable failure resets progress, waits 3 seconds and
            // restarts with the effective validator; otherwise the exception is rethrown.
            if (ex.shouldRetry() && retriesLeft > 0) {
                logWarning("Response validateion has failed, retrying", ex);
                handler.setLoadProgress(0);
                handler.dispatchProgress(0);
                Thread.sleep(3000);
                loadData(handler, dataUrl, fileName, connHandler, responseValidator, retriesLeft - 1);
                return;
            }
            throw ex;
        }


    }

    private boolean urlContainsForceReloadParameter(String url) {
        // The marker is matched as a plain substring anywhere in the URL.
        return url != null && url.contains("#__nvForceRedirectRefresh");
    }

    private String removeForceRedirectRefreshParameter(String url) {
        return url != null ? url.replace("#__nvForceRedirectRefresh", "") : null;
    }

    private void renameFile(File tmpFile, File cacheFile) throws IOException {
        // The old file is deleted first so the result does not depend on renameTo replacing an
        // existing target, which File does not guarantee; if the rename then fails, no cached file
        // remains.
        if (cacheFile.exists() && !cacheFile.delete()) {
            throw new IOException("can not delete old cache file " + cacheFile);
        }

        if (!tmpFile.renameTo(cacheFile)) {
            throw new IOException("can not rename new data file to cache file " + cacheFile);
        }
    }
}
