/*
 * Extends the bottom bar with page-level controls: a back button, one side panel that lists either
 * the items or the playback speeds, a text pan whose input goes to a danmaku view, and a cover
 * that keeps playback paused. The host supplies items through setData and reacts through the
 * rate-switch and back listeners; choosing an item only records mIndex and hands the item to the
 * listener. Visibility follows the controller through onVisibilityChanged, which reapplies
 * mShowBack and closes the side panel when the controls hide. Full-screen changes go through
 * toggleFullScreen(boolean), which saves the activity orientation before forcing landscape and
 * restores it on exit.
 */
package com.dorrobex.module.tiny.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.player.VideoView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fixed player's main controls: the bottom bar plus back button, episode and speed panels,
 * the danmaku input pan and the VIP cover.
 */
public class MainView extends VodControlView {
    /**
     * Offered in this order in the speed panel. The current speed is found by exact float
     * equality, so a player speed outside this list, such as 1.1, highlights no entry.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    private final TextView mBack;
    private final TextView mSelect;
    private final TextView mSpeed;
    private final View mPan;
    private final EditText mPanInput;
    private final View mSidePanel;
    private final LinearLayout mSideList;
    private final View mVip;
    /**
     * Kept by reference, not copied; read again each time the item panel is built and when an
     * entry is clicked.
     */
    private List<VideoInfoModel> mBeans;
    /**
     * Position of the highlighted item in mBeans; updated when an entry is chosen, so the next
     * opening highlights the new choice.
     */
    private int mIndex;
    /**
     * The host's wish only: the button is actually shown when this is set, the controls are
     * showing and the controls are not locked.
     */
    private boolean mShowBack = true;
    private boolean mRotate;
    /**
     * Restored when full screen ends with rotation. If full screen was entered without rotation
     * but left with it, this default is what gets restored.
     */
    private int mOrientationBeforeFull = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private OnRateSwitchListener mOnRateSwitchListener;
    private View.OnClickListener mOnBackListener;
    private MDanmakuView mDanmakuView;

    public interface OnRateSwitchListener {
        /**
         * The position is the index in the list given to setData.
         */
        void onRateChange(VideoInfoModel bean, int position);
    }

    public MainView(@NonNull Context context) {
        super(context);
        // Added after the bottom-bar layout that the superclass constructor already inflated, so
        // both layouts are children of this one FrameLayout.
        inflate(context, R.layout.fixed_main_view, this);
        mBack = findViewById(R.id.fixed_back);
        mSelect = findViewById(R.id.fixed_select);
        mSpeed = findViewById(R.id.fixed_speed);
        mPan = findViewById(R.id.fixed_pan);
        mPanInput = findViewById(R.id.fixed_pan_input);
        mSidePanel = findViewById(R.id.fixed_side_panel);
        mSideList = findViewById(R.id.fixed_side_list);
        mVip = findViewById(R.id.fixed_vip);
        // These clicks reach the onClick override below. The play and full-screen buttons
        // registered by the superclass also reach it and fall through to super.onClick.
        mBack.setOnClickListener(this);
        mSelect.setOnClickListener(this);
        mSpeed.setOnClickListener(this);
        findViewById(R.id.fixed_pan_send).setOnClickListener(this);
    }

    public void setData(List<VideoInfoModel> beans, int index) {
        // The panel is not rebuilt here; new data shows the next time the item panel opens. An
        // index outside the list highlights nothing.
        mBeans = beans;
        mIndex = index;
    }

