/*
 * Drives the module's cache, MP4 download, HLS download and DLNA casting calls end to end, against
 * a local NanoHTTPD origin that serves a fixed 64 KiB random body, a PNG thumbnail and two kinds
 * of HLS playlist. Each test sends calls by method name with JSON arguments and then waits on the
 * replies, which can keep arriving after the call returns. For that reason the reply and cacheList
 * helpers poll, running the module in 20 ms or 50 ms steps until enough replies or entries appear.
 * Any path containing "slow" stalls after 1000 bytes on a shared latch, so a test can hold a
 * download open, stop it and only then release the latch. A renderer started in the test answers
 * the DLNA search and control actions.
 */
package com.dorrobex.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dorrobex.module.dlna.control.AllShareProxy;
import com.dorrobex.module.tiny.widget.WebImageCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import renderer.StandInRenderer;

/** Issue 11 jobs 14-16: cache and mp4 download, HLS download, DLNA casting, through the module. */
@RunWith(RobolectricTestRunner.class)
public class YJOxPlayerServicesTest {

    /**
     * Payload for every path that is neither a playlist nor a PNG; it is filled from a fixed seed
     * so fetched bytes can be compared with assertArrayEquals.
     */
    private final byte[] data = new byte[64 * 1024];
    /**
     * Holds back slow responses past their first 1000 bytes; a test counts it down to release
     * them, and tearDown counts it down again, which has no effect once the count is already zero.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private NanoHTTPD origin;
    /**
     * Base URL of the origin, built after start from the port actually bound.
     */
    private String host;
    private ModuleCalls m;

