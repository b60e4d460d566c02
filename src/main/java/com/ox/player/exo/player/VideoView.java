/*
 * Hosts a playback engine inside a view. start creates a player through a PlayerFactory, puts a
 * fresh TextureRenderView in front of it and prepares asynchronously. The player then reports back
 * through the PlayerEventListener callbacks, which move mCurrentPlayState on. Every state change
 * goes through setPlayState or setPlayerState, which pass it to the controller and then to the
 * registered listeners. Volume, mute, looping, speed, accurate seek, scale type and video size are
 * kept in fields, so a recreated or reset player and a new render view get them again. Full screen
 * moves the player container between this view and the activity's decor view.
 */
package com.ox.player.exo.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.ox.player.exo.controller.BaseVideoController;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.valnetec.pox.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player view: a container holding the render view and the controller. The player is made by
 * the factory of VideoViewManager's config (or the one set here) each time playback starts.
 */
public class VideoView<P extends AbstractPlayer> extends FrameLayout
        implements AbstractPlayer.PlayerEventListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Handed to TextureRenderView.setScaleType. When the video size is known, the render view
     * sizes any value outside 1 to 5 the same way as 0.
     */
    public static final int SCREEN_SCALE_DEFAULT = 0;
    public static final int SCREEN_SCALE_16_9 = 1;
    public static final int SCREEN_SCALE_4_3 = 2;
    public static final int SCREEN_SCALE_MATCH_PARENT = 3;
    public static final int SCREEN_SCALE_ORIGINAL = 4;
    public static final int SCREEN_SCALE_CENTER_CROP = 5;

    /**
     * isInPlaybackState counts ERROR, IDLE, PREPARING and START_ABORT as having no usable player.
     * PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED, BUFFERING and BUFFERED count as playback
     * states.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
    public static final int STATE_BUFFERING = 6;
    public static final int STATE_BUFFERED = 7;
    public static final int STATE_START_ABORT = 8;

    /**
     * Tells whether the player container sits in this view (NORMAL) or in the activity's decor
     * view (FULL_SCREEN).
     */
    public static final int PLAYER_NORMAL = 10;
    public static final int PLAYER_FULL_SCREEN = 11;

    /**
     * Null before the first start and after release. A new instance is made on each startPlay.
     */
    protected P mMediaPlayer;
    /**
     * When set, it takes precedence over the factory in VideoViewManager's config.
     */
    protected PlayerFactory<? extends P> mPlayerFactory;
    protected BaseVideoController mVideoController;
    protected FrameLayout mPlayerContainer;
    protected TextureRenderView mRenderView;
    protected String mUrl;
    /**
     * Position to seek to once the player is prepared. seekTo sets it before preparation, and
     * replay sets it too; setUrl, onCompletion and release clear it to 0.
     */
    protected long mCurrentPosition;
    /**
     * Kept so that a render view recreated by addDisplay gets the last reported size at once.
     */
    protected int[] mVideoSize = {0, 0};
    protected boolean mIsLooping;
    protected int mCurrentScreenScaleType;
    protected boolean mIsMute;
    /**
     * Stored apart from mIsMute, so that unmuting restores these values.
     */
    protected float mLeftVolume = 1f;
    protected float mRightVolume = 1f;
    /**
     * onPrepared applies it only when it differs from 1.
     */
    protected float mSpeed = 1f;
    protected boolean mEnableAccurateSeek;
    protected boolean mEnableAudioFocus;
    protected boolean mIsFullScreen;
    protected int mCurrentPlayState = STATE_IDLE;
    protected int mCurrentPlayerState = PLAYER_NORMAL;
    /**
     * This field and the next are saved by startFullScreen and written back by stopFullScreen.
     */
    private int mOrientationBeforeFull;
    private int mSystemUiBeforeFull;
    /**
     * Notified after the controller on every state change.
     */
    private final List<OnStateChangeListener> mOnStateChangeListeners = new ArrayList<>();

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attribute defaults: audio focus on, looping off, scale type 0, black background. The render
     * view and the controller both live inside mPlayerContainer, so full screen can move them
     * together as one view.
     */
    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VideoView);
        mEnableAudioFocus = a.getBoolean(R.styleable.VideoView_enableAudioFocus, true);
        mIsLooping = a.getBoolean(R.styleable.VideoView_looping, false);
        mCurrentScreenScaleType = a.getInt(R.styleable.VideoView_screenScaleType, SCREEN_SCALE_DEFAULT);
        int background = a.getColor(R.styleable.VideoView_playerBackgroundColor, Color.BLACK);
        a.recycle();
        mPlayerContainer = new FrameLayout(getContext());
        mPlayerContainer.setBackgroundColor(background);
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayerFactory(PlayerFactory<? extends P> playerFactory) {
        mPlayerFactory = playerFactory;
    }

    /**
     * Only stores the url; playback starts on the next start. The position is reset, so a new url
     * plays from 0.
     */
    public void setUrl(String url) {
        mUrl = url;
        mCurrentPosition = 0;
    }

    /** Starts playback from idle, or resumes a prepared, paused or completed player. */
    public void start() {
        // START_ABORT is treated like IDLE, so calling start again after setting a url retries
        // from scratch.
        if (mCurrentPlayState == STATE_IDLE || mCurrentPlayState == STATE_START_ABORT) {
            startPlay();
        } else if (mCurrentPlayState == STATE_ERROR) {
            // Because the state is ERROR, replay resets the position to 0.
            replay(false);
        } else if (isInPlaybackState() && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            setPlayState(STATE_PLAYING);
            setKeepScreenOn(true);
        }
    }

    /**
     * A null or empty url sets START_ABORT and returns false without creating a player.
     */
    protected boolean startPlay() {
        if (TextUtils.isEmpty(mUrl)) {
            setPlayState(STATE_START_ABORT);
            return false;
        }
        if (mEnableAudioFocus) {
            // Later focus changes arrive at onAudioFocusChange.
            audioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Order matters: addDisplay attaches the render view to the player made here, and
        // preparing comes last. The surface may still reach the player later through
        // onSurfaceTextureAvailable.
        initPlayer();
        addDisplay();
        startPrepare(false);
        return true;
    }

    @SuppressWarnings("unchecked")
    protected void initPlayer() {
        PlayerFactory<? extends P> factory = mPlayerFactory != null ? mPlayerFactory : VideoViewManager.getConfig().mPlayerFactory;
        mMediaPlayer = factory.createPlayer(getContext());
        // Set before initPlayer so that engine callbacks registered there have a listener to
        // reach.
        mMediaPlayer.setPlayerEventListener(this);
        mMediaPlayer.initPlayer();
        // Runs after initPlayer, because engine options such as IjkPlayer.setOption need the
        // engine that initPlayer creates.
        setOptions();
    }

    /** Applies the view's settings to a new or reset player; subclasses add engine options. */
    protected void setOptions() {
        // Called for each new player and again after each reset in startPrepare, so these settings
        // survive a reset. Overrides must call super.
        mMediaPlayer.setLooping(mIsLooping);
        mMediaPlayer.setAccurateSeek(mEnableAccurateSeek);
        applyVolume();
    }

    /**
     * Always swaps in a fresh render view and releases the old one's surface. Index 0 keeps it
     * below the controller, which is drawn on top.
     */
    protected void addDisplay() {
        if (mRenderView != null) {
            mPlayerContainer.removeView(mRenderView);
            mRenderView.release();
        }
        mRenderView = new TextureRenderView(getContext());
        mRenderView.attachToPlayer(mMediaPlayer);
        mRenderView.setScaleType(mCurrentScreenScaleType);
        mRenderView.setVideoSize(mVideoSize[0], mVideoSize[1]);
        mPlayerContainer.addView(mRenderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Only replay passes reset=true, to reuse the existing player; after reset, setOptions is
     * needed again. The player state is sent out again so that a controller matches the current
     * screen mode.
     */
    protected void startPrepare(boolean reset) {
        if (reset) {
            mMediaPlayer.reset();
            setOptions();
        }
        mMediaPlayer.setDataSource(mUrl);
        mMediaPlayer.prepareAsync();
        setPlayState(STATE_PREPARING);
        setPlayerState(mIsFullScreen ? PLAYER_FULL_SCREEN : PLAYER_NORMAL);
    }

    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setPlayState(STATE_PAUSED);
            setKeepScreenOn(false);
        }
    }

    /** Prepares the same url again, from the start or from the current position. */
    public void replay(boolean resetPosition) {
        // Nothing was started, or the player was released: begin a fresh start from position 0.
        if (mMediaPlayer == null) {
            mCurrentPosition = 0;
            startPlay();
            return;
        }
        // The position is read before startPrepare resets the player. Example: paused at 30000 ms,
        // replay(false) stores 30000 and onPrepared seeks there. During PREPARING,
        // getCurrentPosition gives 0.
        mCurrentPosition = resetPosition || mCurrentPlayState == STATE_ERROR ? 0 : getCurrentPosition();
        addDisplay();
        startPrepare(true);
    }

    public void release() {
        // Returns at once when already idle, so a second release does nothing. START_ABORT is not
        // idle, so release still runs from there.
        if (mCurrentPlayState == STATE_IDLE) {
            return;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mRenderView != null) {
            mPlayerContainer.removeView(mRenderView);
            mRenderView.release();
            mRenderView = null;
        }
        if (mEnableAudioFocus) {
            audioManager().abandonAudioFocus(this);
        }
        setKeepScreenOn(false);
        mCurrentPosition = 0;
        // A new array is assigned, so an array returned earlier by getVideoSize keeps its old
        // values.
        mVideoSize = new int[]{0, 0};
        setPlayState(STATE_IDLE);
    }

    /** Before the player is prepared the position is kept and sought once it is. */
    public void seekTo(long pos) {
        // Outside the playback states the position is only stored; onPrepared seeks to it.
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(pos);
        } else {
            mCurrentPosition = pos;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    protected boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentPlayState != STATE_ERROR && mCurrentPlayState != STATE_IDLE
                && mCurrentPlayState != STATE_PREPARING && mCurrentPlayState != STATE_START_ABORT;
    }

    public long getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferedPercentage() {
        // Checks only that a player exists, so it can report progress during PREPARING as well.
        return mMediaPlayer != null ? mMediaPlayer.getBufferedPercentage() : 0;
    }

    public int getCurrentPlayState() {
        return mCurrentPlayState;
    }

    public int getCurrentPlayerState() {
        return mCurrentPlayerState;
    }

    /** The speed is kept for later players too. */
    public void setSpeed(float speed) {
        mSpeed = speed;
        if (isInPlaybackState()) {
            mMediaPlayer.setSpeed(speed);
        }
    }

    public float getSpeed() {
        // In a playback state this reports the player's actual speed; otherwise it reports the
        // stored value.
        return isInPlaybackState() ? mMediaPlayer.getSpeed() : mSpeed;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        applyVolume();
    }

    public void setMute(boolean isMute) {
        mIsMute = isMute;
        applyVolume();
    }

    public boolean isMute() {
        return mIsMute;
    }

    /**
     * Mute sends 0 to both channels without touching the stored volumes. Example: setVolume(0.5,
     * 0.8), then mute gives (0, 0), and unmute gives (0.5, 0.8) again.
     */
    private void applyVolume() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(mIsMute ? 0 : mLeftVolume, mIsMute ? 0 : mRightVolume);
        }
    }

    public void setLooping(boolean looping) {
        mIsLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public boolean isLooping() {
        return mIsLooping;
    }

    public void setEnableAccurateSeek(boolean enableAccurateSeek) {
        mEnableAccurateSeek = enableAccurateSeek;
        if (mMediaPlayer != null) {
            mMediaPlayer.setAccurateSeek(enableAccurateSeek);
        }
    }

    public void setScreenScaleType(int screenScaleType) {
        // Also passed to every render view that addDisplay creates later.
        mCurrentScreenScaleType = screenScaleType;
        if (mRenderView != null) {
            mRenderView.setScaleType(screenScaleType);
        }
    }

    /** Width and height of the video; {0, 0} until the player reports them. */
    public int[] getVideoSize() {
        // Returns the field itself, not a copy.
        return mVideoSize;
    }

    /** The render view's frame if it has one, else a drawing of the player container. */
    public Bitmap doScreenShot() {
        // Falls back to drawing the whole container, controller included, when the render view
        // gives no frame. The result is null when there is no frame and the container has not been
        // laid out (width or height 0).
        Bitmap bitmap = mRenderView != null ? mRenderView.doScreenShot() : null;
        if (bitmap == null && mPlayerContainer.getWidth() > 0 && mPlayerContainer.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(mPlayerContainer.getWidth(), mPlayerContainer.getHeight(),
                    Bitmap.Config.ARGB_8888);
            mPlayerContainer.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    public void setVideoController(BaseVideoController controller) {
        // The old controller is removed first. The new one is taken out of any former parent,
        // because a view can have only one parent. It then receives the current states, so it
        // matches at once.
        if (mVideoController != null) {
            mPlayerContainer.removeView(mVideoController);
        }
        mVideoController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            if (controller.getParent() != null) {
                ((ViewGroup) controller.getParent()).removeView(controller);
            }
            mPlayerContainer.addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            controller.setPlayerState(mCurrentPlayerState);
            controller.setPlayState(mCurrentPlayState);
        }
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /** Moves the player container into the activity's decor view, over the whole window. */
    public void startFullScreen() {
        Activity activity = scanForActivity(getContext());
        // Does nothing when already in full screen or when no Activity can be found from the
        // context.
        if (mIsFullScreen || activity == null) {
            return;
        }
        mIsFullScreen = true;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Saved before the flags change, so that stopFullScreen can restore exactly this value.
        mSystemUiBeforeFull = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (VideoViewManager.getConfig().mEnableOrientation) {
            mOrientationBeforeFull = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // The container must leave this view before the decor view can take it as a child. This
        // view stays in its layout, empty.
        removeView(mPlayerContainer);
        decorView.addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(PLAYER_FULL_SCREEN);
    }

    public void stopFullScreen() {
        Activity activity = scanForActivity(getContext());
        // Reverses startFullScreen: restores the system UI, window flag and orientation, then
        // moves the container back.
        if (!mIsFullScreen || activity == null) {
            return;
        }
        mIsFullScreen = false;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(mSystemUiBeforeFull);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (VideoViewManager.getConfig().mEnableOrientation) {
            activity.setRequestedOrientation(mOrientationBeforeFull);
        }
        decorView.removeView(mPlayerContainer);
        addView(mPlayerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPlayerState(PLAYER_NORMAL);
    }

    private static Activity scanForActivity(Context context) {
        // Unwraps nested ContextWrappers until one is an Activity. It returns null when the chain
        // ends without one, for example with the application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private AudioManager audioManager() {
        // Uses the application context, so the service is not tied to the activity.
        return (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void addOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListeners.add(listener);
    }

    public void removeOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListeners.remove(listener);
    }

    protected void setPlayState(int playState) {
        mCurrentPlayState = playState;
        if (mVideoController != null) {
            mVideoController.setPlayState(playState);
        }
        // Iterates over a copy, so a listener may add or remove listeners during its callback.
        for (OnStateChangeListener l : new ArrayList<>(mOnStateChangeListeners)) {
            l.onPlayStateChanged(playState);
        }
    }

    protected void setPlayerState(int playerState) {
        mCurrentPlayerState = playerState;
        if (mVideoController != null) {
            mVideoController.setPlayerState(playerState);
        }
        for (OnStateChangeListener l : new ArrayList<>(mOnStateChangeListeners)) {
            l.onPlayerStateChanged(playerState);
        }
    }

    @Override
    public void onPrepared() {
        // Playback always starts automatically once the player is prepared. PREPARED is announced
        // first so that listeners see it.
        setPlayState(STATE_PREPARED);
        // a listener may have released or replaced the player
        if (mMediaPlayer == null || mCurrentPlayState != STATE_PREPARED) {
            return;
        }
        // Applies the pending seek and a non-default speed before start, because a new player
        // begins at 0 and at its own default speed.
        if (mCurrentPosition > 0) {
            mMediaPlayer.seekTo(mCurrentPosition);
        }
        if (mSpeed != 1f) {
            mMediaPlayer.setSpeed(mSpeed);
        }
        mMediaPlayer.start();
        setPlayState(STATE_PLAYING);
        setKeepScreenOn(true);
    }

    @Override
    public void onCompletion() {
        setKeepScreenOn(false);
        // Drops any pending seek position left from before.
        mCurrentPosition = 0;
        setPlayState(STATE_PLAYBACK_COMPLETED);
    }

    @Override
    public void onError() {
        setKeepScreenOn(false);
        setPlayState(STATE_ERROR);
    }

    @Override
    public void onInfo(int what, int extra) {
        // Only the buffering start and end codes change the state; other codes are ignored.
        // BUFFERED stays until another event changes the state.
        if (what == AbstractPlayer.MEDIA_INFO_BUFFERING_START) {
            setPlayState(STATE_BUFFERING);
        } else if (what == AbstractPlayer.MEDIA_INFO_BUFFERING_END) {
            setPlayState(STATE_BUFFERED);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // Stored so that a render view created later by addDisplay gets this size.
        mVideoSize = new int[]{width, height};
        if (mRenderView != null) {
            mRenderView.setVideoSize(width, height);
        }
    }

    /** Another app took the audio: playback pauses. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only permanent and transient loss pause playback. Other changes are ignored, and nothing
        // resumes playback when focus returns.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        }
    }

    // The module's per-view calls. The plain view has no playlist, components or ads; subclasses
    // such as FixzPlayView override these.

    public void setPlayData(UZModuleContext moduleContext, UZModuleContext listenerCtx, boolean isLive, int radius) {
    }

    public void setCacheEnabled(boolean isEnabled) {
    }

    public void updateData(int position, VideoInfoModel bean) {
    }

    public void updateAll(List<VideoInfoModel> beans) {
    }

    public void next() {
    }

    public void prev() {
    }

    public void playIndex(int index) {
    }

    public JSONObject getCurrentItem() {
        // In this view, always an empty object.
        return new JSONObject();
    }

    public void addComponent(JSONObject module, UZModuleContext moduleContext) throws JSONException {
    }

    public void addDanmaku(String text, boolean isSelf) {
    }

    public void addVipView() {
    }

    public void removeVipView() {
    }

    /** Toggles full screen. */
    public void enterFullScreen() {
        if (mIsFullScreen) {
            stopFullScreen();
        } else {
            startFullScreen();
        }
    }

    public boolean isLock() {
        // False when there is no controller.
        return mVideoController != null && mVideoController.isLocked();
    }

    public void clean() {
        // Pause first, then release; release does nothing when the view is idle.
        pause();
        release();
    }

    public void skip() {
    }

    public void adUpdate(JSONObject ad) {
    }

    public void showSelectView() {
    }

    public void showDlnaView() {
    }

    public void showSpeedView() {
    }

    public interface OnStateChangeListener {
        void onPlayerStateChanged(int playerState);

        void onPlayStateChanged(int playState);
    }

    /**
     * Empty implementation of both callbacks, so a subclass overrides only the one it needs.
     */
    public static class SimpleOnStateChangeListener implements OnStateChangeListener {
        @Override
        public void onPlayerStateChanged(int playerState) {
        }

        @Override
        public void onPlayStateChanged(int playState) {
        }
    }
}
