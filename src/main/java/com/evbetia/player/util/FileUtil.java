/*
 * Static helpers that delete a folder's files by extension, delete a file or folder tree, or list
 * a folder's files by extension. deleteAllFiles and iterateFiles share hasExtension as their
 * filter. iterateFiles returns a lazy FilesIterable, which the caller must close.
 */
package com.evbetia.player.util;

import com.evbetia.player.util.file.FilesIterable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {
    /**
     * Deletes the files of dir whose extension is one of exts. False when one could not be deleted.
     */
    public static boolean deleteAllFiles(File dir, String[] exts) {
        boolean deleted = true;
        // listFiles returns null when dir is not a readable folder; then nothing is deleted and
        // the result stays true.
        File[] files = dir.listFiles(file -> file.isFile() && hasExtension(file, exts));
        if (files != null) {
            for (File file : files) {
                // Using &= keeps deleting the remaining files after one delete fails.
                deleted &= file.delete();
            }
        }
        return deleted;
    }

    /**
     * Deletes a file, or a folder with all it holds. True when nothing is left.
     */
    public static boolean safeDelete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete refuses a non-empty folder; their results
                // are ignored because the final check decides.
                safeDelete(child);
            }
        }
        // The exists check makes a file that is already missing count as success.
        return file.delete() || !file.exists();
    }

    /**
     * Lists the files of dir whose extension is one of exts; the caller closes the listing.
     */
    public static FilesIterable iterateFiles(File dir, String[] exts) throws IOException {
        return new FilesIterable(Files.newDirectoryStream(dir.toPath(),
                path -> Files.isRegularFile(path) && hasExtension(path.toFile(), exts)));
    }

    private static boolean hasExtension(File file, String[] exts) {
        for (String ext : exts) {
            // Matches the name suffix with its dot, so ext "txt" matches "a.txt" but not "atxt";
            // an empty exts array matches nothing.
            if (file.getName().endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }
}
