/*
 * Places an AnimationImageView disc as a square in the bottom-right corner, sized from the
 * layout's smaller side, and paints note glyphs over the children in dispatchDraw. The notes keep
 * no animation state. Each frame works out every note's position, size and alpha from uptime.
 * dispatchDraw requests another frame each time it runs, so the loop lasts as long as the layout
 * keeps being drawn.
 */
package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A turning disc (the music's picture) in the lower right corner, with notes that rise from it
 * up and to the left, growing and fading, in a loop.
 */
public class MusicalNoteLayout extends FrameLayout {
    private static final long NOTE_MS = 2400;
    /**
     * Each note's phase is offset by its index over the array length, so the notes are spread a
     * third of a cycle apart.
     */
    private static final String[] NOTES = {"\u266A", "\u266B", "\u266A"};

    private final AnimationImageView disc;
    private final Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MusicalNoteLayout(Context context) {
        this(context, null);
    }

    public MusicalNoteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        disc = new AnimationImageView(context);
        disc.setBorderColor(0xFF222222);
        disc.setEnablePlay(true);
        addView(disc);
        notePaint.setColor(0xFFFFFFFF);
        notePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setImageUrl(String url) {
        disc.setImageUrl(url);
    }

    public String getImageUrl() {
        return disc.getImageUrl();
    }

    public void setImageBitmap(Bitmap bitmap) {
        disc.setImageBitmap(bitmap);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        // The disc takes 65% of the smaller side, e.g. 200x300 gives 130 px, with a border a sixth
        // of that (21 px).
        int size = (int) (Math.min(w, h) * 0.65f);
        disc.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        disc.setBorderWidth(size / 6);
        // Anchored to the bottom-right corner whatever the layout's shape.
        disc.layout(w - size, h - size, w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int size = disc.getWidth();
        // Before the first layout there is nothing to anchor the notes to, and no next frame is
        // requested.
        if (size == 0) {
            return;
        }
        float startX = disc.getLeft() + size * 0.3f;
        float startY = disc.getTop() + size * 0.3f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < NOTES.length; i++) {
            // Phase runs from 0 to 1 over each 2400 ms cycle, shifted by i/3 per note and wrapped.
            // For example, at 600 ms note 1 has phase 0.25 + 0.333 = 0.583.
            float phase = ((now % NOTE_MS) / (float) NOTE_MS + i / (float) NOTES.length) % 1f;
            // As phase grows, each note fades out and grows from 25% to 45% of the disc size. It
            // also moves from the start point to 20% of its coordinates, that is, up and to the
            // left.
            notePaint.setAlpha((int) (255 * (1f - phase)));
            notePaint.setTextSize(size * (0.25f + 0.2f * phase));
            canvas.drawText(NOTES[i], startX - phase * startX * 0.8f, startY - phase * startY * 0.8f, notePaint);
        }
        // The notes move every frame while the layout is drawn (it is not drawn while hidden).
        postInvalidateOnAnimation();
    }
}