    @Before
    public void setUp() throws Exception {
        // Seed 7 makes the 65536 bytes the same on every run.
        new Random(7).nextBytes(data);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed to PNG gives the thumbnail a real image body for the image
        // cache to store.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] thumb = png.toByteArray();
        origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                final String uri = session.getUri();
                // Playlists under /v/ list three segments, so the first finished segment reports
                // 1/3 as 33.33; any other playlist lists 0.ts and slow.ts, so it reports 50.00 and
                // then stalls on its second segment.
                if (uri.endsWith(".m3u8")) {
                    return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", uri.startsWith("/v/")
                            ? "#EXTM3U\n#EXTINF:2,\n0.ts\n#EXTINF:2,\n1.ts\n#EXTINF:2,\n2.ts\n#EXT-X-ENDLIST\n"
                            : "#EXTM3U\n#EXTINF:2,\n0.ts\n#EXTINF:2,\nslow.ts\n#EXT-X-ENDLIST\n");
                }
                // Every other path, including .ts segments and .mp4 files, gets the random payload
                // with its length declared up front.
                byte[] body = uri.endsWith(".png") ? thumb : data;
                // A "slow" path sends 1000 bytes, then waits for the gate.
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", new ByteArrayInputStream(body) {
                    @Override
                    public synchronized int read(byte[] b, int off, int len) {
                        // The check is on the request URI, so slow.mp4 and slow.ts both stall.
                        boolean slow = uri.contains("slow");
                        // Once 1000 bytes have gone out, reads block on the gate for up to 10
                        // seconds; after a release or that timeout, the rest is sent normally.
                        if (slow && pos >= 1000) {
                            try {
                                gate.await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                            }
                        }
                        // Before the 1000-byte mark a slow read is clipped so it never crosses it;
                        // with pos 0 and len 8192 it returns at most 1000 bytes, and the next read
                        // hits the wait.
                        return super.read(b, off, slow && pos < 1000 ? Math.min(len, 1000 - pos) : len);
                    }
                }, body.length);
            }
        };
        // Passing true runs the server as a daemon, so its threads do not keep the JVM alive.
        origin.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        host = "http://127.0.0.1:" + origin.getListeningPort();
        m = new ModuleCalls("{}");
    }

    @After
    public void tearDown() {
        // Releases any read still stalled on the gate before the origin stops; without it a server
        // thread could wait out the full 10 seconds.
        gate.countDown();
        origin.stop();
    }

    @Test
    public void cacheDatasListClearAndMp4Download() throws Exception {
        // The thumbnail and the video are plain 200 responses; the slow URL stalls after 1000
        // bytes.
        String thumb = host + "/t.png", video = host + "/a.mp4", slow = host + "/slow.mp4";
        m.call("addCacheDatas", "{\"data\":[{\"thumb\":\"" + thumb + "\",\"url\":\"" + video + "\"}]}");
        // cacheList(1) waits until the added entry shows up, and the size check shows the whole
        // 65536-byte body was cached.
        JSONObject item = cacheList(1).getJSONObject(0);
        assertEquals(video, item.getString("url"));
        assertEquals(data.length, item.getLong("size"));
        // The thumbnail is stored asynchronously, so this polls up to 100 times in 20 ms steps,
        // about two seconds, until the image cache has a file for it.
        for (int i = 0; i < 100 && new WebImageCache(m.activity).getFile(thumb) == null; i++) {
            ModuleCalls.run(20);
        }
        assertNotNull(new WebImageCache(m.activity).getFile(thumb));
        // The cached item is served back over a local HTTP URL, and its bytes must match the
        // origin's.
        String cacheUrl = m.first("getCacheItem", url(video)).getString("cacheUrl");
        assertTrue(cacheUrl.startsWith("http://127.0.0.1:"));
        assertArrayEquals(data, fetch(cacheUrl));

        // After clearCache, both the list and the cached thumbnail file must be gone.
        assertEquals(0, m.first("clearCache", "{}").getInt("code"));
        cacheList(0);
        assertNull(new WebImageCache(m.activity).getFile(thumb));

        // An empty URL is rejected with code -1.
        assertEquals(-1, m.first("mp4StartDownload", "{\"url\":\"\"}").getInt("code"));
        assertEquals(0, m.first("mp4StartDownload", url(slow)).getInt("code"));
        assertEquals(0, m.first("mp4StartDownload", url(video)).getInt("code"));
        // Only the completed video is listed; the slow download is still stalled after 1000 bytes
        // and does not appear.
        assertEquals(video, cacheList(1).getJSONObject(0).getString("url"));
        // Stopping the slow download and then releasing the gate must not let it finish, so after
        // 500 ms the list still holds just the video.
        assertEquals(0, m.first("mp4StopDownload", url(slow)).getInt("code"));
        gate.countDown();
        ModuleCalls.run(500);
        assertEquals(video, cacheList(1).getJSONObject(0).getString("url"));
        // Removing the video empties the list again.
        assertEquals(0, m.first("mp4RemoveDownload", url(video)).getInt("code"));
        cacheList(0);
    }

    @Test
    public void hlsDownloadServesPlaylistThenStopAndRemove() throws Exception {
        // Stopping with an empty URL fails with code -1.
        assertEquals(-1, m.first("hlsStopDownload", "{\"url\":\"\"}").getInt("code"));
        String v = host + "/v/index.m3u8";
        // With three segments the first reply reports 33.33, and index 3 is the completion with
        // code 1, which carries the local URL.
        List<JSONObject> replies = m.call("hlsStartDownload", url(v));
        JSONObject done = reply(replies, 3);
        assertEquals(0, replies.get(0).getInt("code"));
        assertEquals("33.33", replies.get(0).getString("progress"));
        assertEquals(v, replies.get(0).getString("url"));
        assertEquals(1, done.getInt("code"));
        String localUrl = done.getString("localUrl");
        String playlist = new String(fetch(localUrl), StandardCharsets.UTF_8);
        assertTrue(playlist, playlist.startsWith("#EXTM3U") && playlist.contains("\n2.ts\n"));
        // The local playlist keeps the segment names, so 2.ts resolves against the playlist URL
        // and must return the origin's bytes.
        assertArrayEquals(data, fetch(new URL(new URL(localUrl), "2.ts").toString()));

        String w = host + "/w/index.m3u8";
        // The second segment of this playlist is slow, so after the first segment (50.00) the
        // download stalls; stopping it and releasing the gate must add no further reply, leaving
        // exactly one.
        List<JSONObject> stopped = m.call("hlsStartDownload", url(w));
        assertEquals("50.00", reply(stopped, 0).getString("progress"));
        assertEquals(0, m.first("hlsStopDownload", url(w)).getInt("code"));
        gate.countDown();
        ModuleCalls.run(500);
        assertEquals(1, stopped.size());
        // two started together: the latest caller hears the first one's end and all of the second
        String a = host + "/v/a/index.m3u8", b = host + "/v/b/index.m3u8";
        m.call("hlsStartDownload", url(a));
        List<JSONObject> both = m.call("hlsStartDownload", url(b));
        assertEquals(a, reply(both, 3).getString("url"));
        assertEquals(b, reply(both, 7).getString("url"));
        assertTrue(reply(both, 7).getString("localUrl").startsWith("http://"));
        // a download that fails is reported
        assertEquals(-1, reply(m.call("hlsStartDownload", url(host + "/bad")), 0).getInt("code"));

        // Removing the first playlist makes its local URL answer with a non-200 status, which
        // fetch turns into null.
        assertEquals(0, reply(m.call("hlsRemoveDownload", url(v)), 0).getInt("code"));
        assertNull(fetch(localUrl));
        // the local server stops with the page
        m.module.onClean();
        // After onClean the local server no longer accepts connections, so even the second
        // download's URL fails with an IOException rather than a status.
        assertThrows(IOException.class, () -> fetch(reply(both, 7).getString("localUrl")));
    }

    @Test
    public void dlnaSearchPushAndControlTheRenderer() throws Exception {
        StandInRenderer renderer = StandInRenderer.start("Living Room TV");
        // The search address comes from a system property; the previous value is kept so that
        // finally can restore it, or clear the value this test set.
        String address = System.getProperty("dlna.search.address");
        System.setProperty("dlna.search.address", renderer.getSearchAddress());
        try {
            // Before any push there is nothing to control, so dlnaPause fails with code -1.
            assertEquals(-1, m.first("dlnaPause", "{}").getInt("code"));
            List<JSONObject> search = m.call("startDlnaSearch", "{}");
            // The first search reply lists the renderer by its friendly name, which the push then
            // uses to pick the device.
            String name = reply(search, 0).getJSONArray("devices").getJSONObject(0).getString("name");
            assertEquals("Living Room TV", name);
            String video = host + "/a.mp4";
            List<JSONObject> push = m.call("startDlnaPush", "{\"device\":{\"name\":\"" + name + "\"},\"url\":\"" + video + "\"}");
            // The push call answers 0 at once; its second reply, code 3, arrives once the renderer
            // is playing the URL.
            assertEquals(0, push.get(0).getInt("code"));
            assertEquals(3, reply(push, 1).getInt("code"));
            assertEquals("PLAYING", renderer.getState());
            assertEquals(video, renderer.getUri());
            // Each control answers 0 on its own call and adds an event to the push list: pause 4,
            // play 2, seek 6, stop 5.
            control(push, "dlnaPause", "{}", 4);
            assertEquals("PAUSED_PLAYBACK", renderer.getState());
            control(push, "dlnaPlay", "{}", 2);
            assertEquals("PLAYING", renderer.getState());
            // 65000 ms is 65 s, which the renderer holds as 00:01:05.
            control(push, "dlnaSeekTo", "{\"position\":65000}", 6);
            assertEquals("00:01:05", renderer.getPosition());
            // The plain seekTo call also reaches the renderer during a push: 125000 ms becomes
            // 00:02:05, and push reply index 5, after the two start replies and three control
            // events, carries code 6.
            m.call("seekTo", "{\"position\":125000}");
            assertEquals(6, reply(push, 5).getInt("code"));
            assertEquals("00:02:05", renderer.getPosition());
            control(push, "stopDlnaPush", "{}", 5);
            assertEquals("STOPPED", renderer.getState());
            assertEquals(0, m.first("stopDlnaSearch", "{}").getInt("code"));
            // device changes reach the page no more once it is cleaned up
            m.module.onClean();
            // After onClean, a device-change broadcast sent to this package must add no reply to
            // the search list within 200 ms.
            int seen = search.size();
            m.activity.sendBroadcast(new Intent(AllShareProxy.ACTION_DEVICE_CHANGE).setPackage(m.activity.getPackageName()));
            ModuleCalls.run(200);
            assertEquals(seen, search.size());
        } finally {
            if (address != null) {
                System.setProperty("dlna.search.address", address);
            } else {
                System.clearProperty("dlna.search.address");
            }
            renderer.stop();
        }
    }

    /** Calls a push control, which answers code 0, then reads the push event it brings. */
    private void control(List<JSONObject> push, String method, String args, int code) throws Exception {
        // The event index is the list size before the call, so only the event this control brings
        // is read.
        int n = push.size();
        assertEquals(0, m.first(method, args).getInt("code"));
        JSONObject event = reply(push, n);
        assertEquals(code, event.getInt("code"));
        assertTrue(event.getBoolean("success"));
    }

    /** Lets the module work until the n-th reply (from 0) is in. */
    private static JSONObject reply(List<JSONObject> replies, int n) {
        // Runs the module in 20 ms steps, up to 500 times or about ten seconds, until the wanted
        // index exists; if it never does, the assertion message prints every reply seen.
        for (int i = 0; i < 500 && replies.size() <= n; i++) {
            ModuleCalls.run(20);
        }
        assertTrue("reply " + n + " of " + replies, replies.size() > n);
        return replies.get(n);
    }

    /** getCacheList once it holds count entries. */
    private JSONArray cacheList(int count) throws Exception {
        JSONArray list = null;
        // Asks again until the length matches, up to 200 tries, pausing 50 ms between tries but
        // not before the first; if it never matches, the final assertion prints the list.
        for (int i = 0; i < 200 && (list == null || list.length() != count); i++) {
            if (list != null) {
                ModuleCalls.run(50);
            }
            list = m.first("getCacheList", "{}").getJSONArray("list");
        }
        assertEquals(list.toString(), count, list.length());
        return list;
    }

    private static String url(String url) {
        // The URL is spliced in without escaping, so it must contain no quote or backslash.
        return "{\"url\":\"" + url + "\"}";
    }

    /** The body, or null when the answer is not 200. */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A non-200 status yields null without reading the error stream, while a refused
            // connection still throws IOException, which the onClean check relies on.
            return connection.getResponseCode() == 200 ? connection.getInputStream().readAllBytes() : null;
        } finally {
            connection.disconnect();
        }
    }
}
