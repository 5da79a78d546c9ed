/*
 * Groups entries that go into one report file under a shared file-name prefix. It keeps the given
 * list as it is.
 */
package com.evbetia.player.app.report.queue;

import java.util.List;

/** Entries written together into one report file, whose name starts with the prefix. */
public class ReportPartition<T> {
    private final String prefix;
    private final List<T> entries;

    public ReportPartition(String prefix, List<T> entries) {
        this.prefix = prefix;
        this.entries = entries;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<T> getEntries() {
        return entries;
    }
}
