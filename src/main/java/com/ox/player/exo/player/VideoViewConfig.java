/*
 * Holds the global player settings: the default player factory and whether full screen turns the
 * activity to landscape. The Builder collects the values, and the private constructor copies them
 * once, so changing a builder later does not affect a config already built.
 */
package com.ox.player.exo.player;

public class VideoViewConfig {
    /**
     * Null when the builder's setPlayerFactory was never called.
     */
    public final PlayerFactory mPlayerFactory;
    public final boolean mEnableOrientation;

    private VideoViewConfig(Builder builder) {
        mPlayerFactory = builder.mPlayerFactory;
        mEnableOrientation = builder.mEnableOrientation;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private PlayerFactory mPlayerFactory;
        private boolean mEnableOrientation;

        public Builder setPlayerFactory(PlayerFactory playerFactory) {
            mPlayerFactory = playerFactory;
            return this;
        }

        /** When set, full screen turns the activity to landscape and leaving it turns it back. */
        public Builder setEnableOrientation(boolean enableOrientation) {
            mEnableOrientation = enableOrientation;
            return this;
        }

        public VideoViewConfig build() {
            return new VideoViewConfig(this);
        }
    }
}
