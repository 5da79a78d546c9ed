/*
 * Holds one save worker's settings; all are set in the constructor and never change. AppReports,
 * for example, uses a flush at 100 queued entries or every 60 s, a 30 s retry delay, 300 files, 7
 * days and 1000 returned entries.
 */
package com.evbetia.player.app.report.file;

/** Settings of one ReportSaveWorker. */
public class ReportSaveWorkerConf {
    private final String name;
    private final String directoryName;
    private final String fileExtension;
    private final int queueSizeFlushTrigger;
    private final int queueFlushIntervalSec;
    private final int initDelaySec;
    private final int maxFileCount;
    /**
     * Milliseconds, as a long. 7 days is 604800000 ms, which still fits an int, but 30 days is
     * 2592000000 ms, which would not.
     */
    private final long cleanupFileAge;
    /**
     * For example, with 1000, a failed flush of 1500 entries puts at most 1000 of them back in the
     * queue.
     */
    private final int queueOverflowDiscard;
    private final boolean xTrace;

    /**
     * @param name                  log prefix and name in system messages
     * @param directoryName         folder under reports/ (and reports/tmp/)
     * @param fileExtension         extension of saved report files, without the dot
     * @param queueSizeFlushTrigger a queue growing past this size is flushed at once
     * @param queueFlushIntervalSec period of the scheduled flush
     * @param initDelaySec          delay before the startup cleanup is retried after it failed
     * @param maxFileCount          past this many files the cleanup deletes the oldest ones
     * @param cleanupFileAge        files older than this (ms) are deleted by the cleanup
     * @param queueOverflowDiscard  at most this many entries of a failed flush go back to the queue
     * @param xTrace                trace every added entry
     */
    public ReportSaveWorkerConf(String name, String directoryName, String fileExtension,
                                int queueSizeFlushTrigger, int queueFlushIntervalSec, int initDelaySec,
                                int maxFileCount, long cleanupFileAge, int queueOverflowDiscard,
                                boolean xTrace) {
        this.name = name;
        this.directoryName = directoryName;
        this.fileExtension = fileExtension;
        this.queueSizeFlushTrigger = queueSizeFlushTrigger;
        this.queueFlushIntervalSec = queueFlushIntervalSec;
        this.initDelaySec = initDelaySec;
        this.maxFileCount = maxFileCount;
        this.cleanupFileAge = cleanupFileAge;
        this.queueOverflowDiscard = queueOverflowDiscard;
        this.xTrace = xTrace;
    }

    public String getName() {
        return name;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public int getQueueSizeFlushTrigger() {
        return queueSizeFlushTrigger;
    }

    public int getQueueFlushIntervalSec() {
        return queueFlushIntervalSec;
    }

    public int getInitDelaySec() {
        return initDelaySec;
    }

    public int getMaxFileCount() {
        return maxFileCount;
    }

    public long getCleanupFileAge() {
        return cleanupFileAge;
    }

    public int getQueueOverflowDiscard() {
        return queueOverflowDiscard;
    }

    public boolean getXTrace() {
        return xTrace;
    }
}
