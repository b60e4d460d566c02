package com.ox.player.exo;

import android.graphics.Bitmap;

import com.ox.player.exo.controller.BaseVideoController;
import com.ox.player.exo.player.VideoView;

/** What a control component may do: the player's calls and its controller's calls. */
public class ControlWrapper {
    private final VideoView mPlayer;
    private final BaseVideoController mController;

    public ControlWrapper(VideoView player, BaseVideoController controller) {
        mPlayer = player;
        mController = controller;
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void togglePlay() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
    }

    public void replay(boolean resetPosition) {
        mPlayer.replay(resetPosition);
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public void seekTo(long pos) {
        mPlayer.seekTo(pos);
    }

    public int getBufferedPercentage() {
        return mPlayer.getBufferedPercentage();
    }

    public float getSpeed() {
        return mPlayer.getSpeed();
    }

    public void setSpeed(float speed) {
        mPlayer.setSpeed(speed);
    }

    public boolean isMute() {
        return mPlayer.isMute();
    }

    public void setMute(boolean isMute) {
        mPlayer.setMute(isMute);
    }

    public boolean isLooping() {
        return mPlayer.isLooping();
    }

    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    public int[] getVideoSize() {
        return mPlayer.getVideoSize();
    }

    public void setScreenScaleType(int screenScaleType) {
        mPlayer.setScreenScaleType(screenScaleType);
    }

    public Bitmap doScreenShot() {
        return mPlayer.doScreenShot();
    }

    public boolean isFullScreen() {
        return mPlayer.isFullScreen();
    }

    public void startFullScreen() {
        mPlayer.startFullScreen();
    }

    public void stopFullScreen() {
        mPlayer.stopFullScreen();
    }

    public void toggleFullScreen() {
        if (mPlayer.isFullScreen()) {
            mPlayer.stopFullScreen();
        } else {
            mPlayer.startFullScreen();
        }
    }

    public int getCurrentPlayState() {
        return mPlayer.getCurrentPlayState();
    }

    public void startProgress() {
        mController.startProgress();
    }

    public void stopProgress() {
        mController.stopProgress();
    }

    public void startFadeOut() {
        mController.startFadeOut();
    }

    public void stopFadeOut() {
        mController.stopFadeOut();
    }

    public boolean isShowing() {
        return mController.isShowing();
    }

    public void show() {
        mController.show();
    }

    public void hide() {
        mController.hide();
    }

    public void toggleShowState() {
        if (mController.isShowing()) {
            mController.hide();
        } else {
            mController.show();
        }
    }

    public boolean isLocked() {
        return mController.isLocked();
    }

    public void setLocked(boolean locked) {
        mController.setLocked(locked);
    }

    public void toggleLockState() {
        mController.setLocked(!mController.isLocked());
    }
}
