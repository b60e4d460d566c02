/*
 * Robolectric tests that drive AudioRecordPlusModule through its jsmethod_ entry points. The
 * microphone given to ModuleHost produces a 440 Hz tone at amplitude 0.5, and every event from
 * addEventListener is collected in events. call invokes a method by reflection and returns its
 * single reply, and event finds the first event of a given type. The tests cover recording to mp3,
 * the state errors of pause, resume and stop, capping of reported decibels, cleanup on onClean,
 * and the voice line view.
 */
package com.dorrobex.audio.zhaofei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dorrobex.examples.ModuleHost;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordPlusModuleTest {
    private Activity activity;
    private UZWebView webView;
    private AudioRecordPlusModule module;
    /**
     * Every event the module emits, in order. Some tests clear it so that they inspect only later
     * events.
     */
    private final List<JSONObject> events = new ArrayList<JSONObject>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity, activity.getFilesDir());
        module = new AudioRecordPlusModule(webView);
        ModuleHost.setMedia(activity, null);
        ModuleHost.setMicrophone(new JSONObject("{\"frequency\":440,\"amplitude\":0.5}"));
        // Registered before each test, so events are collected from the very first call.
        module.jsmethod_addEventListener(new UZModuleContext(webView, null, (ret, err) -> events.add(ret)));
    }

    @After
    public void tearDown() throws Exception {
        // Stops anything still running; runFor then gives the module time to finish before the
        // next test.
        module.onClean();
        ModuleHost.runFor(200);
    }

    /** Calls a jsmethod and gives its one reply: ret, and err under "err" for an error. */
    private JSONObject call(String method, String args) throws Exception {
        // An array, so the lambda can write to it. The result stays null if the module never calls
        // back.
        final JSONObject[] reply = new JSONObject[1];
        UZModuleContext context = new UZModuleContext(webView, new JSONObject(args), (ret, err) -> {
            reply[0] = ret;
            try {
                // putOpt skips a null value, so a successful reply has no "err" key.
                ret.putOpt("err", err);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The method name is built from the prefix, so an unknown name fails with
        // NoSuchMethodException.
        AudioRecordPlusModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return reply[0];
    }

    private JSONObject event(String type) {
        for (JSONObject event : events) {
            // Matches on the "evenType" field and returns the first match only.
            if (type.equals(event.optString("evenType"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void recordsAnMp3WithDecibelsAndEndsWithItsPathAndDuration() throws Exception {
        assertTrue(call("startRecord", "{\"channel\":1,\"sampleRates\":16000,\"maxDecibel\":100}").getBoolean("status"));
        // Records for 1200 ms before looking for a level event.
        ModuleHost.runFor(1200);
        JSONObject decibels = event("Decibels");
        assertNotNull(decibels);
        // A sine of half the full scale: 20 log10(0.5 * 32767 / sqrt 2) is about 81.3 dB.
        assertEquals(81.3, Double.parseDouble(decibels.getString("decibel")), 1.0);
        assertTrue(call("stopRecord", "{}").getBoolean("status"));
        ModuleHost.runFor(500);

        JSONObject data = event("endRecord").getJSONObject("data");
        File mp3 = new File(data.getString("path"));
        // The file must lie in the app's files directory, end in .mp3 and be larger than 1000
        // bytes.
        assertTrue(mp3.getPath().startsWith(activity.getFilesDir().getPath()));
        assertTrue(mp3.getName().endsWith(".mp3"));
        assertTrue(mp3.length() > 1000);
        // The sound recorded, in ms: some, and no more than the time the recording ran.
        assertTrue(data.getDouble("duration") > 100 && data.getDouble("duration") < 1700);
    }

    @Test
    public void pauseAndResumeFollowTheRecordingState() throws Exception {
        // Before any recording, pause and stop fail with "Unrecorded", and resume fails with
        // "Recording".
        assertEquals("Unrecorded", call("pauseRecord", "{}").getJSONObject("err").getString("msg"));
        assertEquals("Unrecorded", call("stopRecord", "{}").getJSONObject("err").getString("msg"));
        assertEquals("Recording", call("resumeRecord", "{}").getJSONObject("err").getString("msg"));

        call("startRecord", "{\"channel\":2,\"sampleRates\":8000}");
        // A second startRecord is refused while the first is running.
        JSONObject again = call("startRecord", "{}");
        assertFalse(again.getBoolean("status"));
        assertEquals("Recording", again.getJSONObject("err").getString("msg"));
        assertEquals("Recording", call("resumeRecord", "{}").getJSONObject("err").getString("msg"));

        ModuleHost.runFor(400);
        assertTrue(call("pauseRecord", "{}").getBoolean("status"));
        // After one successful pause, pausing again fails with "Unrecorded".
        assertEquals("Unrecorded", call("pauseRecord", "{}").getJSONObject("err").getString("msg"));
        // Waits 300 ms so that levels emitted before the pause are flushed, then expects none
        // during the next 400 ms.
        ModuleHost.runFor(300);
        events.clear();
        ModuleHost.runFor(400);
        assertNull("no levels while paused", event("Decibels"));
        assertTrue(call("resumeRecord", "{}").getBoolean("status"));
        ModuleHost.runFor(400);
        assertNotNull(event("Decibels"));
    }

    @Test
    public void decibelsAboveTheMaximumAreReportedAsTwoThirdsOfIt() throws Exception {
        call("startRecord", "{\"maxDecibel\":60}");
        events.clear();
        // The raw values are hundredths of a dB. 7500 is 75.00, above the maximum of 60, so it is
        // reported as 2/3 of 60, which is 40.00. 4512 is 45.12, within the maximum, so it is
        // reported as is, with two decimals.
        module.onRecorderDecibels(7500);
        module.onRecorderDecibels(4512);
        assertEquals("40.00", events.get(0).getString("decibel"));
        assertEquals("45.12", events.get(1).getString("decibel"));
    }

    @Test
    public void cleaningThePageDropsARunningRecording() throws Exception {
        call("startRecord", "{}");
        ModuleHost.runFor(300);
        // Cleaning while recording must produce no endRecord event and leave no file behind.
        // listFiles may return null.
        module.onClean();
        ModuleHost.runFor(500);
        assertNull(event("endRecord"));
        File[] files = activity.getFilesDir().listFiles();
        assertEquals(0, files == null ? 0 : files.length);
    }

    @Test
    public void voiceLineOpensTakesDecibelsAndCloses() throws Exception {
        // Before the line is opened, setDecibels and closeVoiceLine both fail with the same
        // message.
        assertEquals("openVoiceLine is not open!", call("setDecibels", "{\"decibel\":20}").getJSONObject("err").getString("msg"));
        assertEquals("openVoiceLine is not open!", call("closeVoiceLine", "{}").getJSONObject("err").getString("msg"));

        assertTrue(call("openVoiceLine", "{\"rect\":{\"x\":10,\"y\":20,\"w\":300,\"h\":100}}").getBoolean("status"));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        VoiceLineView line = (VoiceLineView) content.findViewById(R.id.voiceLineactivity);
        assertNotNull(line);
        // The rect is applied to the line's parent view: w=300 becomes the width and y=20 the top
        // margin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((View) line.getParent()).getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(20, params.topMargin);
        // Opening a second time must leave exactly one VoiceLineView in the content view.
        call("openVoiceLine", "{\"isTransparent\":true}");
        assertEquals("opening again replaces the line", 1, countLines(content));
        assertTrue(call("setDecibels", "{\"decibel\":120}").getBoolean("status"));

        assertTrue(call("closeVoiceLine", "{}").getBoolean("status"));
        assertNull(content.findViewById(R.id.voiceLineactivity));
        // Once closed, closing again fails like before the line was opened.
        assertEquals("openVoiceLine is not open!", call("closeVoiceLine", "{}").getJSONObject("err").getString("msg"));
    }

    /**
     * Counts VoiceLineViews anywhere below group by recursing into nested ViewGroups.
     */
    private static int countLines(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            count += child instanceof VoiceLineView ? 1 : child instanceof ViewGroup ? countLines((ViewGroup) child) : 0;
        }
        return count;
    }
}
