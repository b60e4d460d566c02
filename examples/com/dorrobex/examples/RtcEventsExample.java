/*
 * Drives an EventListener by hand under Robolectric. run gives the listener one printing context
 * per script callback, then calls its engine-event methods in turn with fixed values, printing
 * each event first so every reply line appears under the event that caused it. printer builds
 * those contexts and reads webView, so run must assign it first.
 */
package com.dorrobex.examples;

import android.app.Activity;

import com.example.agoralive.EventListener;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.agora.rtc.IRtcEngineEventHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The EventListener example: plays the real-time engine's part and no more. It sets a few script
 * callbacks, raises engine events on the listener as the engine would, and prints every reply that
 * arrives as {@code <callback> success {...}} or {@code <callback> error {...} {...}}.
 * Run it with {@code mvn -q test -Dtest=RtcEventsExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcEventsExample {

    /**
     * Shared by run and printer; printer passes it to each context it builds.
     */
    private UZWebView webView;

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Assigned before any printer call, which reads it.
        webView = new UZWebView(activity, null);
        EventListener listener = new EventListener();
        listener.setJoinCallBack(printer("join"));
        listener.setUserJoinedCallBack(printer("userJoined"));
        listener.setAudioVolumeCallBack(printer("audioVolume"));
        listener.setRtcStatsCallBack(printer("rtcStats"));
        listener.setStreamMessageCallBack(printer("streamMessage"));
        // Each setter gets its own context, so a reply line names the callback it went to.
        listener.setErrCallBack(printer("error"));

        System.out.println("engine: onJoinChannelSuccess(\"room1\", 1001, 120)");
        listener.onJoinChannelSuccess("room1", 1001, 120);
        System.out.println("engine: onUserJoined(2002, 340)");
        listener.onUserJoined(2002, 340);

        // Volume entries are plain objects filled field by field; the uids and volumes match the
        // line printed before the call.
        IRtcEngineEventHandler.AudioVolumeInfo me = new IRtcEngineEventHandler.AudioVolumeInfo();
        me.uid = 0;
        me.volume = 120;
        IRtcEngineEventHandler.AudioVolumeInfo other = new IRtcEngineEventHandler.AudioVolumeInfo();
        other.uid = 2002;
        other.volume = 85;
        System.out.println("engine: onAudioVolumeIndication([0: 120, 2002: 85], 160)");
        listener.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[] {me, other}, 160);

        // Only these RtcStats fields are set; the rest keep their defaults.
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = 12;
        stats.txBytes = 48000;
        stats.rxBytes = 51000;
        stats.txKBitRate = 32;
        stats.rxKBitRate = 34;
        stats.cpuTotalUsage = 0.25;
        stats.cpuAppUsage = 0.08;
        stats.users = 2;
        System.out.println("engine: onRtcStats(...)");
        listener.onRtcStats(stats);

        System.out.println("engine: onStreamMessage(2002, 1, \"hello\")");
        listener.onStreamMessage(2002, 1, "hello".getBytes(StandardCharsets.UTF_8));
        System.out.println("engine: onError(17)");
        listener.onError(17);
        // Called with no user-offline callback set on the listener.
        System.out.println("engine: onUserOffline(2002, 0)   (no callback set: dropped)");
        listener.onUserOffline(2002, 0);
    }

    /**
     * Arguments are null, since these contexts carry only a callback; replies are indented to sit
     * under the engine line before them.
     */
    private UZModuleContext printer(final String name) {
        return new UZModuleContext(webView, null, new UZModuleContext.Callback() {
            @Override
            public void onReply(JSONObject ret, JSONObject err) {
                System.out.println("  " + name + (err == null ? " success " + ret : " error " + ret + " " + err));
            }
        });
    }
}
