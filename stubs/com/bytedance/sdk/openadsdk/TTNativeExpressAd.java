/*
 * Part of the stand-in for the ad SDK (com.bytedance.sdk.openadsdk), an ad service that cannot be
 * had here: one loaded ad. Its view is a plain placeholder of the slot's size in px, the word "AD"
 * on a solid colour; render() reports success on the main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TTNativeExpressAd {

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    private final TextView mView;
    private final float mWidth;
    private final float mHeight;
    private ExpressAdInteractionListener mListener;

    TTNativeExpressAd(Context context, float width, float height, int colour) {
        mWidth = width;
        mHeight = height;
        mView = new TextView(context);
        mView.setText("AD");
        mView.setTextColor(Color.WHITE);
        mView.setGravity(Gravity.CENTER);
        mView.setBackgroundColor(colour);
        mView.setLayoutParams(new ViewGroup.LayoutParams((int) width, (int) height));
    }

    /** The placeholder plays no video, so there is nothing to interrupt. */
    public void setCanInterruptVideoPlay(boolean can) {
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        mListener = listener;
    }

    public void render() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRenderSuccess(mView, mWidth, mHeight);
                }
            }
        });
    }

    public View getExpressAdView() {
        return mView;
    }
}
