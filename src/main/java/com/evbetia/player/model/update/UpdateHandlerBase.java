/*
 * Download-state fields with getters and setters, plus forwarding of loaded byte counts to one
 * listener. The volatile fields let a loading thread write while another thread reads, with no
 * locks; ImageItemPresenter uses the terminated flag this way from the UI thread.
 */
package com.evbetia.player.model.update;

import java.util.function.LongConsumer;

/**
 * The download state of one piece of content of type T, which loaders read and write.
 */
public class UpdateHandlerBase<T> {
    /**
     * Starts at -1, so a reader can tell a load that has not reported progress from one at 0.
     */
    private volatile int loadProgress = -1;
    private volatile int loadSize;
    private volatile long notModifiedSince;
    private volatile long updateInterval;
    private volatile boolean terminated;
    private volatile boolean loadComplete;
    private volatile boolean downloadFailed;
    /**
     * Not volatile; dispatchProgress reads it once into a local, so a listener cleared between the
     * null check and the call cannot cause a NullPointerException.
     */
    private LongConsumer progressListener;

    public int getLoadProgress() {
        return loadProgress;
    }

    public void setLoadProgress(int loadProgress) {
        this.loadProgress = loadProgress;
    }

    /**
     * -1 when unknown.
     */
    public int getLoadSize() {
        return loadSize;
    }

    public void setLoadSize(int loadSize) {
        this.loadSize = loadSize;
    }

    public long getNotModifiedSince() {
        return notModifiedSince;
    }

    public void setNotModifiedSince(long notModifiedSince) {
        this.notModifiedSince = notModifiedSince;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    public boolean isLoadComplete() {
        return loadComplete;
    }

    public void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }

    public boolean isDownloadFailed() {
        return downloadFailed;
    }

    public void setDownloadFailed(boolean downloadFailed) {
        this.downloadFailed = downloadFailed;
    }

    public void setProgressListener(LongConsumer progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Widens the int count to long, e.g. 4096 becomes 4096L, and hands it to the long overload.
     */
    public void dispatchProgress(int loadedBytes) {
        dispatchProgress((long) loadedBytes);
    }

    /**
     * With no listener set, the count is dropped without error.
     */
    public void dispatchProgress(long loadedBytes) {
        LongConsumer listener = progressListener;
        if (listener != null) {
            listener.accept(loadedBytes);
        }
    }
}
