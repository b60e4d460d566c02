package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;

/**
 * A video cover: the picture by URL over a holder picture (shown centre-cropped while no cover is
 * loaded) over a background colour.
 */
public class CoverImageView extends SmartImageView {
    private Bitmap holder;
    private final Matrix holderMatrix = new Matrix();

    public CoverImageView(Context context) {
        super(context);
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The previous cover is dropped at once, so a reused view never shows another item's cover. */
    @Override
    public void setImageUrl(String url) {
        setImageDrawable(null);
        super.setImageUrl(url);
    }

    public void setMyBackgroundImage(Bitmap bitmap) {
        holder = bitmap;
        invalidate();
    }

    public void setMyBackgroundColor(String color) {
        setBackgroundColor(Color.parseColor(color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The holder is drawn only while no cover is set, and only once the view has a size.
        if (getDrawable() == null && holder != null && getWidth() > 0 && getHeight() > 0) {
            // Centre-crop: the larger ratio makes the picture cover the view. E.g. a 100x50 holder
            // in a 200x200 view scales by max(2, 4) = 4 to 400x200, then shifts left by 100 to
            // centre.
            float scale = Math.max(getWidth() / (float) holder.getWidth(), getHeight() / (float) holder.getHeight());
            holderMatrix.setScale(scale, scale);
            holderMatrix.postTranslate((getWidth() - holder.getWidth() * scale) / 2, (getHeight() - holder.getHeight() * scale) / 2);
            canvas.drawBitmap(holder, holderMatrix, null);
            return;
        }
        super.onDraw(canvas);
    }
}
