/*
 * Robolectric tests for ReportSaveWorker: how entries passed to add become report files, how
 * failed writes return entries to the queue, and how cleanup removes temporary, aged or excess
 * files. Tests use either the app's worker from AppReports or one built by worker with a chosen
 * file limit, overflow discard, writer and time provider. They drive it through start and stop, or
 * call flushToDiskRun and cleanOldFiles directly. Helpers poll the report folder for .txt files
 * and read them line by line.
 */
package com.evbetia.player.app.report.file;

import static org.junit.Assert.*;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.report.AppReports;
import com.evbetia.player.app.report.queue.ReportQueue;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.time.TimeProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ReportSaveWorkerTest {
    AndroidAppContext ctx;

    @Before
    public void setUp() {
        ctx = new AndroidAppContext(RuntimeEnvironment.getApplication());
        // Gives the shared TimeProvider a server time, so its getCurrentTime is no longer 0.
        TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(System.currentTimeMillis());
    }

    static File[] files(File dir) {
        // Only .txt names count, so .tmp files are left out; sorting makes the order stable.
        File[] f = dir.listFiles((d, n) -> n.endsWith(".txt"));
        Arrays.sort(f);
        return f;
    }

    static File[] await(File dir, int n) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, then asserts the exact count, so extra files
        // also fail the test.
        for (int i = 0; i < 100 && files(dir).length < n; i++) Thread.sleep(50);
        assertEquals(n, files(dir).length);
        return files(dir);
    }

    static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    ReportSaveWorker<String, ReportQueue<String>> worker(int maxFiles, int discard) {
        return worker(maxFiles, discard, (e, out) -> out.println(e), TimeProvider.DEFAULT_TIME_PROVIDER);
    }

    ReportSaveWorker<String, ReportQueue<String>> worker(int maxFiles, int discard, ReportWriter<String> writer,
                                                         TimeProvider time) {
        // Each worker gets its own single-thread scheduler and a fresh queue; across tests only
        // maxFiles, discard, writer and time provider change.
        return new ReportSaveWorker<>(ctx, new ReportSaveWorkerConf("T", "t", "txt", 100, 60, 1, maxFiles,
                600000L, discard, false), Executors.newSingleThreadScheduledExecutor(), new ReportQueue<>(),
                writer, time, "r");
    }

    // The app's worker writes a file at once past the trigger size and on stop, one entry a
    // line; files are not listed before the startup cleanup ran
    @Test
    public void savesEntriesFromAppWiring() throws Exception {
        ReportSaveWorker<String, ReportQueue<String>> w = AppReports.createSaveWorker(ctx);
        File dir = new File(ctx.getStorageDirectory(), "reports/app");
        w.start();
        // Adds 101 entries, e0 to e100; the first file must hold all 101 in order.
        for (int i = 0; i <= 100; i++) w.add("e" + i);
        File first = await(dir, 1)[0];
        List<String> l = lines(first);
        assertEquals(101, l.size());
        assertEquals("e100", l.get(100));
        assertFalse(w.getReportFiles().iterator().hasNext());
        w.add("last");
        w.stop();
        File[] f = await(dir, 2);
        // The file written on stop is whichever of the two is not the first.
        assertEquals(Arrays.asList("last"), lines(f[0].equals(first) ? f[1] : f[0]));
    }

    // The startup cleanup of the app's worker drops .tmp leftovers and files past the age limit
    @Test
    public void cleansFromAppWiring() throws Exception {
        ReportSaveWorker<String, ReportQueue<String>> w = AppReports.createSaveWorker(ctx);
        File dir = w.reportFileStorage, tmp = new File(w.reportTmpStorage, "a.tmp"), part = new File(dir, "b.tmp"),
                old = new File(dir, "old.txt"), fresh = new File(dir, "fresh.txt");
        for (File f : new File[]{tmp, part, old, fresh}) assertTrue(f.createNewFile());
        // Backdates the file by 8 days; fresh keeps the current time.
        old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        w.start();
        // Runs the cleanup directly instead of waiting for the worker's scheduled run.
        assertTrue(w.cleanOldFiles());
        w.stop();
        assertFalse(tmp.exists() || part.exists() || old.exists());
        assertTrue(fresh.exists());
    }

    // a failed commit returns its entries ahead of newer ones, keeping only the newest up to the
    // overflow discard; the next flush writes them
    @Test
    public void failedCommitReturnsNewestEntries() throws Exception {
        ReportSaveWorker<String, ReportQueue<String>> w = worker(10, 2);
        for (String s : new String[]{"a", "b", "c"}) w.add(s);
        // With the temporary folder gone, the flush cannot produce a file, so a, b and c go back
        // to the queue.
        assertTrue(FileUtil.safeDelete(w.reportTmpStorage));
        w.flushToDiskRun();
        assertEquals(0, files(w.reportFileStorage).length);
        assertTrue(w.reportTmpStorage.mkdirs());
        w.add("d");
        w.flushToDiskRun();
        // With discard 2, only the newest two returned entries, b and c, survive, and they come
        // before d, which was added later.
        assertEquals(Arrays.asList("b", "c", "d"), lines(files(w.reportFileStorage)[0]));
    }

    // a write error (a full disk) commits no file and returns the entries; the next flush writes them
    @Test
    public void writeErrorReturnsEntries() throws Exception {
        ReportSaveWorker<String, ReportQueue<String>> w = worker(10, 10, (e, out) -> out.println(e), new TimeProvider());
        // The test expects the first temporary file to be named r--0.tmp under a fresh
        // TimeProvider with no server time; linking that name to /dev/full makes writes fail for
        // lack of space.
        Path tmp = Files.createSymbolicLink(new File(w.reportTmpStorage, "r--0.tmp").toPath(), Paths.get("/dev/full"));
        w.add("a");
        w.flushToDiskRun();
        assertEquals(0, files(w.reportFileStorage).length);
        // With the link deleted, the next flush can write a real file.
        Files.delete(tmp);
        w.flushToDiskRun();
        assertEquals(Arrays.asList("a"), lines(files(w.reportFileStorage)[0]));
    }

    // a stop while a flush writes still writes the entries added after that flush took its own
    @Test
    public void stopDuringFlushWritesLaterEntries() throws Exception {
        CountDownLatch writing = new CountDownLatch(1), go = new CountDownLatch(1);
        // The writer signals when it starts, then blocks until go, which holds the flush in the
        // middle of writing.
        ReportSaveWorker<String, ReportQueue<String>> w = worker(10, 10, (e, out) -> {
            writing.countDown();
            try {
                go.await();
            } catch (InterruptedException x) {
                throw new RuntimeException(x);
            }
            out.println(e);
        }, TimeProvider.DEFAULT_TIME_PROVIDER);
        w.start();
        w.add("a");
        w.triggerFlush();
        writing.await();
        w.add("b");
        // stop runs while the first flush is held, with b queued after that flush took a.
        w.stop();
        go.countDown();
        // Two files are expected: a from the held flush and b from stop.
        await(w.reportFileStorage, 2);
    }

    // past the count limit the oldest files go, down to 2/3 of it; past twice the limit all go
    @Test
    public void cleanupTrimsExcessAndWipes() throws Exception {
        ReportSaveWorker<String, ReportQueue<String>> w = worker(3, 10);
        File dir = w.reportFileStorage;
        long now = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            File f = new File(dir, i + ".txt");
            // File i is 5 - i minutes old, so 0.txt is the oldest and 4.txt the newest.
            assertTrue(f.createNewFile() && f.setLastModified(now - (5 - i) * 60000L));
        }
        w.start();
        assertTrue(w.cleanOldFiles());
        // Five files exceed the limit of 3; trimming to 2/3 of 3, which is 2, keeps the two
        // newest, 3.txt and 4.txt.
        assertArrayEquals(new File[]{new File(dir, "3.txt"), new File(dir, "4.txt")}, files(dir));
        // The 2 files left plus 7 new ones make 9, more than twice the limit of 3, so the next
        // cleanup removes all of them.
        for (int i = 0; i < 7; i++) new File(dir, "n" + i + ".txt").createNewFile();
        assertTrue(w.cleanOldFiles());
        w.stop();
        assertEquals(0, files(dir).length);
    }
}
