// Stand-in for ijkplayer's IjkMediaPlayer (media engine, not served): the calls that
// com.ox.player.ijk.IjkPlayer makes, played through android.media.MediaPlayer
// (ShadowMediaPlayer under Robolectric). Options are read when prepareAsync runs; of them this
// stand-in acts on the player options "seek-at-start" (ms) and "enable-accurate-seek" (0/1).
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final Map<String, String> mOptions = new HashMap<>();
    private boolean mAccurateSeek;
    private float mSpeed = 1f;
    private OnPreparedListener mOnPreparedListener;

    public interface OnPreparedListener {
        void onPrepared(IjkMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(IjkMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(IjkMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(IjkMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(IjkMediaPlayer mp, int percent);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IjkMediaPlayer mp, int width, int height);
    }

    public IjkMediaPlayer() {
        mMediaPlayer.setOnPreparedListener(p -> {
            long seekAtStart = optionLong(OPT_CATEGORY_PLAYER, "seek-at-start");
            if (seekAtStart > 0) {
                seekTo(seekAtStart);
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(this);
            }
        });
    }

    public void setOption(int category, String name, String value) {
        mOptions.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        mOptions.put(category + ":" + name, String.valueOf(value));
    }

    private long optionLong(int category, String name) {
        try {
            return Long.parseLong(mOptions.get(category + ":" + name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mMediaPlayer.setOnCompletionListener(p -> listener.onCompletion(this));
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mMediaPlayer.setOnErrorListener((p, what, extra) -> listener.onError(this, what, extra));
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mMediaPlayer.setOnInfoListener((p, what, extra) -> listener.onInfo(this, what, extra));
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mMediaPlayer.setOnBufferingUpdateListener((p, percent) -> listener.onBufferingUpdate(this, percent));
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mMediaPlayer.setOnVideoSizeChangedListener((p, w, h) -> listener.onVideoSizeChanged(this, w, h));
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        mMediaPlayer.setDataSource(context, uri);
    }

    public void prepareAsync() {
        mAccurateSeek = optionLong(OPT_CATEGORY_PLAYER, "enable-accurate-seek") == 1;
        mMediaPlayer.prepareAsync();
    }

    public void start() {
        mMediaPlayer.start();
        if (mSpeed != 1f) {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
        }
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    public void stop() {
        mMediaPlayer.stop();
    }

    /** Also drops the options: a reset player takes them anew before its next prepare. */
    public void reset() {
        mMediaPlayer.reset();
        mOptions.clear();
    }

    public void release() {
        mMediaPlayer.release();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void seekTo(long msec) {
        mMediaPlayer.seekTo(msec, mAccurateSeek ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
    }

    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mMediaPlayer.getDuration();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSurface(Surface surface) {
        mMediaPlayer.setSurface(surface);
    }
}
