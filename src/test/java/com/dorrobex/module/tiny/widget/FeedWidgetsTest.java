/*
 * Tests the feed widgets one at a time in a Robolectric context: like and follow buttons, a
 * countdown ring, a swipe slider and a tap-detecting heart layout. Each test sends clicks or
 * synthetic MotionEvents and advances the main looper clock with idleFor so timed callbacks run.
 * Listener calls are recorded as strings in events for one final comparison.
 */
package com.dorrobex.module.tiny.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedWidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void likeAndFocusClicksToggleAndReport() {
        LikeButton like = new LikeButton(context);
        like.setOnLikeListener(new LikeButton.OnLikeListener() {
            public void liked() { events.add("like"); }
            public void unLiked() { events.add("unlike"); }
        });
        // The first click likes and reports like; the second unlikes and reports unlike.
        like.performClick();
        assertTrue(like.getIsLike());
        like.performClick();
        // setLiked(true) changes state without a report, so the next click unlikes and reports
        // unlike again.
        like.setLiked(true);
        like.performClick();
        assertFalse(like.getIsLike());

        FocusButton focus = new FocusButton(context);
        focus.setOnLikeListener(new FocusButton.OnLikeListener() {
            public void liked() { events.add("focus"); }
            public void unLiked() { events.add("unfocus"); }
        });
        // Starting from liked, the first click reports unfocus and the second focus.
        focus.setLiked(true);
        focus.performClick();
        focus.performClick();
        assertEquals("[like, unlike, unlike, unfocus, focus]", events.toString());
    }

    @Test
    public void ringCompletesAfterItsRemainingTimeAndStopPauses() {
        AroundCircleView ring = new AroundCircleView(context);
        ring.setOnCompleteListener(new AroundCircleView.OnCompleteListener() {
            public void onComplete() { events.add("done"); }
        });
        // Time 4 at progress 50; the assertions expect completion after 1900 to 2100 ms of running
        // time in total.
        ring.setTime(4);
        ring.setProgress(50f);
        ring.start();
        idleFor(1000);
        // The 1000 ms already run is kept across the stop, and nothing fires during the 5000 ms
        // paused.
        ring.stop();
        idleFor(5000);
        assertTrue(events.isEmpty());
        ring.start();
        // 900 ms after the restart is too early; by 1100 ms it has completed once, and it does not
        // fire again.
        idleFor(900);
        assertTrue(events.isEmpty());
        idleFor(200);
        assertEquals(1, events.size());
        idleFor(5000);
        assertEquals(1, events.size());
    }

    private boolean touch(OXViewSlider slider, int action, float x, float y) {
        // Down and event time are both now with meta state 0; returns whether onTouch consumed the
        // event.
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        return slider.onTouch(ev);
    }

    private boolean drag(OXViewSlider slider, float dx, float dy) {
        // Starts at 100,300 and reaches the target in two equal moves, then lifts; true if any
        // move or the up was consumed, and 500 ms let any settle animation finish.
        touch(slider, MotionEvent.ACTION_DOWN, 100, 300);
        boolean taken = touch(slider, MotionEvent.ACTION_MOVE, 100 + dx / 2, 300 + dy / 2);
        taken |= touch(slider, MotionEvent.ACTION_MOVE, 100 + dx, 300 + dy);
        taken |= touch(slider, MotionEvent.ACTION_UP, 100 + dx, 300 + dy);
        idleFor(500);
        return taken;
    }

    @Test
    public void sliderCompletesOnlyPastAThirdInAnAllowedDirection() {
        View view = new View(context);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // A 300x600 frame, so the third of the width in the test name is 100 px.
        view.layout(0, 0, 300, 600);
        OXViewSlider slider = new OXViewSlider(view, true, false);
        slider.setOnSliderListener(new OXViewSlider.OnSliderListener() {
            public void onComplete() { events.add("complete"); }
            public void onSliding(float x, int state, int type) {
                // Move states are dropped, leaving the start and end states with their type.
                if (state != OXViewSlider.STATE_MOVE) {
                    events.add(state + "/" + type);
                }
            }
        });
        // A 150 px drag to the left and a mostly vertical drag are both refused.
        assertFalse(drag(slider, -150, 0));
        assertFalse(drag(slider, 20, 200));
        // 60 px right is taken but falls short of 100, so the view springs back and complete is
        // not reported.
        assertTrue(drag(slider, 60, 0));
        assertEquals(0f, view.getTranslationX(), 0.01f);
        assertEquals("[0/19, 2/19]", events.toString());
        events.clear();
        // 150 px right passes 100 and reports complete, and the view ends back at 0.
        assertTrue(drag(slider, 150, 0));
        assertEquals("[0/19, 2/19, complete]", events.toString());
        assertEquals(0f, view.getTranslationX(), 0.01f);
    }

    private void tap(HeartLayout heart, int action) {
        long now = SystemClock.uptimeMillis();
        // Every event lands at 50,50 with down and event time now.
        heart.onTouchEvent(MotionEvent.obtain(now, now, action, 50, 50, 0));
    }

    @Test
    public void heartTellsSingleDoubleAndLongTapsApart() {
        HeartLayout heart = new HeartLayout(context);
        heart.setOnLikeListener(new HeartLayout.OnLikeListener() {
            public void onDoubleClick() { events.add("double"); }
            public void onClick() { events.add("single"); }
            public void onLongClick() { events.add("long"); }
        });
        // The platform's double-tap and long-press timeouts set the waits, so they fit whatever
        // values the configuration returns.
        long doubleTap = ViewConfiguration.getDoubleTapTimeout();
        long longPress = ViewConfiguration.getLongPressTimeout();
        tap(heart, MotionEvent.ACTION_DOWN);
        idleFor(50);
        tap(heart, MotionEvent.ACTION_UP);
        // With double clicks off, a tap reports single once the double-tap window has passed.
        idleFor(doubleTap + 50);
        assertEquals("[single]", events.toString());

        heart.setDoubleClick(true);
        tap(heart, MotionEvent.ACTION_DOWN);
        idleFor(50);
        tap(heart, MotionEvent.ACTION_UP);
        idleFor(60);
        tap(heart, MotionEvent.ACTION_DOWN);
        idleFor(50);
        tap(heart, MotionEvent.ACTION_UP);
        // The double tap adds one child view right away, and only double is reported for it, not
        // two singles.
        assertEquals(1, heart.getChildCount());
        idleFor(doubleTap + 50);
        assertEquals("[single, double]", events.toString());

        // A long press counts as a tap until long clicks are enabled.
        events.clear();
        tap(heart, MotionEvent.ACTION_DOWN);
        // Held past the long-press timeout, yet with long clicks off the release reports single.
        idleFor(longPress + 100);
        tap(heart, MotionEvent.ACTION_UP);
        idleFor(doubleTap + 50);
        heart.setLongClick(true);
        tap(heart, MotionEvent.ACTION_DOWN);
        idleFor(longPress + 100);
        // After setLongClick(true) the same hold reports long.
        tap(heart, MotionEvent.ACTION_UP);
        idleFor(doubleTap + 50);
        assertEquals("[single, long]", events.toString());
    }
}
