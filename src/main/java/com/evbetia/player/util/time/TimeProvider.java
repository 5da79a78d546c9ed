/*
 * Keeps the offset between a server-reported time and the device wall clock, and adds it to
 * System.currentTimeMillis on each read. setServerTime stores the offset under lock and wakes
 * threads blocked in waitForServerTime. Those threads loop until the flag is set, the timeout
 * passes, cancel returns true or the thread is interrupted. Both fields are volatile, so
 * getCurrentTime and hasServerTime read them without taking the lock.
 */
package com.evbetia.player.util.time;

import android.os.SystemClock;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.function.SupplierEx;

/**
 * The time as the server tells it: the device clock corrected by the offset of the last server
 * time given.
 */
public class TimeProvider {
    public static final TimeProvider DEFAULT_TIME_PROVIDER = new TimeProvider();

    private final Object lock = new Object();
    private volatile boolean hasServerTime;
    private volatile long serverOffset;

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public boolean hasServerTime() {
        return hasServerTime;
    }

    public void setServerTime(long serverTime) {
        synchronized (lock) {
            // Example: a server time of 1000500 against a device time of 1000000 gives an offset
            // of 500, so later reads add 500 ms.
            serverOffset = serverTime - System.currentTimeMillis();
            // The offset is written before the volatile flag, so a reader that sees the flag true
            // also sees the offset.
            hasServerTime = true;
            lock.notifyAll();
        }
    }

    /**
     * Server-corrected milliseconds, 0 while no server time is known.
     */
    public long getCurrentTime() {
        return hasServerTime ? System.currentTimeMillis() + serverOffset : 0;
    }

    /**
     * Seconds since boot.
     */
    public long getActiveTime() {
        return elapsedRealtime() / 1000;
    }

    /**
     * Waits until server time is known, the timeout has passed or cancel says so.
     */
    public void waitForServerTime(IAppContext appContext, long timeoutMs,
                                  SupplierEx<Boolean, RuntimeException> cancel) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (!hasServerTime && !cancel.get()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    appContext.getLogger().debug(this, "no server time after " + timeoutMs + " ms");
                    return;
                }
                try {
                    // Waits at most 100 ms per turn, so cancel is checked again even when no
                    // notify arrives.
                    lock.wait(Math.min(left, 100));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller before returning.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
