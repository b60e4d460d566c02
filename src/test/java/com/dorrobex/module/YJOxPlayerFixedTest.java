/*
 * Drives the fixed player's jsmethods under Robolectric with native graphics on a 360 by 640 dp
 * mdpi screen, checking views, events and the media players behind them. A ShadowMediaPlayer
 * create listener records every MediaPlayer in creation order, so engine is the one the latest
 * play made. play starts fixdPlay over three items with coreType 1 and openCache false, and
 * ModuleCalls.run moves time forward through ModuleHost between steps. Views are found by id from
 * the activity or by type with find, which the feed test also uses.
 */
package com.dorrobex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorrobex.examples.ModuleHost;
import com.dorrobex.module.tiny.cache.PreloadManager;
import com.dorrobex.module.tiny.view.FixdPlayView;
import com.dorrobex.module.tiny.view.component.AdImageView;
import com.dorrobex.module.tiny.view.component.AdVideoView;
import com.dorrobex.module.tiny.view.component.MDanmakuView;
import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.player.VideoView;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** The fixed player's jobs of issue 11 (1-7 and 19) through the module as ModuleHost joins it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class YJOxPlayerFixedTest {
    /**
     * Three items of 5000 ms each, as setUp reports them through ModuleCalls.
     */
    private static final String ITEMS = "[{vid:'a',title:'A',url:'http://h/a.mp4'},{vid:'b',title:'B',url:'http://h/b.mp4'},"
            + "{vid:'c',title:'C',url:'http://h/c.mp4'}]";
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
    private ModuleCalls c;

    @Before
    public void setUp() throws Exception {
        c = new ModuleCalls("{'http://h/a.mp4':5000,'http://h/b.mp4':5000,'http://h/c.mp4':5000}");
        // Registered before any play so each engine the test starts is in players; the list is
        // synchronized as the listener may add while the test reads.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    /** fixdPlay on the Ijk engine without the cache over the three items, and time to start. */
    private void play(String more) {
        c.call("fixdPlay", "{coreType:1,openCache:false,data:" + ITEMS + more + "}");
        // 500 ms of time for the first item to start.
        ModuleCalls.run(500);
    }

    /** The player's engine: the last media player made. */
    private MediaPlayer engine() {
        // Throws when no player has been made yet.
        return players.get(players.size() - 1);
    }

    private int code(String method, String args) {
        return c.first(method, args).optInt("code");
    }

    private View find(int id) {
        return c.activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        // A non-ViewGroup stops the loop at once, so a leaf that does not match gives null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private VideoView<?> player() {
        // Searches only under the content view, so it returns null once remove has taken the
        // player away.
        return find(find(android.R.id.content), VideoView.class);
    }

    private String title() {
        return ((TextView) find(R.id.fixed_title)).getText().toString();
    }

    @Test
    public void fixdPlayAndFixzPlayStartWithTheirSettingsAndReport() throws Exception {
        final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the server choose a free port, read back below; each request is recorded by
        // path and answered with 2048 zero bytes as video/mp4.
        NanoHTTPD origin = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                fetched.add(session.getUri());
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", new ByteArrayInputStream(new byte[2048]), 2048);
            }
        };
        origin.start();
        try {
            String a = "http://127.0.0.1:" + origin.getListeningPort() + "/a.mp4";
            String b = a.replace("a.mp4", "b.mp4");
            // The proxy url for b is worked out before play so the engine's data source can be
            // compared with it.
            String proxied = PreloadManager.getInstance(c.activity).getPlayUrl(b);
            // Replaces the reported durations for the two local urls: a lasts 1500 ms, b 5000 ms.
            ModuleHost.setMedia(c.activity, new JSONObject().put(a, 1500).put(b, 5000));
            File widget = new File(c.activity.getFilesDir(), "widget");
            widget.mkdirs();
            try (FileOutputStream png = new FileOutputStream(new File(widget, "ad.png"))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            // index 1 starts b; rect is in dp and the fullScreen style is hidden.
            c.call("fixdPlay", "{coreType:0,openCache:true,loop:true,index:1,rect:{x:10,y:20,w:300,h:200},"
                    + "styles:[{type:'fullScreen',hidden:true}],ad2:{isShow:true,x:0,y:0,w:50,h:30,url:'widget://ad.png'},"
                    + "data:[{vid:'a',url:'" + a + "'},{vid:'b',title:'B',url:'" + b + "'}]}");
            ModuleCalls.run(1500);
            VideoView<?> view = player();
            assertTrue(view instanceof FixdPlayView);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Margins and size are the rect converted with dipToPix.
            assertEquals(UZUtility.dipToPix(10), lp.leftMargin);
            assertEquals(UZUtility.dipToPix(20), lp.topMargin);
            assertEquals(UZUtility.dipToPix(300), lp.width);
            assertEquals(UZUtility.dipToPix(200), lp.height);
            // item "index" on the Exo engine, looping, played through the caching proxy and preloaded
            assertFalse(engine() instanceof IjkMediaPlayer);
            assertTrue(engine().isLooping());
            assertEquals(DataSource.toDataSource(proxied), shadowOf(engine()).getDataSource());
            // The origin saw /b.mp4, so the item was fetched through the cache rather than only
            // given its url.
            assertTrue(fetched.contains("/b.mp4"));
            assertEquals("B", title());
            assertEquals(View.GONE, find(R.id.fixed_full_screen).getVisibility());
            JSONObject progress = c.event(1);
            assertEquals("b", progress.optString("vid"));
            // Event 1 names the playing item and a position past zero after 1500 ms.
            assertTrue(progress.optInt("position") > 0);
            ImageView ad2 = (ImageView) ((ViewGroup) find(view, AdImageView.class)).getChildAt(0);
            assertTrue(ad2.getDrawable() != null);
            ad2.performClick();
            // Clicking ad2 reports event 3 with the ad2 object as given, w 50.
            assertEquals(50, c.event(3).optJSONObject("ad2").optInt("w"));

            c.call("remove", "{}");
            // one live item on the Ijk engine, through the cache by default; an ad1 without a url
            // is passed over
            c.call("fixzPlay", "{data:{vid:'live',title:'Live',url:'" + a + "'},ad1:{isShow:true,url:''}}");
            ModuleCalls.run(500);
            assertTrue(engine() instanceof IjkMediaPlayer);
            // fixzPlay routes through the cache without openCache being set.
            assertEquals(DataSource.toDataSource(PreloadManager.getInstance(c.activity).getPlayUrl(a)),
                    shadowOf(engine()).getDataSource());
            assertEquals("Live", title());
            // Event 15 reports the live item starting.
            assertEquals("live", c.event(15).optString("vid"));
            // on completion it moves on to the next item of a list given later
            c.call("updateAll", "{data:[{vid:'live',url:'" + a + "'},{vid:'next',title:'Next',url:'" + b + "'}]}");
            ModuleCalls.run(1500);
            // a lasts 1500 ms, so within this run it completes (event 14) and the second item of
            // the new list starts.
            assertEquals("live", c.event(14).optString("vid"));
            assertEquals("Next", title());
            assertEquals("next", c.event(15).optString("vid"));
            // coreType 0 gives the Exo view
            c.call("remove", "{}");
            c.call("fixzPlay", "{coreType:0,data:{vid:'live',url:'" + a + "'}}");
            // The view type is chosen in the call itself, so no time is run before the check.
            assertTrue(player() instanceof FixdPlayView);
        } finally {
            origin.stop();
        }
    }

    @Test
    public void playlistMovesAndTakesNewData() {
        play("");
        c.call("next", "{}");
        ModuleCalls.run(300);
        assertEquals("B", title());
        // next moves from index 0 to 1.
        assertEquals(1, c.first("getInfo", "{}").optJSONObject("item").optInt("currentIndex"));
        // events name the item that plays
        assertEquals("b", c.event(1).optString("vid"));
        c.call("prev", "{}");
        // nothing before the first item
        c.call("prev", "{}");
        // The second prev, at index 0, only shows a toast.
        assertEquals("没有上一集了!", ShadowToast.getTextOfLatestToast());
        c.call("playIndex", "{index:2}");
        // out of the list: ignored
        c.call("playIndex", "{index:5}");
        ModuleCalls.run(300);
        assertEquals("C", title());
        assertEquals(DataSource.toDataSource("http://h/c.mp4"), shadowOf(engine()).getDataSource());
        // the last item too can be replaced
        c.call("updateDataAtIndex", "{index:2,data:{vid:'z',title:'Z',url:'http://h/c.mp4'}}");
        c.call("playIndex", "{index:2}");
        ModuleCalls.run(300);
        assertEquals("Z", title());
        assertEquals("z", c.first("getInfo", "{}").optJSONObject("item").optString("vid"));
        // a shorter list while the third item plays: the position stays inside it
        c.call("updateAll", "{data:[{vid:'x',title:'X',url:'http://h/a.mp4'},{vid:'y',title:'Y',url:'http://h/b.mp4'}]}");
        // The list now has two items while index 2 played, so the current item becomes the last
        // one, y.
        assertEquals("y", c.first("getInfo", "{}").optJSONObject("item").optString("vid"));
        c.call("playIndex", "{index:0}");
        ModuleCalls.run(300);
        assertEquals("X", title());
        c.call("next", "{}");
        ModuleCalls.run(300);
        assertEquals("Y", title());
        assertEquals(DataSource.toDataSource("http://h/b.mp4"), shadowOf(engine()).getDataSource());
    }

    @Test
    public void playbackFollowsTheControls() {
        // No player yet, so the call is refused with -1.
        assertEquals(-1, code("getSpeed", "{}"));
        play("");
        VideoView<?> view = player();
        c.call("pause", "{}");
        // pause and start change the state at once, with no time run.
        assertEquals(VideoView.STATE_PAUSED, view.getCurrentPlayState());
        c.call("start", "{}");
        assertEquals(VideoView.STATE_PLAYING, view.getCurrentPlayState());
        c.call("seekTo", "{position:3000}");
        ModuleCalls.run(100);
        assertTrue(c.first("position", "{}").optLong("position") >= 3000);
        c.call("replay", "{}");
        ModuleCalls.run(300);
        // replay restarts from the beginning, so 300 ms later the position is under 1000.
        assertTrue(c.first("position", "{}").optLong("position") < 1000);
        c.call("hidePlay", "{}");
        assertEquals(View.GONE, view.getVisibility());
        // Hiding pauses playback and showing resumes it.
        assertEquals(VideoView.STATE_PAUSED, view.getCurrentPlayState());
        c.call("showPlay", "{}");
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(VideoView.STATE_PLAYING, view.getCurrentPlayState());
        c.call("setMuted", "{isMute:true}");
        // Volumes are read from the shadow of the engine that plays.
        assertEquals(0f, shadowOf(engine()).getLeftVolume(), 0f);
        c.call("setMuted", "{isMute:false}");
        assertEquals(1f, shadowOf(engine()).getRightVolume(), 0f);
        c.call("setVolume", "{volume:0}");
        assertEquals(0f, shadowOf(engine()).getLeftVolume(), 0f);
        c.call("setSpeed", "{speed:1.5}");
        assertEquals(1.5, c.first("getSpeed", "{}").optDouble("speed"), 0.001);
    }

    @Test
    public void queriesAnswerForThePlayingItem() {
        assertEquals(-1, code("isLock", "{}"));
        // coreType 0 at index 1, then 1200 ms, so the position lies strictly between 0 and the
        // 5000 ms duration.
        c.call("fixdPlay", "{coreType:0,openCache:false,index:1,data:" + ITEMS + "}");
        ModuleCalls.run(1200);
        assertEquals(5000, c.first("duration", "{}").optLong("duration"));
        long position = c.first("position", "{}").optLong("position");
        assertTrue(position > 0 && position < 5000);
        JSONObject info = c.first("getInfo", "{}");
        assertEquals(5000, info.optLong("duration"));
        assertEquals(0, info.optInt("w"));
        assertEquals("b", info.optJSONObject("item").optString("vid"));
        assertEquals("http://h/b.mp4", info.optJSONObject("item").optString("url"));
        assertFalse(c.first("isFull", "{}").optBoolean("isFull"));
        JSONObject lock = c.first("isLock", "{}");
        assertEquals(0, lock.optInt("code"));
        assertFalse(lock.optBoolean("isLock"));
        byte[] jpeg = Base64.decode(c.first("screenShot", "{}").optString("base64"), Base64.DEFAULT);
        // FF D8 FF is the start of a JPEG, showing the base64 holds a JPEG image.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals((byte) 0xFF, jpeg[2]);
    }

    @Test
    public void fullScreenTurnsTheWindowWhenAsked() {
        // no player yet: nothing happens and nothing is answered
        c.call("enterFullScreen", "{}");
        // Before a player exists no reply is given, so the list is empty.
        assertTrue(c.call("isFull", "{}").isEmpty());
        play(",forceDeviceOrientation:false");
        // Saved to show exitFullScreen restores it.
        int before = c.activity.getRequestedOrientation();
        // each call is one way: a second one leaves it as it is
        c.call("enterFullScreen", "{}");
        c.call("enterFullScreen", "{}");
        assertTrue(c.first("isFull", "{}").optBoolean("isFull"));
        // The window turns to sensor landscape even with forceDeviceOrientation false.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, c.activity.getRequestedOrientation());
        // The title stays attached in full screen.
        assertTrue(find(R.id.fixed_title).isAttachedToWindow());
        c.call("exitFullScreen", "{}");
        c.call("exitFullScreen", "{}");
        assertFalse(c.first("isFull", "{}").optBoolean("isFull"));
        assertEquals(before, c.activity.getRequestedOrientation());
    }

    @Test
    public void ijkOptionsAndScaleGoToTheNextPlayer() {
        play("");
        // The option is kept for the next player, so playIndex 1 starts at 3000 ms or later.
        c.call("setOptionIntValue", "{category:4,key:'seek-at-start',value:3000}");
        // category 0 is no option group, scale type 0 no scale: both ignored
        c.call("setOptionValue", "{category:0,key:'seek-at-start',value:'0'}");
        c.call("setScreenScaleType", "{scaleType:2}");
        c.call("setScreenScaleType", "{scaleType:0}");
        c.call("playIndex", "{index:1}");
        ModuleCalls.run(300);
        assertTrue(c.first("position", "{}").optLong("position") >= 3000);
        // Scale type 2 checks the center-crop button; the ignored 0 leaves it so.
        assertTrue(((RadioButton) find(R.id.type_center_crop)).isChecked());
        c.call("setOptionValue", "{category:4,key:'seek-at-start',value:'1000'}");
        c.call("playIndex", "{index:0}");
        ModuleCalls.run(300);
        long position = c.first("position", "{}").optLong("position");
        // The string value for the same key replaces 3000, so the next player starts between 1000
        // and 3000.
        assertTrue(position >= 1000 && position < 3000);
    }

    @Test
    public void overlaysShowAndReport() {
        assertEquals(-1, code("addDanmaku", "{text:'x'}"));
        // Both calls are refused before a player exists.
        assertEquals(-1, code("addComponent", "{type:'component',code:21,hidden:false,rect:{}}"));
        // selectAutoPlay off and an image ad1 of 5 shown before the first item.
        play(",selectAutoPlay:false,ad1:{isShow:true,type:'image',duration:5,url:'widget://ad.png'}");
        c.call("adUpdate", "{isShow:true,type:'image',duration:5,url:'widget://other.png'}");
        find(c.activity.getWindow().getDecorView(), AdVideoView.class).performClick();
        // The click reports event 2 with the url set by adUpdate, not the one given to play.
        assertEquals("widget://other.png", c.event(2).optJSONObject("ad1").optString("url"));
        c.call("adSkip", "{}");
        ModuleCalls.run(300);
        // After adSkip the countdown view is gone and item A plays.
        assertNull(find(R.id.fixed_ad_time));
        assertEquals("A", title());

        find(R.id.fixed_danmaku).performClick();
        // The danmaku switch reports event 5 with isOpen true.
        assertTrue(c.event(5).optBoolean("isOpen"));
        c.call("addDanmaku", "{text:'hi',isSelf:true}");
        MDanmakuView danmaku = find(player(), MDanmakuView.class);
        // The text added shows as the first child of the danmaku view.
        assertEquals("hi", ((TextView) danmaku.getChildAt(0)).getText().toString());
        c.call("showVipView", "{}");
        assertTrue(find(R.id.fixed_vip).isShown());
        c.call("hideVipView", "{}");
        assertFalse(find(R.id.fixed_vip).isShown());
        c.call("showSelectView", "{}");
        // One row per item; the speed view fills the same list with six rows.
        assertEquals(3, ((ViewGroup) find(R.id.fixed_side_list)).getChildCount());
        c.call("showSpeedView", "{}");
        assertEquals(6, ((ViewGroup) find(R.id.fixed_side_list)).getChildCount());
        c.call("showDlnaView", "{}");
        assertTrue(find(R.id.fixed_dlna_panel).isShown());
        c.call("stopDlnaSearch", "{}");

        // one reply: the missing feed view is no failure
        List<JSONObject> added = c.call("addComponent",
                "{type:'component',code:21,hidden:false,text:'Go',w:60,h:30,rect:{},data:{k:1}}");
        assertEquals(1, added.size());
        assertEquals(0, added.get(0).optInt("code"));
        player().findViewWithTag(21).performClick();
        // The component's data object comes back in its click event.
        assertEquals(1, c.event(21).optJSONObject("data").optInt("k"));
        // a component needs its rect
        assertEquals(-1, code("updateComponent", "{type:'component',code:21,hidden:false}"));
        // Hidden with no rect is accepted and removes the view tagged 21.
        assertEquals(0, code("updateComponent", "{type:'component',code:21,hidden:true}"));
        assertNull(player().findViewWithTag(21));
        // a choice with selectAutoPlay off is only reported; next goes on from the playing item,
        // with the updated ad1 before it
        c.call("showSelectView", "{}");
        ((ViewGroup) find(R.id.fixed_side_list)).getChildAt(2).performClick();
        // Choosing the third row only reports event 11 with index 2; playback stays on A.
        assertEquals(2, c.event(11).optInt("index"));
        // Cleared so the event read below can only come from the ad shown before the next item.
        c.events.clear();
        c.call("next", "{}");
        ModuleCalls.run(300);
        find(c.activity.getWindow().getDecorView(), AdVideoView.class).performClick();
        assertEquals("widget://other.png", c.event(2).optJSONObject("ad1").optString("url"));
    }

    @Test
    public void removeAndCleanReleaseThePlayer() {
        play("");
        MediaPlayer engine = engine();
        c.call("remove", "{}");
        assertNull(player());
        // remove brings the engine it made to END; after it queries are refused with -1.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(engine).getState());
        assertEquals(-1, code("isLock", "{}"));
        play("");
        engine = engine();
        // onClean is called directly as the platform would; its engine ends and no events follow
        // over 1500 ms.
        c.module.onClean();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(engine).getState());
        int events = c.events.size();
        ModuleCalls.run(1500);
        assertEquals(events, c.events.size());
        assertEquals(-1, code("getSpeed", "{}"));
    }
}
