/*
 * Wraps a java.nio DirectoryStream as an Iterable of File that works in try-with-resources.
 * iterator converts each Path to a File only when it is read, and close releases the stream. A
 * null stream, as in EMPTY, yields no files, and closing it does nothing.
 */
package com.evbetia.player.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;

/**
 * The files of an open folder listing, read lazily; close releases the listing. It is iterated
 * once.
 */
public class FilesIterable implements Iterable<File>, AutoCloseable {
    public static final FilesIterable EMPTY = new FilesIterable(null);

    private final DirectoryStream<Path> stream;

    public FilesIterable(DirectoryStream<Path> stream) {
        this.stream = stream;
    }

    @Override
    public Iterator<File> iterator() {
        if (stream == null) {
            return Collections.emptyIterator();
        }
        // A DirectoryStream hands out a single iterator, so a second call to iterator throws
        // IllegalStateException.
        Iterator<Path> paths = stream.iterator();
        return new Iterator<File>() {
            @Override
            public boolean hasNext() {
                return paths.hasNext();
            }

            @Override
            public File next() {
                return paths.next().toFile();
            }
        };
    }

    @Override
    public void close() {
        if (stream != null) {
            try {
                // An IOException from close is swallowed, so close declares no checked exception.
                stream.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
