/*
 * Title bar component that the player's controller attaches and drives. It keeps the loop and
 * danmaku toggle states itself, recolours each toggle through mark and reports the new value to
 * the matching listener. The scale button opens a radio menu. Each menu entry's index in SCALE_IDS
 * is the screen scale type sent to the controller, and choosing an entry closes the menu.
 * Visibility follows the controller's show and hide calls and the lock state, and the bar is also
 * hidden when the player goes idle.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorrobex.module.tiny.util.JsParamsUtil;
import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.player.VideoView;

/**
 * Title bar: the item's title, loop and danmaku toggles, the DLNA button and a screen scale menu.
 * A toggle that is on shows its word in the accent colour.
 */
public class TitleView extends FrameLayout implements IControlComponent, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    /**
     * Order matters because the index is the scale type: setScreenType(2) checks the third id, and
     * checking that id sets type 2.
     */
    private static final int[] SCALE_IDS = {R.id.type_default, R.id.type_16_9, R.id.type_4_3,
            R.id.type_match_parent, R.id.type_original, R.id.type_center_crop};
    private final View mContainer;
    private final TextView mTitle;
    private final TextView mLoop;
    private final TextView mDanmaku;
    private final RadioGroup mScaleMenu;
    private ControlWrapper mControlWrapper;
    private DlnaView mDlnaView;
    /**
     * Local copies of the toggle states; they are flipped on click and never read back from the
     * player.
     */
    private boolean mIsLoop;
    private boolean mIsDanmaku;
    private boolean mIsLocked;
    private LoopListener mLoopListener;
    private DanmakuListener mDunListener;

    public interface LoopListener {
        void onClick(boolean isLoop);
    }

    public interface DanmakuListener {
        void onClick(boolean isOpen);
    }

    public TitleView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.fixed_title_view, this);
        mContainer = findViewById(R.id.fixed_title_container);
        mTitle = findViewById(R.id.fixed_title);
        mLoop = findViewById(R.id.fixed_loop);
        mDanmaku = findViewById(R.id.fixed_danmaku);
        mScaleMenu = findViewById(R.id.fixed_scale_menu);
        mLoop.setOnClickListener(this);
        mDanmaku.setOnClickListener(this);
        findViewById(R.id.fixed_dlna).setOnClickListener(this);
        findViewById(R.id.fixed_scale).setOnClickListener(this);
        mScaleMenu.setOnCheckedChangeListener(this);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /** Any font name applies the typeface set by setTTF; the name itself picks nothing. */
    public void setFontName(String fontName) {
        Typeface typeface = JsParamsUtil.getInstance().getTypeface();
        // With no stored typeface, or an empty or null name, the title keeps its current face.
        if (fontName != null && fontName.length() > 0 && typeface != null) {
            mTitle.setTypeface(typeface);
        }
    }

    public void setLoopState(boolean isLoop) {
        // Updates the state and colour without calling the loop listener, so the host can sync the
        // button without an echo.
        mIsLoop = isLoop;
        mark(mLoop, isLoop);
    }

    /** Checks the menu entry of a VideoView SCREEN_SCALE_* type. */
    public void setScreenType(int screenType) {
        // Types out of range are ignored and leave the previous check. Checking a different entry
        // fires onCheckedChanged, which closes the menu and applies the type if a controller is
        // attached.
        if (screenType >= 0 && screenType < SCALE_IDS.length) {
            mScaleMenu.check(SCALE_IDS[screenType]);
        }
    }

    public void setLoopListener(LoopListener listener) {
        mLoopListener = listener;
    }

    public void setDanmakuListener(DanmakuListener listener) {
        mDunListener = listener;
    }

    /** The panel that the DLNA button opens. */
    public void setDlnaView(DlnaView dlnaView) {
        mDlnaView = dlnaView;
    }

    public void showDlnaView() {
        if (mDlnaView != null) {
            mDlnaView.show();
        }
    }

    private static void mark(TextView button, boolean on) {
        // The accent colour marks on; white marks off.
        button.setTextColor(on ? button.getResources().getColor(R.color.fixed_accent) : Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fixed_loop) {
            // Flips and recolours through setLoopState, then gives the listener the new value.
            setLoopState(!mIsLoop);
            if (mLoopListener != null) {
                mLoopListener.onClick(mIsLoop);
            }
        } else if (id == R.id.fixed_danmaku) {
            // The danmaku toggle has no setter, so its state changes only through clicks here.
            mIsDanmaku = !mIsDanmaku;
            mark(mDanmaku, mIsDanmaku);
            if (mDunListener != null) {
                mDunListener.onClick(mIsDanmaku);
            }
        } else if (id == R.id.fixed_dlna) {
            showDlnaView();
        } else if (id == R.id.fixed_scale) {
            mScaleMenu.setVisibility(mScaleMenu.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mScaleMenu.setVisibility(GONE);
        // Linear search for the checked id. Without a controller the menu still closes but no type
        // is applied.
        for (int i = 0; i < SCALE_IDS.length; i++) {
            if (SCALE_IDS[i] == checkedId && mControlWrapper != null) {
                mControlWrapper.setScreenScaleType(i);
            }
        }
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        // While locked, the bar stays hidden even when the controls show. Hiding also closes an
        // open scale menu.
        mContainer.setVisibility(isVisible && !mIsLocked ? VISIBLE : GONE);
        if (!isVisible) {
            mScaleMenu.setVisibility(GONE);
        }
    }

    @Override
    public void onPlayStateChanged(int playState) {
        if (playState == VideoView.STATE_IDLE) {
            // Hidden on idle; the bar reappears on the next visibility change that shows the
            // controls.
            mContainer.setVisibility(GONE);
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        mIsLocked = isLocked;
        // Locking hides the bar. Unlocking shows it only if the controller is currently showing
        // the controls.
        onVisibilityChanged(!isLocked && mControlWrapper != null && mControlWrapper.isShowing(), null);
    }
}
