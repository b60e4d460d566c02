// Stand-in for ijkplayer's IjkMediaPlayer (media engine, not served): android.media.MediaPlayer
// (ShadowMediaPlayer under Robolectric) plus the calls that com.ox.player.ijk.IjkPlayer makes.
// Options are read when prepareAsync runs; of them this stand-in acts on the player options
// "seek-at-start" (ms) and "enable-accurate-seek" (0/1). reset() drops them.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Missing or non-numeric options count as 0; a positive seek-at-start position is sought, closest
 * frame or previous sync frame, before the caller's prepared listener runs, and a speed other than
 * 1 is applied through PlaybackParams on start.
 */
public class IjkMediaPlayer extends MediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Map<String, String> mOptions = new HashMap<>();
    private long mSeekAtStart;
    private boolean mAccurateSeek;
    private float mSpeed = 1f;

    public void setOption(int category, String name, String value) {
        mOptions.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        mOptions.put(category + ":" + name, String.valueOf(value));
    }

    private long optionLong(String playerOption) {
        try {
            return Long.parseLong(mOptions.get(OPT_CATEGORY_PLAYER + ":" + playerOption));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        super.setOnPreparedListener(mp -> {
            if (mSeekAtStart > 0) {
                seekTo(mSeekAtStart);
            }
            listener.onPrepared(mp);
        });
    }

    @Override
    public void prepareAsync() {
        mSeekAtStart = optionLong("seek-at-start");
        mAccurateSeek = optionLong("enable-accurate-seek") == 1;
        super.prepareAsync();
    }

    @Override
    public void reset() {
        super.reset();
        mOptions.clear();
    }

    @Override
    public void start() {
        super.start();
        if (mSpeed != 1f) {
            setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
        }
    }

    public void seekTo(long msec) {
        seekTo(msec, mAccurateSeek ? SEEK_CLOSEST : SEEK_PREVIOUS_SYNC);
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (isPlaying()) {
            setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public float getSpeed() {
        return mSpeed;
    }
}
