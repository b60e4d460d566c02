/*
 * Drives a VideoView with a BaseVideoController and two test components through preparing,
 * playing, a shown and locked controller, fade-out, completion and release. At each step it checks
 * the events each component receives, in order. One component is added as a child of the
 * controller; the other is added with true, which gives it the control wrapper but no parent, and
 * both must see the same events. The main looper's clock is advanced by hand, so the timings
 * follow ShadowMediaPlayer's 10 000 ms duration and 100 ms preparation delay.
 */
package com.ox.player.exo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.ExoMediaPlayerFactory;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.AbstractPlayer;
import com.ox.player.exo.player.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BaseVideoControllerTest {
    /**
     * Records each callback as a string; its state handler starts progress updates once playback
     * reaches STATE_PLAYING.
     */
    private static class Component extends View implements IControlComponent {
        ControlWrapper wrapper;
        final List<String> events = new ArrayList<>();

        Component(Activity activity) {
            super(activity);
        }

        @Override
        public void attach(ControlWrapper controlWrapper) {
            wrapper = controlWrapper;
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void onVisibilityChanged(boolean isVisible, Animation anim) {
            events.add("visible " + isVisible);
        }

        @Override
        public void onPlayStateChanged(int playState) {
            events.add("state " + playState);
            if (playState == VideoView.STATE_PLAYING) {
                wrapper.startProgress();
            }
        }

        @Override
        public void onPlayerStateChanged(int playerState) {
        }

        @Override
        public void setProgress(int duration, int position) {
            // Rounds the position down to hundreds, so 1049 ms shows as 1000 and small timing
            // drift does not change the string.
            events.add("progress " + duration + " " + position / 100 * 100);
        }

        @Override
        public void onLockStateChanged(boolean isLocked) {
            events.add("locked " + isLocked);
        }
    }

    @Test
    public void componentsGetStatesProgressFadeOutAndLock() {
        String url = "http://127.0.0.1/b.mp4";
        // The media is 10 000 ms long and is ready 100 ms after prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 100));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoView<AbstractPlayer> view = new VideoView<>(activity);
        view.setPlayerFactory(ExoMediaPlayerFactory.create());
        activity.setContentView(view, new FrameLayout.LayoutParams(400, 300));
        BaseVideoController controller = new BaseVideoController(activity);
        Component shown = new Component(activity);
        Component kept = new Component(activity);
        controller.addControlComponent(shown);
        controller.addControlComponent(kept, true);
        view.setVideoController(controller);
        assertNotNull(kept.wrapper);
        assertSame(controller, shown.getParent());
        assertNull(kept.getParent());

        // The shown component's events are cleared here and at the show step, but the kept
        // component's are not, which is why kept is later compared only on its last entries.
        shown.events.clear();
        view.setUrl(url);
        view.start();
        idle(2000);
        // Playback starts at 100 ms, so progress arrives at 100 ms (position 0) and 1100 ms
        // (1000); the next report, at 2100 ms, falls after the 2000 ms idle.
        assertEquals(List.of("state 1", "state 2", "state 3", "progress 10000 0", "progress 10000 1000"), shown.events);

        shown.events.clear();
        controller.show();
        controller.setLocked(true);
        // The clock goes from 2000 to 6000 ms: progress reports at 2100 through 5100 ms give
        // positions 2000 through 5000.
        idle(4000);
        // the fade-out hides the components 4 s after show()
        assertEquals(List.of("visible true", "locked true", "progress 10000 2000", "progress 10000 3000",
                "progress 10000 4000", "progress 10000 5000", "visible false"), shown.events);

        idle(7000);
        // completion at 10.1 s ends the progress
        assertEquals("state 5", shown.events.get(shown.events.size() - 1));
        view.release();
        assertFalse(controller.isLocked());
        // release returns the play state to 0 and unlocks the controller.
        assertEquals(List.of("state 0", "locked false"), shown.events.subList(shown.events.size() - 2, shown.events.size()));
        assertEquals(shown.events, kept.events.subList(kept.events.size() - shown.events.size(), kept.events.size()));
        controller.removeAllControlComponent();
        // No children remain, so removing all components also takes the shown component off the
        // controller.
        assertEquals(0, controller.getChildCount());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
