/*
 * Draws a filled oval over its bounds and, when a word is given, centres that word on it in white.
 * Alpha applies to both paints; the colour filter applies only to the oval.
 */
package com.dorrobex.module.tiny.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Plain stand-in art for a picture the script did not give: one solid oval, with an optional word. */
class Placeholder extends Drawable {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String word;

    Placeholder(int color, String word) {
        fill.setColor(color);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        this.word = word;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawOval(new RectF(b), fill);
        // The width check stops text from being sized for empty bounds.
        if (word != null && b.width() > 0) {
            // Uses the smaller of a third of the height and a per-character share of the width.
            // For example, 90x90 bounds with a two-character word give min(30, 48) = 30.
            text.setTextSize(Math.min(b.height() / 3f, b.width() / (word.length() + 1f) * 1.6f));
            // Shifts the baseline so that the span from ascent to descent is centred vertically.
            float y = b.exactCenterY() - (text.descent() + text.ascent()) / 2;
            canvas.drawText(word, b.exactCenterX(), y, text);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        text.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
