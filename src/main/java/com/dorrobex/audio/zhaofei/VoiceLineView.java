/*
 * Draws a volume meter. setInitVolume and setVolume clamp each level to [0, maxVolume] and request
 * a redraw, and onDraw picks waves or bars from the viewMode attribute. Line mode animates itself
 * with delayed redraws while the volume is above 0, shifting three waves by elapsed time; rect
 * mode keeps a history of levels, one per bar that fits the width, and draws the newest at the
 * right edge. Sizes, colors and speed come from the voiceView attributes, read once in the
 * constructor.
 */
package com.dorrobex.audio.zhaofei;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

/**
 * The voice-level line: in line mode a few waves around a middle line whose height follows the
 * volume, in rect mode a row of bars that scrolls with each new volume.
 */
public class VoiceLineView extends View {
    /**
     * viewMode 0 selects the waves; any other value selects the bars.
     */
    private static final int LINE = 0;

    private int middleLineColor;
    private float middleLineHeight;
    private int voiceLineColor;
    private int lineSpeed;
    private float rectWidth;
    private float rectSpace;
    private float rectInitHeight;
    private float maxVolume;
    private int viewMode;
    private int sensibility;
    private int fineness;

    private float volume = 0;
    /**
     * Wave phase in pixels, grown by lineSpeed pixels per second of drawing time.
     */
    private float translateX = 0;
    /**
     * 0 until the first line-mode draw, so the first frame does not jump.
     */
    private long lastTime = 0;
    /**
     * Oldest level first; only rect mode fills it.
     */
    private final LinkedList<Float> rectHeights = new LinkedList<Float>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.voiceView);
        middleLineColor = ta.getColor(R.styleable.voiceView_middleLine, Color.BLACK);
        middleLineHeight = ta.getDimension(R.styleable.voiceView_middleLineHeight, 2);
        voiceLineColor = ta.getColor(R.styleable.voiceView_voiceLine, Color.BLACK);
        // Defaults apply when an attribute is absent, including when attrs is null from the
        // one-argument constructor.
        lineSpeed = ta.getInt(R.styleable.voiceView_lineSpeed, 90);
        rectWidth = ta.getDimension(R.styleable.voiceView_rectWidth, 25);
        rectSpace = ta.getDimension(R.styleable.voiceView_rectSpace, 5);
        rectInitHeight = ta.getDimension(R.styleable.voiceView_rectInitHeight, 4);
        maxVolume = ta.getInt(R.styleable.voiceView_maxVolume, 100);
        viewMode = ta.getInt(R.styleable.voiceView_viewMode, LINE);
        sensibility = ta.getInt(R.styleable.voiceView_sensibility, 4);
        fineness = ta.getInt(R.styleable.voiceView_fineness, 1);
        ta.recycle();
    }

    /** maxDecibel is the volume that fills the view's height; volume is the first level shown. */
    public void setInitVolume(float maxDecibel, float volume) {
        // A maxDecibel of 0 or less keeps the current maximum.
        if (maxDecibel > 0) {
            maxVolume = maxDecibel;
        }
        setLevel(volume);
    }

    public void setVolume(int volume) {
        setLevel(volume);
    }

    private void setLevel(float level) {
        // With a maximum of 100, a level of 150 shows as 100 and a negative one as 0.
        volume = Math.max(0, Math.min(level, maxVolume));
        if (viewMode != LINE) {
            // Bars that fit plus one partly visible: width 360 with bars 25 wide and 5 apart keeps
            // 13 levels. Before layout the width is 0 and only 1 level is kept.
            int count = (int) (getWidth() / (rectWidth + rectSpace)) + 1;
            rectHeights.add(volume);
            while (rectHeights.size() > count) {
                rectHeights.removeFirst();
            }
        }
        invalidate();
    }

    /** The share of the half height that the current volume reaches, sharper with more sensibility. */
    private float amplitude() {
        float share = maxVolume > 0 ? volume / maxVolume : 0;
        // With the default sensibility 4, a volume of 75 out of 100 gives 0.75*4/3 = 1, the full
        // half height; anything louder is capped there.
        return Math.min(1f, share * sensibility / 3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewMode == LINE) {
            drawLines(canvas);
        } else {
            drawRects(canvas);
        }
    }

    private void drawLines(Canvas canvas) {
        float middle = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(middleLineColor);
        canvas.drawRect(0, middle - middleLineHeight / 2, getWidth(), middle + middleLineHeight / 2, paint);

        long now = System.currentTimeMillis();
        if (lastTime != 0) {
            // Using elapsed time moves the waves at lineSpeed pixels per second at any frame rate;
            // after a pause at volume 0 the whole gap is added at once.
            translateX += (now - lastTime) * lineSpeed / 1000f;
        }
        lastTime = now;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, middleLineHeight));
        paint.setColor(voiceLineColor);
        float amplitude = amplitude() * middle;
        // Fineness 1 samples every 3 pixels, 2 every 2 pixels, and 3 or more every pixel.
        float step = Math.max(1, 4 - fineness);
        for (int wave = 1; wave <= 3; wave++) {
            path.reset();
            // Wave k is 1/k as tall and its phase moves k times as fast, which keeps the three
            // lines apart.
            float waveHeight = amplitude / wave;
            for (float x = 0; x <= getWidth(); x += step) {
                // One period spans half the width, so two full cycles cross the view.
                double angle = 2 * Math.PI * (x + translateX * wave) / Math.max(1, getWidth() / 2f);
                // The waves fade to the middle line at both ends.
                double fade = Math.sin(Math.PI * x / Math.max(1, getWidth()));
                float y = (float) (middle + waveHeight * fade * Math.sin(angle));
                if (x == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
        }
        if (volume > 0) {
            // The waves keep moving only while there is sound; at 0 the last frame stays until a
            // new level arrives.
            postInvalidateDelayed(30);
        }
    }

    private void drawRects(Canvas canvas) {
        float middle = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(voiceLineColor);
        // Bars go right to left from the newest and stop once the next would fall fully past the
        // left edge.
        float x = getWidth() - rectWidth;
        for (int i = rectHeights.size() - 1; i >= 0 && x + rectWidth > 0; i--) {
            float share = maxVolume > 0 ? rectHeights.get(i) / maxVolume : 0;
            // A bar is never shorter than rectInitHeight, and a level at maxVolume makes a bar
            // half the view's height.
            float half = Math.max(rectInitHeight, share * middle) / 2f;
            canvas.drawRect(x, middle - half, x + rectWidth, middle + half, paint);
            x -= rectWidth + rectSpace;
        }
    }
}
