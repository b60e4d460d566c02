/*
 * Builds a full-screen overlay for one item of a vertical video feed and turns touches and player
 * events into JSON messages for a single listener. Each message carries a numeric "code" and
 * usually a "text" label, and most also carry the item's vid and userInfo, read from the current
 * bean when the event fires. A host must call attach so the ControlWrapper exists before
 * play-state, seek or progress callbacks arrive. It must also call setHodeData to bind an item:
 * that reads module options, walks the item's style array to place and show widgets, then fills
 * them from userInfo. sendLiveMessage only shows messages after a shown "live_messages" style has
 * created the chat list and adapter.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.live.adapter.ChatMessageAdapter;
import com.dorrobex.module.tiny.live.entity.TextChatMsg;
import com.dorrobex.module.tiny.util.AnimationUtil;
import com.dorrobex.module.tiny.util.JsParamsUtil;
import com.dorrobex.module.tiny.view.FullBaseView;
import com.dorrobex.module.tiny.widget.AnimationImageView;
import com.dorrobex.module.tiny.widget.CoverImageView;
import com.dorrobex.module.tiny.widget.FocusButton;
import com.dorrobex.module.tiny.widget.HeartLayout;
import com.dorrobex.module.tiny.widget.ImageTextButton;
import com.dorrobex.module.tiny.widget.LikeButton;
import com.dorrobex.module.tiny.widget.ListViewForScrollView;
import com.dorrobex.module.tiny.widget.MarqueeText;
import com.dorrobex.module.tiny.widget.MusicalNoteLayout;
import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.module.tiny.widget.VodSeekBar;
import com.dorrobex.module.tiny.widget.material.LoadProgressBar;
import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.L;
import com.ox.player.exo.player.VideoView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全屏模式控制器
 */
