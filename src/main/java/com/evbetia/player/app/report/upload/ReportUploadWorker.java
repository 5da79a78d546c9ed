/*
 * Periodically uploads report files in the background. start schedules uploadMediaReportsRun on
 * the given executor with a fixed delay. Each run asks the supplier for a fresh FilesIterable and
 * hands its iterator to the ReportUploadHandler, and stop shuts the executor down. The two atomic
 * flags make start and stop one-shot: start acts only once and only before stop, and stop shuts
 * down only after a start. Errors in a run are caught, logged and shown as a system message, so
 * they do not escape into the scheduled task.
 */
package com.evbetia.player.app.report.upload;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.function.SupplierEx;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportUploadWorker {

    /**
     * Set once by stop and never reset, so a stopped worker cannot be started again.
     */
    final AtomicBoolean isTerminated = new AtomicBoolean(false);
    final AtomicBoolean wasStarted = new AtomicBoolean(false);
    final boolean isXTrace = false;

    final IAppContext appContext;
    final ObjectLogger logger;

    final ScheduledExecutorService uploadExecutor;
    /**
     * Because the task is scheduled with a fixed delay, this gap is counted from the end of one
     * run, so a slow upload pushes later runs back instead of overlapping them.
     */
    final int uploadPeriodMs;
    final SupplierEx<FilesIterable, RuntimeException> reportSupplier;
    final ReportUploadHandler uploadHandler;

    //== ctor

    public ReportUploadWorker(
            IAppContext appContext,
            ScheduledExecutorService uploadExecutor,
            SupplierEx<FilesIterable, RuntimeException> reportSupplier,
            ReportUploadHandler uploadHandler,
            int uploadPeriodMs,
            String name
    ) {

        this.appContext = appContext;
        this.logger = new ObjectLogger(this.appContext.getLogger(), this, name);
        this.uploadExecutor = uploadExecutor;
        this.uploadPeriodMs = uploadPeriodMs;
        this.reportSupplier = reportSupplier;
        this.uploadHandler = uploadHandler;
    }

    //== operations

    public synchronized void start() {
        logger.info("starting");
        // The start flag flips only once, even when reporting is disabled, so a later stop still
        // shuts the executor down.
        if (wasStarted.compareAndSet(false, true) && !isTerminated.get()) {
            if (appContext.isReportingEnabled()) {
                // first upload runs 20 seconds after start
                uploadExecutor.scheduleWithFixedDelay(this::uploadMediaReportsRun,
                        20000L,
                        uploadPeriodMs,
                        TimeUnit.MILLISECONDS);
                if (logger.isLogDebug()) logger.debug("report uploader started");
            } else {
                logger.info("reporting is disabled");
            }
        } else {
            logger.warning("already started or terminated");
        }
    }

    public void stop() {
        logger.debug("stopping");
        if (isTerminated.compareAndSet(false, true) && wasStarted.get()) {
            uploadExecutor.shutdown();
        } else {
            logger.warning("already stopped or not started");
        }
    }

    protected void uploadMediaReports() {
        // Try-with-resources closes the FilesIterable after every run; the outer Throwable catch
        // also covers failures in the supplier and in close.
        try (FilesIterable mediaFiles = reportSupplier.get()) {
            Iterator<File> i = mediaFiles.iterator();
            // With no files the handler is not called and nothing is logged.
            if (i.hasNext()) {
                try {
                    logger.trace("uploading reports");
                    uploadHandler.upload(i);
                } catch (Exception e) {
                    logClientError("error uploading media reports ", e);
                }
            }
        } catch (Throwable e) {
            logClientError("error iterating media reports ", e);
        }
    }

    public void uploadMediaReportsRun() {
        Platform.INSTANCE.setThreadTrafficStatsTag(7);
        uploadMediaReports();
    }

    //== private

    private void logClientError(String message, Throwable e) {
        // Without debug logging only the message and the exception's toString are logged; with it,
        // the full exception is passed to the logger.
        if (!logger.isLogDebug()) {
            logger.error(message + ' ' + e);
        } else {
            logger.error(message, e);
        }
        // Each failure also passes the exception message to appContext.displaySystemMessage.
        appContext.displaySystemMessage(null, "Error uploading reports " + e.getMessage(), -290559);
    }

    //== types

    public interface ReportUploadHandler {
        void upload(Iterator<File> mediaFilesI) throws Exception;
    }
}