    public void setStyles(JSONArray styles, UZModuleContext moduleContext) {
        // A null array does nothing. An entry that is not a JSON object throws, is skipped, and
        // the remaining entries are still applied.
        for (int i = 0; styles != null && i < styles.length(); i++) {
            try {
                addComponent(styles.getJSONObject(i), moduleContext);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Styles of this view's own buttons: type "back", "select", "speed", "fullScreen" or "play"
     * with "hidden". Custom overlays (type "component") belong to the controller.
     */
    public void addComponent(JSONObject style, UZModuleContext moduleContext) throws JSONException {
        // A missing or unknown type changes nothing. "hidden" defaults to false, so
        // {"type":"speed"} shows the speed button and {"type":"speed","hidden":true} hides it.
        String type = style.optString("type", "");
        boolean shown = !style.optBoolean("hidden", false);
        if (type.equals("back")) {
            showBack(shown);
        } else if (type.equals("select")) {
            showSelect(shown);
        } else if (type.equals("speed")) {
            showSpeed(shown);
        } else if (type.equals("fullScreen")) {
            mFullScreen.setVisibility(shown ? VISIBLE : GONE);
        } else if (type.equals("play")) {
            mPlayButton.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    public void showSelect(boolean show) {
        mSelect.setVisibility(show ? VISIBLE : GONE);
    }

    public void showSpeed(boolean show) {
        mSpeed.setVisibility(show ? VISIBLE : GONE);
    }

    public void showBack(boolean show) {
        // Stored so that onVisibilityChanged can reapply it. If the controls are hidden now, the
        // button stays gone until they next show.
        mShowBack = show;
        mBack.setVisibility(show && mControlWrapper != null && mControlWrapper.isShowing() ? VISIBLE : GONE);
    }

    /** When set, going full screen also turns the activity to landscape. */
    public void setForceDeviceOrientation(boolean rotate) {
        mRotate = rotate;
    }

    public void setOnRateSwitchListener(OnRateSwitchListener listener) {
        mOnRateSwitchListener = listener;
    }

    public void setOnBackListener(View.OnClickListener listener) {
        mOnBackListener = listener;
    }

    /** Where the pan's text goes, as the viewer's own danmaku. */
    public void setDanmakuView(MDanmakuView danmakuView) {
        mDanmakuView = danmakuView;
    }

    public void showPan() {
        mPan.setVisibility(VISIBLE);
    }

    public void hidePan() {
        mPan.setVisibility(GONE);
    }

    /** Covers the video and holds playback paused until hideVipView. */
    public void showVipView() {
        // Pausing here is not enough alone: a later start is paused again by onPlayStateChanged
        // for as long as the cover stays visible.
        mVip.setVisibility(VISIBLE);
        if (mControlWrapper != null) {
            mControlWrapper.pause();
        }
    }

    public void hideVipView() {
        // Playback resumes only if the cover was really up and the player is paused, so calling
        // this with no cover shown never starts playback.
        boolean shown = mVip.getVisibility() == VISIBLE;
        mVip.setVisibility(GONE);
        if (shown && mControlWrapper != null && mControlWrapper.getCurrentPlayState() == VideoView.STATE_PAUSED) {
            mControlWrapper.start();
        }
    }

    public void toggleFullScreen(boolean rotate) {
        // The rotate flag only affects orientation. If no Activity is found in the context chain,
        // the player still changes mode but the orientation is left alone.
        if (mControlWrapper == null) {
            return;
        }
        Activity activity = activity();
        if (mControlWrapper.isFullScreen()) {
            mControlWrapper.stopFullScreen();
            if (rotate && activity != null) {
                activity.setRequestedOrientation(mOrientationBeforeFull);
            }
        } else {
            mControlWrapper.startFullScreen();
            if (rotate && activity != null) {
                // Saved before landscape is forced, so exiting returns to the earlier request, for
                // example portrait, instead of staying in sensor landscape.
                mOrientationBeforeFull = activity.getRequestedOrientation();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    @Override
    protected void toggleFullScreen() {
        // Makes the bottom bar's full-screen button and the back button use the setting from
        // setForceDeviceOrientation.
        toggleFullScreen(mRotate);
    }

    private Activity activity() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
        // wrapper; the result is null if no Activity is found.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Lists the items; the chosen one is reported to the OnRateSwitchListener. */
    public void showSelectView() {
        // The side list is shared with the speed panel, so it is cleared before every rebuild.
        mSideList.removeAllViews();
        for (int i = 0; mBeans != null && i < mBeans.size(); i++) {
            String title = mBeans.get(i).getTitle();
            // A null or empty title becomes a numbered label using the 1-based position; for
            // example, the third item gets the number 3.
            if (title == null || title.length() == 0) {
                title = getResources().getString(R.string.fixed_item, i + 1);
            }
            final int position = i;
            addSideItem(title, i == mIndex, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSidePanel.setVisibility(GONE);
                    // Set before the listener runs, so the highlight follows the click even when
                    // no listener is registered.
                    mIndex = position;
                    if (mOnRateSwitchListener != null) {
                        mOnRateSwitchListener.onRateChange(mBeans.get(position), position);
                    }
                }
            });
        }
        mSidePanel.setVisibility(VISIBLE);
    }

    public void showSpeedView() {
        mSideList.removeAllViews();
        // With no controller attached, 1.0 counts as the current speed.
        float current = mControlWrapper != null ? mControlWrapper.getSpeed() : 1f;
        for (final float speed : SPEEDS) {
            // String.valueOf gives texts such as "0.5", "1.0" and "2.0" for the format string.
            final String text = getResources().getString(R.string.fixed_speed_value, String.valueOf(speed));
            addSideItem(text, speed == current, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSidePanel.setVisibility(GONE);
                    if (mControlWrapper != null) {
                        mControlWrapper.setSpeed(speed);
                    }
                    // At 1.0 the button goes back to its plain label; any other speed shows the
                    // same text as its panel entry.
                    mSpeed.setText(speed == 1f ? getResources().getString(R.string.fixed_speed) : text);
                }
            });
        }
        mSidePanel.setVisibility(VISIBLE);
    }

    private void addSideItem(String text, boolean current, View.OnClickListener listener) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        item.setTextColor(current ? getResources().getColor(R.color.fixed_accent) : Color.WHITE);
        // 10 dp converted to pixels; for example, 30 px at a density of 3.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        item.setPadding(pad, pad, pad, pad);
        item.setOnClickListener(listener);
        mSideList.addView(item);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        super.onVisibilityChanged(isVisible, anim);
        // mIsLocked comes from the bottom bar, so locking the controls also hides the back button.
        mBack.setVisibility(mShowBack && (isVisible && !mIsLocked) ? VISIBLE : GONE);
        if (!isVisible) {
            // Closes the side panel so it does not stay open over the video after the controls
            // fade.
            mSidePanel.setVisibility(GONE);
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        // Playback stays paused under the VIP cover.
        if (playState == VideoView.STATE_PLAYING && mVip.getVisibility() == VISIBLE) {
            // Runs on a later turn of the message loop, after this state change has been
            // delivered. The cover is checked again because hideVipView may have removed it in
            // between.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mVip.getVisibility() == VISIBLE && mControlWrapper != null) {
                        mControlWrapper.pause();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fixed_back) {
            // In full screen back leaves it; otherwise it goes to the page.
            if (mControlWrapper != null && mControlWrapper.isFullScreen()) {
                // Goes through the no-argument toggle so the orientation saved on entry is
                // restored as well.
                toggleFullScreen();
            } else if (mOnBackListener != null) {
                mOnBackListener.onClick(v);
            }
        } else if (id == R.id.fixed_select) {
            showSelectView();
        } else if (id == R.id.fixed_speed) {
            showSpeedView();
        } else if (id == R.id.fixed_pan_send) {
            // Trimmed, so whitespace-only input sends nothing and stays in the box. The box is
            // cleared only after a successful send.
            String text = mPanInput.getText().toString().trim();
            if (text.length() > 0 && mDanmakuView != null) {
                mDanmakuView.addDanmaku(text, true);
                mPanInput.setText("");
            }
        } else {
            // Play and full-screen clicks are handled by the bottom bar.
            super.onClick(v);
        }
    }
}
