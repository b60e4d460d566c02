/*
 * Checks how EventListener turns engine events into replies to script callbacks. Each event with a
 * callback set sends one reply built from the event's arguments, events without one send nothing,
 * and passing null to a setter turns that event off. Replies are recorded as {ret, err} pairs, so
 * the tests can check both the result object and the error object. Some callbacks answer once and
 * are then dropped, while others answer every event.
 */
package com.example.agoralive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.agora.rtc.IRtcEngineEventHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventListenerTest {

    private final EventListener listener = new EventListener();
    /** Each reply as {ret, err}. */
    private final List<JSONObject[]> replies = new ArrayList<>();

    /**
     * Builds a fresh callback whose replies all go into the shared list; a new one is made for
     * each setter call.
     */
    private UZModuleContext callback() {
        return new UZModuleContext(null, null, (ret, err) -> replies.add(new JSONObject[] {ret, err}));
    }

    @Test
    public void joinEventReachesTheScript() throws Exception {
        listener.setJoinCallBack(callback());
        listener.onJoinChannelSuccess("room1", 1001, 120);
        assertEquals(1, replies.size());
        JSONObject ret = replies.get(0)[0];
        assertNull(replies.get(0)[1]);
        assertEquals(true, ret.getBoolean("status"));
        assertEquals("room1", ret.getString("channel"));
        assertEquals(1001, ret.getInt("uid"));
        assertEquals(120, ret.getInt("elapsed"));
    }

    @Test
    public void videoMuteAndEnableReachTheScript() throws Exception {
        listener.setUserMuteVideoCallBack(callback());
        listener.setUserEnableVideoCallBack(callback());
        listener.onUserMuteVideo(2, true);
        listener.onUserEnableVideo(3, false);
        assertEquals(2, replies.size());
        assertEquals(2, replies.get(0)[0].getInt("uid"));
        assertEquals(true, replies.get(0)[0].getBoolean("muted"));
        assertEquals(3, replies.get(1)[0].getInt("uid"));
        assertEquals(false, replies.get(1)[0].getBoolean("enabled"));
    }

    @Test
    public void eventsWithoutCallbackAreDropped() {
        // Only the user-joined callback is set, so none of the events below may reply, even those
        // given null arguments.
        listener.setUserJoinedCallBack(callback());
        listener.onError(17);
        listener.onLeaveChannel(null);
        listener.onRtcStats(null);
        listener.onStreamMessage(2, 1, null);
        listener.onUserMuteVideo(2, true);
        listener.onFirstRemoteVideoDecoded(2, 640, 360, 50);
        listener.onConnectionLost();
        assertEquals(0, replies.size());
    }

    @Test
    public void setterGivenNullTurnsTheEventOff() {
        listener.setUserOfflineCallBack(callback());
        listener.setUserOfflineCallBack(null);
        listener.onUserOffline(2, 0);
        assertEquals(0, replies.size());
    }

    @Test
    public void nonZeroJoinCodeGoesToError() throws Exception {
        listener.setJoinCallBack(callback());
        // A non-zero code of 3 still gives status true, but with no channel and the code in err; a
        // code of -2 gives status false. The callback is set again before the second call because
        // join answers only once.
        listener.joinCallBack(3, "room1", 1001, 0);
        listener.setJoinCallBack(callback());
        listener.joinCallBack(-2, "room1", 1001, 0);
        assertEquals(2, replies.size());
        assertEquals(true, replies.get(0)[0].getBoolean("status"));
        assertFalse(replies.get(0)[0].has("channel"));
        assertEquals(3, replies.get(0)[1].getInt("code"));
        assertEquals(false, replies.get(1)[0].getBoolean("status"));
        assertEquals(-2, replies.get(1)[1].getInt("code"));
    }

    @Test
    public void nullSpeakersGiveAnEmptyList() throws Exception {
        listener.setAudioVolumeCallBack(callback());
        // A null speaker array gives an empty speakers list rather than a failure, and totalVolume
        // is still passed on.
        listener.onAudioVolumeIndication(null, 40);
        JSONObject ret = replies.get(0)[0];
        assertEquals(0, ret.getJSONArray("speakers").length());
        assertEquals(40, ret.getInt("totalVolume"));
    }

    @Test
    public void deleteFlagsKeepOrEndTheCallback() {
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        listener.setRtcStatsCallBack(callback());
        // Two stats events give one reply, so the stats callback ends after its first answer; join
        // does the same, which brings the count to 2.
        listener.onRtcStats(stats);
        listener.onRtcStats(stats);
        assertEquals(1, replies.size());
        listener.setJoinCallBack(callback());
        listener.onJoinChannelSuccess("room1", 1, 0);
        listener.onJoinChannelSuccess("room1", 1, 0);
        assertEquals(2, replies.size());

        // The warning, error, user-joined and volume callbacks each answer both of their two
        // events, so 2 + 4 × 2 = 10 replies.
        listener.setWarningCallBack(callback());
        listener.onWarning(104);
        listener.onWarning(104);
        listener.setErrCallBack(callback());
        listener.onError(17);
        listener.onError(17);
        listener.setUserJoinedCallBack(callback());
        listener.onUserJoined(2, 0);
        listener.onUserJoined(3, 0);
        listener.setAudioVolumeCallBack(callback());
        listener.onAudioVolumeIndication(null, 0);
        listener.onAudioVolumeIndication(null, 0);
        assertEquals(10, replies.size());
    }
}
