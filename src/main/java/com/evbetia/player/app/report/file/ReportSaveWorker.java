/*
 * Buffers report entries in a queue and writes each partition to a file, first as a tmp file in a
 * separate folder and then renamed into the report folder. start() schedules initialRun after 8
 * seconds. initialRun runs ReportFileCleanup and, on success, schedules flushToDiskRun at a fixed
 * rate; on failure it retries after the init delay. add() asks for an extra flush once the queue
 * passes a threshold, and stop() queues one final flush before shutting the executor down. Atomic
 * flags coordinate starting, termination, init completion and a single running flush. Partitions
 * that fail to write go back to the queue, capped by the overflow limit.
 */
package com.evbetia.player.app.report.file;

import android.graphics.Color;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.report.queue.ReportPartition;
import com.evbetia.player.app.report.queue.ReportQueue;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportSaveWorker<T, QueueType extends ReportQueue<T>> {
    final AtomicBoolean isTerminated = new AtomicBoolean(false);
    final AtomicBoolean wasStarted = new AtomicBoolean(false);
    /**
     * Set only after cleanup succeeds; until then getReportFiles hands out no files.
     */
    final AtomicBoolean isInitFinished = new AtomicBoolean(false);
    /**
     * flushToDiskRun claims this with compare-and-set, so only one flush body runs at a time and
     * concurrent calls return at once.
     */
    AtomicBoolean isFlushRunning = new AtomicBoolean(false);

    final ReportSaveWorkerConf workerConf;
    final int QUEUE_SIZE_FLUSH_TRIGGER;


    final IAppContext appContext;
    final ObjectLogger logger;
    final ScheduledExecutorService executor;

    final QueueType reportEntries;
    final ReportWriter<T> reportWriter;



    final TimeProvider timeProvider;

    final File reportFileStorage;
    public final File reportTmpStorage;


    final String filePrefix;



    public ReportSaveWorker(IAppContext appContext,
                            ReportSaveWorkerConf workerConf,
                            ScheduledExecutorService executor,
                            QueueType reportEntries,
                            ReportWriter<T> reportWriter,
                            TimeProvider timeProvider,
                            String filePrefix) {
        this.workerConf = workerConf;
        QUEUE_SIZE_FLUSH_TRIGGER = workerConf.getQueueSizeFlushTrigger();
        this.appContext = appContext;
        this.logger = new ObjectLogger(appContext.getLogger(), this, workerConf.getName());
        this.executor = executor;
        this.reportEntries = reportEntries;
        this.reportWriter = reportWriter;
        this.timeProvider = timeProvider;
        reportFileStorage = setupStorageDirectory("reports/" + workerConf.getDirectoryName());
        reportTmpStorage = setupStorageDirectory("reports/tmp/" + workerConf.getDirectoryName());
        this.filePrefix = filePrefix;
    }

    public void start() {

        // Only the first call passes, and a worker that has been terminated is also refused.
        if (!wasStarted.compareAndSet(false, true) || isTerminated.get()) {
            logger.warning("already started or terminated");
            return;
        }
        logger.debug("starting");
        executor.schedule(this::initialRun, 8, TimeUnit.SECONDS
        );
    }

    private void initialRun() {
        // traffic stats tag for report threads
        Platform.INSTANCE.setThreadTrafficStatsTag(6);
        // Captured before waiting so the first flush delay can subtract the time spent waiting and
        // cleaning.
        long flushStartTime = timeProvider.getActiveTime();
        if (!isRunning()) {
            return;
        }


        // Waits with a 5000 limit and gives up early once the worker stops running.
        timeProvider.waitForServerTime(appContext, 5000L,
                () -> !isRunning());
        if (cleanOldFiles()) {
            isInitFinished.set(true);

            // With an interval of 60 and 15 already spent since flushStartTime, the first flush
            // runs after 45. If more than 60 were spent, it runs at once.
            executor.scheduleAtFixedRate(this::flushToDiskRun,
                    Math.max(workerConf.getQueueFlushIntervalSec() - timeProvider.getActiveTime() + flushStartTime, 0),
                    workerConf.getQueueFlushIntervalSec(),
                    TimeUnit.SECONDS);

        } else if (isRunning()) {
            appContext.displaySystemMessage(null, workerConf.getName() + " file cleanup has failed", Color.RED);
            executor.schedule(this::initialRun,
                    workerConf.getInitDelaySec(),
                    TimeUnit.SECONDS);
        }
    }

    boolean cleanOldFiles() {
        return new ReportFileCleanup(appContext, timeProvider, reportTmpStorage, reportFileStorage,
                this::listReportFiles,
                this::isRunning,
                workerConf.getMaxFileCount(),
                workerConf.getCleanupFileAge(),
                workerConf.getName()).clean();
    }

    public void stop() {
        logger.info("stopping");
        if (!this.isTerminated.compareAndSet(false, true)
                || !this.wasStarted.get()) {
            logger.warning("already stopped or not started");
            return;
        }

        this.isTerminated.set(true);
        // The final flush is queued before shutdown, even behind a running flush, because
        // triggerFlush ignores both a running flush and an executor that is already shut down.
        executor.execute(this::flushToDiskRun);
        // Shutdown still runs the final flush queued just above, but no new tasks are accepted.
        executor.shutdown();
    }

    public void add(T item) {
        if (workerConf.getXTrace() && logger.isLogTrace())
            logger.trace("adding report entry to queue: " + item);
        // A flush is requested only when the count returned by addEntry exceeds the trigger.
        if (reportEntries.addEntry(item) > QUEUE_SIZE_FLUSH_TRIGGER) {
            triggerFlush();
        }
    }

    void triggerFlush() {
        // Entries added while a flush runs wait for the next scheduled or triggered flush.
        if (isFlushRunning.get() || executor.isShutdown()) {
            logger.debug("ignoring triggerFlush " + (isFlushRunning.get() ? " running" : "shutdown"));
            return;
        }
        executor.execute(this::flushToDiskRun);
    }

    void flushToDiskRun() {
        if (!this.isFlushRunning.compareAndSet(false, true)) {
            return;
        }
        // traffic stats tag for report threads
        Platform.INSTANCE.setThreadTrafficStatsTag(6);
        // popEntries receives the terminated flag, so the final flush queued by stop() passes
        // true. The copy lets partitions be removed one by one as they are committed.
        LinkedList<ReportPartition<T>> failed = new LinkedList<>(reportEntries.popEntries(isTerminated.get()));
        if (!failed.isEmpty()) {
            logger.debug("flushing to disk  report entries");
        }
        while (!failed.isEmpty()) {
            try {
                ReportPartition<T> partition = failed.getFirst();
                commitToDisk(partition.getPrefix(), partition.getEntries());
                // A partition leaves the list only after its file is committed, so after a failure
                // the list holds that partition and every later one.
                failed.removeFirst();
            } catch (Throwable e) {
                if (logger.isLogDebug())
                    logger.error("failed to flush entries, returning entries to queue", e);
                else
                    logger.error("failed to flush entries, returning entries to queue (" + e + ")");

                // On the first failure all remaining partitions go back to the queue and the loop
                // ends; the next run tries them again.
                returnFailedBack(failed);

                failed.clear();
                // wait for next run
            }
        }
        isFlushRunning.set(false);
    }

    /**
     * Partitions are flattened in order, and their prefixes are not kept. Items are dropped from
     * the head until at most the discard limit remain, so with a limit of 1000, 1200 items lose
     * their first 200.
     */
    private void returnFailedBack(LinkedList<ReportPartition<T>> failed) {
        LinkedList<T> items = new LinkedList<>();

        for (ReportPartition<T> p : failed) {
            items.addAll(p.getEntries());
        }

        int overflow = items.size() - workerConf.getQueueOverflowDiscard();
        if (overflow > 0) {
            logger.error("queue overflow, wiping out " + overflow + " older entries");

            while (items.size() > workerConf.getQueueOverflowDiscard()) {
                items.removeFirst();
            }
        }
        reportEntries.addBack(items);
    }

    protected void commitToDisk(String itemsPrefix, List<T> reportEntries) throws Exception {
        // With filePrefix "r", current time 1234 and partition prefix "a_", the name becomes
        // "a_r--1234".
        String fName = filePrefix + "--" + timeProvider.getCurrentTime();
        if (!itemsPrefix.isEmpty())
            fName = itemsPrefix + fName;
        File fTmp = new File(reportTmpStorage, fName + ".tmp");
        try (PrintWriter out = new PrintWriter(fTmp)) {
            for (T item : reportEntries) {
                reportWriter.writeReportEntry(item, out);
            }
            // PrintWriter keeps write errors to itself, so a short file is never committed.
            if (out.checkError()) {
                throw new IOException("failed to write report file " + fName);
            }
        }

        File fPage = new File(reportFileStorage, fName + "." + workerConf.getFileExtension());
        // Two commits with the same time would share a name, so the second gets a random UUID
        // suffix.
        if (fPage.exists()) {
            fPage = new File(reportFileStorage, fName + "--" + UUID.randomUUID() + "." + workerConf.getFileExtension());
        }
        // A failed rename throws, so the partition returns to the queue. The tmp file stays in tmp
        // storage until the next cleanup clears it.
        if (!fTmp.renameTo(fPage)) {
            throw new IOException("failed to commit report file " + fName);
        }
    }

    boolean isRunning() {
        // True only between start() and stop(), while the executor still accepts tasks.
        return !isTerminated.get() && wasStarted.get() && !executor.isShutdown();
    }

    public FilesIterable getReportFiles() {
        return isInitFinished.get() && isRunning() ? listReportFiles() : FilesIterable.EMPTY;
    }

    /**
     * A missing folder or a listing IOException both give EMPTY, and only the IOException is
     * reported.
     */
    private FilesIterable listReportFiles() {
        try {
            if (reportFileStorage.exists()) {
                return FileUtil.iterateFiles(reportFileStorage, new String[]{workerConf.getFileExtension()});
            }
        } catch (IOException e) {
            appContext.reportUnexpectedError(null, "Error listing report files", e);
        }
        return FilesIterable.EMPTY;
    }

    public static FilesIterable getReportFiles(ReportSaveWorker worker) {
        return worker != null ? worker.getReportFiles() : FilesIterable.EMPTY;
    }

    private File setupStorageDirectory(String reportName) {
        File reportFileStorage = new File(appContext.getStorageDirectory(), reportName);
        // mkdirs returns false when the folder already exists, hence the exists check. On a real
        // failure the error is only shown, and the File is still returned.
        if (!reportFileStorage.mkdirs() && !reportFileStorage.exists()) {
            String msg = "creating directory " + reportFileStorage + " has failed";
            logger.error(msg);
            appContext.displaySystemMessage(null, msg, Color.RED);
        }
        try {
            // The .nomedia marker keeps Android's media scanner from indexing the report files.
            new File(reportFileStorage, ".nomedia").createNewFile();
        } catch (Exception ex) {
            logger.warning("can't create .no media file", ex);
        }
        return reportFileStorage;
    }

}
