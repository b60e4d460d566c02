/*
 * Keeps ijk engine options in four maps, one per category. VideoView calls setOptions after
 * initPlayer and again after each reset, so these options reach every new or reset player before
 * it prepares. Options added after a player is prepared apply only from the next start or replay.
 */
package com.ox.player.ijk;

import android.content.Context;
import android.util.AttributeSet;

import com.ox.player.exo.player.AbstractPlayer;
import com.ox.player.exo.player.VideoView;

import java.util.LinkedHashMap;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * VideoView that keeps ijk engine options and hands them to every ijk player it makes, before
 * that player prepares. With another player the options are kept and unused.
 */
public class IjkVideoView extends VideoView<AbstractPlayer> {
    /**
     * Insertion order is kept, so options are applied in the order they were added. Adding an
     * existing name replaces its value but keeps its first position.
     */
    private final LinkedHashMap<String, Object> mFormatOptions = new LinkedHashMap<>();
    private final LinkedHashMap<String, Object> mCodecOptions = new LinkedHashMap<>();
    private final LinkedHashMap<String, Object> mSwsOptions = new LinkedHashMap<>();
    private final LinkedHashMap<String, Object> mPlayerOptions = new LinkedHashMap<>();

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setOptions() {
        super.setOptions();
        // The cast is made only after the instanceof check.
        if (mMediaPlayer instanceof IjkPlayer) {
            IjkPlayer player = (IjkPlayer) mMediaPlayer;
            applyOptions(player, IjkMediaPlayer.OPT_CATEGORY_FORMAT, mFormatOptions);
            applyOptions(player, IjkMediaPlayer.OPT_CATEGORY_CODEC, mCodecOptions);
            applyOptions(player, IjkMediaPlayer.OPT_CATEGORY_SWS, mSwsOptions);
            applyOptions(player, IjkMediaPlayer.OPT_CATEGORY_PLAYER, mPlayerOptions);
        }
    }

    private static void applyOptions(IjkPlayer player, int category, LinkedHashMap<String, Object> options) {
        for (String name : options.keySet()) {
            Object value = options.get(name);
            // Values come only from the add methods, so they are either a boxed Long or a String.
            // A Long uses the long overload, and anything else goes through the String one.
            if (value instanceof Long) {
                player.setOption(category, name, (Long) value);
            } else {
                player.setOption(category, name, (String) value);
            }
        }
    }

    /**
     * The String and long overloads share one map. Adding the same name with the other type
     * replaces the value, and it is then applied through that type's overload.
     */
    public void addFormatOption(String name, String value) {
        mFormatOptions.put(name, value);
    }

    public void addFormatOption(String name, long value) {
        mFormatOptions.put(name, value);
    }

    public void addCodecOption(String name, String value) {
        mCodecOptions.put(name, value);
    }

    public void addCodecOption(String name, long value) {
        mCodecOptions.put(name, value);
    }

    public void addSwsOption(String name, String value) {
        mSwsOptions.put(name, value);
    }

    public void addSwsOption(String name, long value) {
        mSwsOptions.put(name, value);
    }

    public void addPlayerOption(String name, String value) {
        mPlayerOptions.put(name, value);
    }

    public void addPlayerOption(String name, long value) {
        mPlayerOptions.put(name, value);
    }
}
