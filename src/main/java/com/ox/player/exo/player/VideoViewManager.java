package com.ox.player.exo.player;

import com.ox.player.exo.ExoMediaPlayerFactory;

/** Holds the global config that every VideoView reads when it starts playing. */
public class VideoViewManager {
    private static VideoViewConfig sConfig;

    public static void setConfig(VideoViewConfig config) {
        sConfig = config;
    }

    /** Without a config set, the Exo player is used. */
    public static VideoViewConfig getConfig() {
        if (sConfig == null) {
            // Made on first use. A later setConfig replaces it for views that start afterwards.
            sConfig = VideoViewConfig.newBuilder().setPlayerFactory(ExoMediaPlayerFactory.create()).build();
        }
        return sConfig;
    }
}
