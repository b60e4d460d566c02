// Stand-in for ExoPlayer's PlaybackParameters (media engine, not served): the playback speed.
package com.google.android.exoplayer2;

public class PlaybackParameters {
    public final float speed;

    /**
     * Speed is not checked here; ExoPlayer throws for a speed of zero or less.
     */
    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
