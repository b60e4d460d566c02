package com.dorrobex.module.support.fresh.widget;

import android.content.Context;
import android.util.AttributeSet;

public class BothSwipeRefresh extends SwipyRefreshLayout {

    public BothSwipeRefresh(Context context) {
        super(context);
    }

    public BothSwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With scale on, the spinner grows from nothing to full size as the pull nears the trigger. */
    public void setProgressViewOffset(boolean scale) {
        // Takes effect at the next spinner move; while refreshing, the spinner always stays full
        // size.
        mScale = scale;
    }
}
