package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * A touch surface that tells a single tap, a double tap and (when enabled) a long press apart. A
 * single tap is reported once the double-tap time has passed without a second tap. With double
 * click shown, a double tap also pops a heart at the tapped point. With long click off, a long
 * press counts as a single tap.
 */
public class HeartLayout extends FrameLayout {
    /**
     * Heart side in dp, turned into pixels with the screen density in showHeart.
     */
    private static final int HEART_DP = 90;

    private final GestureDetector detector;
    private final Random random = new Random();
    private Drawable heartDrawable = new Placeholder(0xFFFE2C55, null);
    private boolean doubleClick;
    private OnLikeListener onLikeListener;

    public interface OnLikeListener {
        void onDoubleClick();

        void onClick();

        void onLongClick();
    }

    public HeartLayout(Context context) {
        this(context, null);
    }

    public HeartLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onLikeListener != null) {
                    onLikeListener.onClick();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClick) {
                    showHeart(e.getX(), e.getY());
                }
                if (onLikeListener != null) {
                    onLikeListener.onDoubleClick();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (onLikeListener != null) {
                    onLikeListener.onLongClick();
                }
            }
        });
        // Long press stays off until setLongClick(true).
        detector.setIsLongpressEnabled(false);
    }

    public void setOnLikeListener(OnLikeListener listener) {
        onLikeListener = listener;
    }

    public void setLongClick(boolean longClick) {
        detector.setIsLongpressEnabled(longClick);
    }

    /** Whether a double tap shows a heart; double taps are reported either way. */
    public void setDoubleClick(boolean doubleClick) {
        this.doubleClick = doubleClick;
    }

    public void setHeartDrawable(Drawable drawable) {
        heartDrawable = drawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Always consumes, so the detector receives every move and up of a gesture it saw begin.
        return true;
    }

    private void showHeart(float x, float y) {
        // E.g. 90 dp at density 3 is 270 px.
        int size = (int) (HEART_DP * getResources().getDisplayMetrics().density);
        final ImageView heart = new ImageView(getContext());
        // Each heart gets its own drawable when possible, so hearts animating at once don't share
        // drawable state.
        heart.setImageDrawable(heartDrawable.getConstantState() != null
                ? heartDrawable.getConstantState().newDrawable() : heartDrawable);
        LayoutParams params = new LayoutParams(size, size);
        // The margins centre the heart on the tap; they go negative near the left or top edge.
        params.leftMargin = (int) x - size / 2;
        params.topMargin = (int) y - size / 2;
        addView(heart, params);
        // A random tilt of -20 to 20 degrees, both ends included.
        heart.setRotation(random.nextInt(41) - 20);
        heart.setScaleX(1.4f);
        heart.setScaleY(1.4f);
        // Drop in, then float up, grow and fade out.
        heart.animate().scaleX(1f).scaleY(1f).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                heart.animate().translationY(-heart.getHeight()).scaleX(1.8f).scaleY(1.8f).alpha(0f)
                        .setStartDelay(200).setDuration(500).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // Each heart removes itself once its animation ends, so hearts
                                // don't pile up in the layout.
                                removeView(heart);
                            }
                        });
            }
        });
    }
}
