/*
 * A FrameLayout base for a full-screen video feed driven by a module context: it holds the list of
 * VideoInfoModel items, the index of the playing one, an IjkVideoView-based player and the slide
 * page now on screen. Playback calls go straight to the player, and do nothing or return zero or
 * empty values while no player is set. JSON styles describe overlay buttons and the hongbaoView
 * ring, which addComponent builds over the feed. They also describe per-page widgets, which
 * addStyle and updateStyles pass to the current slide page and record in the current item's style
 * array. Taps and completions come back as JSON through one OnActionListener, and the player,
 * adapter, ring view and current page are never assigned here, so each must be set before the
 * methods that use it run.
 */
package com.dorrobex.module.tiny.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrobex.module.support.fresh.adapter.SlideFullAdapter;
import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.cache.PreloadManager;
import com.dorrobex.module.tiny.util.AnimationUtil;
import com.dorrobex.module.tiny.util.JsParamsUtil;
import com.dorrobex.module.tiny.view.component.FullSlideView;
import com.dorrobex.module.tiny.widget.AroundCircleView;
import com.dorrobex.module.tiny.widget.ImageTextButton;
import com.ox.player.ijk.IjkVideoView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T fixes the player type stored in mVideoView; only IjkVideoView methods are called on it here.
 */
@SuppressLint("Registered")
public class FullBaseView<T extends IjkVideoView> extends FrameLayout {
    protected T mVideoView;

    /**
     * Feed items in display order. getCurrentItem, the click handlers, addStyle, updateStyles and
     * updateUserInfo all read the item at mCurPos, so that index must be in range whenever one of
     * them runs.
     */
    protected List<VideoInfoModel> mBeans = new ArrayList<>();

    /**
     * addStyle, updateStyles and sendLiveMessage do nothing while this is null, but updateUserInfo
     * still stores the info on the current item.
     */
    protected FullSlideView currentSlideFullView;

    protected int mCurPos;

    protected String backgroundColor = "#000000";
    protected String backgroundHolder;

    /**
     * When true, stop also clears every pending PreloadManager task.
     */
    protected boolean openCache;

    protected boolean leftSlide;
    protected boolean rightSlide;

    /**
     * Set by setData. addComponent resolves "widget" image paths through it and updateUserInfo
     * passes it to the slide page, so setData must run before either.
     */
    protected UZModuleContext mContext;

    /**
     * Read from "scrollType" in setData, default 0.
     */
    protected int slideType = 0;

    /**
     * The single receiver of every JSON event; each sender checks it for null and drops the event
     * if none is set.
     */
    protected OnActionListener listener;

    protected boolean mShowBack;

    protected boolean freshDown;
    protected boolean freshUp;
    /**
     * The ring overlay driven by hongbaoAction, setHBProgress and the "hongbao" branch of
     * addComponent; none of these check it for null.
     */
    protected AroundCircleView hongbaoView;
    /**
     * Notified by addDrawAd and addDataAfter after mBeans changes, so it must be set before either
     * runs.
     */
    protected SlideFullAdapter mTiktok2Adapter;

    public FullBaseView(@NonNull Context context) {
        super(context);
    }

    public FullBaseView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FullBaseView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the module context and reads the slide type; the isLive flag is not read here.
     */
    public void setData(UZModuleContext context, boolean isLive) {
        this.mContext = context;
        slideType = context.optInt("scrollType", 0);
    }

    public void setLoadGif(String url) {

    }

    /**
     * The model is flagged live before any check, so it keeps that flag even when it is not
     * inserted. It goes in front of the item at index unless that item is already an ad, so a
     * repeated call with the same index adds nothing. An index equal to the list size is rejected,
     * so nothing can be appended at the end: with 5 items, index 5 returns at once.
     */
    public void addDrawAd(VideoInfoModel model, int index) {
        model.setLive(true);
        if (mBeans == null || index >= mBeans.size()) {
            return;
        }
        VideoInfoModel mode = mBeans.get(index);
        if (!mode.isAd()) {
            mBeans.add(index, model);
            mTiktok2Adapter.notifyDataSetChanged();
        }
    }

