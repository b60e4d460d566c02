package com.dorrobex.module.tiny.widget.material;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin line: with setProgress (0-1000) it fills from the left; after startIndeterminate it
 * grows from the centre to both ends and fades, over and over, until setProgress brings a new
 * value (a stalled position while buffering keeps it going). The
 * background colour is taken as the line's colour; the rest of the view stays clear.
 */
public class LoadProgressBar extends View {
    private static final int MAX = 1000;
    private static final long PULSE_MS = 800;

    private final Paint paint = new Paint();
    private int progress;
    private boolean indeterminate;
    private long pulseStart;

    public LoadProgressBar(Context context) {
        this(context, null);
    }

    public LoadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    @Override
    public void setBackgroundColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        progress = Math.max(0, Math.min(MAX, progress));
        if (progress != this.progress) {
            this.progress = progress;
            indeterminate = false;
            invalidate();
        }
    }

    public void startIndeterminate() {
        if (!indeterminate) {
            indeterminate = true;
            pulseStart = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int alpha = paint.getAlpha();
        if (indeterminate) {
            float phase = ((SystemClock.uptimeMillis() - pulseStart) % PULSE_MS) / (float) PULSE_MS;
            float half = w * phase / 2f;
            paint.setAlpha((int) (alpha * (1f - phase)));
            canvas.drawRect(w / 2f - half, 0, w / 2f + half, h, paint);
            paint.setAlpha(alpha);
            postInvalidateOnAnimation();
        } else {
            canvas.drawRect(0, 0, w * (float) progress / MAX, h, paint);
        }
    }
}
