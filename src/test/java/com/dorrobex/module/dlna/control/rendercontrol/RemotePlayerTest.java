/*
 * Checks RemotePlayer actions against a renderer started in the test, using one device found by a
 * real search. setUp searches for up to about five seconds, stops the search and takes the first
 * device found. It then registers a callback that turns each completed pause, play, replay, seek
 * or stop into a string such as "pause true". next waits for the following string while running
 * the main looper, so each test calls an action and then compares what the player reported with
 * the renderer's state.
 */
package com.dorrobex.module.dlna.control.rendercontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrobex.module.dlna.control.AllShareProxy;
import com.dorrobex.module.upnp.upnp.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import renderer.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {

    private final List<String> reports = new ArrayList<>();
    private StandInRenderer renderer;
    private Device device;
    private RemotePlayer player;

    @Before
    public void setUp() throws Exception {
        renderer = StandInRenderer.start("Bedroom TV");
        System.setProperty(AllShareProxy.SEARCH_ADDRESS, renderer.getSearchAddress());
        AllShareProxy proxy = AllShareProxy.getInstance(RuntimeEnvironment.getApplication());
        proxy.startSearch();
        // Polls up to 500 times at 10 ms; if nothing is found, get(0) below throws and setUp
        // fails.
        for (int i = 0; i < 500 && proxy.getmDeviceOperator().getDMRDeviceList().isEmpty(); i++) {
            Thread.sleep(10);
        }
        proxy.exitSearch();
        device = proxy.getmDeviceOperator().getDMRDeviceList().get(0);
        player = new RemotePlayer();
        player.registerCallback(new IRemotePlayback.Callback() {
            // Progress, duration and transport results are not recorded, so next never returns
            // them.
            public void onGetProgressComplete(boolean success, int currentDuration) { }
            public void onGetDurationComplete(boolean success, int totalDuration) { }
            public void onGetTransportComplete(boolean success, int state) { }
            public void onSeekComplete(boolean success) { reports.add("seek " + success); }
            public void onStopComplete(boolean success) { reports.add("stop " + success); }
            public void onPauseComplete(boolean success) { reports.add("pause " + success); }
            public void onPlayComplete(boolean success) { reports.add("play " + success); }
            public void onRePlayComplete(boolean success) { reports.add("replay " + success); }
        });
    }

    @After
    public void tearDown() {
        renderer.stop();
    }

    /** Waits for the next report, on the main thread as the player delivers it. */
    private String next() throws InterruptedException {
        // The report at the old size is returned, not the newest, so reports are read in order
        // even when several arrive; "none" is returned after about five seconds without one.
        int count = reports.size();
        for (int i = 0; i < 500 && reports.size() == count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reports.size() > count ? reports.get(count) : "none";
    }

    @Test
    public void playWithUrlLeavesRendererPlayingIt() throws Exception {
        // The URL holds &, < and >, which are special in XML; the renderer must still report
        // exactly the same string.
        player.play(device, "http://127.0.0.1:8080/v.mp4?a=1&b=<2>");
        assertEquals("play true", next());
        assertEquals("PLAYING", renderer.getState());
        assertEquals("http://127.0.0.1:8080/v.mp4?a=1&b=<2>", renderer.getUri());
    }

    @Test
    public void pausePlaySeekStopChangeRendererState() throws Exception {
        player.play(device, "http://127.0.0.1:8080/v.mp4");
        // The play report is consumed here so that the next call reads the pause report.
        next();
        player.pause(device);
        assertEquals("pause true", next());
        assertEquals("PAUSED_PLAYBACK", renderer.getState());
        // A play without a URL after a pause is reported through onRePlayComplete.
        player.play(device);
        assertEquals("replay true", next());
        assertEquals("PLAYING", renderer.getState());
        // 3723500 ms is 3723.5 s, that is 1 h 2 min 3.5 s, and the renderer holds 01:02:03,
        // dropping the half second.
        player.seekTo(device, 3723500);
        assertEquals("seek true", next());
        assertEquals("01:02:03", renderer.getPosition());
        player.stop(device);
        assertEquals("stop true", next());
        assertEquals("STOPPED", renderer.getState());
    }

    @Test
    public void actionOnGoneRendererReportsFalse() throws Exception {
        // The renderer is stopped first, so the pause cannot reach it and the callback reports
        // false.
        renderer.stop();
        player.pause(device);
        assertEquals("pause false", next());
    }
}
