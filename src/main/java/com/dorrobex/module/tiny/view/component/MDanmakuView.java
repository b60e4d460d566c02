package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.VideoView;

/**
 * Danmaku layer: each text runs from the right edge to past the left edge in one of the lanes
 * across the top part of the video. The viewer's own text is framed.
 */
public class MDanmakuView extends FrameLayout implements IControlComponent {
    /**
     * Every text takes 6 s to cross, whatever its width, so longer texts move faster.
     */
    private static final long RUN_MS = 6000;
    /**
     * About 33 position updates a second.
     */
    private static final long STEP_MS = 30;
    private final int laneHeight;
    private int nextLane;

    public MDanmakuView(@NonNull Context context) {
        super(context);
        // Lane height is 26 dp in pixels; it is also each text's height.
        laneHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26,
                getResources().getDisplayMetrics());
        // The layer does not take taps, so the controls below still get them.
        setClickable(false);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /** Hides the layer and drops the texts still running. */
    public void hide() {
        setVisibility(GONE);
        removeAllViews();
    }

    public void addDanmaku(String text, boolean isSelf) {
        // While hidden, texts are dropped, not queued.
        if (text == null || text.length() == 0 || getVisibility() != VISIBLE) {
            return;
        }
        final TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextColor(Color.WHITE);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        item.setSingleLine(true);
        item.setShadowLayer(2, 1, 1, Color.BLACK);
        if (isSelf) {
            item.setBackgroundResource(R.drawable.fixed_self_danmaku);
            // Padding is 6 raw pixels, not dp.
            item.setPadding(6, 0, 6, 0);
        }
        // Lanes fill the upper half of the video; with no height yet there is a single lane.
        int lanes = Math.max(1, getHeight() / 2 / laneHeight);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, laneHeight);
        // Height 520 px with 52 px lanes gives 5 lanes, used in turn 0 to 4. The modulo here also
        // covers lanes shrinking after a resize.
        lp.topMargin = (nextLane % lanes) * laneHeight;
        nextLane = (nextLane + 1) % lanes;
        // Placed past the right edge before layout, so no frame shows it at 0.
        item.setTranslationX(getWidth());
        addView(item, lp);
        // Measured without limits to get its full single-line width now. Ending at minus that
        // width takes its right edge past the left edge.
        item.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        final float from = getWidth();
        final float to = -item.getMeasuredWidth();
        final long start = SystemClock.uptimeMillis();
        // Stepped on the main handler rather than by an animator, so the run follows the clock.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                float done = (SystemClock.uptimeMillis() - start) / (float) RUN_MS;
                // Stops when time is up or when hide or idle has already removed the text.
                if (done >= 1 || item.getParent() != MDanmakuView.this) {
                    removeView(item);
                    return;
                }
                // Width 1080 and text 300 at halfway give 1080 + (-1380 * 0.5) = 390.
                item.setTranslationX(from + (to - from) * done);
                postDelayed(this, STEP_MS);
            }
        }, 0);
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
        // Idle (released): the texts of the last item go with it
        if (playState == VideoView.STATE_IDLE) {
            // Leaves the layer's visibility as it is; only the running texts go.
            removeAllViews();
        }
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
