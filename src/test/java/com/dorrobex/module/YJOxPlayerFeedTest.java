/*
 * Drives the feed player through the module's jsmethods under Robolectric and checks its replies,
 * the events it reports and the views it builds. Each test gets a fresh ModuleCalls, whose events
 * list collects every addEventListener reply for the whole test, so a check reads the last event
 * with a code or counts them before and after an action. feed starts a dbPlay list; tap, swipe,
 * vid and idle then move main-looper time forward so posted work runs before anything is read.
 * Views are looked up from the window's decor view, by id or by the tag a style or component
 * carries.
 */
package com.dorrobex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrobex.module.support.widget.ViewPagerLayoutManagerTest;
import com.dorrobex.module.tiny.util.JsParamsUtil;
import com.dorrobex.module.tiny.widget.ImageTextButton;
import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.player.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed's jobs (issue 11: 8-13, 17, 18) through the module's jsmethods. */
@RunWith(RobolectricTestRunner.class)
public class YJOxPlayerFeedTest {
    /**
     * A is left without its closing brace so that feed can splice extra fields in before closing
     * it: feed("", "") builds {data: [{vid: '1', ..., userInfo: {userName: 'Ann'}}, {vid: '2',
     * ...}]}.
     */
    private static final String A = "{vid: '1', title: 'First', url: 'http://h/a.mp4', userInfo: {userName: 'Ann'}";
    private static final String B = "{vid: '2', url: 'http://h/b.mp4'}";
    private static final String C = "{vid: '3', url: 'http://h/c.mp4'}";

    private final ModuleCalls m;

    public YJOxPlayerFeedTest() throws JSONException {
        // The platform reports 3000, 8000 and 4000 ms for the three urls; the first test reads
        // 3000 back from event 16.
        m = new ModuleCalls("{'http://h/a.mp4': 3000, 'http://h/b.mp4': 8000, 'http://h/c.mp4': 4000}");
    }

    /** dbPlay over A (plus aFields) and B with more args, then time for the first page to play. */
    private void feed(String aFields, String args) {
        // args lands inside the outer object after the data array, so it must start with a comma,
        // as in ", freshDown: true".
        m.call("dbPlay", "{data: [" + A + aFields + "}, " + B + "]" + args + "}");
        idle(1500);
    }

    private int code(String method, String args) {
        // Reads the first reply only; a call that replies nothing makes first return null and this
        // throw, so it is used only where a reply is expected.
        return m.first(method, args).optInt("code");
    }

    private View root() {
        return m.activity.getWindow().getDecorView();
    }

    private View tagged(int code) {
        // findViewWithTag compares tags with equals, so the int is boxed and matched against a tag
        // holding the same Integer; null when no view has it.
        return root().findViewWithTag(code);
    }

    private int count(int code) {
        int n = 0;
        for (JSONObject event : m.events) {
            // The -99 default keeps events without a code out of the count; the count covers every
            // event since construction, so tests compare it before and after a step.
            n += event.optInt("code", -99) == code ? 1 : 0;
        }
        return n;
    }