public class FullSlideView extends FrameLayout
        implements IControlComponent, SeekBar.OnSeekBarChangeListener {
    /**
     * Wall-clock time of the last play-completed event (code 10). setProgress compares against it
     * so that ticks arriving at the end of the video within one second send only one event. Zero
     * lets the first completion through.
     */
    private long beforeMillis = 0;
    /**
     * Current feed item. Every click handler reads vid, userInfo, url or music from this field
     * when the click happens, not when the handler is created. setBean or a later setHodeData
     * therefore changes what earlier-installed handlers report.
     */
    private VideoInfoModel bean;
    /**
     * Set only by hideProgress. When true, a single tap sends its event but does not toggle
     * playback.
     */
    private boolean isLive;
    /**
     * Receives every event JSON. While null, all events are skipped, because each sender checks it
     * first.
     */
    private FullBaseView.OnActionListener listener;
    private LinearLayout bottom;
    private CoverImageView thumb;
    private SmartImageView mPlayBtn;
    private VodSeekBar mVideoProgress;
    private LoadProgressBar mLoadingProgress;
    private MusicalNoteLayout music;
    private AnimationImageView avatar;
    private SmartImageView share;
    private TextView shareNum;
    private SmartImageView comment;
    private TextView commentNum;
    private LikeButton like;
    private TextView likeNum;
    private TextView title;
    private TextView userName;
    private MarqueeText musicName;
    private FocusButton focus;
    private ControlWrapper mControlWrapper;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. In drag mode setProgress returns
     * at once while it is set, so the thumb stays under the finger.
     */
    private boolean mIsDragging;
    private ListViewForScrollView mChatListView;
    private List<TextChatMsg> mChatMsgList;
    private ChatMessageAdapter mChatMsgAdapter;
    /**
     * Chooses the screen scale type applied on each transition to playing: 0 picks by orientation,
     * and 1, 2 and 3 map to fixed types. Set from the "scaleMode" option in setHodeData.
     */
    private int scaleMode = 0;
    /**
     * Custom buttons created by addComponent. The list serves two purposes: addComponent looks up
     * an existing button by tag, and hideAllControls removes them from this layout.
     */
    private List<ImageTextButton> components = new ArrayList<>();
    /**
     * Shared singleton whose single typeface is applied whenever a style gives any non-empty
     * fontName. The name itself is never passed to it.
     */
    private JsParamsUtil mJsParamsUtil;
    /**
     * Progress mode from the "isDrag" option. When true the seek bar is shown and updated. When
     * false the loading bar is updated, and the seek bar is also updated.
     */
    private boolean isDrag = false;
    private HeartLayout loveLayout;

    /**
     * Inflates the controller layout into this FrameLayout and caches each child. It then wires
     * the seek bar and the heart layout's tap gestures. The other two constructors repeat these
     * steps word for word, so a change to one must be made in all three.
     */
    public FullSlideView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_slide_full_controller, this, true);
        bottom = findViewById(R.id.bottom_container);
        thumb = findViewById(R.id.iv_thumb);
        mPlayBtn = findViewById(R.id.play_btn);
        mVideoProgress = findViewById(R.id.seekBar);
        mLoadingProgress = findViewById(R.id.loading);
        // This view is the seek bar's listener, so a user drag ends in onStopTrackingTouch, which
        // seeks the player.
        mVideoProgress.setOnSeekBarChangeListener(this);
        music = findViewById(R.id.tv_music_note);
        avatar = findViewById(R.id.tv_head);
        share = findViewById(R.id.tv_share);
        shareNum = findViewById(R.id.tv_share_num);
        comment = findViewById(R.id.tv_comment);
        commentNum = findViewById(R.id.tv_comment_num);
        like = findViewById(R.id.tv_like);
        likeNum = findViewById(R.id.tv_like_num);
        title = findViewById(R.id.tv_title);
        userName = findViewById(R.id.tv_user_name);
        musicName = findViewById(R.id.tv_music_name);
        focus = findViewById(R.id.tv_focus);
        mChatListView = findViewById(R.id.chat_list_view);
        loveLayout = findViewById(R.id.iv_love);
        // Maps gestures on the heart layout to events: a double tap sends code 3, a single tap
        // sends code 2 after toggling playback, and a long press sends code 11. Whether double tap
        // and long press fire at all is set in setHodeData through setDoubleClick and
        // setLongClick.
        loveLayout.setOnLikeListener(new HeartLayout.OnLikeListener() {
            @Override
            public void onDoubleClick() {
                if (listener != null) {
                    try {

                        // Writes the like button's current state into the object getUserInfo
                        // returns before building the event. The listener then sees an isLike
                        // value that matches what is on screen after the double tap.
                        bean.getUserInfo().put("isLike", like.getIsLike());

                        JSONObject extra = new JSONObject();
                        extra.put("code", 3);
                        extra.put("text", "双击事件");
                        extra.put("vid", bean.getVid());
                        extra.put("userInfo", bean.getUserInfo());
                        // A JSONException from any put lands in the empty catch, and this event is
                        // then not sent.
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onClick() {
                // Live items keep playing on a tap, so only the code 2 event is sent. The wrapper
                // must already be attached, since it is used without a check.
                if (!isLive)
                    mControlWrapper.togglePlay();
                if (listener != null) {
                    try {

                        bean.getUserInfo().put("isLike", like.getIsLike());

                        JSONObject extra = new JSONObject();
                        extra.put("code", 2);
                        extra.put("text", "单击事件");
                        extra.put("vid", bean.getVid());
                        extra.put("userInfo", bean.getUserInfo());
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onLongClick() {
                if (listener != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("code", 11);
                        extra.put("vid", bean.getVid());
                        extra.put("userInfo", bean.getUserInfo());
                        extra.put("text", "长按事件");
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
            }
        });
        // On API levels up to and including Lollipop MR1, the seek bar's height from the layout
        // file is replaced with wrap_content.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mVideoProgress.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }
        mJsParamsUtil = JsParamsUtil.getInstance();
    }

    /**
     * Same setup as the single-argument constructor, for inflation from XML.
     */
    public FullSlideView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_slide_full_controller, this, true);
        bottom = findViewById(R.id.bottom_container);
        thumb = findViewById(R.id.iv_thumb);
        mPlayBtn = findViewById(R.id.play_btn);
        mVideoProgress = findViewById(R.id.seekBar);
        mLoadingProgress = findViewById(R.id.loading);
        mVideoProgress.setOnSeekBarChangeListener(this);
        music = findViewById(R.id.tv_music_note);
        avatar = findViewById(R.id.tv_head);
        share = findViewById(R.id.tv_share);
        shareNum = findViewById(R.id.tv_share_num);
        comment = findViewById(R.id.tv_comment);
        commentNum = findViewById(R.id.tv_comment_num);
        like = findViewById(R.id.tv_like);
        likeNum = findViewById(R.id.tv_like_num);
        title = findViewById(R.id.tv_title);
        userName = findViewById(R.id.tv_user_name);
        musicName = findViewById(R.id.tv_music_name);
        focus = findViewById(R.id.tv_focus);
        mChatListView = findViewById(R.id.chat_list_view);
        loveLayout = findViewById(R.id.iv_love);
        loveLayout.setOnLikeListener(new HeartLayout.OnLikeListener() {
            @Override
            public void onDoubleClick() {
                if (listener != null) {
                    try {

                        bean.getUserInfo().put("isLike", like.getIsLike());

                        JSONObject extra = new JSONObject();
                        extra.put("code", 3);
                        extra.put("text", "双击事件");
                        extra.put("vid", bean.getVid());
                        extra.put("userInfo", bean.getUserInfo());
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onClick() {
                if (!isLive)
                    mControlWrapper.togglePlay();
                if (listener != null) {
                    try {

                        bean.getUserInfo().put("isLike", like.getIsLike());

                        JSONObject extra = new JSONObject();
                        extra.put("code", 2);
                        extra.put("text", "单击事件");
                        extra.put("vid", bean.getVid());
                        extra.put("userInfo", bean.getUserInfo());
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onLongClick() {
                if (listener != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("code", 11);
                        extra.put("vid", bean.getVid());
                        extra.put("userInfo", bean.getUserInfo());
                        extra.put("text", "长按事件");
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
            }
        });
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mVideoProgress.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }
        mJsParamsUtil = JsParamsUtil.getInstance();
    }

    /**
     * Same setup again, for inflation with a default style attribute.
     */
    public FullSlideView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_slide_full_controller, this, true);
        bottom = findViewById(R.id.bottom_container);
        thumb = findViewById(R.id.iv_thumb);
        mPlayBtn = findViewById(R.id.play_btn);
        mVideoProgress = findViewById(R.id.seekBar);
        mLoadingProgress = findViewById(R.id.loading);
        mVideoProgress.setOnSeekBarChangeListener(this);
        music = findViewById(R.id.tv_music_note);
        avatar = findViewById(R.id.tv_head);
        share = findViewById(R.id.tv_share);
        shareNum = findViewById(R.id.tv_share_num);
        comment = findViewById(R.id.tv_comment);
        commentNum = findViewById(R.id.tv_comment_num);
        like = findViewById(R.id.tv_like);
        likeNum = findViewById(R.id.tv_like_num);
        title = findViewById(R.id.tv_title);
        userName = findViewById(R.id.tv_user_name);
        musicName = findViewById(R.id.tv_music_name);
        focus = findViewById(R.id.tv_focus);
        mChatListView = findViewById(R.id.chat_list_view);
        loveLayout = findViewById(R.id.iv_love);
        loveLayout.setOnLikeListener(new HeartLayout.OnLikeListener() {
            @Override
            public void onDoubleClick() {
                if (listener != null) {
                    try {

                        bean.getUserInfo().put("isLike", like.getIsLike());

                        JSONObject extra = new JSONObject();
                        extra.put("code", 3);
                        extra.put("text", "双击事件");
                        extra.put("vid", bean.getVid());
                        extra.put("userInfo", bean.getUserInfo());
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onClick() {
                if (!isLive)
                    mControlWrapper.togglePlay();
                if (listener != null) {
                    try {

                        bean.getUserInfo().put("isLike", like.getIsLike());

                        JSONObject extra = new JSONObject();
                        extra.put("code", 2);
                        extra.put("text", "单击事件");
                        extra.put("vid", bean.getVid());
                        extra.put("userInfo", bean.getUserInfo());
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
            }

            @Override
            public void onLongClick() {
                if (listener != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("code", 11);
                        extra.put("vid", bean.getVid());
                        extra.put("userInfo", bean.getUserInfo());
                        extra.put("text", "长按事件");
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
            }
        });
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mVideoProgress.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }
        mJsParamsUtil = JsParamsUtil.getInstance();
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
        // Stored for later use by onPlayStateChanged, the seek callbacks and setProgress, none of
        // which check for null. This must therefore be called before playback starts.
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        // The player adds this returned view as the control layer.
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {

    }

    /**
     * States not listed are ignored.
     */
    @Override
    public void onPlayStateChanged(int playState) {
        // Each handled state logs with this instance's hash code and adjusts the cover, play
        // button or bars. Most states then send an event: prepared sends 8, playing 6, paused 7,
        // buffering 17, error 18 and start-abort 9. Buffered and completed send nothing from here;
        // completion is reported from setProgress.
        switch (playState) {
            case VideoView.STATE_IDLE:
                L.e("STATE_IDLE " + hashCode());
                // Idle shows the cover image again, so a recycled page shows the thumbnail rather
                // than a stale frame.
                thumb.setVisibility(VISIBLE);
                break;
            case VideoView.STATE_PREPARED:
                // Prepared clears both bars and the secondary buffer mark, so a reused view does
                // not show the previous item's position.
                mLoadingProgress.setProgress(0);
                mVideoProgress.setProgress(0);
                mVideoProgress.setSecondaryProgress(0);
                L.e("STATE_PREPARED " + hashCode());
                if (listener != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("code", 8);
                        extra.put("text", "准备播放返回");
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
                break;
            case VideoView.STATE_PLAYING:
                L.e("STATE_PLAYING " + hashCode());
                // Playing hides the cover and the play button and starts the wrapper's progress
                // polling, which drives setProgress.
                thumb.setVisibility(GONE);
                mPlayBtn.setVisibility(View.GONE);
                mControlWrapper.startProgress();
                // getVideoSize returns width then height. For example, 720 by 1280 gives w < h, so
                // mode 0 center-crops; 1280 by 720 keeps the default scale.
                int[] size = mControlWrapper.getVideoSize();
                int w = size[0];
                int h = size[1];
                // scaleMode 0 picks the scale type from the video's orientation
                if (scaleMode == 0) {
                    // Landscape or square video, where width is at least height, keeps the default
                    // scale. Portrait video is center-cropped.
                    if (w >= h) {
                        mControlWrapper.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
                    } else {
                        mControlWrapper.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
                    }
                } else if (scaleMode == 1) {
                    // Any scaleMode other than 0 to 3 leaves the current scale type unchanged.
                    mControlWrapper.setScreenScaleType(VideoView.SCREEN_SCALE_DEFAULT);
                } else if (scaleMode == 2) {
                    mControlWrapper.setScreenScaleType(VideoView.SCREEN_SCALE_MATCH_PARENT);
                } else if (scaleMode == 3) {
                    mControlWrapper.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
                }

                if (listener != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("code", 6);
                        extra.put("text", "start");
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
                break;
            case VideoView.STATE_PAUSED:
                L.e("STATE_PAUSED " + hashCode());
                // Paused shows the play button as the resume hint and stops polling, so no
                // progress events arrive while paused.
                thumb.setVisibility(GONE);
                mPlayBtn.setVisibility(View.VISIBLE);
                mControlWrapper.stopProgress();
                if (listener != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("code", 7);
                        extra.put("text", "pause");
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
                break;
            case VideoView.STATE_BUFFERING:
                L.e("STATE_BUFFERING");
                // The loading bar switches to its indeterminate animation during buffering.
                mLoadingProgress.startIndeterminate();
                if (listener != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("code", 17);
                        extra.put("text", "缓冲返回");
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
                break;
            case VideoView.STATE_BUFFERED:
                L.e("STATE_BUFFERED");
                break;
            case VideoView.STATE_ERROR:
                L.e("STATE_ERROR " + hashCode());
                if (listener != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("code", 18);
                        extra.put("text", "网络错误");
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
                break;
            case VideoView.STATE_PLAYBACK_COMPLETED:
                L.e("STATE_PLAYBACK_COMPLETED");
                // Completion clears the bars. The completion event itself comes from setProgress,
                // when position reaches duration.
                mLoadingProgress.setProgress(0);
                mVideoProgress.setProgress(0);
                mVideoProgress.setSecondaryProgress(0);
                break;
            case VideoView.STATE_START_ABORT:
                if (listener != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("code", 9);
                        extra.put("text", "播放中止");
                        listener.onClick(extra);
                    } catch (JSONException e) {

                    }
                }
                break;
        }
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stopping progress polling keeps setProgress from fighting the user's drag. stopFadeOut
        // keeps the controls from hiding mid-drag.
        mIsDragging = true;
        mControlWrapper.stopProgress();
        mControlWrapper.stopFadeOut();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clears the flag first so the ticks restarted below are not ignored.
        mIsDragging = false;
        long duration = mControlWrapper.getDuration();
        // Maps the bar position back to player time in long arithmetic, so duration times progress
        // cannot overflow int. For example, duration 60000, progress 250 and max 1000 give 60000 *
        // 250 / 1000 = 15000.
        long newPosition = (duration * seekBar.getProgress()) / mVideoProgress.getMax();
        mControlWrapper.seekTo((int) newPosition);
        // Polling and fade-out, paused in onStartTrackingTouch, resume only after the seek has
        // been issued.
        mControlWrapper.startProgress();
        mControlWrapper.startFadeOut();
    }

    @Override
    public void onPlayerStateChanged(int playerState) {

    }

    /**
     * Called on each progress poll with the total length and current position in the same units.
     * It updates whichever bar the mode uses, then sends a code 16 progress event and, once
     * position reaches duration, a throttled code 10 completion event.
     */
    @Override
    public void setProgress(int duration, int position) {

        if (isDrag) {
            if (mIsDragging) {
                // The early return during a drag also skips the progress and completion events
                // below, so the listener gets none while the user holds the thumb.
                return;
            }
            if (mVideoProgress != null) {
                if (duration > 0) {
                    mVideoProgress.setEnabled(true);
                    // Scales position to the seek bar's own maximum. For example, position 30000
                    // of 60000 with max 1000 gives 0.5 * 1000 = 500.
                    int pos = (int) (1.0 * position / duration * mVideoProgress.getMax());
                    mVideoProgress.setProgress(pos);
                } else {
                    // A duration of zero or less, as when no length is known, disables the seek
                    // bar so it cannot be dragged.
                    mVideoProgress.setEnabled(false);
                }
                int percent = mControlWrapper.getBufferedPercentage();
                // At 95 percent buffered or more, the secondary bar is filled completely. Below
                // that it is the percentage times ten, so 40 percent sets 400.
                if (percent >= 95) {
                    mVideoProgress.setSecondaryProgress(mVideoProgress.getMax());
                } else {
                    mVideoProgress.setSecondaryProgress(percent * 10);
                }
            }
        } else {
            // 更新进度
            if (duration > 0) {
                // The loading bar is always driven on a fixed 0 to 1000 scale, while the seek bar
                // uses its own maximum. With duration zero or less, neither bar moves.
                int pos = (int) (1.0 * position / duration * 1000);
                int poss = (int) (1.0 * position / duration * mVideoProgress.getMax());
                mLoadingProgress.setProgress(pos);
                if (mVideoProgress != null) {
                    mVideoProgress.setProgress(poss);
                }
            }
        }

        if (duration > 0) {
            if (listener != null) {
                // The same 0 to 1000 value, divided by ten with integer division, gives a whole
                // percent. For example, 30000 of 60000 gives 500, which is sent as 50, and 59990
                // of 60000 gives 999, which is sent as 99.
                int pos = (int) (1.0 * position / duration * 1000);
                try {
                    JSONObject extra = new JSONObject();
                    extra.put("code", 16);
                    extra.put("progress", pos / 10);
                    extra.put("position", position);
                    extra.put("duration", duration);
                    listener.onClick(extra);
                } catch (JSONException e) {

                }
            }
            // Completion is detected from the progress ticks rather than the completed state.
            // Because several ticks can report position at or past duration, the time check sends
            // code 10 at most once per second.
            if (position >= duration) {
                long timeMillis = System.currentTimeMillis();
                if (timeMillis - beforeMillis > 1000) {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", 10);
                            extra.put("text", "播放完成");
                            extra.put("vid", bean.getVid());
                            extra.put("url", bean.getUrl());
                            extra.put("userInfo", bean.getUserInfo());
                            listener.onClick(extra);
                            // The timestamp is updated only when the event was actually sent, so
                            // with no listener every later tick still passes the time check.
                            beforeMillis = System.currentTimeMillis();
                        } catch (JSONException e) {

                        }
                    }

                }
            }
        }
    }

    /**
     * Records whether the item is live, which decides whether a tap toggles playback. The loading
     * bar is hidden only for live items; passing false does not show it again.
     */
    public void hideProgress(boolean isLive) {
        this.isLive = isLive;
        if (isLive) {
            mLoadingProgress.setVisibility(INVISIBLE);
        }
    }

    /**
     * Built-in widgets are made invisible but stay in the layout, so update methods can show them
     * again. Custom components are removed from the view tree, but the list itself is emptied by
     * setHodeData, not here.
     */
    public void hideAllControls() {
        music.setVisibility(INVISIBLE);
        avatar.setVisibility(INVISIBLE);
        share.setVisibility(INVISIBLE);
        shareNum.setVisibility(INVISIBLE);
        comment.setVisibility(INVISIBLE);
        commentNum.setVisibility(INVISIBLE);
        like.setVisibility(INVISIBLE);
        likeNum.setVisibility(INVISIBLE);
        title.setVisibility(INVISIBLE);
        userName.setVisibility(INVISIBLE);
        // The music name's marquee is stopped before hiding. updateUserInfo restarts it only if
        // the widget is made visible again.
        musicName.stopScroll();
        musicName.setVisibility(INVISIBLE);
        focus.setVisibility(INVISIBLE);
        mChatListView.setVisibility(INVISIBLE);
        for (int i = 0; i < components.size(); i++) {
            ImageTextButton itb = components.get(i);
            removeView(itb);
        }
    }

    /**
     * Binds one feed item. It resets the previous item's widgets, then reads module options with
     * defaults and applies colours, images, margins and progress mode. Finally it walks the item's
     * styles array, which decides which widgets appear, where they sit and what code they report.
     * A JSONException from reading a style entry or from addComponent propagates to the caller,
     * and the entries after it are not applied.
     */
    public void setHodeData(VideoInfoModel videoBean, FullBaseView.OnActionListener listener, UZModuleContext mContext) throws JSONException {
        // Clear and remove the previous item's controls before reading new styles. hideAllControls
        // must run before components.clear(), or the old component views stay attached with no
        // reference to remove them.
        hideAllControls();
        components.clear();
        this.bean = videoBean;
        // Options come from the module call context, not from the item, so every item bound with
        // the same context gets the same scale, drag, gesture and colour settings.
        scaleMode = mContext.optInt("scaleMode", 0);
        isDrag = mContext.optBoolean("isDrag", false);
        boolean longClick = mContext.optBoolean("longClick", false);
        boolean showShade = mContext.optBoolean("showShade", true);
        boolean showDoubleClick = mContext.optBoolean("showDoubleClick", false);
        String playBtn = mContext.optString("playBtn", "");
        String heartImg = mContext.optString("heartImg", "");
        int marginBottom = mContext.optInt("marginBottom", 180);
        String backgroundColor = mContext.optString("backgroundColor", "#000000");
        String processColor = mContext.optString("processColor", "#FFFFFF");

        // Only a false value changes anything. A true value leaves the shade container's
        // visibility as it already is.
        if (!showShade) {
            bottom.setVisibility(INVISIBLE);
        }
        // Only "#"-prefixed colours that the colour parser takes are applied. Other values leave
        // the current colour.
        if (backgroundColor.startsWith("#")) {
            try {
                thumb.setMyBackgroundColor(backgroundColor);
            } catch (IllegalArgumentException e) {
            }
        }

        // The process colour is applied as the loading bar's background.
        if (processColor.startsWith("#")) {
            mLoadingProgress.setBackgroundColor(Color.parseColor(processColor));
        }

        String backgroundHolder = mContext.optString("backgroundHolder", "");
        String avatarHolder = mContext.optString("avatarHolder", "");

        // These flags decide whether the heart layout reports long presses and double taps. Single
        // taps are always reported.
        loveLayout.setLongClick(longClick);
        loveLayout.setDoubleClick(showDoubleClick);

        // Paths beginning with "widget" are resolved to a file path through the module context and
        // decoded locally. If decoding returns null, the heart drawable set earlier stays.
        if (heartImg.startsWith("widget")) {
            String realPath = mContext.makeRealPath(heartImg);
            Bitmap bitmap = UZUtility.getLocalImage(realPath);
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(bitmap);
                loveLayout.setHeartDrawable(drawable);
            }
        }

        // The play button takes either a local widget image or an http URL. Any other value,
        // including the empty default, keeps the current image.
        if (playBtn.startsWith("widget")) {
            String realPath = mContext.makeRealPath(playBtn);
            Bitmap bitmap = UZUtility.getLocalImage(realPath);
            if (bitmap != null) {
                mPlayBtn.setBackBitmap(bitmap);
            }
        } else if (playBtn.startsWith("http")) {
            mPlayBtn.setImageUrl(playBtn);
        }

        // marginBottom is given in dp and converted to pixels; the default is 180 dp. It is
        // applied to the loading bar in both modes and to the seek bar in drag mode.
        int marginBottomPx = UZUtility.dipToPix(marginBottom);
        FrameLayout.LayoutParams params = (LayoutParams) mLoadingProgress.getLayoutParams();
        params.bottomMargin = marginBottomPx;
        mLoadingProgress.setLayoutParams(params);

        // Drag mode swaps the loading bar for the seek bar at the same distance from the bottom.
        // In non-drag mode this method does not change either bar's visibility.
        if (isDrag) {
            FrameLayout.LayoutParams vparams = (LayoutParams) mVideoProgress.getLayoutParams();
            vparams.bottomMargin = marginBottomPx;
            mVideoProgress.setLayoutParams(vparams);
            mLoadingProgress.setVisibility(INVISIBLE);
            mVideoProgress.setVisibility(VISIBLE);
        }

        if (backgroundHolder.startsWith("widget")) {
            String realPath = mContext.makeRealPath(backgroundHolder);
            Bitmap bitmap = UZUtility.getLocalImage(realPath);
            if (bitmap != null) {
                thumb.setMyBackgroundImage(bitmap);
            }
        }
        if (avatarHolder.startsWith("widget")) {
            String realPath = mContext.makeRealPath(avatarHolder);
            Bitmap bitmap = UZUtility.getLocalImage(realPath);
            if (bitmap != null) {
                avatar.setImageBitmap(bitmap);
            }
        }

        // Assigned before the styles are applied, although each handler reads the field only when
        // an event fires.
        this.listener = listener;
        // Each style entry is dispatched by its "type". An entry with an empty or missing type is
        // skipped entirely. An unknown non-empty type changes no widget but still triggers
        // updateUserInfo.
        JSONArray styles = videoBean.getmStyles();
        if (styles != null && styles.length() > 0) {
            for (int i = 0; i < styles.length(); i++) {
                JSONObject style = styles.getJSONObject(i);
                String type = style.optString("type", "");
                if (type.length() > 0) {
                    if (type.equals("music")) {
                        updateMusic(style, mContext);
                    } else if (type.equals("avatar")) {
                        updateAvatar(style, mContext);
                    } else if (type.equals("share")) {
                        updateShare(style, mContext);
                    } else if (type.equals("comment")) {
                        updateComment(style, mContext);
                    } else if (type.equals("like")) {
                        updateLike(style, mContext);
                    } else if (type.equals("title")) {
                        updateTitle(style);
                    }  else if (type.equals("userName")) {
                        updateUserName(style);
                    } else if (type.equals("musicName")) {
                        updateMusicName(style);
                    } else if (type.equals("focus")) {
                        updateFocus(style, mContext);
                    }else if (type.equals("component")) {
                        addComponent(style, mContext);
                    } else if (type.equals("live_messages")) {
                        updateLiveMessage(style, mContext);
                    }
                    // Runs after every entry, not once at the end, so widgets shown by earlier
                    // entries are filled with user data. updateUserInfo only fills widgets that
                    // are already visible, so a widget is filled only once its own entry has made
                    // it visible.
                    updateUserInfo(mContext);
                }
            }
        }
    }

    /**
     * The "hidden" flag defaults to true, so the chat list stays hidden unless the style asks to
     * show it. Position and size are given in dp.
     */
    public void updateLiveMessage(JSONObject style, final UZModuleContext mContext) {
        boolean hidden = style.optBoolean("hidden", true);
        if (hidden) {
            mChatListView.setVisibility(INVISIBLE);
        } else {
            mChatListView.setVisibility(View.VISIBLE);
            int x = UZUtility.dipToPix(style.optInt("x", 0));
            int y = UZUtility.dipToPix(style.optInt("y", 0));
            int w = UZUtility.dipToPix(style.optInt("w", 0));
            int h = UZUtility.dipToPix(style.optInt("h", 0));

            final int code = style.optInt("code", 0);

            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            mChatListView.setLayoutParams(layoutParams);
            // The view's tag holds the style's code. Built-in widgets are tagged the same way, but
            // addComponent searches only its own list.
            mChatListView.setTag(code);
            // A new list and adapter are created every time this style is applied, so earlier chat
            // messages are dropped. sendLiveMessage appends to whichever list was created last.
            mChatMsgList = new ArrayList<>();
            mChatMsgAdapter = new ChatMessageAdapter(getContext(), mChatMsgList, mContext);
            mChatListView.setAdapter(mChatMsgAdapter);
            // A tap on any chat row sends the style's code, not anything from the row that was
            // tapped.
            mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "滚动信息点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the follow button at the style's position. Its icon comes from a local widget path or
     * an http URL. Toggling it sends the style's code with isFocus true or false. Whether it stays
     * visible is then decided again by updateUserInfo from the user's isFocus value.
     */
    public void updateFocus(JSONObject style, UZModuleContext mContext) {
        boolean hidden = style.optBoolean("hidden", true);
        if (hidden) {
            focus.setVisibility(INVISIBLE);
        } else {
            focus.setVisibility(View.VISIBLE);
            int x = UZUtility.dipToPix(style.optInt("x", 0));
            int y = UZUtility.dipToPix(style.optInt("y", 0));
            int w = UZUtility.dipToPix(style.optInt("w", 0));
            int h = UZUtility.dipToPix(style.optInt("h", 0));

            String pic = style.optString("pic", "");
            if (pic.startsWith("widget")) {
                String realPath = mContext.makeRealPath(pic);
                Bitmap bitmap = UZUtility.getLocalImage(realPath);
                if (bitmap != null) {
                    focus.setIcon(bitmap);
                }
            } else if (pic.startsWith("http")) {
                focus.setIconUrl(pic);
            }

            final int code = style.optInt("code", 0);

            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            focus.setLayoutParams(layoutParams);
            focus.setTag(code);
            focus.setOnLikeListener(new FocusButton.OnLikeListener() {
                @Override
                public void liked() {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "关注按钮点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            extra.put("isFocus", true);
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }

                @Override
                public void unLiked() {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "关注按钮点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            extra.put("isFocus", false);
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike the other widgets, the music name is shown unless "hidden" is true. Width comes from
     * the style, height wraps the text, and the text itself is set later by updateUserInfo from
     * userInfo.musicName.
     */
    public void updateMusicName(JSONObject style) {
        boolean hidden = style.optBoolean("hidden", false);
        if (hidden) {
            musicName.setVisibility(INVISIBLE);
        } else {
            musicName.setVisibility(View.VISIBLE);
            int x = UZUtility.dipToPix(style.optInt("x", 0));
            int y = UZUtility.dipToPix(style.optInt("y", 0));
            int w = UZUtility.dipToPix(style.optInt("w", 0));
            final int code = style.optInt("code", 0);
            int textSize = style.optInt("textSize", 12);
            String textColor = style.optString("textColor", "#01000000");
            String fontName = style.optString("fontName", null);
            String backgroundColor = style.optString("backgroundColor", "#01000000");

            // A colour string without a leading "#" is replaced with the fallback before parsing.
            // A "#" string that does not parse still reaches Color.parseColor.
            if (!textColor.startsWith("#")) {
                textColor = "#01000000";
            }

            if (!backgroundColor.startsWith("#")) {
                backgroundColor = "#01000000";
            }

            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            musicName.setLayoutParams(layoutParams);
            musicName.setTag(code);
            musicName.setTextSize(textSize);
            musicName.setTextColor(Color.parseColor(textColor));
            musicName.setBackgroundColor(Color.parseColor(backgroundColor));
            musicName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "音乐标题点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            // The click event also carries the item's music object, taken from the
                            // bean at click time.
                            extra.put("music", bean.getMusic());
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });

            // Any non-empty fontName applies the one typeface held by JsParamsUtil. If it has
            // none, the widget keeps its current typeface.
            if (fontName != null && fontName.length() > 0) {
                Typeface typeface = mJsParamsUtil.getTypeface();
                if (typeface != null) {
                    musicName.setTypeface(typeface);
                }
            }
        }
    }

    /**
     * The code is read before the hidden check, but only the shown branch uses it. The title text
     * comes from the bean; a null title leaves whatever text the view already had.
     */
    public void updateTitle(JSONObject style) {
        final int code = style.optInt("code", 0);
        boolean hidden = style.optBoolean("hidden", true);
        if (hidden) {
            title.setVisibility(INVISIBLE);
        } else {
            title.setVisibility(View.VISIBLE);
            int x = UZUtility.dipToPix(style.optInt("x", 0));
            int y = UZUtility.dipToPix(style.optInt("y", 0));
            int w = UZUtility.dipToPix(style.optInt("w", 0));
            int h = UZUtility.dipToPix(style.optInt("h", 0));
            int textSize = style.optInt("textSize", 12);
            String fontName = style.optString("fontName", null);
            String textColor = style.optString("textColor", "#FFFFFF");

            if (!textColor.startsWith("#")) {
                textColor = "#01000000";
            }

            // Height is wrap_content whatever "h" the style gives, so long titles grow downward
            // from y.
            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            title.setLayoutParams(layoutParams);
            title.setTag(code);
            title.setTextSize(textSize);
            title.setTextColor(Color.parseColor(textColor));

            String titleText = bean.getTitle();
            if (titleText != null) {
                title.setText(titleText);
            }

            if (fontName != null && fontName.length() > 0) {
                Typeface typeface = mJsParamsUtil.getTypeface();
                if (typeface != null) {
                    title.setTypeface(typeface);
                }
            }

            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "title点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            extra.put("music", bean.getMusic());
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
        }
    }

    /**
     * Places the user-name label. Its text is filled later by updateUserInfo, and only when
     * userInfo.userName is non-empty.
     */
    public void updateUserName(JSONObject style) {
        boolean hidden = style.optBoolean("hidden", true);
        if (hidden) {
            userName.setVisibility(INVISIBLE);
        } else {
            userName.setVisibility(View.VISIBLE);
            int x = UZUtility.dipToPix(style.optInt("x", 0));
            int y = UZUtility.dipToPix(style.optInt("y", 0));
            int w = UZUtility.dipToPix(style.optInt("w", 0));
            int h = UZUtility.dipToPix(style.optInt("h", 0));
            int textSize = style.optInt("textSize", 12);
            int textStyle = style.optInt("textStyle", 0);
            String fontName = style.optString("fontName", null);

            String textColor = style.optString("textColor", "#FFFFFF");

            if (!textColor.startsWith("#")) {
                textColor = "#01000000";
            }

            final int code = style.optInt("code", 0);

            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            userName.setLayoutParams(layoutParams);
            userName.setTag(code);
            userName.setTextSize(textSize);
            // A textStyle of 1 turns on fake bold on the paint. Other values leave the paint's
            // bold setting as it already is.
            if (textStyle == 1) {
                userName.getPaint().setFakeBoldText(true);
            }
            userName.setTextColor(Color.parseColor(textColor));
            userName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "用户名点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
            if (fontName != null && fontName.length() > 0) {
                Typeface typeface = mJsParamsUtil.getTypeface();
                if (typeface != null) {
                    userName.setTypeface(typeface);
                }
            }
        }
    }

    /**
     * Width and height default to 40 dp here, while the other widgets default to zero. The liked
     * and unliked icons are loaded as a pair, and the liked state itself is set later by
     * updateUserInfo.
     */
    public void updateLike(JSONObject style, UZModuleContext mContext) {
        boolean hidden = style.optBoolean("hidden", true);
        if (hidden) {
            like.setVisibility(INVISIBLE);
        } else {
            like.setVisibility(View.VISIBLE);
            int x = UZUtility.dipToPix(style.optInt("x", 0));
            int y = UZUtility.dipToPix(style.optInt("y", 0));
            int w = UZUtility.dipToPix(style.optInt("w", 40));
            int h = UZUtility.dipToPix(style.optInt("h", 40));
            final int code = style.optInt("code", 0);
            String pic = style.optString("pic", "");
            String pic1 = style.optString("pic1", "");

            Bitmap bitmap1 = null, bitmap2 = null;

            if (pic.startsWith("widget")) {
                String realPath = mContext.makeRealPath(pic);
                bitmap1 = UZUtility.getLocalImage(realPath);
            }
            if (pic1.startsWith("widget")) {
                String realPath = mContext.makeRealPath(pic1);
                bitmap2 = UZUtility.getLocalImage(realPath);
            }

            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            like.setLayoutParams(layoutParams);
            like.setTag(code);

            // Icons are replaced only when both local images decoded, or when both are http URLs.
            // A mix of one local path and one URL changes neither.
            if (bitmap1 != null && bitmap2 != null) {
                like.setIcon(bitmap1, bitmap2);
            }

            if (pic.startsWith("http") && pic1.startsWith("http")) {
                like.setIconUrl(pic, pic1);
            }
            // The icon is 80 percent of the button width in pixels, truncated. For example, a
            // width of 120 px gives (int) 96.0 = 96.
            like.setIconSizePx((int) (w * 0.8));
            JSONObject num = style.optJSONObject("num");
            if (num != null) {
                boolean numHidden = num.optBoolean("hidden", true);
                int xx = UZUtility.dipToPix(num.optInt("x", 0));
                int yy = UZUtility.dipToPix(num.optInt("y", 0));
                int ww = UZUtility.dipToPix(num.optInt("w", 0));
                int hh = UZUtility.dipToPix(num.optInt("h", 0));
                int textSize = num.optInt("textSize", 12);
                int textStyle = num.optInt("textStyle", 0);
                String textColor = num.optString("textColor", "#FFFFFF");
                if (!textColor.startsWith("#")) {
                    textColor = "#01000000";
                }
                if (numHidden) {
                    likeNum.setVisibility(INVISIBLE);
                } else {
                    likeNum.setVisibility(View.VISIBLE);
                    // Count labels are tagged with the button's code plus 1000000, so their tags
                    // never collide with the button's; code 5 gives 1000005.
                    likeNum.setTag(code + 1000000);
                    FrameLayout.LayoutParams textParams = new LayoutParams(ww, hh);
                    textParams.leftMargin = xx;
                    textParams.topMargin = yy;
                    likeNum.setLayoutParams(textParams);
                    likeNum.setGravity(Gravity.CENTER_HORIZONTAL);
                    likeNum.setTextColor(Color.parseColor(textColor));
                    likeNum.setTextSize(textSize);
                    if (textStyle == 1) {
                        likeNum.getPaint().setFakeBoldText(true);
                    }
                }
            }

            // Like toggles report the style's code with isLike true or false. The double-tap event
            // instead reads the state from this button.
            like.setOnLikeListener(new LikeButton.OnLikeListener() {
                @Override
                public void liked() {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "爱心点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            extra.put("isLike", true);
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }

                @Override
                public void unLiked() {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "爱心点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            extra.put("isLike", false);
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the comment button and, when the "num" object asks for it, the count label. Both send
     * the same code and text when tapped. The count's value is set later by updateUserInfo from
     * userInfo.commentNum.
     */
    public void updateComment(JSONObject style, UZModuleContext mContext) {
        boolean hidden = style.optBoolean("hidden", true);
        if (hidden) {
            comment.setVisibility(INVISIBLE);
        } else {
            comment.setVisibility(View.VISIBLE);
            int x = UZUtility.dipToPix(style.optInt("x", 0));
            int y = UZUtility.dipToPix(style.optInt("y", 0));
            int w = UZUtility.dipToPix(style.optInt("w", 0));
            int h = UZUtility.dipToPix(style.optInt("h", 0));
            String pic = style.optString("pic", "");
            final int code = style.optInt("code", 0);

            // A local widget path is decoded and passed on even if decoding returns null. An http
            // URL is loaded by the image view.
            if (pic.startsWith("widget")) {
                String realPath = mContext.makeRealPath(pic);
                Bitmap bitmap = UZUtility.getLocalImage(realPath);
                comment.setBackBitmap(bitmap);
            } else if (pic.startsWith("http")) {
                comment.setImageUrl(pic);
            }

            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            comment.setLayoutParams(layoutParams);
            comment.setTag(code);

            JSONObject num = style.optJSONObject("num");
            if (num != null) {
                boolean numHidden = num.optBoolean("hidden", true);
                int xx = UZUtility.dipToPix(num.optInt("x", 0));
                int yy = UZUtility.dipToPix(num.optInt("y", 0));
                int ww = UZUtility.dipToPix(num.optInt("w", 0));
                int hh = UZUtility.dipToPix(num.optInt("h", 0));
                int textSize = num.optInt("textSize", 12);
                int textStyle = num.optInt("textStyle", 0);
                String textColor = num.optString("textColor", "#FFFFFF");
                if (!textColor.startsWith("#")) {
                    textColor = "#01000000";
                }
                if (numHidden) {
                    commentNum.setVisibility(INVISIBLE);
                } else {
                    commentNum.setVisibility(View.VISIBLE);
                    commentNum.setTag(code + 1000000);

                    commentNum.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                try {
                                    JSONObject extra = new JSONObject();
                                    extra.put("code", code);
                                    extra.put("text", "评论点击事件");
                                    extra.put("vid", bean.getVid());
                                    extra.put("userInfo", bean.getUserInfo());
                                    listener.onClick(extra);
                                } catch (JSONException e) {

                                }
                            }
                        }
                    });

                    FrameLayout.LayoutParams textParams = new LayoutParams(ww, hh);
                    textParams.leftMargin = xx;
                    textParams.topMargin = yy;
                    commentNum.setLayoutParams(textParams);
                    commentNum.setGravity(Gravity.CENTER_HORIZONTAL);
                    commentNum.setTextColor(Color.parseColor(textColor));
                    commentNum.setTextSize(textSize);
                    if (textStyle == 1) {
                        commentNum.getPaint().setFakeBoldText(true);
                    }

                }
            }
            comment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "评论点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
        }
    }

    /**
     * Same pattern as the comment button: icon, optional count label, and one code sent from
     * either view. The count text comes later from userInfo.shareNum.
     */
    public void updateShare(JSONObject style, UZModuleContext mContext) {
        boolean hidden = style.optBoolean("hidden", true);
        if (hidden) {
            share.setVisibility(INVISIBLE);
        } else {
            share.setVisibility(View.VISIBLE);
            int x = UZUtility.dipToPix(style.optInt("x", 0));
            int y = UZUtility.dipToPix(style.optInt("y", 0));
            int w = UZUtility.dipToPix(style.optInt("w", 0));
            int h = UZUtility.dipToPix(style.optInt("h", 0));
            String pic = style.optString("pic", "");
            final int code = style.optInt("code", 0);

            if (pic.startsWith("widget")) {
                String realPath = mContext.makeRealPath(pic);
                Bitmap bitmap = UZUtility.getLocalImage(realPath);
                share.setBackBitmap(bitmap);
            } else if (pic.startsWith("http")) {
                share.setImageUrl(pic);
            }

            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            share.setLayoutParams(layoutParams);
            share.setTag(code);

            JSONObject num = style.optJSONObject("num");
            if (num != null) {
                boolean numHidden = num.optBoolean("hidden", true);
                int xx = UZUtility.dipToPix(num.optInt("x", 0));
                int yy = UZUtility.dipToPix(num.optInt("y", 0));
                int ww = UZUtility.dipToPix(num.optInt("w", 0));
                int hh = UZUtility.dipToPix(num.optInt("h", 0));
                int textSize = num.optInt("textSize", 12);
                int textStyle = num.optInt("textStyle", 0);
                String textColor = num.optString("textColor", "#FFFFFF");
                if (!textColor.startsWith("#")) {
                    textColor = "#01000000";
                }
                if (numHidden) {
                    shareNum.setVisibility(INVISIBLE);
                } else {
                    shareNum.setVisibility(View.VISIBLE);
                    shareNum.setTag(code + 1000000);

                    shareNum.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                try {
                                    JSONObject extra = new JSONObject();
                                    extra.put("code", code);
                                    extra.put("text", "分享点击事件");
                                    extra.put("vid", bean.getVid());
                                    extra.put("userInfo", bean.getUserInfo());
                                    listener.onClick(extra);
                                } catch (JSONException e) {

                                }
                            }
                        }
                    });

                    FrameLayout.LayoutParams textParams = new LayoutParams(ww, hh);
                    textParams.leftMargin = xx;
                    textParams.topMargin = yy;
                    shareNum.setLayoutParams(textParams);
                    shareNum.setGravity(Gravity.CENTER_HORIZONTAL);
                    shareNum.setTextColor(Color.parseColor(textColor));
                    shareNum.setTextSize(textSize);
                    if (textStyle == 1) {
                        shareNum.getPaint().setFakeBoldText(true);
                    }
                }
            }

            share.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "分享点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
        }
    }

    /**
     * Places the avatar with a border. Its image is loaded later by updateUserInfo from
     * userInfo.avatar, or comes from the avatarHolder option in setHodeData.
     */
    public void updateAvatar(JSONObject style, UZModuleContext mContext) {
        boolean hidden = style.optBoolean("hidden", true);
        if (hidden) {
            avatar.setVisibility(INVISIBLE);
        } else {
            avatar.setVisibility(View.VISIBLE);

            final int code = style.optInt("code", 0);
            int x = UZUtility.dipToPix(style.optInt("x", 0));
            int y = UZUtility.dipToPix(style.optInt("y", 0));
            int w = UZUtility.dipToPix(style.optInt("w", 0));
            int h = UZUtility.dipToPix(style.optInt("h", 0));
            // The border width is passed as given, without dp conversion, unlike the position and
            // size.
            int border = style.optInt("border", 0);
            String borderColor = style.optString("borderColor", "#FFFFFF");

            if (!borderColor.startsWith("#")) {
                borderColor = "#01000000";
            }

            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            avatar.setLayoutParams(layoutParams);
            avatar.setTag(code);

            avatar.setBorderWidth(border);
            avatar.setBorderColor(Color.parseColor(borderColor));

            avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "头像点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
        }
    }

    /**
     * Places the music-note widget. Its icon comes later from userInfo.musicIcon through
     * updateUserInfo.
     */
    public void updateMusic(JSONObject style, UZModuleContext mContext) {
        boolean hidden = style.optBoolean("hidden", true);
        if (hidden) {
            music.setVisibility(INVISIBLE);
        } else {
            music.setVisibility(View.VISIBLE);
            int x = UZUtility.dipToPix(style.optInt("x", 0));
            int y = UZUtility.dipToPix(style.optInt("y", 0));
            int w = UZUtility.dipToPix(style.optInt("w", 0));
            int h = UZUtility.dipToPix(style.optInt("h", 0));
            final int code = style.optInt("code", 0);

            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            music.setLayoutParams(layoutParams);
            music.setTag(code);

            music.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "旋转音乐点击事件");
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
        }
    }

    /**
     * Copies userInfo values into the widgets that are currently visible. Values are read as
     * strings, so a JSON boolean true arrives as "true". Boolean.parseBoolean treats only "true",
     * in any case, as true. Counts are shown exactly as given, with "0" when missing.
     */
    public void updateUserInfo(UZModuleContext mContext) {
        JSONObject user = bean.getUserInfo();
        try {
            if (user != null) {
                String musicIcon = user.optString("musicIcon", "");
                String userN = user.optString("userName", "");
                String isLike = user.optString("isLike", "false");
                // A missing isFocus counts as true, which hides the follow button. Only an
                // explicit false shows it.
                String isFocuss = user.optString("isFocus", "true");
                String commentNum = user.optString("commentNum", "0");
                String likeNum = user.optString("likeNum", "0");
                String shareNum = user.optString("shareNum", "0");
                String isLives = user.optString("isLive", "false");

                boolean isSelected = Boolean.parseBoolean(isLike);
                boolean isFocus = Boolean.parseBoolean(isFocuss);

                String avatarUrl = user.optString("avatar", "");
                String musicN = user.optString("musicName", "");
                // This local live flag shadows the field. It only switches the avatar's play mode
                // and does not affect tap handling.
                boolean isLive = Boolean.parseBoolean(isLives);
                if (musicName.getVisibility() == VISIBLE) {
                    musicName.setText(musicN);
                    musicName.startScroll();
                }
                // A follow button that is shown gets the user's state and is hidden once followed.
                // A hidden one is brought back only when the user is not followed. For example,
                // with isFocus "false" the button is shown with liked false even if its style hid
                // it.
                if (focus.getVisibility() == VISIBLE) {
                    focus.setLiked(isFocus);
                    if (isFocus) {
                        focus.setVisibility(INVISIBLE);
                    } else {
                        focus.setVisibility(VISIBLE);
                    }
                } else {
                    if (!isFocus) {
                        focus.setLiked(false);
                        focus.setVisibility(VISIBLE);
                    }
                }
                if (userName.getVisibility() == VISIBLE && userN.length() > 0) {
                    userName.setText(userN);
                }

                // The count label is refreshed together with its button's visibility, not the
                // label's own, so a hidden count still receives its text.
                if (like.getVisibility() == VISIBLE) {
                    like.setLiked(isSelected);
                    this.likeNum.setText(likeNum);
                }

                if (comment.getVisibility() == VISIBLE) {
                    this.commentNum.setText(commentNum);
                }

                if (share.getVisibility() == VISIBLE) {
                    this.shareNum.setText(shareNum);
                }

                if (avatar.getVisibility() == VISIBLE) {
                    String imageUrl = avatar.getImageUrl();
                    // The image is reloaded only when the URL differs from the one the avatar
                    // already holds. This method runs once per style entry, and the check stops
                    // the same image being fetched repeatedly.
                    if (!imageUrl.equals(avatarUrl)) {
                        if (avatarUrl.startsWith("widget")) {
                            String realPath = mContext.makeRealPath(avatarUrl);
                            Bitmap bitmap = UZUtility.getLocalImage(realPath);
                            if (bitmap != null) {
                                avatar.setImageBitmap(bitmap);
                            }
                        } else if (avatarUrl.startsWith("http")) {
                            avatar.setImageUrl(avatarUrl);
                        }
                    }
                    avatar.setEnablePlay(isLive);
                }

                if (music.getVisibility() == VISIBLE) {
                    String musicUrl = music.getImageUrl();
                    // Same reload check for the music icon. A value that is neither a widget path
                    // nor an http URL leaves the current icon.
                    if (!musicIcon.equals(musicUrl)) {
                        if (musicIcon.startsWith("widget")) {
                            String realPath = mContext.makeRealPath(musicIcon);
                            Bitmap bitmap = UZUtility.getLocalImage(realPath);
                            if (bitmap != null) {
                                music.setImageBitmap(bitmap);
                            }
                        } else if (musicIcon.startsWith("http")) {
                            music.setImageUrl(musicIcon);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds, replaces or removes a custom ImageTextButton identified by its code. "hidden" defaults
     * to true, so a component is shown only when the style says false. The "animation" value from
     * 0 to 4 selects how it appears or disappears.
     */
    public void addComponent(final JSONObject component, UZModuleContext mContext) throws JSONException {
        final int code = component.optInt("code", 0);
        boolean hidden = component.optBoolean("hidden", true);
        final int animation = component.optInt("animation", 0);

        // The code is matched against the components added before, not the built-in widgets that
        // the update methods tagged with their own code. A component found is removed before a
        // new one is added, so a component with an existing code replaces it.
        View view = null;
        for (ImageTextButton added : components) {
            if (added.getTag().equals(code)) {
                view = added;
            }
        }

        if (view != null) {
            if (hidden) {
                // When hiding, the old view is set to GONE and given an out-animation matching the
                // animation value. It is removed from the layout right after in every case.
                if (animation == 0) {
                    view.setVisibility(GONE);
                } else if (animation == 1) {
                    view.setVisibility(GONE);
                    view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                } else if (animation == 2) {
                    view.setVisibility(GONE);
                    view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                } else if (animation == 3) {
                    view.setVisibility(GONE);
                    view.setAnimation(AnimationUtil.moveToViewTop());
                } else if (animation == 4) {
                    view.setVisibility(GONE);
                    view.setAnimation(AnimationUtil.moveToViewBottom());
                }
            }
            // The found view is removed from the layout but stays in the components list, so a
            // later search by the same code can find it again.
            removeView(view);
        }
        if (!hidden) {
            boolean isFront = component.optBoolean("isFront", true);
            int x = UZUtility.dipToPix(component.optInt("x", 0));
            int y = UZUtility.dipToPix(component.optInt("y", 0));
            int w = UZUtility.dipToPix(component.optInt("w", 0));
            int h = UZUtility.dipToPix(component.optInt("h", 0));

            // Alpha arrives as a string and is parsed with Float.parseFloat when the background is
            // set. A non-numeric value throws NumberFormatException out of this method.
            String alpha = component.optString("alpha", "1.0");
            int alignment = component.optInt("alignment", 0);
            int radius = UZUtility.dipToPix(component.optInt("radius", 0));
            int textSize = component.optInt("textSize", 12);
            int border = component.optInt("border", 0);
            String fontName = component.optString("fontName", null);
            String text = component.optString("text", "");
            String borderColor = component.optString("borderColor", "#01000000");

            String textColor = component.optString("textColor", "#01000000");

            String backgroundColor = component.optString("backgroundColor", "#01000000");

            final JSONObject data = component.optJSONObject("data");
            boolean isHtml = component.optBoolean("isHtml", false);
            if (!borderColor.startsWith("#")) {
                borderColor = "#01000000";
            }
            // Text colour falls back to "#000000", unlike the border and background, which fall
            // back to "#01000000".
            if (!textColor.startsWith("#")) {
                textColor = "#000000";
            }

            if (!backgroundColor.startsWith("#")) {
                backgroundColor = "#01000000";
            }

            // "rect" is required. If it is missing, getJSONObject throws a JSONException, which
            // stops this component and, through setHodeData, the remaining style entries.
            JSONObject rect = component.getJSONObject("rect");
            String pic = component.optString("pic", "");

            ImageTextButton itb = new ImageTextButton(getContext());

            // The GIF check comes first, so a GIF is always handed to setBackground as a string,
            // even when it is a widget path. Other images are decoded locally for widget paths or
            // loaded as URLs for http.
            if (pic.endsWith("gif") || pic.endsWith("GIF")) {
                itb.setBackground(pic);
            } else {
                if (pic.startsWith("widget")) {
                    Bitmap bitmap = UZUtility.getLocalImage(mContext.makeRealPath(pic));
                    itb.setBackgroundImage(bitmap);
                } else if (pic.startsWith("http")) {
                    itb.setBackground(pic);
                }
            }
            itb.setText(text, isHtml);
            itb.setTextColor(Color.parseColor(textColor));
            itb.setTextSize(textSize);
            if (fontName != null && fontName.length() > 0) {
                Typeface typeface = mJsParamsUtil.getTypeface();
                if (typeface != null) {
                    itb.setTextFont(typeface);
                }
            }
            // The background is cleared to transparent first, then set from the colour string with
            // the parsed alpha.
            itb.setBackgroundColor(Color.TRANSPARENT);
            itb.setBackgroundColor(backgroundColor, Float.parseFloat(alpha));
            itb.setImageRect(rect);
            // The alignment number picks the label's gravity; values outside 0 to 9 keep the text
            // view's default.
            setLabelTextPosition(itb.getTextView(), alignment);
            itb.setRadius(radius);
            itb.setStrokeWidth(border);
            itb.setStrokeColor(Color.parseColor(borderColor));
            FrameLayout.LayoutParams layoutParams = new LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            itb.setTag(code);
            // The button stays invisible while it is added and wired. It becomes visible only in
            // the animation switch below, so an animation value above 4 leaves it invisible.
            itb.setVisibility(View.INVISIBLE);
            // isFront adds the button above every child. False inserts it at index 0, behind all
            // children, including the inflated controller layout.
            if (isFront) {
                addView(itb, layoutParams);
            } else {
                addView(itb, 0, layoutParams);
            }
            // Tracked so hideAllControls can remove it when the next item is bound.
            components.add(itb);
            itb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // A component without "data" sends an empty object, so the listener always
                        // finds a "data" key.
                        JSONObject re = data;
                        if (data == null) {
                            re = new JSONObject();
                        }
                        try {
                            JSONObject extra = new JSONObject();
                            extra.put("code", code);
                            extra.put("text", "自定义控件点击事件");
                            extra.put("data", re);
                            extra.put("vid", bean.getVid());
                            extra.put("userInfo", bean.getUserInfo());
                            listener.onClick(extra);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
            // Values 1 and 2 use the platform's slide-in animation from the right or from the
            // left. Values 3 and 4 use AnimationUtil's moves, in the opposite pairing to the hide
            // animations above.
            if (animation == 0) {
                itb.setVisibility(View.VISIBLE);
            } else if (animation == 1) {
                itb.setVisibility(View.VISIBLE);
                itb.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
            } else if (animation == 2) {
                itb.setVisibility(View.VISIBLE);
                itb.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
            } else if (animation == 3) {
                itb.setVisibility(View.VISIBLE);
                itb.setAnimation(AnimationUtil.moveToViewBottom());
            } else if (animation == 4) {
                itb.setVisibility(View.VISIBLE);
                itb.setAnimation(AnimationUtil.moveToViewTop());
            }
        }
    }

    /**
     * The item whose fields the handlers read when events fire.
     */
    public VideoInfoModel getBean() {
        return bean;
    }

    /**
     * Replaces the item the handlers report without rebinding any widget; setHodeData does both.
     */
    public void setBean(VideoInfoModel bean) {
        this.bean = bean;
    }

    /**
     * Maps an alignment number from 0 to 9 to a text gravity. Any other number leaves the label's
     * gravity as it was.
     */
    private void setLabelTextPosition(TextView label, int position) {
        if (position == 0) {
            label.setGravity(Gravity.CENTER);
        } else if (position == 1) {
            label.setGravity(Gravity.TOP);
        } else if (position == 2) {
            label.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (position == 3) {
            label.setGravity(Gravity.RIGHT);
        } else if (position == 4) {
            label.setGravity(Gravity.TOP | Gravity.AXIS_CLIP);
        } else if (position == 5) {
            label.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        } else if (position == 6) {
            label.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else if (position == 7) {
            label.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        } else if (position == 8) {
            label.setGravity(Gravity.BOTTOM | Gravity.AXIS_CLIP);
        } else if (position == 9) {
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.AXIS_CLIP);
        }
    }

    /**
     * Builds a chat row from a message object and appends it to the live list. The time is the
     * device's current hour and minute in 24-hour form. A textColor without "#" becomes "#FFFFFF",
     * and the type defaults to 3. A local widget icon is also decoded into a bitmap, while other
     * icon strings are kept only as text.
     */
    public void sendLiveMessage(JSONObject message, UZModuleContext mContext) {
        if (message != null) {
            String textColor = message.optString("textColor", "#FFFFFF");
            if (!textColor.startsWith("#")) {
                textColor = "#FFFFFF";
            }
            int type = message.optInt("type", 3);
            String icon = message.optString("icon", "");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");//小写的mm表示的是分钟
            TextChatMsg msg = new TextChatMsg();
            msg.setTime(timeFormat.format(new Date()));
            msg.setUid(message.optString("uid", ""));
            msg.setMsg(message.optString("userMsg", ""));
            msg.setName(message.optString("userName", ""));
            msg.setTextColor(textColor);
            msg.setType(type);
            msg.setIcon(icon);

            if (icon.startsWith("widget")) {
                String realPath = mContext.makeRealPath(icon);
                Bitmap bitmap = UZUtility.getLocalImage(realPath);
                if (bitmap != null) {
                    msg.setBitmap(bitmap);
                }
            }

            // This needs an earlier live_messages style with hidden false. Until then the list and
            // adapter are null and the message is dropped.
            if (mChatMsgList == null) {
                return;
            }
            mChatMsgList.add(msg);
            mChatMsgAdapter.notifyDataSetChanged();
            mChatListView.post(new Runnable() {
                @Override
                public void run() {
                    // Posting defers the scroll until after the current message, so the list has
                    // handled the data change before it selects the newest row; size minus one is
                    // that row.
                    mChatListView.setSelection(mChatMsgList.size() - 1);
                }
            });
        }
    }
}
