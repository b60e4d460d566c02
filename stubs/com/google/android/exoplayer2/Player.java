// Stand-in for ExoPlayer's Player interface (media engine, not served): the states, repeat
// modes and listener that com.ox.player.exo.ExoMediaPlayer uses.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;

    interface Listener {
        void onPlaybackStateChanged(int playbackState);

        void onPlayerError(Exception error);

        void onVideoSizeChanged(int width, int height);
    }
}
