/*
 * Loops a Movie by working out the frame from elapsed time rather than by counting frames. draw()
 * sets the time to the uptime since start, modulo the duration. run() invalidates, then
 * reschedules itself about every 33 ms while running. start() records the start time and fires the
 * first run(); stop() clears the flag and removes the scheduled callback. Rescheduling goes
 * through the drawable's Callback, so it needs a hosting view.
 */
package com.dorrobex.module.tiny.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/** Plays an animated GIF (decoded as a Movie) in a loop, scaled to fit its bounds. */
class GifDrawable extends Drawable implements Animatable, Runnable {
    private static final long FRAME_MS = 33;
    private final Movie movie;
    private long startTime;
    private boolean running;

    GifDrawable(Movie movie) {
        this.movie = movie;
    }

    @Override
    public void draw(Canvas canvas) {
        int duration = movie.duration();
        long now = SystemClock.uptimeMillis();
        // A zero duration (a still image) stays at time 0. For example, 1500 ms elapsed on a 1000
        // ms movie shows time 500.
        movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
        Rect b = getBounds();
        // The smaller ratio keeps the whole frame visible, and the translate centres the leftover
        // space. For example, 200x100 bounds and a 100x100 movie give scale 1 and 50 px on each
        // side.
        float scale = Math.min(b.width() / (float) movie.width(), b.height() / (float) movie.height());
        canvas.save();
        canvas.translate(b.left + (b.width() - movie.width() * scale) / 2, b.top + (b.height() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            // This is only set on a real start, so calling start() again while running does not
            // restart the loop.
            startTime = SystemClock.uptimeMillis();
            run();
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        invalidateSelf();
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
