/*
 * Turns one queued entry into text in a report file. AppReports prints each String entry as one
 * line.
 */
package com.evbetia.player.app.report.file;

import java.io.PrintWriter;

/** Writes one report entry into a report file. */
public interface ReportWriter<T> {
    void writeReportEntry(T entry, PrintWriter out);
}
