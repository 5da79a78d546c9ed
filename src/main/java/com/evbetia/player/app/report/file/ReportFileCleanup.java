/*
 * Deletes leftover tmp files from two folders, waits for server time, then removes report files
 * older than the configured age and trims the oldest if too many remain. clean() makes two passes
 * over listings from the supplied provider. The first, cleanupAgedAndCount, deletes aged files and
 * counts the rest. Only when that count is above the limit does the second, cleanupExcessFiles,
 * list again, sort by modification time and delete the oldest. The isActive supplier is polled
 * throughout so a stop cuts the work short. A listing error or a stop makes clean() return false.
 */
package com.evbetia.player.app.report.file;

import android.graphics.Color;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.file.FilesIterable;
import com.evbetia.player.util.function.SupplierEx;
import com.evbetia.player.util.time.TimeProvider;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReportFileCleanup {
    final IAppContext appContext;
    final ObjectLogger logger;
    /**
     * Bound on report files: both passes stop listing after twice this many, and the excess pass
     * trims down to two thirds of it.
     */
    final int MAX_FILE_COUNT;
    final long MAX_FILE_AGE;

    final TimeProvider timeProvider;
    final File tmpFolder;
    final SupplierEx<FilesIterable, RuntimeException> fileProvider;
    final SupplierEx<Boolean, RuntimeException> isActive;
    final File filesFolder;


    public ReportFileCleanup(IAppContext appContext, TimeProvider timeProvider,
                             File tmpFolder, File filesFolder,
                             SupplierEx<FilesIterable, RuntimeException> fileProvider,
                             SupplierEx<Boolean, RuntimeException> isActive,
                             int maxFileCount,
                             long maxFileAge,
                             String prefix) {
        this.appContext = appContext;
        logger = new ObjectLogger(appContext.getLogger(), this, prefix);
        this.MAX_FILE_COUNT = maxFileCount;
        this.MAX_FILE_AGE = maxFileAge;
        this.timeProvider = timeProvider;
        this.tmpFolder = tmpFolder;
        this.filesFolder = filesFolder;
        this.fileProvider = fileProvider;
        this.isActive = isActive;
    }

    public boolean clean() {
        logger.debug("cleanup: cleaning files");
        // Both folders are cleared with the same tmp filter before any report file is counted.
        FileUtil.deleteAllFiles(tmpFolder, new String[]{"tmp"});
        FileUtil.deleteAllFiles(filesFolder, new String[]{"tmp"});

        logger.debug("cleanup: waiting for server time");
        // Waits with a 20000 limit and ends early once isActive turns false, because the age check
        // below only deletes when the current time is positive.
        timeProvider.waitForServerTime(appContext, 20000L, () -> !isActive.get());

        long filesLeft;
        // The iterable is closed even on failure, and any Throwable, including one from the
        // provider itself, ends the run through onCleanupError with false.
        try (FilesIterable fileIterable = fileProvider.get()) {
            filesLeft = cleanupAgedAndCount(fileIterable.iterator());
        } catch (Throwable t) {
            return onCleanupError("Error listing report files", t);
        }
        // Checked here because the first pass may have broken off on a stop, which leaves
        // filesLeft incomplete.
        if (!isActive.get()) {
            logger.debug("cleanup: stopped, skipping");
            return false;
        }

        // With MAX_FILE_COUNT 100, 150 surviving files start the second pass, while exactly 100 do
        // not.
        if (filesLeft > MAX_FILE_COUNT) {
            // A fresh iterable is taken, since the first one is closed and files may have been
            // deleted meanwhile.
            try (FilesIterable fileIterableSec = fileProvider.get()) {
                cleanupExcessFiles(fileIterableSec.iterator());
            } catch (Throwable t) {
                return onCleanupError("Error listing report files", t);
            }
        }
        logger.debug("cleanup: finished");
        return isActive.get();
    }

    private boolean onCleanupError(String message, Throwable t) {
        // Errors are reported only while active, so failures caused by a shutdown stay quiet;
        // false is returned either way.
        if (isActive.get())
            appContext.reportUnexpectedError(null, message, t);
        return false;
    }

    /**
     * Returns the number of files counted minus those deleted. Without server time (currentTime
     * not positive) nothing is deleted and files are only counted. Counting stops after the file
     * that pushes the count past twice the limit, so with MAX_FILE_COUNT 100 it stops at 201. If
     * 30 of those were deleted, the result is 171.
     */
    private long cleanupAgedAndCount(Iterator<File> fileIterator) {
        logger.debug("cleanup: getting report files");
        long filesLeft = 0;
        if (fileIterator.hasNext()) {
            logger.debug("cleanup: checking and cleaning up old files");
            long currentTime = timeProvider.getCurrentTime();
            if (currentTime > 0) {
                logger.debug("cleanup: online, has server time, cleaning old files");
                long deletedFiles = 0;
                while (fileIterator.hasNext()) {
                    File file = fileIterator.next();
                    ++filesLeft;
                    // With MAX_FILE_AGE 1000, current time 5000 and lastModified 3500, the age is
                    // 1500 and the file is deleted. A file that no longer exists reports
                    // lastModified 0 and so counts as very old.
                    if (currentTime - file.lastModified() > MAX_FILE_AGE) {
                        // A failed delete leaves the file in the count.
                        if (safeDelete(file))
                            ++deletedFiles;
                    }
                    if(!isActive.get() || filesLeft > MAX_FILE_COUNT * 2) {
                        break;
                    }
                }
                logger.debug("cleanup: deleted " + deletedFiles + " old report files from " + filesLeft + " total");
                filesLeft -= deletedFiles;
            } else {
                logger.debug("cleanup: offline, checking file count");
                //offline, just checking file count
                while (fileIterator.hasNext()) {
                    fileIterator.next();
                    ++filesLeft;
                    if(!isActive.get() || filesLeft > MAX_FILE_COUNT * 2) {
                        break;
                    }
                }
            }
        } else {
            logger.debug("cleanup: no files in report directory, skip clean up");
        }
        return filesLeft;
    }

    /**
     * Once the list grows past twice the limit, the whole folder is deleted and recreated instead
     * of sorting, and true is returned if that worked. Otherwise the files are sorted oldest first
     * and deleted until two thirds of the limit remain. A stop makes it return false.
     */
    private boolean cleanupExcessFiles(Iterator<File> fileIterator) {
        logger.debug("cleanup: getting file list");
        List<File> files = new LinkedList<>();
        while (fileIterator.hasNext()) {
            files.add(fileIterator.next());
            if (files.size() > MAX_FILE_COUNT * 2) {
                // some serious error...
                logger.error("cleanup: too many old report files, wiping out all");
                appContext.displaySystemMessage(null, "Too many report files, wiping out", -290559);
                if (!FileUtil.safeDelete(filesFolder)) {
                    logger.error("cleanup: can't wipe out old files");
                    appContext.displaySystemMessage(null, "Can't wipe out old report files", Color.RED);
                    return false;
                } else {
                    // Recreated so that later report writes still have a target directory.
                    filesFolder.mkdirs();
                    return true;
                }
            }
            if (!isActive.get()) {
                logger.debug("cleanup: queue stopped, skipping");
                return false;
            }
        }

        int fileCount = files.size();
        if (fileCount > MAX_FILE_COUNT) {
            logger.warning("cleanup: too many report files aggregated (" + fileCount + "), cleaning up");
            logger.debug("cleanup: building and sorting file list");
            //building file lastModified cache and sort files
            Map<File, Long> fileTimeCache = new HashMap<>(files.size());
            for (File file : files) {
                fileTimeCache.put(file, file.lastModified());
            }

            Collections.sort(files, (f1, f2) -> {
                long t1 = fileTimeCache.get(f1);
                long t2 = fileTimeCache.get(f2);
                return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
            });

            // The product is divided with integer division first: with MAX_FILE_COUNT 100 it gives
            // 66, so 150 files mean 84 deletions, leaving 66.
            long filesToDelete = (fileCount - MAX_FILE_COUNT * 2 / 3);
            logger.debug("cleanup: deleting extra " + filesToDelete + " files");
            long deleted = 0;
            // The post-decrement runs the body filesToDelete times at most, and never more than
            // the list holds.
            for (Iterator<File> it = files.iterator(); it.hasNext() && filesToDelete-- > 0; ) {
                if (safeDelete(it.next()))
                    ++deleted;
                if (!isActive.get()) {
                    logger.debug("cleanup: queue stopped, skipping");
                    return false;
                }
            }
            logger.debug("cleanup: done deleting extra " + deleted + " files");
        }
        return true;
    }


    /**
     * A failed delete is logged as a warning and reported as false rather than thrown.
     */
    private boolean safeDelete(File file) {
        if (!FileUtil.safeDelete(file)) {
            logger.warn("can't delete old report file " + file);
            return false;
        } else {
            return true;
        }
    }
}
