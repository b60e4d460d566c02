/*
 * Shows one picture over the video as a control component. setAdImage sizes and places the inner
 * image from the ad object and loads it. Only a tap on the image itself goes to the listener given
 * by setListener. The player callbacks are empty, so the picture does not react to playback, lock
 * or control visibility.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorrobex.module.tiny.widget.SmartImageView;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

/** The ad2 picture laid over the video at its x, y, w, h (dp); a tap on it is reported. */
public class AdImageView extends FrameLayout implements IControlComponent {
    private final SmartImageView mImage;
    private AdImageListener mListener;

    public interface AdImageListener {
        void onAdClick();
    }

    public AdImageView(@NonNull Context context) {
        super(context);
        mImage = new SmartImageView(context);
        mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setListener is dropped.
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        });
        // Starts at zero by zero pixels, so nothing shows until setAdImage gives the image a size.
        addView(mImage, new LayoutParams(0, 0));
    }

    /** "url" is a picture on http(s), a widget:// path or a local file. */
    public void setAdImage(UZModuleContext moduleContext, JSONObject ad) {
        // Missing w and h default to 100 by 60 dp, and missing x and y to 0, all converted to
        // pixels.
        LayoutParams lp = new LayoutParams(UZUtility.dipToPix(ad.optInt("w", 100)), UZUtility.dipToPix(ad.optInt("h", 60)));
        lp.leftMargin = UZUtility.dipToPix(ad.optInt("x", 0));
        lp.topMargin = UZUtility.dipToPix(ad.optInt("y", 0));
        mImage.setLayoutParams(lp);
        String url = ad.optString("url", "");
        // Any url starting with http, https included, is loaded by SmartImageView. Widget and fs
        // paths are made real first, and other non-empty strings are read as file paths. An empty
        // url leaves the current picture in place.
        if (url.startsWith("http")) {
            mImage.setImageUrl(url);
        } else if (url.length() > 0) {
            if (url.startsWith("widget") || url.startsWith("fs")) {
                url = moduleContext.makeRealPath(url);
            }
            mImage.setImageBitmap(UZUtility.getLocalImage(url));
        }
    }

    public void setListener(AdImageListener listener) {
        mListener = listener;
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
