/*
 * Draws a like toggle as one ImageView in a frame, showing icons[0] while not liked and icons[1]
 * once liked; both start as placeholders. Each slot has its own pending URL load in tasks, so the
 * two pictures load on their own. A newer bitmap or URL for a slot cancels only that slot's older
 * load. refresh() is the one place that picks the picture, and it runs after each state or icon
 * change. A click flips the state through setLiked before reporting it.
 */
package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Like button: a centred icon, one picture while not liked and another once liked. A click
 * toggles the state and reports liked or unLiked.
 */
public class LikeButton extends FrameLayout {
    private final ImageView iconView;
    /**
     * Index 0 is the not-liked picture and index 1 the liked one, matching refresh().
     */
    private final Drawable[] icons = {
            new Placeholder(0xFF9E9E9E, "\u8d5e"), new Placeholder(0xFFFE2C55, "\u5df2\u8d5e")};
    /**
     * Pending URL loads, one per slot, using the same indexes as icons.
     */
    private final SmartImageTask[] tasks = new SmartImageTask[2];
    private boolean liked;
    private OnLikeListener onLikeListener;

    public interface OnLikeListener {
        void liked();

        void unLiked();
    }

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        iconView = new ImageView(context);
        // Fills the button by default; setIconSizePx swaps in a fixed square that the gravity
        // keeps centred.
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        refresh();
    }

    /** normal: not liked; selected: liked. */
    public void setIcon(Bitmap normal, Bitmap selected) {
        setIcon(0, normal);
        setIcon(1, selected);
    }

    public void setIconUrl(String normal, String selected) {
        setIconUrl(0, normal);
        setIconUrl(1, selected);
    }

    public void setIconSizePx(int size) {
        iconView.setLayoutParams(new LayoutParams(size, size, Gravity.CENTER));
    }

    /** Sets the state without reporting it. */
    public void setLiked(boolean liked) {
        this.liked = liked;
        refresh();
    }

    public boolean getIsLike() {
        return liked;
    }

    public void setOnLikeListener(OnLikeListener listener) {
        onLikeListener = listener;
    }

    @Override
    public boolean performClick() {
        // liked holds the new state when it is reported, so a click on an unliked button calls
        // liked().
        setLiked(!liked);
        if (onLikeListener != null) {
            if (liked) {
                onLikeListener.liked();
            } else {
                onLikeListener.unLiked();
            }
        }
        return super.performClick();
    }

    /**
     * Cancelling first stops an older URL load for the same slot from later replacing this bitmap.
     * A finished load also comes through here, and this clears its own entry in tasks.
     */
    private void setIcon(int state, Bitmap bitmap) {
        if (tasks[state] != null) {
            tasks[state].cancel();
            tasks[state] = null;
        }
        icons[state] = new BitmapDrawable(getResources(), bitmap);
        refresh();
    }

    private void setIconUrl(final int state, String url) {
        if (tasks[state] != null) {
            tasks[state].cancel();
        }
        // A failed load (null bitmap) leaves the slot's current picture in place.
        tasks[state] = SmartImageView.loadInto(getContext(), url, new SmartImageTask.OnCompleteHandler() {
            @Override
            public void onComplete(Bitmap bitmap) {
                if (bitmap != null) {
                    setIcon(state, bitmap);
                }
            }
        });
    }

    private void refresh() {
        iconView.setImageDrawable(icons[liked ? 1 : 0]);
    }
}
