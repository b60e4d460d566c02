/*
 * Builds the fixed player's overlay controller. The constructor inflates the lock and screenshot
 * buttons. addDefaultControlComponent wires the title, main and DLNA components to one item and
 * its listener, and addComponent places tagged custom buttons whose taps report to that same
 * listener. The two buttons' visibility combines the base controller's showing and lock flags with
 * mShowShot, and showShot, onVisibilityChanged and onLockStateChanged each recompute it. A lock
 * tap toggles the lock through the control wrapper, a screenshot tap saves the wrapper's frame,
 * and going idle hides the controls.
 */
package com.dorrobex.module.tiny.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.module.tiny.util.AnimationUtil;
import com.dorrobex.module.tiny.util.JsParamsUtil;
import com.dorrobex.module.tiny.view.component.DlnaView;
import com.dorrobex.module.tiny.view.component.MDanmakuView;
import com.dorrobex.module.tiny.view.component.MainView;
import com.dorrobex.module.tiny.view.component.TitleView;
import com.dorrobex.module.tiny.widget.ImageTextButton;
import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.controller.BaseVideoController;
import com.ox.player.exo.player.VideoView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fixed player's controller: its control components, a lock button and a screenshot button,
 * and custom overlay components that stay over every item.
 */
public class StandardVideoController extends BaseVideoController implements View.OnClickListener {
    private final TextView mLock;
    private final TextView mShot;
    /**
     * The caller's choice from showShot; even when true, the button shows only while the controls
     * are showing and not locked.
     */
    private boolean mShowShot = true;
    /**
     * Set only by addDefaultControlComponent. Before that call a custom button's tap sends just
     * code and text, and nothing at all while mListener is still null.
     */
    private VideoInfoModel mBean;
    private UZModuleContext mListener;

    public StandardVideoController(@NonNull Context context) {
        super(context);
        // The layout is inflated into this view first, because the two finds below look up its
        // fixed_lock and fixed_shot views.
        inflate(context, R.layout.fixed_controller, this);
        mLock = findViewById(R.id.fixed_lock);
        mShot = findViewById(R.id.fixed_shot);
        mLock.setOnClickListener(this);
        mShot.setOnClickListener(this);
    }

