/*
 * Sends report files to the server one at a time, in the order the iterator gives them. Each file
 * is streamed as a fixed-length POST body with the app's timeouts and user agent. A file is
 * deleted only after a 2xx answer. Any other answer throws, which stops the round; the current
 * file and those after it are kept. The URL is read from the current AppContext's SharedStore, not
 * from the context given to the constructor.
 */
package com.evbetia.player.app.report.upload;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * The app's report upload: POSTs each report file to the report server URL kept in SharedStore
 * and deletes the file once the server answered 2xx. An error answer ends the round and keeps
 * the file for the next one.
 */
public class HttpReportUploadHandler implements ReportUploadWorker.ReportUploadHandler {
    final IAppContext appContext;
    final ObjectLogger logger;

    public HttpReportUploadHandler(IAppContext appContext) {
        this.appContext = appContext;
        this.logger = new ObjectLogger(appContext.getLogger(), this, "ReportUpload");
    }

    @Override
    public void upload(Iterator<File> mediaFilesI) throws Exception {
        // read each round, so a changed URL applies to the next round
        URL url = new URL(AppContext.getInstance().getSharedStore().getReportServerUrl());
        // With a null stored URL, new URL throws MalformedURLException before any file is sent.
        while (mediaFilesI.hasNext()) {
            File file = mediaFilesI.next();
            int responseCode = post(url, file);
            // Only 200 to 299 count as success: 204 passes, but 301 or 500 throw.
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("report server answered " + responseCode + " for " + file.getName());
            }
            logger.debug("uploaded " + file.getName());
            // A failed delete is logged and does not stop the round, so the file stays on disk.
            if (!FileUtil.safeDelete(file)) {
                logger.warn("can't delete uploaded report file " + file);
            }
        }
    }

    private int post(URL url, File file) throws IOException {
        HttpURLConnection conn = Http.openConnection(url);
        try {
            conn.setConnectTimeout(appContext.getConnectionTimeout());
            conn.setReadTimeout(appContext.getReadTimeout());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", appContext.getUserAgentString());
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            // the server keeps the file under this name
            conn.setRequestProperty("X-File-Name", file.getName());
            // The Content-Length is set from the file size, so the body is streamed rather than
            // buffered in memory.
            conn.setFixedLengthStreamingMode(file.length());
            // The output stream is closed before getResponseCode, which ends the request body so
            // the answer can be read.
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            return conn.getResponseCode();
        } finally {
            // Runs after errors too, so each posted file releases its connection.
            conn.disconnect();
        }
    }
}
