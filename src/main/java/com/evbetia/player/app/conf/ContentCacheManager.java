/*
 * Keeps downloaded content as files under one folder, each named by its key. Side files hold the
 * key's modified timestamp and its SHA-256 checksum. Writers of a key serialise through a per-key
 * ReentrantLock that is created on first use and kept in a concurrent map. Timestamp failures are
 * logged or read as 0, and checksum failures are thrown to the caller.
 */
package com.evbetia.player.app.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The content cache on files: one file a key, its modified timestamp in "key.modified" and its
 * SHA-256 signature in "key.sig" beside it.
 */
public class ContentCacheManager implements IContentCacheManager {
    private final File dir;
    /**
     * One lock per key, kept after use, so later writers of the same key block on the same lock
     * object.
     */
    private final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public ContentCacheManager(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    @Override
    public File getCachedFile(String key) {
        return new File(dir, key);
    }

    @Override
    public void lockWrite(String key) {
        // computeIfAbsent is atomic, so two threads locking a new key at the same time get the
        // same lock.
        locks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
    }

    @Override
    public void unlockWrite(String key) {
        ReentrantLock lock = locks.get(key);
        // Only the thread that holds the lock releases it. A call from another thread, or for a
        // key that was never locked, does nothing.
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public long getModifiedTimestamp(String key) {
        try {
            return Long.parseLong(new String(Files.readAllBytes(getCachedFile(key + ".modified").toPath()),
                    StandardCharsets.US_ASCII).trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void setModifiedTimestamp(String key, long timestamp) {
        try {
            Files.write(getCachedFile(key + ".modified").toPath(),
                    Long.toString(timestamp).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            // Logged, not thrown: the content stays cached, and its timestamp then reads as 0.
            AppContext.logger().error(this, "can't store modified timestamp of " + key, e);
        }
    }

    @Override
    public void createSignatureFile(String key, File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            // Hashes the file in 8 KiB chunks, so large files are never loaded whole into memory.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                digest.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two lowercase hex digits, e.g. -1 gives "ff" and 10 gives "0a".
            // The 32-byte digest thus gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        Files.write(getCachedFile(key + ".sig").toPath(), hex.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