    /**
     * Adds the title bar, the main controls and the DLNA panel for bean, and links them: the
     * title's DLNA button opens the panel, the pan writes into the danmaku view already added, and
     * back outside full screen reports code 0 to listener.
     */
    public void addDefaultControlComponent(TitleView titleView, DlnaView dlnaView, boolean isLive, MainView mainView,
                                           UZModuleContext moduleContext, final VideoInfoModel bean,
                                           final UZModuleContext listener) {
        mBean = bean;
        mListener = listener;
        titleView.setDlnaView(dlnaView);
        dlnaView.setUrl(bean.getUrl());
        mainView.setLive(isLive);
        // Scans only the components added so far, so an MDanmakuView must be added before this
        // call for the main view to reach it; if there are several, the last one found is kept.
        for (IControlComponent component : mControlComponents.keySet()) {
            if (component instanceof MDanmakuView) {
                mainView.setDanmakuView((MDanmakuView) component);
            }
        }
        mainView.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A JSONException while building the result is caught and dropped, so no report is
                // sent in that case.
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("vid", bean.getVid());
                    ret.put("uid", bean.getUid());
                    ret.put("text", "返回按钮点击");
                    ret.put("code", 0);
                    if (listener != null) {
                        listener.success(ret, false);
                    }
                } catch (JSONException e) {
                }
            }
        });
        addControlComponent(titleView, mainView, dlnaView);
        // Later children draw on top, so both buttons are raised above the components just added
        // to stay tappable.
        mLock.bringToFront();
        mShot.bringToFront();
    }

    public void showShot(boolean show) {
        mShowShot = show;
        // Example: showShot(true) while the controls are hidden leaves the button gone, and
        // onVisibilityChanged shows it later because mShowShot is now true.
        mShot.setVisibility(show && mShowing && !mIsLocked ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        // Null until the base controller is bound to a player, and taps before that do nothing.
        if (mControlWrapper == null) {
            return;
        }
        if (v == mLock) {
            mControlWrapper.toggleLockState();
        } else if (v == mShot) {
            // saveShot returns quietly when no frame comes back.
            saveShot(mControlWrapper.doScreenShot());
        }
    }

    /** Writes the frame as a PNG into the app's pictures folder. */
    private void saveShot(Bitmap bitmap) {
        // getExternalFilesDir returns null when shared storage is not available, hence the null
        // check below.
        File dir = getContext().getExternalFilesDir("Pictures");
        if (bitmap == null || dir == null) {
            return;
        }
        dir.mkdirs();
        // The name is shot_ plus the current millisecond. If the folder could not be made, opening
        // fails with an IOException, which is caught, and no toast shows. try-with-resources
        // closes the stream either way.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "shot_" + System.currentTimeMillis() + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Toast.makeText(getContext(), R.string.fixed_shot_saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
        }
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible, Animation anim) {
        // The lock button also shows while locked, so that it can be undone; with every control
        // removed (hideControl) neither button shows.
        isVisible = isVisible && !mControlComponents.isEmpty();
        mLock.setVisibility(isVisible ? VISIBLE : GONE);
        // Example: visible, screenshots allowed and locked gives a lock button shown and a
        // screenshot button gone.
        mShot.setVisibility(isVisible && mShowShot && !mIsLocked ? VISIBLE : GONE);
    }

    @Override
    protected void onLockStateChanged(boolean isLocked) {
        // The lock button's label swaps so that it names the action a tap will do next.
        mLock.setText(isLocked ? R.string.fixed_unlock : R.string.fixed_lock);
        // Reads the isLocked argument rather than mIsLocked, so the result does not depend on when
        // the base class updates its field.
        mShot.setVisibility(mShowing && mShowShot && !isLocked ? VISIBLE : GONE);
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        // Idle means the player was released or never started, so the controls are hidden with it.
        if (playState == VideoView.STATE_IDLE) {
            hide();
        }
    }

    /**
     * Type "component" adds, replaces or removes (hidden, the default) an ImageTextButton tagged
     * with code, as the full player's components; a tap reports code, data, vid and userInfo of
     * the current item to the listener.
     */
    public void addComponent(JSONObject style, UZModuleContext moduleContext) throws JSONException {
        // Any other type, or none, is ignored without error.
        if (!style.optString("type", "").equals("component")) {
            return;
        }
        final int code = style.optInt("code", 0);
        int animation = style.optInt("animation", 0);
        boolean hidden = style.optBoolean("hidden", true);
        // The tag is the boxed code, matched by equals, so a later call with the same code finds
        // the button made by an earlier one, searching this view and its children.
        View old = findViewWithTag(code);
        if (old != null) {
            // The old button is always removed, so a visible call replaces it. The out animation
            // applies only to hiding: 1 exits to the right, 2 to the left, 3 uses moveToViewTop,
            // and any value above 3 uses moveToViewBottom.
            if (hidden && animation > 0) {
                old.startAnimation(animation == 1 ? AnimationUtils.makeOutAnimation(getContext(), false)
                        : animation == 2 ? AnimationUtils.makeOutAnimation(getContext(), true)
                        : animation == 3 ? AnimationUtil.moveToViewTop() : AnimationUtil.moveToViewBottom());
            }
            removeView(old);
        }
        // hidden defaults to true, so a call that does not pass hidden false only removes.
        if (hidden) {
            return;
        }
        String borderColor = style.optString("borderColor", "#01000000");
        String textColor = style.optString("textColor", "#01000000");
        String backgroundColor = style.optString("backgroundColor", "#01000000");
        String fontName = style.optString("fontName", null);
        String pic = style.optString("pic", "");
        final JSONObject data = style.optJSONObject("data");
        // "rect" is required, as for the full player's components.
        JSONObject rect = style.getJSONObject("rect");
        ImageTextButton itb = new ImageTextButton(getContext());
        // http urls and any name ending in gif go to setBackground. Widget paths are resolved to a
        // real path and loaded as a local image. Anything else, including the empty default, sets
        // no picture.
        if (pic.startsWith("http") || pic.endsWith("gif") || pic.endsWith("GIF")) {
            itb.setBackground(pic);
        } else if (pic.startsWith("widget")) {
            itb.setBackgroundImage(UZUtility.getLocalImage(moduleContext.makeRealPath(pic)));
        }
        itb.setText(style.optString("text", ""), style.optBoolean("isHtml", false));
        // A color not starting with # falls back to black. A #-string that Color.parseColor cannot
        // read throws IllegalArgumentException out of this method.
        itb.setTextColor(Color.parseColor(textColor.startsWith("#") ? textColor : "#000000"));
        itb.setTextSize(style.optInt("textSize", 12));
        Typeface typeface = JsParamsUtil.getInstance().getTypeface();
        if (fontName != null && fontName.length() > 0 && typeface != null) {
            itb.setTextFont(typeface);
        }
        itb.setBackgroundColor(Color.TRANSPARENT);
        // alpha arrives as a string and is parsed as a float, defaulting to "1.0".
        itb.setBackgroundColor(backgroundColor.startsWith("#") ? backgroundColor : "#01000000",
                Float.parseFloat(style.optString("alpha", "1.0")));
        // rect goes only to the button's image placement; the button itself is sized and placed by
        // style's own x, y, w and h below.
        itb.setImageRect(rect);
        itb.getTextView().setGravity(gravity(style.optInt("alignment", 0)));
        // radius is converted from dp, while border is passed on unconverted.
        itb.setRadius(UZUtility.dipToPix(style.optInt("radius", 0)));
        itb.setStrokeWidth(style.optInt("border", 0));
        itb.setStrokeColor(Color.parseColor(borderColor.startsWith("#") ? borderColor : "#01000000"));
        // With w or h missing, the button is zero pixels in that direction and cannot be seen or
        // tapped.
        LayoutParams lp = new LayoutParams(UZUtility.dipToPix(style.optInt("w", 0)), UZUtility.dipToPix(style.optInt("h", 0)));
        lp.leftMargin = UZUtility.dipToPix(style.optInt("x", 0));
        lp.topMargin = UZUtility.dipToPix(style.optInt("y", 0));
        itb.setTag(code);
        itb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("code", code);
                    ret.put("text", "自定义控件点击事件");
                    // mBean is null until addDefaultControlComponent runs, and a missing data is
                    // sent as an empty object.
                    if (mBean != null) {
                        ret.put("vid", mBean.getVid());
                        ret.put("data", data != null ? data : new JSONObject());
                        ret.put("userInfo", mBean.getUserInfo());
                    }
                    if (mListener != null) {
                        mListener.success(ret, false);
                    }
                } catch (JSONException e) {
                }
            }
        });
        addView(itb, lp);
        // Entrance: 1 comes in from the right, 2 from the left, 3 uses moveToViewBottom and 4 uses
        // moveToViewTop, the reverse of the removal animations for 3 and 4. Values outside 1-4 get
        // no animation.
        if (animation > 0 && animation <= 4) {
            itb.startAnimation(animation == 1 ? AnimationUtils.makeInAnimation(getContext(), false)
                    : animation == 2 ? AnimationUtils.makeInAnimation(getContext(), true)
                    : animation == 3 ? AnimationUtil.moveToViewBottom() : AnimationUtil.moveToViewTop());
        }
    }

    /** Alignment codes 0-9 as the full player's components read them. */
    private static int gravity(int alignment) {
        int[] gravities = {Gravity.CENTER, Gravity.TOP, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT,
                Gravity.TOP | Gravity.AXIS_CLIP, Gravity.LEFT | Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                Gravity.RIGHT | Gravity.BOTTOM, Gravity.BOTTOM | Gravity.AXIS_CLIP, Gravity.CENTER_VERTICAL | Gravity.AXIS_CLIP};
        // Any out-of-range alignment, including a negative one, gives CENTER; for example, 7 gives
        // RIGHT | BOTTOM.
        return alignment >= 0 && alignment < gravities.length ? gravities[alignment] : Gravity.CENTER;
    }
}
