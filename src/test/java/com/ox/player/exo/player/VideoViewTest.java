/*
 * Plays one 10 000 ms media item through VideoView under Robolectric and checks play states,
 * position, looping, speed, volume, seek, replay, scale types, full screen, player options and
 * error handling. setUp registers the media with a 200 ms preparation delay and captures each new
 * ShadowMediaPlayer, so the tests can read its volume or raise an error on it. attach sets the
 * factory, a state recorder, a 400×400 layout and the URL. Each test then starts playback and
 * advances the main looper clock by hand with idle.
 */
package com.ox.player.exo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ox.player.exo.ExoMediaPlayerFactory;
import com.ox.player.ijk.IjkPlayerFactory;
import com.ox.player.ijk.IjkVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    private static final String URL = "http://127.0.0.1/a.mp4";
    private Activity activity;
    private final List<Integer> states = new ArrayList<>();
    /**
     * The shadow of the most recently created MediaPlayer, replaced on each creation, so after a
     * replay or a factory switch it points at the new player.
     */
    private ShadowMediaPlayer shadow;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 200));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer s) -> shadow = s);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private <V extends VideoView<?>> V attach(V view, PlayerFactory factory) {
        // The factory is set before the URL and start, so the first player is made by it.
        view.setPlayerFactory(factory);
        view.addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                states.add(playState);
            }
        });
        // The 400×400 size is the box against which the scale-type sizes are computed.
        activity.setContentView(view, new FrameLayout.LayoutParams(400, 400));
        view.setUrl(URL);
        return view;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsToCompletionWithEachFactory() {
        for (PlayerFactory factory : new PlayerFactory[]{ExoMediaPlayerFactory.create(), IjkPlayerFactory.create()}) {
            states.clear();
            VideoView<?> view = attach(new VideoView<>(activity), factory);
            view.start();
            // 300 ms covers the 200 ms preparation delay, so states 1, 2 and 3 have all arrived.
            idle(300);
            assertEquals(List.of(1, 2, 3), states);
            assertEquals(10000, view.getDuration());
            // Completion comes at 200 + 10 000 ms, inside this wait, and adds state 5.
            idle(10000);
            assertEquals(List.of(1, 2, 3, 5), states);
            // After release the play state is back to idle and the duration reads 0.
            view.release();
            assertEquals(VideoView.STATE_IDLE, view.getCurrentPlayState());
            assertEquals(0, view.getDuration());
        }
    }

    @Test
    public void loopingReplaysWithoutCompletion() {
        VideoView<?> view = attach(new VideoView<>(activity), IjkPlayerFactory.create());
        view.setLooping(true);
        view.start();
        // Playing since 200 ms gives 23 100 ms of playback; with looping that is 3100 ms into the
        // third pass, and no completion state is sent.
        idle(23300);
        assertEquals(List.of(1, 2, 3), states);
        assertTrue(view.isPlaying());
        assertEquals(3100, view.getCurrentPosition(), 100);
    }

    @Test
    public void replayPauseSeekSpeedAndVolume() {
        VideoView<?> view = attach(new VideoView<>(activity), ExoMediaPlayerFactory.create());
        view.setSpeed(1.5f);
        view.start();
        // After 3100 ms of playback the position is within 100 of 3000.
        idle(3300);
        assertEquals(3000, view.getCurrentPosition(), 100);
        assertEquals(1.5f, view.getSpeed(), 0f);
        view.pause();
        // The position does not move while playback is paused.
        idle(2000);
        assertEquals(VideoView.STATE_PAUSED, view.getCurrentPlayState());
        assertEquals(3000, view.getCurrentPosition(), 100);
        view.start();
        idle(1000);
        assertEquals(4000, view.getCurrentPosition(), 100);
        view.seekTo(7000);
        idle(10);
        assertEquals(7000, view.getCurrentPosition(), 20);

        view.setVolume(0.5f, 0.5f);
        // Muting sets the player's volume to 0, and unmuting restores the 0.5 set before.
        view.setMute(true);
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        view.setMute(false);
        assertEquals(0.5f, shadow.getRightVolume(), 0f);

        states.clear();
        // A replay goes through states 1, 2 and 3 again, starts near 0 and keeps the 0.5 volume.
        view.replay(true);
        idle(300);
        assertEquals(List.of(1, 2, 3), states);
        assertEquals(100, view.getCurrentPosition(), 100);
        assertEquals(0.5f, shadow.getLeftVolume(), 0f);
    }

    @Test
    public void scaleTypeSizesTheRenderView() {
        VideoView<?> view = attach(new VideoView<>(activity), ExoMediaPlayerFactory.create());
        view.start();
        idle(300);
        view.onVideoSizeChanged(320, 240);
        // A 320×240 video in the 400×400 box gives one size per scale type, 0 to 5. For example,
        // 400×225 is 400 wide at 16:9, 400×300 keeps 4:3, and 533×400 fills the height, since 320
        // × 400 / 240 = 533.
        int[][] expected = {{400, 300}, {400, 225}, {400, 300}, {400, 400}, {320, 240}, {533, 400}};
        for (int type = 0; type < expected.length; type++) {
            view.setScreenScaleType(type);
            // Lets the posted layout pass run before the sizes are read.
            idle(10);
            assertEquals(expected[type][0], view.mRenderView.getWidth());
            assertEquals(expected[type][1], view.mRenderView.getHeight());
        }
        assertEquals(400, view.doScreenShot().getWidth());
    }

    @Test
    public void fullScreenMovesContainerToDecorAndBack() {
        VideoView<?> view = attach(new VideoView<>(activity), ExoMediaPlayerFactory.create());
        List<Integer> playerStates = new ArrayList<>();
        view.addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener() {
            @Override
            public void onPlayerStateChanged(int playerState) {
                playerStates.add(playerState);
            }
        });
        view.startFullScreen();
        assertTrue(view.isFullScreen());
        // Full screen moves the player container into the window's decor view, and leaving full
        // screen puts it back in the VideoView.
        assertSame(activity.getWindow().getDecorView(), view.mPlayerContainer.getParent());
        view.stopFullScreen();
        assertFalse(view.isFullScreen());
        assertSame(view, view.mPlayerContainer.getParent());
        assertEquals(List.of(VideoView.PLAYER_FULL_SCREEN, VideoView.PLAYER_NORMAL), playerStates);
    }

    @Test
    public void ijkOptionsReachOnlyIjkPlayersBeforePrepare() {
        IjkVideoView view = attach(new IjkVideoView(activity), IjkPlayerFactory.create());
        // With the Ijk factory this option makes playback start at 4000 ms.
        view.addPlayerOption("seek-at-start", 4000L);
        view.start();
        idle(300);
        assertEquals(4000, view.getCurrentPosition(), 100);

        view.release();
        // After release, the same view with the Exo factory starts near 100 ms, so the option did
        // not reach that player.
        view.setPlayerFactory(ExoMediaPlayerFactory.create());
        view.start();
        idle(300);
        assertEquals(100, view.getCurrentPosition(), 100);
    }

    @Test
    public void startWithoutUrlAbortsAndPlayerErrorIsReported() {
        VideoView<?> view = attach(new VideoView<>(activity), ExoMediaPlayerFactory.create());
        // An empty URL stops start() at STATE_START_ABORT, with no other state.
        view.setUrl("");
        view.start();
        assertEquals(List.of(VideoView.STATE_START_ABORT), states);
        view.setUrl(URL);
        view.start();
        idle(300);
        // An error from the player sets STATE_ERROR, and the position then reads 0.
        shadow.invokeErrorListener(1, 0);
        assertEquals(VideoView.STATE_ERROR, view.getCurrentPlayState());
        assertEquals(0, view.getCurrentPosition());
    }
}
