// Stand-in for ExoPlayer's SeekParameters (media engine, not served): exact or key-frame seeks.
package com.google.android.exoplayer2;

public class SeekParameters {
    /**
     * These carry no tolerances, unlike ExoPlayer's, and the player tells them apart only by
     * identity.
     */
    public static final SeekParameters EXACT = new SeekParameters();
    public static final SeekParameters CLOSEST_SYNC = new SeekParameters();
}