    /**
     * Status 0 starts the ring and 1 stops it. Status 2 only makes it visible without starting it.
     * Any other value resets progress to 0, stops it and hides it, keeping its space in the
     * layout.
     */
    public void hongbaoAction(int status) {
        if (status == 0) {
            hongbaoView.start();
        } else if (status == 1) {
            hongbaoView.stop();
        } else if (status == 2) {
            hongbaoView.setVisibility(VISIBLE);
        } else {
            hongbaoView.setProgress(0.0F);
            hongbaoView.stop();
            hongbaoView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Progress is ignored while the ring is not visible, so a value pushed before status 2 is
     * lost.
     */
    public void setHBProgress(int progress) {
        if (hongbaoView.getVisibility() == VISIBLE) {
            hongbaoView.setProgress(progress);
        }
    }

    /**
     * Only indexes at or past the end are ignored; the url is changed on the stored model in place
     * and the adapter is not notified here.
     */
    public void updateDataAtIndex(int index, String url) {
        if (index < mBeans.size()) {
            VideoInfoModel model = mBeans.get(index);
            model.setUrl(url);
        }
    }

    /**
     * The notify range is computed after addAll. With 10 items and 3 added, it is the 3 items from
     * 7.
     */
    public void addDataAfter(List<VideoInfoModel> models) {
        // A null or empty list does nothing and sends no notification.
        if (models != null && models.size() > 0) {
            mBeans.addAll(mBeans.size(), models);
            mTiktok2Adapter.notifyItemRangeChanged(mBeans.size() - models.size(), models.size());
        }
    }

    /** Puts the items in front of the list; the playing item stays current and on screen. */
    public void addDataBefore(List<VideoInfoModel> models) {
        if (models != null && models.size() > 0) {
            // With the current item at 4 and 3 models added, the index passed is 7, which is where
            // item 4 sits after the insertion.
            insertDataBefore(models, mCurPos + models.size());
        }
    }

    /**
     * Empty here; addDataBefore hands it the models and the position the current item moves to.
     */
    public void insertDataBefore(List<VideoInfoModel> models, int index) {
    }

    public void start() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    public void pause() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    public void replay() {
        if (mVideoView != null) {
            mVideoView.replay(true);
        }
    }

    public void seekTo(long time) {
        if (mVideoView != null) {
            mVideoView.seekTo(time);
        }
    }

    public void next() {
    }

    public void prev() {
    }

    /**
     * The list lookup sits outside the JSONException catch, so an empty list or an out-of-range
     * mCurPos throws IndexOutOfBoundsException to the caller. A JSONException is swallowed
     * instead, and the fields put before it stay in the result.
     */
    public JSONObject getCurrentItem() {
        JSONObject result = new JSONObject();
        try {
            VideoInfoModel bean = mBeans.get(mCurPos);
            result.put("currentIndex", mCurPos);
            result.put("vid", bean.getVid());
            result.put("url", bean.getUrl());
            result.put("userInfo", bean.getUserInfo());

        } catch (JSONException e) {

        }
        return result;
    }

    public void stopFresh() {
    }

    /**
     * Returns null while no player is set.
     */
    public Bitmap doScreenShot() {
        if (mVideoView != null) {
            return mVideoView.doScreenShot();
        }
        return null;
    }

    /**
     * Returns {0, 0} rather than null without a player, so callers can read both entries.
     */
    public int[] getVideoSize() {
        if (mVideoView != null) {
            return mVideoView.getVideoSize();
        }
        return new int[]{0, 0};
    }

    public long getDuration() {
        if (mVideoView != null) {
            return mVideoView.getDuration();

        }
        return 0;
    }

    public long getCurrentPosition() {
        if (mVideoView != null) {
            return mVideoView.getCurrentPosition();

        }
        return 0;
    }

    /**
     * Without a player nothing happens: the item list is kept and preload tasks stay queued. With
     * one, the player is released before the list is cleared.
     */
    public void stop() {
        if (mVideoView != null) {
            mVideoView.release();
            mBeans.clear();
            if (openCache) {
                PreloadManager.getInstance(getContext()).removeAllPreloadTask();
            }
        }
    }

    public void playIndex(int index) {
    }

    public boolean isFull() {
        boolean isFull = false;
        if (mVideoView != null) {
            isFull = mVideoView.isFullScreen();
        }
        return isFull;
    }

    /**
     * The same value is applied to the left and right channels.
     */
    public void setVolume(long volume) {
        if (mVideoView != null) {
            mVideoView.setVolume(volume, volume);
        }
    }

    public void setScaleType(int scale) {
    }

    public void setMuted(boolean isMuted) {
        if (mVideoView != null) {
            mVideoView.setMute(isMuted);
        }
    }

    public void setOptionValue(JSONObject data) {
    }

    public void setOptionIntValue(JSONObject data) {
    }

    public void setSpeed(float speed) {
        if (mVideoView != null) {
            mVideoView.setSpeed(speed);
        }
    }

    public void stopFullScreen() {
        if (mVideoView != null) {
            mVideoView.stopFullScreen();
        }
    }

    public void startFullScreen() {
        if (mVideoView != null) {
            mVideoView.startFullScreen();
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Every event carries an integer "code" and a "text". Taps on the ring add the current item's
     * vid and userInfo, and button taps add their data object as well when the current item is not
     * null.
     */
    public interface OnActionListener {
        void onClick(JSONObject result);
    }

    /**
     * Handles two style types, and any other type, including a missing one, does nothing.
     * "hongbao" reconfigures the existing ring view, while "component" rebuilds an ImageTextButton
     * overlay tagged with "code".
     */
    public void addComponent(JSONObject style, final UZModuleContext uzContext) throws JSONException {
        String type = style.optString("type", "");
        final int code = style.optInt("code", 0);

        if (type.length() > 0) {
            // hidden defaults to true, so the ring is shown only when the style sets "hidden" to
            // false; otherwise it is hidden and stopped.
            if (type.equals("hongbao")) {
                boolean hidden = style.optBoolean("hidden", true);
                if (!hidden) {
                    // Sizes and offsets come in dp and are converted to pixels; a missing w or h
                    // gives 0.
                    int x = UZUtility.dipToPix(style.optInt("x", 0));
                    int y = UZUtility.dipToPix(style.optInt("y", 0));
                    int w = UZUtility.dipToPix(style.optInt("w", 0));
                    int h = UZUtility.dipToPix(style.optInt("h", 0));
                    String pic = style.optString("pic", "");
                    int time = style.optInt("time", 10);
                    final int finishCode = style.optInt("finishCode", 0);
                    hongbaoView.setVisibility(VISIBLE);
                    // The ring's current params are edited in place and cast to FrameLayout
                    // params, so the ring must already carry FrameLayout layout params or the cast
                    // throws ClassCastException.
                    final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hongbaoView.getLayoutParams();
                    layoutParams.width = w;
                    layoutParams.height = h;
                    layoutParams.leftMargin = x;
                    layoutParams.topMargin = y;

                    hongbaoView.setAroundImage(pic, uzContext);
                    hongbaoView.setLayoutParams(layoutParams);
                    hongbaoView.setTime(time);

                    // Each call replaces both listeners. The completion event reports finishCode,
                    // while a tap reports code.
                    hongbaoView.setOnCompleteListener(new AroundCircleView.OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            if (listener != null) {
                                try {
                                    JSONObject result = new JSONObject();
                                    result.put("code", finishCode);
                                    result.put("text", "红包旋转一圈事件");
                                    listener.onClick(result);
                                } catch (JSONException e) {

                                }
                            }
                        }
                    });
                    hongbaoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                try {
                                    // The tap reads the item that is current at tap time, not the
                                    // one current when the ring was configured.
                                    VideoInfoModel bean = mBeans.get(mCurPos);
                                    JSONObject result = new JSONObject();
                                    result.put("code", code);
                                    result.put("text", "红包点击事件");
                                    result.put("vid", bean.getVid());
                                    result.put("userInfo", bean.getUserInfo());
                                    listener.onClick(result);
                                } catch (JSONException e) {

                                }
                            }
                        }
                    });
                } else {
                    hongbaoView.setVisibility(INVISIBLE);
                    hongbaoView.stop();
                }
            } else if (type.equals("component")) {
                int animation = style.optInt("animation", 0);
                boolean hidden = style.optBoolean("hidden", true);
                // The tag is the boxed int code, and findViewWithTag compares tags with equals, so
                // an Integer tag set by an earlier call with the same code is found.
                View temp = findViewWithTag(code);
                if (temp != null) {
                    // An existing view with the same code is always removed, whether the new style
                    // hides or shows it. When hiding, animation 1 to 4 picks an exit animation,
                    // and any other value removes the view without changing its visibility.
                    if (hidden) {
                        if (animation == 0) {
                            temp.setVisibility(GONE);
                        } else if (animation == 1) {
                            temp.setVisibility(GONE);
                            temp.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            temp.setVisibility(GONE);
                            temp.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            temp.setVisibility(GONE);
                            temp.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            temp.setVisibility(GONE);
                            temp.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    removeView(temp);
                }

                // A shown button is rebuilt from scratch, so every property must be resent on each
                // call; missing ones fall back to the defaults below.
                if (!hidden) {
                    int x = UZUtility.dipToPix(style.optInt("x", 0));
                    int y = UZUtility.dipToPix(style.optInt("y", 0));
                    int w = UZUtility.dipToPix(style.optInt("w", 0));
                    int h = UZUtility.dipToPix(style.optInt("h", 0));
                    String alpha = style.optString("alpha", "1.0");
                    int alignment = style.optInt("alignment", 0);
                    int radius = UZUtility.dipToPix(style.optInt("radius", 0));
                    int textSize = style.optInt("textSize", 12);

                    int border = style.optInt("border", 0);
                    String text = style.optString("text", "");
                    String fontName = style.optString("fontName", null);
                    String borderColor = style.optString("borderColor", "#01000000");
                    String textColor = style.optString("textColor", "#01000000");
                    String backgroundColor = style.optString("backgroundColor", "#01000000");
                    final JSONObject data = style.optJSONObject("data");
                    boolean isHtml = style.optBoolean("isHtml", false);

                    // Values not starting with '#' fall back to defaults, and the text color
                    // fallback differs from its optString default. A value that starts with '#'
                    // but is malformed still reaches Color.parseColor, which throws
                    // IllegalArgumentException.
                    if (!borderColor.startsWith("#")) {
                        borderColor = "#01000000";
                    }
                    if (!textColor.startsWith("#")) {
                        textColor = "#000000";
                    }
                    if (!backgroundColor.startsWith("#")) {
                        backgroundColor = "#01000000";
                    }
                    // rect is required: getJSONObject throws JSONException when it is missing, and
                    // by then any earlier view with this code has already been removed.
                    JSONObject rectObj = style.getJSONObject("rect");
                    String pic = style.optString("pic", "");
                    ImageTextButton itb = new ImageTextButton(getContext());
                    // The gif test runs first, so a widget path ending in gif also goes to
                    // setBackground. A pic matching none of the three tests leaves the button
                    // without an image. Widget paths are resolved through mContext, not the
                    // uzContext argument.
                    if (pic.endsWith("gif") || pic.endsWith("GIF")) {
                        itb.setBackground(pic);
                    } else if (pic.startsWith("widget")) {
                        Bitmap back = UZUtility.getLocalImage(mContext.makeRealPath(pic));
                        itb.setBackgroundImage(back);
                    } else if (pic.startsWith("http")) {
                        itb.setBackground(pic);
                    }

                    itb.setText(text, isHtml);
                    itb.setTextColor(Color.parseColor(textColor));
                    itb.setTextSize(textSize);
                    // Only the presence of fontName matters. The typeface applied is whatever
                    // JsParamsUtil currently holds, and nothing is applied when it holds none.
                    if (fontName != null && fontName.length() > 0) {
                        Typeface typeface = JsParamsUtil.getInstance().getTypeface();
                        if (typeface != null) {
                            itb.setTextFont(typeface);
                        }
                    }

                    itb.setBackgroundColor(Color.TRANSPARENT);
                    // Float.parseFloat throws NumberFormatException for a non-numeric alpha
                    // string.
                    itb.setBackgroundColor(backgroundColor, Float.parseFloat(alpha));
                    itb.setImageRect(rectObj);
                    setLabelTextPosition(itb.getTextView(), alignment);
                    itb.setRadius(radius);

                    itb.setStrokeWidth(border);
                    itb.setStrokeColor(Color.parseColor(borderColor));

                    final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
                    layoutParams.leftMargin = x;
                    layoutParams.topMargin = y;
                    // The tag lets the next call with this code find and remove the button.
                    itb.setTag(code);

                    // The button is added invisible and made visible by the animation switch
                    // below; an animation value outside 0 to 4 leaves it added but invisible.
                    itb.setVisibility(INVISIBLE);
                    addView(itb, layoutParams);

                    itb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                try {
                                    // data is captured when the button is built, and a null data
                                    // object is sent as an empty one. The else branch runs only if
                                    // the list holds null at mCurPos.
                                    VideoInfoModel bean = mBeans.get(mCurPos);
                                    JSONObject result = new JSONObject();
                                    JSONObject temp = data;
                                    if (temp == null) {
                                        temp = new JSONObject();
                                    }
                                    if (bean != null) {
                                        result.put("code", code);
                                        result.put("text", "自定义控件点击事件");
                                        result.put("vid", bean.getVid());
                                        result.put("data", temp);
                                        result.put("userInfo", bean.getUserInfo());
                                    } else {
                                        result.put("code", code);
                                        result.put("text", "自定义控件点击事件");
                                    }
                                    listener.onClick(result);
                                } catch (JSONException e) {

                                }
                            }
                        }
                    });

