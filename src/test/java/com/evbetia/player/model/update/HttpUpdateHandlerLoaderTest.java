/*
 * Tests HttpUpdateHandlerLoader downloading a URL into the content cache under the name f, against
 * a local HttpServer whose serve method answers by path. /ok sends a body with Last-Modified, or
 * 304 once If-Modified-Since is sent. /short declares more bytes than it sends, /slow marks the
 * handler terminated while answering, and other paths get 404 or 503. Tests check the cached file
 * and its .part and .sig companions, the stored timestamp, progress on the shared
 * UpdateHandlerBase, and the header and URL the loader used.
 */
package com.evbetia.player.model.update;

import static org.junit.Assert.*;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUpdateHandlerLoaderTest {
    final UpdateHandlerBase<Object> h = new UpdateHandlerBase<>();
    IContentCacheManager cm;
    HttpServer server;
    /**
     * Written on the server thread and read on the test thread, hence volatile.
     */
    volatile String ims, url;
    volatile int hits;

    @Before
    public void setUp() throws IOException {
        cm = new AndroidAppContext(RuntimeEnvironment.getApplication()).getCacheManager();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void serve(HttpExchange x) throws IOException {
        hits++;
        ims = x.getRequestHeaders().getFirst("If-Modified-Since");
        String p = x.getRequestURI().getPath();
        OutputStream o = x.getResponseBody();
        // Any If-Modified-Since value counts as a match; the date is not compared.
        if (p.equals("/ok") && ims != null) {
            x.sendResponseHeaders(304, -1);
        } else if (p.equals("/ok")) {
            x.getResponseHeaders().add("Last-Modified", "Wed, 21 Oct 2015 07:28:00 GMT");
            // 11 is the length of "hello world".
            x.sendResponseHeaders(200, 11);
            o.write("hello world".getBytes());
        } else if (p.equals("/short")) {
            // Declares 100 bytes but sends 10, so the client sees the body end early.
            x.sendResponseHeaders(200, 100);
            o.write(new byte[10]);
        } else if (p.equals("/slow")) {
            // Length 0 sends a chunked body; the handler is marked terminated before any bytes go
            // out.
            x.sendResponseHeaders(200, 0);
            h.setTerminated(true);
            o.write(new byte[100]);
        } else {
            // /gone gets 404 and any other path, such as /busy, gets 503, both without a body.
            x.sendResponseHeaders(p.equals("/gone") ? 404 : 503, -1);
        }
        x.close();
    }

    File load(String path) throws Exception {
        // Loads into cache name f through a connection handler that records the requested URL.
        new HttpUpdateHandlerLoader().loadData(h, "http://127.0.0.1:" + server.getAddress().getPort() + path, "f",
                new IHttpConnHandler() {
                    public void initConnection(HttpURLConnection c) { url = c.getURL().toString(); }
                    public void onResponse(HttpURLConnection c) {}
                }, null);
        return cm.getCachedFile("f");
    }

    void assertNothingCached() {
        assertFalse(cm.getCachedFile("f").exists());
        // Neither the final file nor its .part remains, and the handler reports failure.
        assertFalse(cm.getCachedFile("f.part").exists());
        assertTrue(h.isDownloadFailed());
    }

    @Test
    public void downloadLandsInCache() throws Exception {
        List<Long> progress = new ArrayList<>();
        h.setProgressListener(progress::add);
        File f = load("/ok");
        assertEquals("hello world", new String(Files.readAllBytes(f.toPath())));
        assertFalse(cm.getCachedFile("f.part").exists());
        // The Last-Modified header converted to epoch milliseconds.
        assertEquals(1445412480000L, cm.getModifiedTimestamp("f"));
        assertTrue(cm.getCachedFile("f.sig").exists());
        assertEquals(11, h.getLoadSize());
        // Progress is reported once, with the full 11 bytes.
        assertEquals(Collections.singletonList(11L), progress);
    }

    @Test
    public void notModifiedKeepsFileAndForcedReloadFetchesWhole() throws Exception {
        load("/ok");
        // Resets progress so the next load's value can be checked.
        h.setLoadProgress(0);
        File f = load("/ok");
        // The second request sends back the stored Last-Modified, gets 304, keeps the 11-byte
        // file, sets progress to its full size and does not fail.
        assertEquals("Wed, 21 Oct 2015 07:28:00 GMT", ims);
        assertEquals(11, f.length());
        assertEquals(11, h.getLoadProgress());
        assertFalse(h.isDownloadFailed());
        // A non-null value here makes the later null prove the header was left off.
        ims = "unset";
        // The #__nvForceRedirectRefresh fragment forces a full fetch without If-Modified-Since and
        // is removed from the requested URL.
        assertEquals(11, load("/ok#__nvForceRedirectRefresh").length());
        assertNull(ims);
        assertFalse(url.contains("#"));
    }

    @Test
    public void httpErrorsCacheNothing() {
        assertTrue(assertThrows(IOException.class, () -> load("/gone")).getMessage().contains("404"));
        assertNothingCached();
        assertTrue(assertThrows(IOException.class, () -> load("/busy")).getMessage().contains("503"));
        // The two loads make 7 requests between them, so failed requests are retried.
        assertEquals(7, hits);
        assertNothingCached();
    }

    @Test
    public void abortedDownloadsLeaveNoPart() {
        assertThrows(IOException.class, () -> load("/short"));
        assertNothingCached();
        // The terminated flag, set while the body is being sent, surfaces as InterruptedException.
        assertThrows(InterruptedException.class, () -> load("/slow"));
        assertNothingCached();
    }
}
