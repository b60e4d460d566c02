/*
 * Adapts IjkMediaPlayer to AbstractPlayer. initPlayer creates the engine and routes its callbacks
 * to mPlayerEventListener; most other methods forward straight to the engine, so initPlayer must
 * run first. Buffer progress is cached from the engine's buffering callback instead of being
 * queried. Failures in setDataSource and prepareAsync are reported through onError instead of
 * being thrown to VideoView.
 */
package com.ox.player.ijk;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.ox.player.exo.player.AbstractPlayer;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** AbstractPlayer over the ijk engine; its options must be set before prepareAsync. */
public class IjkPlayer extends AbstractPlayer {
    /**
     * The application context is kept, so the player holds no reference to an activity.
     */
    private final Context mAppContext;
    protected IjkMediaPlayer mMediaPlayer;
    /**
     * Last percentage from the buffering callback; reset sets it back to 0.
     */
    private int mBufferedPercent;

    public IjkPlayer(Context context) {
        mAppContext = context.getApplicationContext();
    }

    @Override
    public void initPlayer() {
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mp -> mPlayerEventListener.onPrepared());
        mMediaPlayer.setOnCompletionListener(mp -> mPlayerEventListener.onCompletion());
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mPlayerEventListener.onError();
            // Returns true to tell the engine the error was handled here.
            return true;
        });
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> {
            mPlayerEventListener.onInfo(what, extra);
            return true;
        });
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> mBufferedPercent = percent);
        mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> mPlayerEventListener.onVideoSizeChanged(width, height));
    }

    /**
     * Needs the engine from initPlayer. Both overloads pass the option straight to the engine.
     */
    public void setOption(int category, String name, String value) {
        mMediaPlayer.setOption(category, name, value);
    }

    public void setOption(int category, String name, long value) {
        mMediaPlayer.setOption(category, name, value);
    }

    @Override
    public void setDataSource(String path) {
        try {
            // Any exception becomes onError and the method returns normally, so VideoView still
            // goes on to call prepareAsync.
            mMediaPlayer.setDataSource(mAppContext, Uri.parse(path));
        } catch (Exception e) {
            mPlayerEventListener.onError();
        }
    }

    @Override
    public void prepareAsync() {
        try {
            // Only IllegalStateException is caught; any other exception reaches the caller.
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            mPlayerEventListener.onError();
        }
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void stop() {
        mMediaPlayer.stop();
    }

    @Override
    public void reset() {
        mMediaPlayer.reset();
        // Cleared so that a reused player reports 0 until new buffering updates arrive.
        mBufferedPercent = 0;
    }

    @Override
    public void release() {
        mMediaPlayer.release();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long time) {
        mMediaPlayer.seekTo(time);
    }

    @Override
    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getBufferedPercentage() {
        return mBufferedPercent;
    }

    @Override
    public void setSurface(Surface surface) {
        mMediaPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setLooping(boolean isLooping) {
        mMediaPlayer.setLooping(isLooping);
    }

    @Override
    public void setSpeed(float speed) {
        mMediaPlayer.setSpeed(speed);
    }

    @Override
    public float getSpeed() {
        return mMediaPlayer.getSpeed();
    }

    @Override
    public void setAccurateSeek(boolean accurate) {
        // The flag also goes to the base class. The null check covers a call made before
        // initPlayer; the engine option is 1 for accurate and 0 otherwise.
        super.setAccurateSeek(accurate);
        if (mMediaPlayer != null) {
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", accurate ? 1 : 0);
        }
    }
}