                    // Entry uses moveToViewBottom for 3 and moveToViewTop for 4, the reverse of
                    // the exit mapping above.
                    if (animation == 0) {
                        itb.setVisibility(VISIBLE);
                    } else if (animation == 1) {
                        itb.setVisibility(VISIBLE);
                        itb.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
                    } else if (animation == 2) {
                        itb.setVisibility(VISIBLE);
                        itb.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
                    } else if (animation == 3) {
                        itb.setVisibility(VISIBLE);
                        itb.setAnimation(AnimationUtil.moveToViewBottom());
                    } else if (animation == 4) {
                        itb.setVisibility(VISIBLE);
                        itb.setAnimation(AnimationUtil.moveToViewTop());
                    }
                }
            }
        }
    }

    /**
     * Maps alignment codes 0 to 9 onto the label's gravity; any other value leaves the label's
     * gravity unchanged.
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
            label.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        } else if (position == 6) {
            label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        } else if (position == 7) {
            label.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        } else if (position == 8) {
            label.setGravity(Gravity.BOTTOM | Gravity.AXIS_CLIP);
        } else if (position == 9) {
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.AXIS_CLIP);
        }
    }

    /**
     * Applies a widget to the current slide page only if no view there carries the style's code,
     * which defaults to 0. If one already does, a code -1 event goes to the listener instead. The
     * style is then appended to the current item's style array, even when its type matched none of
     * the branches.
     */
    public void addStyle(JSONObject style, final UZModuleContext context) throws JSONException {
        if (currentSlideFullView != null) {
            int code = style.optInt("code", 0);
            View view = currentSlideFullView.findViewWithTag(code);
            if (view == null) {
                String type = style.optString("type", "");
                if (type.equals("music")) {
                    currentSlideFullView.updateMusic(style, context);
                } else if (type.equals("avatar")) {
                    currentSlideFullView.updateAvatar(style, context);
                } else if (type.equals("share")) {
                    currentSlideFullView.updateShare(style, context);
                } else if (type.equals("comment")) {
                    currentSlideFullView.updateComment(style, context);
                } else if (type.equals("like")) {
                    currentSlideFullView.updateLike(style, context);
                } else if (type.equals("title")) {
                    currentSlideFullView.updateTitle(style);
                } else if (type.equals("userName")) {
                    currentSlideFullView.updateUserName(style);
                } else if (type.equals("musicName")) {
                    currentSlideFullView.updateMusicName(style);
                } else if (type.equals("focus")) {
                    currentSlideFullView.updateFocus(style, context);
                } else if (type.equals("component")) {
                    currentSlideFullView.addComponent(style, context);
                }
                // Needs mCurPos in range. A null style array means the style is applied but not
                // recorded.
                VideoInfoModel bean = mBeans.get(mCurPos);
                if (bean != null) {
                    JSONArray mStyles = bean.getmStyles();
                    if (mStyles != null) {
                        mStyles.put(style);
                    }

                }
            } else {
                if (listener != null) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("code", -1);
                        result.put("text", "组件已存在,请修改");
                        listener.onClick(result);
                    } catch (JSONException e) {

                    }
                }
            }
        }
    }

    /**
     * Each style is applied first and the view is looked up afterwards. A view just created by a
     * "component" style is found; its stored entry is replaced, or the style appended if none.
     */
    public void updateStyles(JSONArray array, final UZModuleContext context) throws JSONException {
        // Styles with an empty type are not applied but are still recorded, and the current item
        // is fetched again for every style.
        if (currentSlideFullView != null && array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject style = array.getJSONObject(i);
                String type = style.optString("type", "");
                if (type.length() > 0) {
                    if (type.equals("music")) {
                        currentSlideFullView.updateMusic(style, context);
                    } else if (type.equals("avatar")) {
                        currentSlideFullView.updateAvatar(style, context);
                    } else if (type.equals("share")) {
                        currentSlideFullView.updateShare(style, context);
                    } else if (type.equals("comment")) {
                        currentSlideFullView.updateComment(style, context);
                    } else if (type.equals("like")) {
                        currentSlideFullView.updateLike(style, context);
                    } else if (type.equals("title")) {
                        currentSlideFullView.updateTitle(style);
                    } else if (type.equals("userName")) {
                        currentSlideFullView.updateUserName(style);
                    } else if (type.equals("musicName")) {
                        currentSlideFullView.updateMusicName(style);
                    } else if (type.equals("focus")) {
                        currentSlideFullView.updateFocus(style, context);
                    } else if (type.equals("component")) {
                        currentSlideFullView.addComponent(style, context);
                    }
                }

                VideoInfoModel bean = mBeans.get(mCurPos);
                if (bean != null) {
                    JSONArray mStyles = bean.getmStyles();
                    if (mStyles != null) {
                        int code = style.optInt("code", 0);
                        // Replacement depends on a view with this code being found after the style
                        // was applied. Styles for which none is found are appended on every call,
                        // so resending them grows the array. For example, with stored codes [3,
                        // 5], a code-9 title style with no tagged view adds a new entry each time
                        // it is sent.
                        View view = currentSlideFullView.findViewWithTag(code);

                        if (view != null) {
                            // Only the first stored entry with the same code is replaced. If none
                            // matches, the style is appended.
                            boolean stored = false;
                            for (int j = 0; j < mStyles.length(); j++) {
                                JSONObject jsonObject = mStyles.getJSONObject(j);
                                int temp = jsonObject.optInt("code", 0);
                                if (code == temp) {
                                    mStyles.put(j, style);
                                    bean.setmStyles(mStyles);
                                    stored = true;
                                    break;
                                }
                            }
                            if (!stored) {
                                mStyles.put(style);
                            }
                        } else {
                            mStyles.put(style);
                        }
                    }
                }
            }
        }
    }

    /**
     * The item at mCurPos is updated without a range or null check. The page is given the item
     * again before it redraws from it, using the module context from setData.
     */
    public void updateUserInfo(JSONObject userInfo) {
        VideoInfoModel bean = mBeans.get(mCurPos);
        bean.setUserInfo(userInfo);
        if (currentSlideFullView != null) {
            currentSlideFullView.setBean(bean);
            currentSlideFullView.updateUserInfo(mContext);
        }
    }

    /**
     * The message is dropped when no slide page is showing.
     */
    public void sendLiveMessage(JSONObject info, UZModuleContext moduleContext) {
        if (currentSlideFullView != null) {
            currentSlideFullView.sendLiveMessage(info, moduleContext);
        }
    }
}
