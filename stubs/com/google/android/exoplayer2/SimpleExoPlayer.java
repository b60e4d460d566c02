// Stand-in for ExoPlayer's SimpleExoPlayer (media engine, not served): the calls that
// com.ox.player.exo.ExoMediaPlayer makes, played through android.media.MediaPlayer
// (ShadowMediaPlayer under Robolectric). States follow Player: IDLE, BUFFERING, READY, ENDED.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final Context mContext;
    private final List<Listener> mListeners = new ArrayList<>();
    private MediaPlayer mMediaPlayer;
    private MediaSource mMediaSource;
    private Surface mSurface;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private int mRepeatMode = REPEAT_MODE_OFF;
    private float mVolume = 1f;
    private PlaybackParameters mPlaybackParameters = new PlaybackParameters(1f);
    private SeekParameters mSeekParameters = SeekParameters.CLOSEST_SYNC;
    private int mBufferedPercentage;

    public SimpleExoPlayer(Context context) {
        mContext = context;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setMediaSource(MediaSource mediaSource) {
        mMediaSource = mediaSource;
    }

    public void prepare() {
        releaseMediaPlayer();
        MediaPlayer mp = new MediaPlayer();
        mMediaPlayer = mp;
        mp.setOnPreparedListener(p -> {
            setState(STATE_READY);
            if (mPlayWhenReady) {
                playMediaPlayer();
            }
        });
        mp.setOnCompletionListener(p -> setState(STATE_ENDED));
        mp.setOnErrorListener((p, what, extra) -> {
            notifyError(new Exception("MediaPlayer error " + what + "/" + extra));
            return true;
        });
        mp.setOnInfoListener((p, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(STATE_READY);
            }
            return true;
        });
        mp.setOnBufferingUpdateListener((p, percent) -> mBufferedPercentage = percent);
        mp.setOnVideoSizeChangedListener((p, width, height) -> {
            for (Listener l : new ArrayList<>(mListeners)) {
                l.onVideoSizeChanged(width, height);
            }
        });
        try {
            mp.setDataSource(mContext, mMediaSource.getUri());
            mp.setLooping(mRepeatMode != REPEAT_MODE_OFF);
            mp.setVolume(mVolume, mVolume);
            mp.setSurface(mSurface);
            setState(STATE_BUFFERING);
            mp.prepareAsync();
        } catch (Exception e) {
            notifyError(e);
        }
    }

    private void notifyError(Exception e) {
        for (Listener l : new ArrayList<>(mListeners)) {
            l.onPlayerError(e);
        }
    }

    /**
     * Listeners are told even when the state does not change, for example a buffering end while
     * already READY. ExoPlayer reports onPlaybackStateChanged only on a change.
     */
    private void setState(int state) {
        mState = state;
        for (Listener l : new ArrayList<>(mListeners)) {
            l.onPlaybackStateChanged(state);
        }
    }

    private void playMediaPlayer() {
        mMediaPlayer.start();
        if (mPlaybackParameters.speed != 1f) {
            setPlaybackParameters(mPlaybackParameters);
        }
    }

    public int getPlaybackState() {
        return mState;
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
        if (mState == STATE_READY) {
            if (playWhenReady) {
                playMediaPlayer();
            } else {
                mMediaPlayer.pause();
            }
        }
    }

    /** A seek from the ended state makes the player ready again. */
    public void seekTo(long positionMs) {
        // A seek before prepare() is dropped in this stub, unlike ExoPlayer, which keeps the
        // requested position and starts from it once prepared.
        if (mMediaPlayer == null || mState == STATE_IDLE) {
            return;
        }
        mMediaPlayer.seekTo(positionMs, mSeekParameters == SeekParameters.EXACT
                ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
        if (mState == STATE_ENDED) {
            setState(STATE_READY);
            if (mPlayWhenReady) {
                playMediaPlayer();
            }
        }
    }

    public void setSeekParameters(SeekParameters seekParameters) {
        mSeekParameters = seekParameters;
    }

    public long getCurrentPosition() {
        return mMediaPlayer != null && mState != STATE_IDLE ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /** 0 while the duration is unknown. */
    public long getDuration() {
        // Unknown duration gives 0 in this stub, unlike ExoPlayer, which returns C.TIME_UNSET.
        return mState == STATE_READY || mState == STATE_ENDED ? Math.max(0, mMediaPlayer.getDuration()) : 0;
    }

    public int getBufferedPercentage() {
        return mBufferedPercentage;
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public void setRepeatMode(int repeatMode) {
        mRepeatMode = repeatMode;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(repeatMode != REPEAT_MODE_OFF);
        }
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        mPlaybackParameters = playbackParameters;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackParameters.speed));
        }
    }

    public PlaybackParameters getPlaybackParameters() {
        return mPlaybackParameters;
    }

    public void setVideoSurface(Surface surface) {
        mSurface = surface;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    /** Back to idle; prepare() may be called again. */
    public void stop() {
        releaseMediaPlayer();
        mBufferedPercentage = 0;
        // The state is set without calling any listener in this stub, unlike ExoPlayer, which
        // reports the change to STATE_IDLE through onPlaybackStateChanged.
        mState = STATE_IDLE;
    }

    public void release() {
        releaseMediaPlayer();
        mListeners.clear();
        mState = STATE_IDLE;
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
