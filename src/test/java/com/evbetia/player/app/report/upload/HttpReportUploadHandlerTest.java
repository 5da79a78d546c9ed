/*
 * Robolectric tests for report upload. The app's save and upload workers together send a finished
 * report file to a local report server and then delete it. HttpReportUploadHandler throws and
 * keeps the file when the server answers with an error. Each test starts its own HttpServer on a
 * free port, and useServer stores that address in the shared store before any upload.
 */
package com.evbetia.player.app.report.upload;

import static org.junit.Assert.*;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.report.AppReports;
import com.evbetia.player.app.report.file.ReportSaveWorker;
import com.evbetia.player.app.report.queue.ReportQueue;
import com.evbetia.player.util.time.TimeProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class HttpReportUploadHandlerTest {
    AndroidAppContext ctx;
    HttpServer server;

    @Before
    public void setUp() {
        ctx = new AndroidAppContext(RuntimeEnvironment.getApplication());
        // Gives the shared TimeProvider a server time, so its getCurrentTime is not 0.
        TimeProvider.DEFAULT_TIME_PROVIDER.setServerTime(System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        // Every test assigns server before tearDown runs.
        server.stop(0);
    }

    void useServer() {
        // The port is read back from the bound address, because the server was created with port
        // 0.
        ctx.getSharedStore().setReportServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/reports");
    }

    // Once the app's save worker lists its file, an upload round sends it to the report server,
    // which stores it, and the app deletes it
    @Test
    public void uploadsFromAppWiring() throws Exception {
        File got = new File(ctx.getStorageDirectory(), "got");
        // ReportServer stores the files it receives in got.
        server = ReportServer.start(0, got);
        useServer();
        ReportSaveWorker<String, ReportQueue<String>> sw = AppReports.createSaveWorker(ctx);
        ReportUploadWorker uw = AppReports.createUploadWorker(ctx, sw);
        sw.start();
        uw.start();
        for (int i = 0; i <= 100; i++) sw.add("e" + i);
        // the save worker lists files only after its startup cleanup, 8 s after start
        for (int i = 0; i < 300 && got.list().length == 0; i++) {
            // Runs an upload round directly on each turn instead of waiting for the worker's
            // schedule.
            uw.uploadMediaReportsRun();
            Thread.sleep(50);
        }
        uw.stop();
        sw.stop();
        File[] stored = got.listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().startsWith("report--"));
        assertEquals(101, Files.readAllLines(stored[0].toPath()).size());
        // No .txt file left in the app's report folder shows the local copy was deleted after
        // upload.
        assertEquals(0, new File(ctx.getStorageDirectory(), "reports/app").list((d, n) -> n.endsWith(".txt")).length);
    }

    // a server answering an error keeps the file for the next round
    @Test
    public void rejectedUploadKeepsFile() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Reads the whole request body before answering, so the client finishes sending.
            x.getRequestBody().readAllBytes();
            // A length of -1 sends the status with no response body.
            x.sendResponseHeaders(500, -1);
            x.close();
        });
        server.start();
        useServer();
        File f = new File(ctx.getStorageDirectory(), "r.txt");
        Files.write(f.toPath(), "x\n".getBytes());
        try {
            // Uploads one file; the handler must throw an IOException whose message names status
            // 500.
            new HttpReportUploadHandler(ctx).upload(Collections.singletonList(f).iterator());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("500"));
        }
        assertTrue(f.exists());
    }
}
