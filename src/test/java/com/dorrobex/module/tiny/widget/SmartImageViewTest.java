/*
 * Checks that a picture fetched by URL reaches a SmartImageView, is then served from WebImageCache
 * without a second request, and is fetched again once the cache is cleared. It also checks that a
 * failed fetch reports null and leaves no cache file, and that a bitmap set on the view while a
 * fetch is still running is kept. A local NanoHTTPD server serves one small PNG and counts
 * requests, so the tests can tell network fetches from cache hits. setUp clears the cache and
 * starts the server before each test, and tearDown stops it.
 */
package com.dorrobex.module.tiny.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

@RunWith(RobolectricTestRunner.class)
public class SmartImageViewTest {
    /**
     * Counts every request the server receives, including 404s, and is the tests' measure of how
     * many loads missed the cache.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Context context;
    private NanoHTTPD server;
    private byte[] png;
    /**
     * Holds the /slow.png response until a test counts it down, or for at most 5 s, so a load can
     * be kept in flight.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears the cache first so that a file left by an earlier test cannot turn the first load
        // into a cache hit.
        new WebImageCache(context).clear();
        // A 6×4 solid bitmap, so the width assert of 6 shows that the decoded picture is this one.
        Bitmap source = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(0xFF00FF00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // Port 0 lets the system pick a free port, and url() reads it back through
        // getListeningPort.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                requests.incrementAndGet();
                // Only /slow.png and /a.png get the PNG; any other path, such as /missing.png,
                // gets a 404.
                if (session.getUri().equals("/slow.png")) {
                    try {
                        gate.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                } else if (!session.getUri().equals("/a.png")) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no");
                }
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
            }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getListeningPort() + path;
    }

    /** Runs main-thread work until the view shows a bitmap (the load runs on a pool thread). */
    private Bitmap awaitBitmap(SmartImageView view) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, before giving up with null.
        for (int i = 0; i < 500; i++) {
            // Runs the tasks posted to the main looper, which is where a finished load reaches the
            // view.
            shadowOf(Looper.getMainLooper()).idle();
            if (view.getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) view.getDrawable()).getBitmap();
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void urlPictureReachesViewThenComesFromCacheUntilCleared() throws Exception {
        SmartImageView first = new SmartImageView(context);
        first.setImageUrl(url("/a.png"));
        Bitmap shown = awaitBitmap(first);
        assertNotNull(shown);
        assertEquals(6, shown.getWidth());
        assertEquals(1, requests.get());
        assertNotNull(new WebImageCache(context).getFile(url("/a.png")));

        SmartImageView second = new SmartImageView(context);
        second.setImageUrl(url("/a.png"));
        assertNotNull(awaitBitmap(second));
        // The count stays at 1, so the second view got the picture from the cache without a
        // request.
        assertEquals(1, requests.get());

        new WebImageCache(context).clear();
        assertNull(new WebImageCache(context).get(url("/a.png")));
        assertNull(new WebImageCache(context).getFile(url("/a.png")));
        SmartImageView third = new SmartImageView(context);
        third.setImageUrl(url("/a.png"));
        assertNotNull(awaitBitmap(third));
        // After clear, the same URL needs a second request.
        assertEquals(2, requests.get());
    }

    @Test
    public void failedLoadReportsNullAndCachesNothing() throws Exception {
        // Starts as a 1×1 bitmap rather than null, so the wait loop can tell when onComplete has
        // delivered null.
        final Bitmap[] result = {Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)};
        SmartImageTask task = new SmartImageTask(context, new WebImage(url("/missing.png")));
        task.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
            @Override
            public void onComplete(Bitmap bitmap) {
                result[0] = bitmap;
            }
        });
        task.executeOn(Executors.newSingleThreadExecutor());
        // Keeps looping while no result has come, for up to about 5 s.
        for (int i = 0; i < 500 && result[0] != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(result[0]);
        assertEquals(1, requests.get());
        assertNull(new WebImageCache(context).getFile(url("/missing.png")));
    }

    @Test
    public void localBitmapSetDuringLoadIsNotReplaced() throws Exception {
        SmartImageView view = new SmartImageView(context);
        Bitmap local = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        view.setImageUrl(url("/slow.png"));
        // Waits until the server has seen the request, so the fetch is blocked at the gate when
        // the local bitmap is set.
        for (int i = 0; i < 500 && requests.get() == 0; i++) {
            Thread.sleep(10);
        }
        view.setBackBitmap(local);
        gate.countDown();
        // A cache file appearing marks the download as finished.
        for (int i = 0; i < 500 && new WebImageCache(context).getFile(url("/slow.png")) == null; i++) {
            Thread.sleep(10);
        }
        // The extra 50 ms and the idle let any completion posted to the main looper run before the
        // check.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(local, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
