package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** The feed's seek bar, on the 0-1000 scale its controller maps positions and buffering onto. */
public class VodSeekBar extends SeekBar {

    public VodSeekBar(Context context) {
        this(context, null);
    }

    public VodSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(1000);
    }
}
