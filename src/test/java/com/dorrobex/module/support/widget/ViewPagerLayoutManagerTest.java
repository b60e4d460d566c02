/*
 * Checks how ViewPagerLayoutManager pages a vertical list of full-height pages and what it tells
 * its OnViewPagerListener. Public static helpers, which SwipyRefreshLayoutTest also uses, build
 * such a list, show a view at 100x300 in an activity and play a ten-step vertical swipe. The
 * recorder turns each listener call into a string, and shown lists each child's tag and top, so a
 * test can tell which page sits at 0 after a swipe settles.
 */
package com.dorrobex.module.support.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorrobex.module.tiny.listener.OnViewPagerListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerLayoutManagerTest {
    /**
     * Listener calls in order, as strings such as "selected 1 true".
     */
    private final List<String> reports = new ArrayList<>();

    /** A vertical list of plain pages tagged with their position. */
    public static RecyclerView pages(final int count, OnViewPagerListener listener) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        ViewPagerLayoutManager manager = new ViewPagerLayoutManager(list.getContext(), 1);
        manager.setOnViewPagerListener(listener);
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The tag lets shown report which position each laid-out child holds.
                holder.itemView.setTag(position);
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        return list;
    }

    /** Puts the view 100x300 on an activity's window and lets it lay out. */
    public static void show(View view) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tops seen in the tests (0, 300, -300) show that each page fills this 300 px height.
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 300));
        // Runs queued main-thread work so that layout and the listener's init call happen before
        // the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A vertical swipe in ten moves over ms milliseconds, then time for the page to settle. */
    public static void swipe(View view, float fromY, float toY, long ms) {
        // All events share downTime t, and event times step by ms/10, so ms sets the drag speed:
        // 150 px in 1000 ms is slow, while 50 px in 20 ms is a fling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Move i sits at fromY + (toY - fromY) * i / 10; for a swipe from 250 to 100 the moves
            // go 235, 220, and so on down to 100.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 10, MotionEvent.ACTION_MOVE,
                    50, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 50, toY, 0));
        // Advances the main looper clock by 500 ms so any snap or settle scroll finishes before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private OnViewPagerListener recorder() {
        return new OnViewPagerListener() {
            @Override
            public void onInitComplete() {
                reports.add("init");
            }

            @Override
            public void onPageRelease(boolean isNext, int position) {
                reports.add("release " + isNext + " " + position);
            }

            @Override
            public void onPageSelected(int position, boolean isBottom) {
                reports.add("selected " + position + " " + isBottom);
            }
        };
    }

    private String shown(RecyclerView list) {
        String tags = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            View page = list.getChildAt(i);
            // Each entry reads tag@top; for example, 0@-300 is page 0 scrolled one page up.
            tags += page.getTag() + "@" + page.getTop() + " ";
        }
        return tags.trim();
    }

    @Test
    public void slowDragPastAThirdPagesToTheLastPage() {
        RecyclerView list = pages(2, recorder());
        show(list);
        assertEquals("[init]", reports.toString());
        // 150 of 300 pixels in one second: past the threshold, far below a fling.
        swipe(list, 250, 100, 1000);
        // isBottom is true for page 1 here because it is the last of two pages.
        assertEquals("[init, release true 0, selected 1 true]", reports.toString());
        assertEquals("0@-300 1@0", shown(list));
        // Back by a slow 150 pixels.
        swipe(list, 100, 250, 1000);
        // Returning reports release false 1 for the page being left, then selected 0 false.
        assertEquals("[init, release true 0, selected 1 true, release false 1, selected 0 false]", reports.toString());
    }

    @Test
    public void shortDragSnapsBackButAFlingPagesAndAJumpReinits() {
        RecyclerView list = pages(5, recorder());
        show(list);
        // A slow 50 px is a sixth of 300 and under the threshold, so nothing is reported and page
        // 0 stays at top 0.
        swipe(list, 250, 200, 1000);
        assertEquals("[init]", reports.toString());
        assertEquals("0@0 1@300", shown(list));
        // The same 50 px in 20 ms is a fling, which pages forward anyway; with five pages, page 1
        // is not the bottom.
        swipe(list, 250, 200, 20);
        assertEquals("[init, release true 0, selected 1 false]", reports.toString());
        assertEquals("0@-300 1@0 2@300", shown(list));

        // Jumping with scrollToPosition reports init again instead of release and selected, and it
        // leaves page 4 at top 0 with page 3 above it.
        list.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[init, release true 0, selected 1 false, init]", reports.toString());
        assertEquals("3@-300 4@0", shown(list));
    }
}
