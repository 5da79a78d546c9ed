/*
 * Describes a cache of content files looked up by key, with a stored modified timestamp and a
 * checksum file for each. Writers pair lockWrite with unlockWrite on the same thread.
 */
package com.evbetia.player.app.conf;

import java.io.File;
import java.io.IOException;

public interface IContentCacheManager {
    File getCachedFile(String key);

    /**
     * Blocks until this thread holds the key's write lock.
     */
    void lockWrite(String key);

    void unlockWrite(String key);

    /**
     * 0 when none is stored.
     */
    long getModifiedTimestamp(String key);

    void setModifiedTimestamp(String key, long timestamp);

    /**
     * Writes a checksum of the file beside the key's cached file.
     */
    void createSignatureFile(String key, File file) throws IOException;
}
