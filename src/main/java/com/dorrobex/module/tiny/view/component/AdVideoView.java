/*
 * Runs one pre-roll ad at a time. play resets the state and either shows the picture or builds a
 * fresh VideoView in mPlayerBox, then starts a one-second tick on the main handler. The tick
 * counts mRemaining down for a picture, or recomputes it from the ad player's position for a
 * video. Completion, a player error or abort, a picture's tick reaching zero, skip and the skip
 * button all go through end, which checks mEnded so that only the first of them releases the
 * player and calls the listener.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.AbstractPlayer;
import com.ox.player.exo.player.VideoView;
import com.uzmap.pkg.uzkit.UZUtility;

/**
 * The ad1 pre-roll over the main player: a video played by its own player, or a picture shown
 * for a number of seconds, with a countdown, an optional skip button, back and detail buttons.
 * Its end, by completion or skip, goes to the listener once.
 */
public class AdVideoView extends FrameLayout implements IControlComponent, View.OnClickListener {
    private final ViewGroup mPlayerBox;
    private final SmartImageView mImage;
    private final TextView mBack;
    private final TextView mTime;
    private final TextView mSkip;
    /**
     * Bound to the main looper, so ticks and deferred ends run on the UI thread where the views
     * are changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VideoView<AbstractPlayer> mAdPlayer;
    private AdVideoListener mListener;
    /**
     * Seconds left: counted down for a picture and recomputed on each tick for a video.
     */
    private int mRemaining;
    private boolean mIsImage;
    /**
     * Set by release and cleared by play; while it is true, end does nothing.
     */
    private boolean mEnded;

    public interface AdVideoListener {
        void onAdClick();

        void onSkip();

        void onSkipAd();

        void onComplete();

        void detail();

        void onBack();

        void onTimeClick();
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mIsImage) {
                mRemaining--;
                // Example: duration 5 gives ticks at 1 s through 5 s showing 4, 3, 2, 1, and the
                // fifth tick reaches 0 and ends the ad. A duration of 0 or less ends it on the
                // first tick.
                if (mRemaining <= 0) {
                    end(0);
                    return;
                }
            } else if (mAdPlayer != null && mAdPlayer.getDuration() > 0) {
                // Rounds up to whole seconds: with a 10000 ms duration at 8200 ms, (1800 + 999) /
                // 1000 = 2. Until the duration is known, the value set by play stays.
                mRemaining = (int) ((mAdPlayer.getDuration() - mAdPlayer.getCurrentPosition() + 999) / 1000);
            }
            mTime.setText(getResources().getString(R.string.fixed_countdown, mRemaining));
            // Reposts itself until release removes it, or a picture's count ends it above.
            mHandler.postDelayed(this, 1000);
        }
    };

    public AdVideoView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.fixed_ad_video_view, this);
        mPlayerBox = findViewById(R.id.fixed_ad_player);
        mImage = findViewById(R.id.fixed_ad_image);
        mBack = findViewById(R.id.fixed_ad_back);
        mTime = findViewById(R.id.fixed_ad_time);
        mSkip = findViewById(R.id.fixed_ad_skip);
        mBack.setOnClickListener(this);
        mTime.setOnClickListener(this);
        mSkip.setOnClickListener(this);
        findViewById(R.id.fixed_ad_detail).setOnClickListener(this);
        // Taps on the layer outside the buttons also reach onClick, where they count as an ad
        // click.
        setOnClickListener(this);
    }

    public void showBack() {
        mBack.setVisibility(VISIBLE);
    }

    public void setListener(AdVideoListener listener) {
        mListener = listener;
    }

    /** type "image" shows url for duration seconds; any other type plays url as a video. */
    public void play(String url, boolean showSkip, String type, int duration) {
        mSkip.setVisibility(showSkip ? VISIBLE : GONE);
        // A null type is not "image", so it plays as a video.
        mIsImage = "image".equals(type);
        mRemaining = duration;
        mEnded = false;
        if (mIsImage) {
            mImage.setVisibility(VISIBLE);
            if (url.startsWith("http")) {
                mImage.setImageUrl(url);
            } else {
                mImage.setImageBitmap(UZUtility.getLocalImage(url));
            }
        } else {
            mAdPlayer = new VideoView<>(getContext());
            mPlayerBox.addView(mAdPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mAdPlayer.addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener() {
                @Override
                public void onPlayStateChanged(int playState) {
                    // An ad that cannot play ends like one that played to its end.
                    if (playState == VideoView.STATE_PLAYBACK_COMPLETED || playState == VideoView.STATE_ERROR
                            || playState == VideoView.STATE_START_ABORT) {
                        // Ended after the player's own callback returns, so it is not released inside it.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                end(0);
                            }
                        });
                    }
                }
            });
            mAdPlayer.setUrl(url);
            mAdPlayer.start();
        }
        // Shows the starting value at once, because the first tick comes only a second later.
        mTime.setText(getResources().getString(R.string.fixed_countdown, mRemaining));
        // Dropping a pending tick first keeps a repeated play from running two countdowns
        // together.
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, 1000);
    }

    /** The module's adSkip. */
    public void skip() {
        end(1);
    }

    /** Also drops an end still on its way, so a released ad starts nothing. */
    public void release() {
        mEnded = true;
        mHandler.removeCallbacks(mTick);
        if (mAdPlayer != null) {
            final VideoView<AbstractPlayer> player = mAdPlayer;
            mAdPlayer = null;
            player.release();
            mPlayerBox.removeView(player);
        }
    }

    /** how: 0 completed, 1 skipped by the module, 2 skipped by the button. */
    private void end(int how) {
        // Only the first ender passes; for example, a skip tapped after the player already
        // completed is ignored.
        if (mEnded) {
            return;
        }
        // Released before the listener is called, so the listener can start the main video or call
        // play again without this ad still running.
        release();
        if (mListener == null) {
            return;
        }
        if (how == 0) {
            mListener.onComplete();
        } else if (how == 1) {
            mListener.onSkip();
        } else {
            mListener.onSkipAd();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fixed_ad_skip) {
            // Skip ends the ad even with no listener; the remaining taps only report, so they need
            // one.
            end(2);
        } else if (mListener == null) {
            return;
        } else if (id == R.id.fixed_ad_back) {
            mListener.onBack();
        } else if (id == R.id.fixed_ad_time) {
            mListener.onTimeClick();
        } else if (id == R.id.fixed_ad_detail) {
            mListener.detail();
        } else {
            mListener.onAdClick();
        }
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
