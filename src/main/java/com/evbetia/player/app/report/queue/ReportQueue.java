/*
 * Collects entries under the queue's monitor, hands them over all at once, and takes failed ones
 * back at the front.
 */
package com.evbetia.player.app.report.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Thread-safe queue of report entries. Entries are added from any thread and handed over to the
 * save worker's flush as one partition with an empty prefix.
 */
public class ReportQueue<T> {
    private final LinkedList<T> entries = new LinkedList<>();

    /** Adds an entry and returns the queue size after it. */
    public synchronized int addEntry(T entry) {
        entries.add(entry);
        // The size counts the new entry: the 101st entry added to an empty queue returns 101.
        return entries.size();
    }

    /**
     * Takes all queued entries out of the queue. This queue has a single partition, so a final
     * pop (on stop) is handled like any other.
     */
    public synchronized List<ReportPartition<T>> popEntries(boolean isFinal) {
        if (entries.isEmpty()) {
            return Collections.emptyList();
        }
        // The entries are copied before clearing, so the partition's list belongs to the caller
        // and later adds don't change it.
        List<ReportPartition<T>> partitions = Collections.singletonList(new ReportPartition<>("", new ArrayList<>(entries)));
        entries.clear();
        return partitions;
    }

    /** Returns entries of a failed flush. They are older than anything added since, so go first. */
    public synchronized void addBack(List<T> items) {
        // Example: a queue of [c] given back [a, b] becomes [a, b, c].
        entries.addAll(0, items);
    }
}
