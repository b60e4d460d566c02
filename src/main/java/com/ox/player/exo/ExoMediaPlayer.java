package com.ox.player.exo;

import android.content.Context;
import android.view.Surface;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.ox.player.exo.player.AbstractPlayer;

/** AbstractPlayer over the Exo engine: its state changes become prepared/info/completion events. */
public class ExoMediaPlayer extends AbstractPlayer implements Player.Listener {
    private final Context mAppContext;
    private SimpleExoPlayer mPlayer;
    private MediaSource mMediaSource;
    private boolean mIsPreparing;
    private boolean mIsBuffering;

    public ExoMediaPlayer(Context context) {
        mAppContext = context.getApplicationContext();
    }

    @Override
    public void initPlayer() {
        mPlayer = new SimpleExoPlayer(mAppContext);
        mPlayer.addListener(this);
        setAccurateSeek(mAccurateSeek);
    }

    @Override
    public void setDataSource(String path) {
        mMediaSource = ExoMediaSourceHelper.getInstance(mAppContext).getMediaSource(path);
    }

    @Override
    public void prepareAsync() {
        mIsPreparing = true;
        mIsBuffering = false;
        mPlayer.setMediaSource(mMediaSource);
        mPlayer.prepare();
    }

    /** From the ended state playback starts over. */
    @Override
    public void start() {
        mPlayer.setPlayWhenReady(true);
        if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPlayer.seekTo(0);
        }
    }

    @Override
    public void pause() {
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void reset() {
        mPlayer.stop();
        mPlayer.setPlayWhenReady(false);
        mIsPreparing = false;
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public boolean isPlaying() {
        int state = mPlayer.getPlaybackState();
        return mPlayer.getPlayWhenReady() && (state == Player.STATE_READY || state == Player.STATE_BUFFERING);
    }

    @Override
    public void seekTo(long time) {
        mPlayer.seekTo(time);
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getBufferedPercentage() {
        return mPlayer.getBufferedPercentage();
    }

    @Override
    public void setSurface(Surface surface) {
        mPlayer.setVideoSurface(surface);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mPlayer.setVolume((leftVolume + rightVolume) / 2);
    }

    @Override
    public void setLooping(boolean isLooping) {
        mPlayer.setRepeatMode(isLooping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    @Override
    public void setSpeed(float speed) {
        mPlayer.setPlaybackParameters(new PlaybackParameters(speed));
    }

    @Override
    public float getSpeed() {
        return mPlayer.getPlaybackParameters().speed;
    }

    @Override
    public void setAccurateSeek(boolean accurate) {
        super.setAccurateSeek(accurate);
        if (mPlayer != null) {
            mPlayer.setSeekParameters(accurate ? SeekParameters.EXACT : SeekParameters.CLOSEST_SYNC);
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (mPlayerEventListener == null) {
            return;
        }
        if (mIsPreparing) {
            if (playbackState == Player.STATE_READY) {
                mIsPreparing = false;
                mPlayerEventListener.onPrepared();
            }
            return;
        }
        if (playbackState == Player.STATE_BUFFERING) {
            mIsBuffering = true;
            mPlayerEventListener.onInfo(MEDIA_INFO_BUFFERING_START, getBufferedPercentage());
        } else if (playbackState == Player.STATE_READY && mIsBuffering) {
            mIsBuffering = false;
            mPlayerEventListener.onInfo(MEDIA_INFO_BUFFERING_END, getBufferedPercentage());
        } else if (playbackState == Player.STATE_ENDED) {
            mPlayerEventListener.onCompletion();
        }
    }

    @Override
    public void onPlayerError(Exception error) {
        if (mPlayerEventListener != null) {
            mPlayerEventListener.onError();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (mPlayerEventListener != null) {
            mPlayerEventListener.onVideoSizeChanged(width, height);
        }
    }
}
