/*
 * Exercises the video cache end to end against a local NanoHTTPD origin that serves 64 KiB of
 * seeded random bytes and counts requests per path. Tests drive PreloadManager to fill the cache
 * dir, then read it back in either of two ways. One is ProxyVideoCacheManager's listing, removal
 * and clear calls. The other is fetching through the local proxy URL that getPlayUrl returns. The
 * proxy, the preload manager and its executor live in static or singleton fields, so tearDown
 * stops and nulls them. The release latch is shared between the slow origin response and tearDown.
 */
package com.dorrobex.module.tiny.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class ProxyVideoCacheManagerTest {

    /**
     * The fixed seed 5 in setUp makes the payload identical on every run, so byte comparisons
     * against proxy and disk output are exact.
     */
    private final byte[] data = new byte[64 * 1024];
    /**
     * Per-URI request counters, concurrent because NanoHTTPD serves requests on its own threads;
     * used to show the proxy went to the origin once.
     */
    private final ConcurrentHashMap<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Counted down by the stop test or by tearDown; until then the slow response blocks past byte
     * 1000 for up to 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Context context;
    private NanoHTTPD origin;
    private PreloadManager pm;

    @Before
    public void setUp() throws Exception {
        new Random(5).nextBytes(data);
        context = RuntimeEnvironment.getApplication();
        origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                hits.computeIfAbsent(session.getUri(), k -> new AtomicInteger()).incrementAndGet();
                InputStream body = new ByteArrayInputStream(data);
                if (session.getUri().equals("/slow.mp4")) {
                    // Sends the first 1000 bytes, then waits for the test to release the rest.
                    body = new ByteArrayInputStream(data) {
                        @Override
                        public synchronized int read(byte[] b, int off, int len) {
                            // pos is ByteArrayInputStream's read cursor, and reads are clipped so
                            // none crosses byte 1000: a 4096-byte request at pos 0 returns 1000
                            // bytes, and the next read waits on the latch.
                            if (pos >= 1000) {
                                try {
                                    release.await(10, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                }
                            }
                            return super.read(b, off, pos < 1000 ? Math.min(len, 1000 - pos) : len);
                        }
                    };
                }
                // Every path, known or not, gets the whole payload with a fixed length, so any URL
                // under the origin caches to 65536 bytes.
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", body, data.length);
            }
        };
        // Port 0 in the constructor picks a free port; true starts the server threads as daemons
        // so they cannot keep the JVM alive.
        origin.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        pm = PreloadManager.getInstance(context);
    }

    @After
    public void tearDown() {
        // Released first so a server thread still blocked in the slow stream can return before the
        // origin stops.
        release.countDown();
        origin.stop();
        // The proxy is held in a static field, so it outlives the test unless it is stopped and
        // cleared here.
        if (ProxyVideoCacheManager.sProxy != null) {
            ProxyVideoCacheManager.sProxy.stop();
            ProxyVideoCacheManager.sProxy = null;
        }
        // Interrupts preload tasks still running, and clearing sInstance keeps the next test from
        // reaching this manager through the static field.
        pm.mExecutor.shutdownNow();
        PreloadManager.sInstance = null;
    }

    private String originUrl(String path) {
        return "http://127.0.0.1:" + origin.getListeningPort() + path;
    }

    /**
     * Polls the condition every 20 ms and fails the test once 10 s pass without it holding.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * GETs the URL with an optional Range header and asserts the status; for codes of 400 and up
     * it returns null without reading, as getInputStream throws for them.
     */
    private static byte[] fetch(String url, String range, int expectedCode) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        assertEquals(expectedCode, conn.getResponseCode());
        if (expectedCode >= 400) {
            return null;
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private String[] dirFiles() {
        // list() gives null when the directory does not exist; that maps to an empty array so
        // counts read 0.
        String[] names = ProxyVideoCacheManager.getCacheDir(context).list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void preloadedVideosAreListedAndRemoveCacheAndClearAllDelete() throws Exception {
        String a = originUrl("/a.mp4");
        String b = originUrl("/b.mp4");
        pm.addPreloadTask(a, 0);
        pm.addPreloadTask(b, 1);
        // The test treats an empty mTasks as both preloads having finished.
        waitFor(() -> pm.mTasks.isEmpty());

        JSONArray caches = ProxyVideoCacheManager.getCaches(context);
        assertEquals(2, caches.length());
        for (int i = 0; i < 2; i++) {
            // Each entry must cover the whole 65536-byte payload and point at an existing file.
            assertEquals(data.length, caches.getJSONObject(i).getLong("size"));
            assertTrue(new File(caches.getJSONObject(i).getString("path")).isFile());
        }
        // Only a's entry goes; b's remains, listed under its original origin URL.
        pm.removeCache(context, a);
        caches = ProxyVideoCacheManager.getCaches(context);
        assertEquals(1, caches.length());
        assertEquals(b, caches.getJSONObject(0).getString("url"));

        ProxyVideoCacheManager.clearAllCache(context);
        assertEquals(0, ProxyVideoCacheManager.getCaches(context).length());
        assertEquals(0, dirFiles().length);
    }

    @Test
    public void proxyServesOriginOnceThenDiskWithRanges() throws Exception {
        String url = originUrl("/c.mp4");
        // The proxy URL is the proxy's own port followed by the URL-encoded origin URL as the
        // path.
        String proxyUrl = pm.getPlayUrl(url);
        assertEquals("http://127.0.0.1:" + ProxyVideoCacheManager.sProxy.getListeningPort() + "/"
                + URLEncoder.encode(url, "UTF-8"), proxyUrl);

        assertArrayEquals(data, fetch(proxyUrl, null, 200));
        // The full read cost exactly one origin request.
        assertEquals(1, hits.get("/c.mp4").get());
        assertEquals(url, ProxyVideoCacheManager.getCaches(context).getJSONObject(0).getString("url"));

        // With the origin stopped, the full read and the range reads below can only be answered
        // from the cached file.
        origin.stop();
        assertArrayEquals(data, fetch(proxyUrl, null, 200));
        // bytes=100-199 is inclusive, so the 206 body is the 100 bytes at offsets 100 to 199.
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), fetch(proxyUrl, "bytes=100-199", 206));
        // A start of 65536 is one past the last byte, so the proxy must answer 416.
        fetch(proxyUrl, "bytes=" + data.length + "-", 416);
    }

    @Test
    public void stoppedOrUnreachableTasksLeaveNoEntry() throws Exception {
        String slow = originUrl("/slow.mp4");
        pm.addPreloadTask(slow, 0);
        // Waits until the slow download has created a file in the cache dir while the origin holds
        // back all but the first 1000 bytes.
        waitFor(() -> dirFiles().length > 0);
        // The task is stopped before the latch lets the rest of the body flow, so the download
        // cannot complete first.
        pm.removePreloadTask(slow);
        release.countDown();
        // The task deletes its temp file once it sees the stop.
        waitFor(() -> dirFiles().length == 0);
        assertFalse(ProxyVideoCacheManager.getCacheFile(context, slow).exists());

        // Binds an ephemeral loopback port and closes it, leaving a URL whose port has no
        // listener.
        ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String dead = "http://127.0.0.1:" + free.getLocalPort() + "/x.mp4";
        free.close();
        pm.addPreloadTask(dead, 1);
        waitFor(() -> pm.mTasks.isEmpty());
        // With no cached copy and no reachable origin, the proxy answers 503.
        fetch(pm.getPlayUrl(dead), null, 503);
        assertEquals(0, ProxyVideoCacheManager.getCaches(context).length());
        assertEquals(0, dirFiles().length);
    }
}
