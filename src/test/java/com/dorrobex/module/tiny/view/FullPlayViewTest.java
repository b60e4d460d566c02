/*
 * Checks that a FullPlayView whose style list holds a live_messages entry builds a chat list.
 * sendLiveMessage fills that list, and its item clicks report the style's code. Page data goes in
 * through a UZModuleContext, and actions reach the test through OnActionListener as "code vid"
 * strings. The main looper is advanced so layout and playback start can run.
 */
package com.dorrobex.module.tiny.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FullPlayViewTest {

    @Test
    public void liveMessagesStyleBuildsTheChatListThatMessagesGoTo() throws Exception {
        String url = "http://127.0.0.1/live.m3u8";
        // A 60 s duration and no preparation delay let the stream start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // org.json accepts the unquoted keys and single-quoted strings used here; the style places
        // a 200x150 list at 10,300 and carries code 21 for its clicks.
        UZModuleContext context = new UZModuleContext(new UZWebView(activity, activity.getFilesDir()),
                new JSONObject("{data: {url: '" + url + "', vid: 'v1', styles: [{type: 'live_messages',"
                        + " hidden: false, x: 10, y: 300, w: 200, h: 150, code: 21}]}}"), null);
        final List<String> events = new ArrayList<>();
        FullPlayView feed = new FullPlayView(activity);
        feed.setOnActionListener(new FullBaseView.OnActionListener() {
            @Override
            public void onClick(JSONObject result) {
                events.add(result.optInt("code") + " " + result.optString("vid"));
            }
        });
        activity.setContentView(feed);
        feed.setData(context, true);
        // Advances 1100 ms of simulated time before the first event is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The first page was laid out and started playing.
        assertEquals("5 v1", events.get(0));

        // A user message: name and text joined by a space, coloured by its hex textColor.
        feed.sendLiveMessage(new JSONObject("{userName: 'Ann', userMsg: 'hi', textColor: '#FF0000'}"), context);
        // type 1 is a system message: it has no userName, and the test expects a fixed prefix and
        // white text even though textColor names blue.
        feed.sendLiveMessage(new JSONObject("{userMsg: 'welcome', type: 1, textColor: 'blue'}"), context);
        shadowOf(Looper.getMainLooper()).idle();
        ListView chat = (ListView) feed.findViewById(R.id.chat_list_view);
        assertEquals(View.VISIBLE, chat.getVisibility());
        assertEquals(2, chat.getAdapter().getCount());
        // getView is called on the adapter directly to inspect each row without scrolling the
        // list.
        TextView first = (TextView) chat.getAdapter().getView(0, null, chat).findViewById(R.id.rtcroom_chat_msg_user_and_time_tv);
        assertEquals("Ann hi", first.getText().toString());
        assertEquals(Color.RED, first.getCurrentTextColor());
        TextView second = (TextView) chat.getAdapter().getView(1, null, chat).findViewById(R.id.rtcroom_chat_msg_user_and_time_tv);
        assertEquals("系统消息 welcome", second.getText().toString());
        assertEquals(Color.WHITE, second.getCurrentTextColor());

        // Clicking a row reports the style's code 21 together with the page vid.
        chat.performItemClick(first, 0, 0);
        assertEquals("21 v1", events.get(events.size() - 1));
    }
}
