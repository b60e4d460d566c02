/*
 * A round image with a progress ring, timed by a main-thread Handler. While the view is running,
 * tick reposts itself about every FRAME_MS and adds the share of the ring that matches the real
 * time elapsed since the last tick. onSizeChanged derives the stroke width, the ring's rectangle,
 * the image clip and the image scale from the view size. onDraw draws the clipped, shrunk image
 * and then the track and the arc. Progress survives stop and start, so the fill resumes where it
 * paused.
 */
package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

/**
 * A round picture with a ring around it. While started, the ring fills from the current progress
 * (0-100) at a rate of one full ring per `time` seconds; a full ring reports onComplete, then the
 * ring is back at 0 and stopped.
 */
public class AroundCircleView extends SmartImageView {
    /**
     * Only the delay between ticks; the fill uses measured elapsed time, so late frames do not
     * slow it down.
     */
    private static final long FRAME_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF ringRect = new RectF();
    private float innerScale = 1f;
    private float progress;
    private int time = 10;
    private boolean running;
    private long lastTick;
    private OnCompleteListener onCompleteListener;

    public interface OnCompleteListener {
        void onComplete();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Example: with time 10, a 16 ms gap adds 16 × 100 / 10,000 = 0.16%. A time of 0 or
            // less counts as 1 second.
            progress += (now - lastTick) * 100f / (Math.max(time, 1) * 1000f);
            lastTick = now;
            if (progress >= 100f) {
                // Stopped before the listener runs, so the listener can call start again and a new
                // fill begins from 0.
                stop();
                progress = 0f;
                invalidate();
                if (onCompleteListener != null) {
                    onCompleteListener.onComplete();
                }
                return;
            }
            invalidate();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public AroundCircleView(Context context) {
        this(context, null);
    }

    public AroundCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x66FFFFFF);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(0xFFFFC107);
        setScaleType(ScaleType.CENTER_CROP);
        if (getDrawable() == null) {
            setImageDrawable(new Placeholder(0xFFE53935, null));
        }
    }

    public void setTime(int seconds) {
        // Read on every tick, so a change also affects a fill that is already running.
        time = seconds;
    }

    /** Percent of the ring, 0-100. */
    public void setProgress(float progress) {
        // Clamped, so 150 becomes 100. Setting 100 while running completes on the next tick.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public void start() {
        // A second start while running is ignored, so tick is never posted twice.
        if (!running) {
            running = true;
            // The baseline is reset so time spent stopped is not counted as progress.
            lastTick = SystemClock.uptimeMillis();
            handler.postDelayed(tick, FRAME_MS);
        }
    }

    public void stop() {
        running = false;
        // Removes any pending tick; progress is kept.
        handler.removeCallbacks(tick);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        onCompleteListener = listener;
    }

    /** pic: an http(s) URL, or a path the module context resolves (widget://, fs://). */
    public void setAroundImage(String pic, UZModuleContext context) {
        if (pic == null || pic.length() == 0) {
            return;
        }
        // The "http" prefix also matches https. Other values are resolved through the module
        // context and loaded from disk; if no bitmap loads, the current image stays.
        if (pic.startsWith("http")) {
            setImageUrl(pic);
        } else {
            Bitmap bitmap = UZUtility.getLocalImage(context.makeRealPath(pic));
            if (bitmap != null) {
                setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One twelfth of the shorter side, at least 2 px; a 120 px view gets 10.
        float stroke = Math.max(2f, Math.min(w, h) / 12f);
        trackPaint.setStrokeWidth(stroke);
        ringPaint.setStrokeWidth(stroke);
        float size = Math.min(w, h) - stroke;
        // The ring is inset by half the stroke so it fits the view: for 120 px, size is 110 and
        // the rectangle runs from 5 to 115.
        ringRect.set((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
        clip.reset();
        // For 120 px the clip radius is 60 − 15 = 45, which leaves a gap between the image and the
        // ring.
        clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - stroke * 1.5f, Path.Direction.CW);
        // For 120 px the scale is 1 − 30/120 = 0.75, so the half-width of 60 shrinks to 45 and
        // matches the clip radius.
        innerScale = Math.max(0f, 1f - stroke * 3f / Math.max(1, Math.min(w, h)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(clip);
        canvas.scale(innerScale, innerScale, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
        canvas.drawOval(ringRect, trackPaint);
        // Starts at the top (−90°) and runs clockwise at 3.6° per percent; 25% sweeps 90°.
        canvas.drawArc(ringRect, -90f, 360f * progress / 100f, false, ringPaint);
    }
}
