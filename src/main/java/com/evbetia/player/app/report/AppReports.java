/*
 * Wires the report pipeline. The save worker gets its own single-thread scheduler, a fresh queue,
 * and a writer that prints each entry as a line. The upload worker gets another scheduler and asks
 * the save worker for its files through a supplier. Uploads go through HttpReportUploadHandler
 * every 60 seconds.
 */
package com.evbetia.player.app.report;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.report.file.ReportSaveWorker;
import com.evbetia.player.app.report.file.ReportSaveWorkerConf;
import com.evbetia.player.app.report.queue.ReportQueue;
import com.evbetia.player.app.report.upload.HttpReportUploadHandler;
import com.evbetia.player.app.report.upload.ReportUploadWorker;
import com.evbetia.player.util.time.TimeProvider;

import java.util.concurrent.Executors;

/** The app's report pipeline: text entries saved as files and uploaded to the report server. */
public class AppReports {
    // Entries are saved under reports/app/ as report--<time>.txt, one entry a line. The queue is
    // flushed every 60 s, or at once past 100 entries. The cleanup keeps files up to 7 days and at
    // most 300 of them; a failed flush returns at most 1000 entries to the queue.
    private static final ReportSaveWorkerConf SAVE_CONF = new ReportSaveWorkerConf(
            "Reports", "app", "txt", 100, 60, 30, 300, 7 * 24 * 3600 * 1000L, 1000, false);
    /**
     * Milliseconds: 60000 ms is 60 s between upload rounds.
     */
    private static final int UPLOAD_PERIOD_MS = 60000;

    public static ReportSaveWorker<String, ReportQueue<String>> createSaveWorker(IAppContext appContext) {
        // Each call creates a new executor and queue, so two calls give two independent workers.
        return new ReportSaveWorker<>(appContext, SAVE_CONF,
                Executors.newSingleThreadScheduledExecutor(),
                new ReportQueue<>(),
                (entry, out) -> out.println(entry),
                TimeProvider.DEFAULT_TIME_PROVIDER,
                "report");
    }

    public static ReportUploadWorker createUploadWorker(IAppContext appContext, ReportSaveWorker<?, ?> worker) {
        // The lambda defers the file lookup to each call made by the upload worker, so files saved
        // after this point are still found.
        return new ReportUploadWorker(appContext,
                Executors.newSingleThreadScheduledExecutor(),
                () -> ReportSaveWorker.getReportFiles(worker),
                new HttpReportUploadHandler(appContext),
                UPLOAD_PERIOD_MS,
                "ReportUpload");
    }
}
