package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

/**
 * A button of a picture (by URL, animated when a GIF, or a bitmap) placed in its rect, under a
 * text or HTML label that fills the button, on a rounded background with a stroke. The background
 * alpha applies to the background colour only.
 */
public class ImageTextButton extends FrameLayout {
    private final SmartImageView picture;
    private final TextView textView;
    private final GradientDrawable shape = new GradientDrawable();
    private int strokeWidth;
    private int strokeColor = Color.TRANSPARENT;

    public ImageTextButton(Context context) {
        this(context, null);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        picture = new SmartImageView(context);
        addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView = new TextView(context);
        // Added after the picture, so the label draws over it.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Children are clipped to the background's outline, so the picture follows the rounded
        // corners.
        setClipToOutline(true);
    }

    public void setBackground(String url) {
        picture.setImageUrl(url);
    }

    public void setBackgroundImage(Bitmap bitmap) {
        picture.setImageBitmap(bitmap);
    }

    public void setText(String text, boolean isHtml) {
        textView.setText(isHtml ? Html.fromHtml(text) : text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /** In sp. */
    public void setTextSize(int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextFont(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    /** alpha 0-1 scales the colour's own alpha. */
    public void setBackgroundColor(String color, float alpha) {
        int c = Color.parseColor(color);
        // alpha is clamped to 0-1 first. E.g. #80FF0000 with 0.5 gives round(128 * 0.5) = 64; the
        // picture and text keep their own alpha.
        int a = Math.round(Color.alpha(c) * Math.max(0f, Math.min(1f, alpha)));
        // Only the alpha byte is replaced; the RGB stays.
        shape.setColor((c & 0x00FFFFFF) | (a << 24));
        // Every setter re-sets the same shape, so colour, radius and stroke add up on one
        // drawable.
        setBackground(shape);
    }

    /** x, y, w, h in dp within the button; a rect without a size lets the picture fill the button. */
    public void setImageRect(JSONObject rect) {
        // The rect applies only when both w and h are positive; otherwise x and y are ignored too.
        int w = UZUtility.dipToPix(rect.optInt("w", 0));
        int h = UZUtility.dipToPix(rect.optInt("h", 0));
        LayoutParams params;
        if (w > 0 && h > 0) {
            params = new LayoutParams(w, h);
            params.leftMargin = UZUtility.dipToPix(rect.optInt("x", 0));
            params.topMargin = UZUtility.dipToPix(rect.optInt("y", 0));
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        picture.setLayoutParams(params);
    }

    public TextView getTextView() {
        return textView;
    }

    public void setRadius(int radius) {
        shape.setCornerRadius(radius);
        setBackground(shape);
    }

    public void setStrokeWidth(int width) {
        // setStroke needs width and colour together, so each setter reuses the other's last value.
        // The colour starts transparent, so a width alone shows no stroke.
        strokeWidth = width;
        shape.setStroke(strokeWidth, strokeColor);
        setBackground(shape);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        shape.setStroke(strokeWidth, strokeColor);
        setBackground(shape);
    }
}
