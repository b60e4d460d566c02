/*
 * Tests M3U8Downloader against a local NanoHTTPD origin that serves byte arrays from the files
 * map, logs each requested path and holds any path containing "slow" until the gate opens. variant
 * builds a media playlist and its segments in that map. assertSaved starts a download and waits
 * for the listener output collected in events and progress. It then compares the saved playlist,
 * key and segments with the origin bytes, both on disk and as served back by an EncryptM3U8Server.
 * The downloader is a singleton whose save dir points at a per-test TemporaryFolder, and its
 * listener is set again in each setUp.
 */
package com.dorrobex.module.tiny.cache.m3u8;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrobex.module.tiny.cache.m3u8.bean.M3U8Task;
import com.dorrobex.module.tiny.cache.m3u8.server.EncryptM3U8Server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class M3U8DownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Origin content by request path; a path left out gets 404, which is how a failing segment is
     * simulated.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Written from server threads and read by the test thread, hence the copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Listener output in arrival order: item<cur>/<total>, success or error.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Float> progress = new ArrayList<>();
    private NanoHTTPD origin;
    private String host;

    @Before
    public void setUp() throws Exception {
        // Saves under the test's own temporary folder, so each test starts with an empty save dir.
        M3U8DownloaderConfig.build(RuntimeEnvironment.getApplication()).setSaveDir(tmp.getRoot().getPath());
        origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession s) {
                requests.add(s.getUri());
                try {
                    // Only slow paths wait, and the 10 s cap keeps an unopened gate from holding a
                    // server thread forever.
                    if (s.getUri().contains("slow")) {
                        gate.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                }
                byte[] b = files.get(s.getUri());
                return b == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
                        : newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                        new ByteArrayInputStream(b), b.length);
            }
        };
        origin.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        host = "http://127.0.0.1:" + origin.getListeningPort();
        M3U8Downloader.getInstance().setOnM3U8DownloadListener(new OnM3U8DownloadListener() {
            @Override
            public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {
                // Recorded as, for example, item2/3 for the second of three segments.
                events.add("item" + curTs + "/" + totalTs);
            }

            @Override
            public void onDownloadProgress(M3U8Task task) {
                progress.add(task.getProgress());
            }

            @Override
            public void onDownloadSuccess(M3U8Task task) {
                events.add("success");
            }

            @Override
            public void onDownloadError(M3U8Task task, Throwable errorMsg) {
                events.add("error");
            }
        });
    }

    @After
    public void tearDown() {
        gate.countDown();
        origin.stop();
    }

    /** Serves /v/index.m3u8 naming the segments by relative, absolute-path and full URLs. */
    private void variant(String key, String... segs) {
        StringBuilder pl = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
        // With a key, the key bytes are served next to the playlist, and an EXT-X-KEY line naming
        // it relatively comes before every segment.
        if (key != null) {
            files.put("/v/" + key, "0123456789abcdef".getBytes(UTF_8));
            pl.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(key).append("\",IV=0x1\n");
        }
        // Segment i is referenced by refs[i % 3]: s0.ts as plain relative, /v/s1.ts from the root,
        // and host/v/s2.ts as a full URL, so one playlist covers all three forms.
        String[] refs = {"", "/v/", host + "/v/"};
        for (int i = 0; i < segs.length; i++) {
            // Each body names its index and file, so a segment saved under the wrong name fails
            // the byte comparison.
            files.put("/v/" + segs[i], ("segment " + i + " " + segs[i]).getBytes(UTF_8));
            pl.append("#EXTINF:2,\n").append(refs[i % 3]).append(segs[i]).append('\n');
        }
        // ENDLIST marks the playlist as complete rather than live.
        files.put("/v/index.m3u8", pl.append("#EXT-X-ENDLIST\n").toString().getBytes(UTF_8));
    }

    /**
     * Polls for up to 10 s; idling the main looper on each pass lets anything queued there run
     * while the test waits.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Downloads url, then checks events, saved files and the local server against the origin. */
    private void assertSaved(String url, String... originPaths) throws Exception {
        M3U8Downloader.getInstance().download(url);
        await(() -> events.contains("success"));
        // Order is exact: one item event per segment counting from 1, then success.
        assertEquals(Arrays.asList("item1/3", "item2/3", "item3/3", "success"), events);
        // Progress may repeat a value but must never go down, and the last report is exactly 1.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(1f, progress.get(progress.size() - 1), 0f);

        File playlist = new File(M3U8Downloader.getInstance().getM3U8Path(url));
        List<String> names = new ArrayList<>();
        // Group 1 takes the quoted URI of a key line, group 2 any line not starting with #; for
        // the keyed playlist that yields the key name and then three segment names, matching four
        // origin paths.
        Matcher m = Pattern.compile("URI=\"([^\"]*)\"|^([^#].*)$", Pattern.MULTILINE)
                .matcher(new String(Files.readAllBytes(playlist.toPath()), UTF_8));
        while (m.find()) {
            names.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        // One name per expected origin path, so the rewritten playlist neither adds nor loses a
        // reference.
        assertEquals(originPaths.length, names.size());

        // execute starts the local server; createLocalHttpUrl maps the saved playlist to a
        // loopback URL whose body must equal the file.
        EncryptM3U8Server server = new EncryptM3U8Server();
        server.execute();
        try {
            String localUrl = server.createLocalHttpUrl(playlist.getPath());
            assertTrue(localUrl.startsWith("http://127.0.0.1:"));
            assertArrayEquals(Files.readAllBytes(playlist.toPath()), get(localUrl));
            for (int i = 0; i < names.size(); i++) {
                byte[] expected = files.get(originPaths[i]);
                assertArrayEquals(expected, Files.readAllBytes(new File(playlist.getParentFile(), names.get(i)).toPath()));
                // Each name is resolved against the local playlist URL, the way a player resolves
                // a relative reference.
                assertArrayEquals(expected, get(new URL(new URL(localUrl), names.get(i)).toString()));
            }
        } finally {
            // Stopped even when an assertion fails, so its port is freed.
            server.stop();
        }
    }

    @Test
    public void savesPlaylistWithKeyAndServesItLocally() throws Exception {
        variant("k.bin", "s0.ts", "s1.ts", "s2.ts");
        // The key path comes first, as its URI line precedes the segments.
        assertSaved(host + "/v/index.m3u8", "/v/k.bin", "/v/s0.ts", "/v/s1.ts", "/v/s2.ts");
    }

    @Test
    public void masterPlaylistLeadsToFirstVariant() throws Exception {
        variant(null, "a.ts", "b.ts", "c.ts");
        // The master lists v/index.m3u8 first; w/index.m3u8 is never put in files, so taking it
        // would end in 404 and no success.
        files.put("/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nv/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000\nw/index.m3u8\n").getBytes(UTF_8));
        assertSaved(host + "/master.m3u8", "/v/a.ts", "/v/b.ts", "/v/c.ts");
    }

    @Test
    public void missingSegmentReportsError() throws Exception {
        // Two segments with the second removed: one item event fires, then the 404 makes the
        // download fail.
        variant(null, "s0.ts", "s1.ts");
        files.remove("/v/s1.ts");
        String url = host + "/v/index.m3u8";
        M3U8Downloader.getInstance().download(url);
        await(() -> events.contains("error"));
        assertEquals(Arrays.asList("item1/2", "error"), events);
        // No playlist is left behind for a failed download.
        assertFalse(new File(M3U8Downloader.getInstance().getM3U8Path(url)).exists());
    }

    @Test
    public void cancelStopsAndCancelAndDeleteRemovesFolder() throws Exception {
        // The second segment's path holds its request until the gate opens, so the download is
        // parked inside it when cancel is called.
        variant(null, "s0.ts", "slow.ts", "s2.ts");
        String url = host + "/v/index.m3u8";
        M3U8Downloader.getInstance().download(url);
        await(() -> events.contains("item1/3"));
        M3U8Downloader.getInstance().cancel(url);
        List<String> deleted = new ArrayList<>();
        // Called right after cancel while the slow request is still waiting.
        M3U8Downloader.getInstance().cancelAndDelete(url, recorder(deleted));
        // Opening the gate lets the pending request return so the cancelled download can unwind.
        gate.countDown();
        await(() -> deleted.size() == 2);
        assertEquals(Arrays.asList("start", "success"), deleted);
        assertFalse(new File(M3U8Downloader.getInstance().getM3U8Path(url)).getParentFile().exists());
        // The third segment was never requested, and nothing followed the first item event.
        assertFalse(requests.contains("/v/s2.ts"));
        assertEquals(Arrays.asList("item1/3"), events);

        List<String> unknown = new ArrayList<>();
        // A URL that was never downloaded still gets onStart, then onFail.
        M3U8Downloader.getInstance().cancelAndDelete(host + "/none.m3u8", recorder(unknown));
        await(() -> unknown.size() == 2);
        assertEquals(Arrays.asList("start", "fail"), unknown);
    }

    /**
     * Maps each delete callback to a word appended to out in call order.
     */
    private static OnDeleteTaskListener recorder(final List<String> out) {
        return new OnDeleteTaskListener() {
            @Override
            public void onStart() {
                out.add("start");
            }

            @Override
            public void onSuccess() {
                out.add("success");
            }

            @Override
            public void onFail() {
                out.add("fail");
            }

            @Override
            public void onError(Throwable errorMsg) {
                out.add("error");
            }
        };
    }
}
