/*
 * Drives the fixed-position player views inside a UZWebView on a Robolectric activity.
 * IjkPlayerFactory is the player factory, and ShadowMediaPlayer holds media info for three item
 * URLs and one ad URL. play attaches a view, passes fixdPlay-style arguments plus a listener
 * context whose replies land in events, and advances the main looper clock. Tests then advance
 * more simulated time and click views found by resource id. Afterwards they check the title, play
 * state, controller visibility and reported event codes.
 */
package com.dorrobex.module.tiny.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.controller.BaseVideoController;
import com.ox.player.exo.player.VideoView;
import com.ox.player.exo.player.VideoViewConfig;
import com.ox.player.exo.player.VideoViewManager;
import com.ox.player.ijk.IjkPlayerFactory;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FixzPlayViewTest {
    private static final String AD = "http://127.0.0.1/ad.mp4";
    private UZWebView web;
    /**
     * Every reply the view sends to the listener context, in order; lastEvent searches it by code.
     */
    private final List<JSONObject> events = new ArrayList<>();
    private UZModuleContext listener;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        web = new UZWebView(activity, activity.getFilesDir());
        activity.setContentView(web);
        VideoViewManager.setConfig(VideoViewConfig.newBuilder().setPlayerFactory(IjkPlayerFactory.create())
                .setEnableOrientation(false).build());
        for (String url : new String[]{url(0), url(1), url(2), AD}) {
            // Each URL gets a 3000 ms duration and a 100 ms preparation delay, so an item ends
            // 3000 ms after it starts.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        // Replies are kept whether or not ret carries a code; err is ignored.
        listener = new UZModuleContext(web, null, new UZModuleContext.Callback() {
            @Override
            public void onReply(JSONObject ret, JSONObject err) {
                events.add(ret);
            }
        });
    }

    private static String url(int i) {
        return "http://127.0.0.1/v" + i + ".mp4";
    }

    /** fixdPlay arguments over three items A, B, C. */
    private static JSONObject args() throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Item i gets title A, B or C, url v<i>.mp4 and vid v<i>.
            data.put(new JSONObject().put("title", "ABC".substring(i, i + 1)).put("url", url(i)).put("vid", "v" + i));
        }
        return new JSONObject().put("data", data);
    }

    private FixzPlayView play(FixzPlayView view, JSONObject args) {
        web.addView(view, new FrameLayout.LayoutParams(640, 360));
        // The first context carries the arguments, the second is the listener that receives
        // events.
        view.setPlayData(new UZModuleContext(web, args, null), listener, false, 0);
        // 500 ms covers the 100 ms preparation delay, so the first item is playing on return.
        run(500);
        return view;
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String title(View view) {
        TextView title = view.findViewById(R.id.fixed_title);
        // Null when no title view exists, as while an ad is on screen.
        return title == null ? null : title.getText().toString();
    }

    private JSONObject lastEvent(int code) {
        for (int i = events.size() - 1; i >= 0; i--) {
            // Walks from the newest reply back; -99 stands in for a missing code so such replies
            // never match.
            if (events.get(i).optInt("code", -99) == code) {
                return events.get(i);
            }
        }
        return null;
    }

    @Test
    public void completionPlaysTheNextItemOnTheExoView() throws Exception {
        FixzPlayView view = play(new FixdPlayView(web.getContext()), args());
        assertEquals("A", title(view));
        assertEquals(VideoView.STATE_PLAYING, view.getCurrentPlayState());
        // 3000 ms more passes the end of A's 3000 ms duration, so completion moves on to B.
        run(3000);
        assertEquals("B", title(view));
        assertEquals(VideoView.STATE_PLAYING, view.getCurrentPlayState());
        // while playing the position went to the listener about once a second
        int ticks = 0;
        for (JSONObject event : events) {
            // Position reports under 1000 ms are not counted.
            ticks += event.optInt("code") == 1 && event.optInt("position") >= 1000 ? 1 : 0;
        }
        assertEquals(2, ticks);
    }

    @Test
    public void ad1PlaysBeforeTheItem() throws Exception {
        JSONObject args = args().put("ad1", new JSONObject().put("isShow", true).put("url", AD));
        FixzPlayView view = play(new FixzPlayView(web.getContext()), args);
        // No item title yet: the ad comes first, its countdown shown and the item player still
        // idle.
        assertNull(title(view));
        assertTrue(view.findViewById(R.id.fixed_ad_time).isShown());
        assertEquals(VideoView.STATE_IDLE, view.getCurrentPlayState());
        run(3000);
        // After the ad URL's 3000 ms the countdown view is gone and item A has started.
        assertNull(view.findViewById(R.id.fixed_ad_time));
        assertEquals("A", title(view));
        assertEquals(VideoView.STATE_PLAYING, view.getCurrentPlayState());
    }

    @Test
    public void skipButtonReportsAndStartsTheItem() throws Exception {
        // An image ad with duration 5 instead of a video.
        JSONObject ad = new JSONObject().put("isShow", true).put("url", AD).put("type", "image").put("duration", 5);
        FixzPlayView view = play(new FixzPlayView(web.getContext()), args().put("ad1", ad));
        run(1000);
        // Read one second after play's 500 ms, when the countdown has dropped by one from 5.
        assertEquals("4秒", ((TextView) view.findViewById(R.id.fixed_ad_time)).getText().toString());
        view.findViewById(R.id.fixed_ad_skip).performClick();
        // The skip click replies with code 14 at once, before any time passes.
        assertEquals(14, lastEvent(14).optInt("code"));
        run(500);
        // Half a second later item A has taken over.
        assertEquals("A", title(view));
    }

    private void select(FixzPlayView view, int index) {
        // Opens the selection list, clicks its child at index, then lets 500 ms pass so any switch
        // can start.
        view.showSelectView();
        ((ViewGroup) view.findViewById(R.id.fixed_side_list)).getChildAt(index).performClick();
        run(500);
    }

    @Test
    public void selectionPlaysTheChosenItem() throws Exception {
        FixzPlayView view = play(new FixzPlayView(web.getContext()), args());
        select(view, 2);
        // A selection replies with code 11 and the chosen index.
        assertEquals(2, lastEvent(11).optInt("index"));
        assertEquals("C", title(view));
        assertEquals(VideoView.STATE_PLAYING, view.getCurrentPlayState());
    }

    @Test
    public void selectionWithoutSelectAutoPlayOnlyReports() throws Exception {
        FixzPlayView view = play(new FixzPlayView(web.getContext()), args().put("selectAutoPlay", false));
        select(view, 2);
        // With selectAutoPlay false, choosing C only reports its vid while A keeps playing.
        assertEquals("v2", lastEvent(11).optString("vid"));
        assertEquals("A", title(view));
        assertEquals(VideoView.STATE_PLAYING, view.getCurrentPlayState());
    }

    @Test
    public void lockKeepsTheControlsHidden() throws Exception {
        FixzPlayView view = play(new FixzPlayView(web.getContext()), args());
        View lock = view.findViewById(R.id.fixed_lock);
        // The controller is taken to be the lock button's grandparent view.
        BaseVideoController controller = (BaseVideoController) lock.getParent().getParent();
        controller.show();
        assertTrue(view.findViewById(R.id.fixed_bottom_container).isShown());
        // Locking hides the bottom bar at once.
        lock.performClick();
        assertTrue(view.isLock());
        assertTrue(!view.findViewById(R.id.fixed_bottom_container).isShown());
        // A hide and show cycle while locked shows only the lock button; the title bar stays
        // hidden.
        controller.hide();
        controller.show();
        assertTrue(!view.findViewById(R.id.fixed_title_container).isShown());
        assertTrue(lock.isShown());
        // Unlocking brings the bottom bar back.
        lock.performClick();
        assertTrue(!view.isLock());
        assertTrue(view.findViewById(R.id.fixed_bottom_container).isShown());
    }

    @Test
    public void vipViewHoldsPlaybackUntilHidden() throws Exception {
        FixzPlayView view = play(new FixzPlayView(web.getContext()), args());
        // Adding the VIP view pauses playback.
        view.addVipView();
        run(100);
        assertTrue(view.findViewById(R.id.fixed_vip).isShown());
        assertEquals(VideoView.STATE_PAUSED, view.getCurrentPlayState());
        // The play button cannot resume while the VIP view is up.
        view.findViewById(R.id.fixed_play).performClick();
        run(100);
        assertEquals(VideoView.STATE_PAUSED, view.getCurrentPlayState());
        // Removing it resumes playback with no extra time passing.
        view.removeVipView();
        assertTrue(!view.findViewById(R.id.fixed_vip).isShown());
        assertEquals(VideoView.STATE_PLAYING, view.getCurrentPlayState());
    }
}
