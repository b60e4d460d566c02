/*
 * Bottom bar component driven by the player's controller: the controller calls
 * onVisibilityChanged, onPlayStateChanged, onPlayerStateChanged and setProgress, and clicks and
 * seek-bar drags are sent back through the ControlWrapper. setProgress writes positions in
 * thousandths of the duration to both the seek bar and the thin bottom line. While the thumb is
 * being dragged, updates and auto-hide are suspended; releasing the thumb seeks and resumes both.
 * The full-screen click goes through the overridable toggleFullScreen, and subclasses use the
 * protected views and the lock flag.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.VideoView;

import java.util.Locale;

/**
 * Bottom bar of the fixed player: play/pause, position, seek bar, duration and full screen. While
 * the bar is hidden a thin progress line runs at the bottom when mIsShowBottomProgress is set.
 */
public class VodControlView extends FrameLayout implements IControlComponent, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Read only when the bottom line's visibility is recalculated, so changing it takes effect on
     * the next state or visibility change.
     */
    public boolean mIsShowBottomProgress = true;
    protected ControlWrapper mControlWrapper;
    protected final LinearLayout mBottomContainer;
    protected final TextView mPlayButton;
    protected final TextView mCurrTime;
    protected final TextView mTotalTime;
    protected final TextView mFullScreen;
    protected final SeekBar mSeekBar;
    protected final ProgressBar mBottomProgress;
    protected boolean mIsLive;
    protected boolean mIsLocked;
    /**
     * True from touch start to touch end on the seek bar; setProgress skips updates meanwhile so
     * the thumb is not pulled back.
     */
    private boolean mIsDragging;
    private OnProcessListener mOnProcessListener;

    public interface OnProcessListener {
        void onProcessChanged(int position);
    }

    public VodControlView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.fixed_vod_control_view, this);
        mBottomContainer = findViewById(R.id.fixed_bottom_container);
        mPlayButton = findViewById(R.id.fixed_play);
        mCurrTime = findViewById(R.id.fixed_curr_time);
        mTotalTime = findViewById(R.id.fixed_total_time);
        mFullScreen = findViewById(R.id.fixed_full_screen);
        mSeekBar = findViewById(R.id.fixed_seek_bar);
        mBottomProgress = findViewById(R.id.fixed_bottom_progress);
        mPlayButton.setOnClickListener(this);
        mFullScreen.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    public void setOnProcessListener(OnProcessListener listener) {
        mOnProcessListener = listener;
    }

    /** A live item has no position to seek to: bar without seek bar and times, no bottom line. */
    public void setLive(boolean isLive) {
        mIsLive = isLive;
        // INVISIBLE rather than GONE keeps their space, so the remaining buttons stay in place.
        int visibility = isLive ? INVISIBLE : VISIBLE;
        mSeekBar.setVisibility(visibility);
        mCurrTime.setVisibility(visibility);
        mTotalTime.setVisibility(visibility);
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        // The bar and the bottom line are never shown together.
        if (isVisible && !mIsLocked) {
            mBottomContainer.setVisibility(VISIBLE);
            mBottomProgress.setVisibility(GONE);
        } else {
            mBottomContainer.setVisibility(GONE);
            // Called after the bar is set to GONE, because showBottomProgress only shows the line
            // when the bar is not visible.
            showBottomProgress();
        }
    }

    private void showBottomProgress() {
        // Only playing or paused counts; in any other state the line stays hidden.
        boolean running = mControlWrapper != null && (mControlWrapper.getCurrentPlayState() == VideoView.STATE_PLAYING
                || mControlWrapper.getCurrentPlayState() == VideoView.STATE_PAUSED);
        mBottomProgress.setVisibility(mIsShowBottomProgress && !mIsLive && running
                && mBottomContainer.getVisibility() != VISIBLE ? VISIBLE : GONE);
    }

    @Override
    public void onPlayStateChanged(int playState) {
        switch (playState) {
            case VideoView.STATE_IDLE:
            case VideoView.STATE_PLAYBACK_COMPLETED:
            case VideoView.STATE_ERROR:
                // The end states clear both bars and show the play label, so a replay starts from
                // empty.
                mBottomContainer.setVisibility(GONE);
                mBottomProgress.setVisibility(GONE);
                mSeekBar.setProgress(0);
                mSeekBar.setSecondaryProgress(0);
                mBottomProgress.setProgress(0);
                mPlayButton.setText(R.string.fixed_play);
                break;
            case VideoView.STATE_PLAYING:
                mPlayButton.setText(R.string.fixed_pause);
                showBottomProgress();
                if (mControlWrapper != null) {
                    // Restarts the controller's periodic setProgress calls.
                    mControlWrapper.startProgress();
                }
                break;
            case VideoView.STATE_PAUSED:
                mPlayButton.setText(R.string.fixed_play);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        // Every player state other than full screen shows the enter label.
        mFullScreen.setText(playerState == VideoView.PLAYER_FULL_SCREEN ? R.string.fixed_exit_full : R.string.fixed_full);
    }

    @Override
    public void setProgress(int duration, int position) {
        if (mIsDragging) {
            return;
        }
        // Multiplying as long avoids int overflow on long videos. Example: position 30,000 of
        // 120,000 ms gives 250. A zero or negative duration gives 0.
        int progress = duration > 0 ? (int) (position * 1000L / duration) : 0;
        mSeekBar.setProgress(progress);
        mBottomProgress.setProgress(progress);
        // A percentage times 10 gives the same thousandths scale; for example, 45% becomes 450.
        int buffered = mControlWrapper.getBufferedPercentage() * 10;
        mSeekBar.setSecondaryProgress(buffered);
        mBottomProgress.setSecondaryProgress(buffered);
        mCurrTime.setText(stringForTime(position));
        mTotalTime.setText(stringForTime(duration));
        // The controller calls this once a second while progress runs; only playback is reported.
        if (mOnProcessListener != null && mControlWrapper.isPlaying()) {
            mOnProcessListener.onProcessChanged(position);
        }
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        mIsLocked = isLocked;
        onVisibilityChanged(!isLocked && mControlWrapper != null && mControlWrapper.isShowing(), null);
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing before a controller is attached.
        if (mControlWrapper == null) {
            return;
        }
        if (v == mPlayButton) {
            mControlWrapper.togglePlay();
        } else if (v == mFullScreen) {
            toggleFullScreen();
        }
    }

    /**
     * Hook for the full-screen button; MainView overrides it to also handle orientation.
     */
    protected void toggleFullScreen() {
        mControlWrapper.toggleFullScreen();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mControlWrapper != null) {
            // Only the time label previews the target while dragging. Example: duration 200,000 ms
            // with progress 500 of 1000 gives 100,000 ms, shown as "01:40".
            mCurrTime.setText(stringForTime((int) (mControlWrapper.getDuration() * progress / seekBar.getMax())));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsDragging = true;
        if (mControlWrapper != null) {
            // Stopping progress and fade-out keeps the bar up and the thumb still during the drag.
            mControlWrapper.stopProgress();
            mControlWrapper.stopFadeOut();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mIsDragging = false;
        if (mControlWrapper != null) {
            // Same mapping as the preview label; the seek happens only on release, and then
            // updates and auto-hide restart.
            mControlWrapper.seekTo(mControlWrapper.getDuration() * seekBar.getProgress() / seekBar.getMax());
            mControlWrapper.startProgress();
            mControlWrapper.startFadeOut();
        }
    }

    static String stringForTime(int ms) {
        // Sub-second parts are dropped. 65,000 ms gives "01:05" and 3,725,000 ms gives "1:02:05";
        // Locale.US keeps the digits ASCII.
        int s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