    private void tap() {
        // Down and up share the down time t, land on the same point and are 50 ms apart, so the
        // root sees them as one tap.
        long t = SystemClock.uptimeMillis();
        root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 250, 0));
        root().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150, 250, 0));
        idle(400);
    }

    private void swipe(float fromY, float toY) {
        // fromY above toY (400 to 100) is a swipe up that pages forward; 100 to 400 drags down, a
        // pull at the top item.
        ViewPagerLayoutManagerTest.swipe(root(), fromY, toY, 300);
        idle(300);
    }

    /** Main-looper time: the feed's work all runs there. */
    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs whatever falls due; without it posted
        // playback and paging work never runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String vid(String method, String args) throws JSONException {
        m.call(method, args);
        idle(300);
        // Asked after the 300 ms idle so the item read is the one the move settled on.
        return m.first("getInfo", "{}").getJSONObject("item").optString("vid");
    }

    @Test
    public void dbPlayPagesThroughItsItemsAndReportsItsEvents() throws Exception {
        feed("", "");
        // Event 5 carries the page that started, here the first item; event 16 carries the
        // duration reported for its url.
        assertEquals("1", m.event(5).optString("vid"));
        assertNotNull(m.event(6));
        assertEquals(3000, m.event(16).optInt("duration"));
        // getInfo with only the feed present.
        JSONObject info = m.first("getInfo", "{}");
        assertEquals(0, info.optInt("code"));
        assertEquals("1", info.getJSONObject("item").optString("vid"));

        // A tap is reported and pauses an on-demand item.
        tap();
        assertEquals("Ann", m.event(2).getJSONObject("userInfo").optString("userName"));
        assertNotNull(m.event(7));
        // A swipe up pages to the second item, the last one, at the speed set.
        m.call("setSpeed", "{speed: 1.5}");
        swipe(400, 100);
        assertEquals(1.5f, YJOxPlayerFixedTest.find(root(), VideoView.class).getSpeed(), 0.001f);
        // Index 1 is B, the second and last item of the list.
        assertEquals(1, m.event(5).optInt("index"));
        assertNotNull(m.event(4));
        // next on the last item starts nothing.
        int pages = count(5);
        m.call("next", "{}");
        idle(300);
        assertEquals(pages, count(5));
        root().findViewById(R.id.vv_back_icon).performClick();
        assertNotNull(m.event(0));
    }

    @Test
    public void feedDataIsAddedInsertedAndUpdated() throws Exception {
        // Before any feed exists the call is refused with code -1; once it exists, a call without
        // data is refused too.
        assertEquals(-1, code("addDataAfter", "{data: [" + C + "]}"));
        feed("", "");
        assertEquals(-1, code("addDataAfter", "{}"));
        assertEquals(0, code("addDataAfter", "{data: [" + C + "]}"));
        // C was appended behind A and B, so index 2 reaches it.
        assertEquals("3", vid("playIndex", "{index: 2}"));
        m.call("updateDataAtIndex", "{index: 2, url: 'http://h/a.mp4'}");
        assertEquals("http://h/a.mp4", m.first("getInfo", "{}").getJSONObject("item").optString("url"));
        // Inserted items go in front; the index given is the current item's new place.
        assertEquals(0, code("insertDataBefore", "{index: 3, data: [{vid: '0', url: 'http://h/b.mp4'}]}"));
        assertEquals("2", vid("prev", "{}"));
        assertEquals("0", vid("playIndex", "{index: 0}"));
        // addDataBefore puts its items in front and stays on the playing item.
        assertEquals(0, code("addDataBefore", "{data: [" + C + "]}"));
        assertEquals(1, m.first("getInfo", "{}").getJSONObject("item").optInt("currentIndex"));
        assertEquals("3", vid("prev", "{}"));
    }

    @Test
    public void feedStylesUserInfoAndComponents() throws Exception {
        // No feed yet, so the style is refused.
        assertEquals(-1, code("addStyle", "{type: 'title', hidden: false, code: 31}"));
        // a background colour the parser cannot read leaves black
        feed(", styles: [{type: 'userName', hidden: false, w: 100, h: 20, code: 32}]", ", backgroundColor: '#fff'");
        // without a live_messages style a live message is dropped
        m.call("sendLiveMessage", "{userMsg: 'none'}");
        // The component's view is tagged with its code, 40, and its click reports event 40 with
        // the playing item's vid.
        assertEquals(0, code("addStyle", "{type: 'component', hidden: false, code: 40, w: 80, h: 30, text: 'Go', rect: {}}"));
        assertEquals(View.VISIBLE, tagged(40).getVisibility());
        tagged(40).performClick();
        assertEquals("1", m.event(40).optString("vid"));
        // The same code again is refused by an event.
        m.call("addStyle", "{type: 'component', hidden: false, code: 40, rect: {}}");
        // The refusal comes as event -1 with a text, not as an error reply.
        assertEquals("组件已存在,请修改", m.event(-1).optString("text"));

        assertEquals(0, code("updateStyles", "{styles: [{type: 'title', hidden: false, w: 200, code: 31}]}"));
        // A title style shows the playing item's title, "First" from A.
        assertEquals("First", ((TextView) tagged(31)).getText().toString());
        // a component with a built-in's code leaves the built-in in place
        m.call("updateStyles", "{styles: [{type: 'component', hidden: false, code: 31, w: 80, h: 30, text: 'Also', rect: {}}]}");
        assertEquals("First", ((TextView) tagged(31)).getText().toString());
        assertEquals(0, code("updateUserInfo", "{userInfo: {userName: 'Bob'}}"));
        // The userName view tagged 32 comes from the style given to dbPlay.
        assertEquals("Bob", ((TextView) tagged(32)).getText().toString());

        assertEquals(0, code("addComponent", "{type: 'component', hidden: false, code: 41, w: 80, h: 30, text: 'Top', rect: {}}"));
        // updateComponent on an existing code is accepted rather than refused as a duplicate.
        assertEquals(0, code("updateComponent", "{type: 'component', hidden: false, code: 41, w: 80, h: 30, text: 'Top', rect: {}}"));
        tagged(41).performClick();
        // The click event carries the user info as updated, Bob, not the one given with the data.
        assertEquals("Bob", m.event(41).getJSONObject("userInfo").optString("userName"));
        // a new component from updateStyles is kept for its item and comes back with it
        m.call("updateStyles", "{styles: [{type: 'component', hidden: false, code: 42, w: 80, h: 30, text: 'Kept', rect: {}}]}");
        m.call("addDataAfter", "{data: [" + C + "]}");
        // Moving to C and back to A binds item 0 again, so tag 42 being found shows the component
        // was stored with A.
        vid("playIndex", "{index: 2}");
        vid("playIndex", "{index: 0}");
        assertNotNull(tagged(42));
    }

    @Test
    public void redPacketRunsFromTheProgressSetAndReportsItsRound() throws Exception {
        // With no feed the call gives no reply at all, not even -1.
        assertTrue(m.call("hongbaoAction", "{action: 0}").isEmpty());
        // The red packet is clicked as code 50 and reports finishCode 51 when its round ends.
        feed("", ", components: [{type: 'hongbao', hidden: false, w: 60, h: 60, code: 50, finishCode: 51}]");
        m.call("setHBProgress", "{progress: 99}");
        m.call("hongbaoAction", "{action: 0}");
        // From progress 99 the round ends within 1500 ms.
        idle(1500);
        assertNotNull(m.event(51));
        View hongbao = root().findViewById(R.id.vv_hongbao);
        hongbao.performClick();
        assertEquals("1", m.event(50).optString("vid"));
        // Hidden (action 3) resets the ring; progress set while hidden is dropped.
        m.call("hongbaoAction", "{action: 3}");
        assertEquals(View.INVISIBLE, hongbao.getVisibility());
        m.call("setHBProgress", "{progress: 99}");
        m.call("hongbaoAction", "{action: 2}");
        m.call("hongbaoAction", "{action: 0}");
        idle(1500);
        assertEquals(View.VISIBLE, hongbao.getVisibility());
        // Only the first round finished: the restarted ring began again from the reset, since the
        // 99 given while hidden was dropped.
        assertEquals(1, count(51));
    }

    @Test
    public void liveChatTakesMessagesAfterItsStyle() throws Exception {
        // Before any live play the message gets no reply.
        assertTrue(m.call("sendLiveMessage", "{userMsg: 'early'}").isEmpty());
        // zbPlay takes one data object rather than an array.
        m.call("zbPlay", "{data: {vid: 'live', url: 'http://h/b.mp4', styles: [{type: 'live_messages',"
                + " hidden: false, w: 200, h: 150, code: 21}]}}");
        idle(1500);
        assertEquals("live", m.event(5).optString("vid"));
        m.call("sendLiveMessage", "{userName: 'Ann', userMsg: 'hi'}");
        idle(100);
        // One message sent after the style gives one row in the list tagged 21.
        assertEquals(1, ((ListView) tagged(21)).getAdapter().getCount());
        // A tap on a live item is reported but does not pause it.
        tap();
        assertEquals("live", m.event(2).optString("vid"));
        assertNull(m.event(7));
    }

    @Test
    public void pullsAtBothEdgesAreReportedAndStopFreshEndsThem() throws Exception {
        // stopFresh with no feed gives no reply.
        assertTrue(m.call("stopFresh", "{}").isEmpty());
        feed("", ", freshDown: true, freshUp: true");
        swipe(100, 400);
        // A drag down on the first item with freshDown set reports event 14 once.
        assertEquals(1, count(14));
        // Until stopFresh, another pull is not taken.
        swipe(100, 400);
        assertEquals(1, count(14));
        m.call("stopFresh", "{}");
        swipe(100, 400);
        assertEquals(2, count(14));
        m.call("stopFresh", "{}");
        // next moves to B, the last item, where a swipe up is a pull at the bottom, reported as
        // event 15.
        m.call("next", "{}");
        idle(500);
        swipe(400, 100);
        assertNotNull(m.event(15));
    }

    @Test
    public void drawAdIsLoadedAndInsertedIntoTheFeed() throws Exception {
        m.call("initTTDrawAd", "{appId: 'app'}");
        // The ad is refused until a feed exists.
        assertEquals(-1, code("addTTDrawAd", "{adPosId: 'draw', count: 1}"));
        feed("", "");
        // The reply lists are live, so replies that arrive during the idle below still land in
        // them before they are read.
        List<JSONObject> noId = m.call("addTTDrawAd", "{count: 1}");
        List<JSONObject> loaded = m.call("addTTDrawAd", "{adPosId: 'draw', count: 1}");
        idle(200);
        assertEquals(-1, noId.get(0).optInt("code"));
        assertEquals(0, loaded.get(0).optInt("code"));
        m.call("insertTTDrawAd", "{index: 1}");
        m.call("playIndex", "{index: 1}");
        idle(500);
        assertEquals(1, m.event(5).optInt("index"));
        // The ad page reports index 1 with an empty vid.
        assertEquals("", m.event(5).optString("vid"));
        ArrayList<View> ads = new ArrayList<>();
        root().findViewsWithText(ads, "AD", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(ads.get(0).isShown());
        // The list is [A, ad, B], so next from the ad page reaches B, vid '2'.
        assertEquals("2", vid("next", "{}"));
        // a page bound again to another ad shows that ad alone
        m.call("addDataAfter", "{data: [" + C + "]}");
        m.call("addTTDrawAd", "{adPosId: 'draw', count: 1}");
        idle(200);
        // The list is now [A, ad, B, ad, C]; index 3 is the second ad.
        m.call("insertTTDrawAd", "{index: 3}");
        vid("playIndex", "{index: 0}");
        vid("playIndex", "{index: 3}");
        ads.clear();
        root().findViewsWithText(ads, "AD", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(ads.isEmpty());
        for (View ad : ads) {
            // Each AD view's parent holds it alone, so the page bound to the new ad kept no view
            // of the earlier one.
            assertEquals(1, ((ViewGroup) ad.getParent()).getChildCount());
        }
    }

    @Test
    public void fontSetFromTheWidgetIsUsedByFontNames() throws Exception {
        assertEquals(-1, code("setTTF", "{ttfUrl: 'fs://fonts/DejaVuSansMono.ttf'}"));
        assertEquals(0, code("setTTF", "{ttfUrl: 'widget://fonts/DejaVuSansMono.ttf'}"));
        feed(", styles: [{type: 'title', hidden: false, w: 200, fontName: 'mono', code: 31},"
                + " {type: 'component', hidden: false, w: 80, h: 30, text: 'Go', fontName: 'mono', code: 45, rect: {}}]", "");
        // assertSame shows the title and the component text both use the one Typeface instance
        // JsParamsUtil holds.
        assertSame(JsParamsUtil.getInstance().getTypeface(), ((TextView) tagged(31)).getTypeface());
        assertSame(JsParamsUtil.getInstance().getTypeface(), ((ImageTextButton) tagged(45)).getTextView().getTypeface());
    }
}
