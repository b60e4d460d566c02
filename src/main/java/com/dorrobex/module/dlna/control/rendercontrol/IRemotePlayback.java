package com.dorrobex.module.dlna.control.rendercontrol;

/**
 * Holds only the Callback type; the actions themselves belong to RemotePlayer.
 */
public interface IRemotePlayback {

    /** Results of RemotePlayer's actions, delivered on the main thread. */
    interface Callback {

        void onGetProgressComplete(boolean success, int currentDuration);

        void onGetDurationComplete(boolean success, int totalDuration);

        void onGetTransportComplete(boolean success, int state);

        void onSeekComplete(boolean success);

        void onStopComplete(boolean success);

        void onPauseComplete(boolean success);

        /** After play(device, url): the URI was set and playing started. */
        void onPlayComplete(boolean success);

        /** After play(device): playing resumed. */
        void onRePlayComplete(boolean success);
    }
}
