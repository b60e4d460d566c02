/*
 * Shows a follow toggle as an ImageView whose drawable is one of two: a fixed followed mark or a
 * replaceable icon, set from a bitmap or loaded by URL. Both icon setters call cancelLoad first,
 * so an older URL load cannot later overwrite a newer icon. refresh() is the one place that picks
 * the drawable, and each state change or icon change calls it. A click flips the state through
 * setLiked, then reports the new state to the listener.
 */
package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Follow button: shows its icon while not followed and a "followed" mark once followed. A click
 * toggles the state and reports liked (now followed) or unLiked.
 */
public class FocusButton extends ImageView {
    /**
     * Shown in the followed state; unlike icon, it is never replaced.
     */
    private final Drawable followedIcon = new Placeholder(0xFF9E9E9E, "\u5df2\u5173\u6ce8");
    private Drawable icon = new Placeholder(0xFFFE2C55, "\u5173\u6ce8");
    private boolean liked;
    /**
     * The pending URL load, or null; it is cleared when the load completes or is cancelled.
     */
    private SmartImageTask task;
    private OnLikeListener onLikeListener;

    public interface OnLikeListener {
        void liked();

        void unLiked();
    }

    public FocusButton(Context context) {
        this(context, null);
    }

    public FocusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        refresh();
    }

    public void setIcon(Bitmap bitmap) {
        cancelLoad();
        icon = new BitmapDrawable(getResources(), bitmap);
        refresh();
    }

    public void setIconUrl(String url) {
        cancelLoad();
        // A null bitmap (a failed load) keeps the current icon.
        task = SmartImageView.loadInto(getContext(), url, new SmartImageTask.OnCompleteHandler() {
            @Override
            public void onComplete(Bitmap bitmap) {
                task = null;
                if (bitmap != null) {
                    icon = new BitmapDrawable(getResources(), bitmap);
                    refresh();
                }
            }
        });
    }

    /** Sets the state without reporting it. */
    public void setLiked(boolean liked) {
        this.liked = liked;
        refresh();
    }

    public void setOnLikeListener(OnLikeListener listener) {
        onLikeListener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips before it is reported, so liked already holds the new state: a click
        // while not followed calls liked().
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

    private void cancelLoad() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void refresh() {
        setImageDrawable(liked ? followedIcon : icon);
    }
}
