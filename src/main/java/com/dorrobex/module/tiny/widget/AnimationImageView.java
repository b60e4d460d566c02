/*
 * Draws its image clipped to a circle, turned by the current angle, with an optional border drawn
 * on top. A ValueAnimator sweeps angle from 0 to 360 over TURN_MS and repeats without end,
 * redrawing on every step. updateTurn is the only place that creates or cancels the animator, and
 * it is called when play is enabled or disabled and on window attach and detach. Cancelling resets
 * the angle, so the image returns upright.
 */
package com.dorrobex.module.tiny.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

/** A round picture with a border that turns slowly while play is enabled and it is on screen. */
public class AnimationImageView extends SmartImageView {
    private static final long TURN_MS = 8000;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    /**
     * Kept as "" rather than null so getImageUrl never returns null.
     */
    private String imageUrl = "";
    private int borderWidth;
    private boolean enablePlay;
    private ValueAnimator turn;
    private float angle;

    public AnimationImageView(Context context) {
        this(context, null);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFFFFFFF);
        setScaleType(ScaleType.CENTER_CROP);
        if (getDrawable() == null) {
            // Used only when the attributes supplied no drawable.
            setImageDrawable(new Placeholder(0xFF607D8B, null));
        }
    }

    @Override
    public void setImageUrl(String url) {
        imageUrl = url != null ? url : "";
        // The caller's value, even null, still goes to the superclass; only the stored copy is
        // normalised.
        super.setImageUrl(url);
    }

    /** The URL last given to setImageUrl, "" when none. */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setEnablePlay(boolean enable) {
        enablePlay = enable;
        updateTurn();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateTurn();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateTurn();
    }

    private void updateTurn() {
        if (enablePlay && isAttachedToWindow()) {
            // Created once; further calls while it is running change nothing.
            if (turn == null) {
                turn = ValueAnimator.ofFloat(0f, 360f);
                turn.setDuration(TURN_MS);
                turn.setRepeatCount(ValueAnimator.INFINITE);
                turn.setInterpolator(new LinearInterpolator());
                turn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        angle = (Float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                turn.start();
            }
        } else if (turn != null) {
            // Dropping the animator lets the next enable build a fresh one that starts from 0.
            turn.cancel();
            turn = null;
            angle = 0f;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side; for example, a 200×100 view gets a circle of radius
        // 50 centred at (100, 50).
        float radius = Math.min(cx, cy);
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        // The rotation is inside save/restore, so only the picture turns; the border is drawn
        // after restore.
        canvas.rotate(angle, cx, cy);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0) {
            // Inset by half the stroke so the border lies inside the circle: radius 50 and width 4
            // draw at 48, covering 46 to 50.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
