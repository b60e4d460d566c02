/*
 * Part of the stand-in for the ad SDK (com.bytedance.sdk.openadsdk), an ad service that cannot be
 * had here: the draw-feed ad loader. It answers on the main thread with the slot's count of
 * placeholder ads, or with onError when the slot has no code id.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    /** Placeholder colours, one after another, so the ads of a load can be told apart. */
    private static final int[] COLOURS = {0xFF3F51B5, 0xFF009688, 0xFFE65100};

    private final Context mContext;

    TTAdNative(Context context) {
        mContext = context;
    }

    public void loadExpressDrawFeedAd(final AdSlot slot, final NativeExpressAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (slot.codeId == null || slot.codeId.isEmpty()) {
                    listener.onError(1, "code id is empty");
                    return;
                }
                List<TTNativeExpressAd> ads = new ArrayList<>();
                for (int i = 0; i < slot.adCount; i++) {
                    ads.add(new TTNativeExpressAd(mContext, slot.width, slot.height, COLOURS[i % COLOURS.length]));
                }
                listener.onNativeExpressAdLoad(ads);
            }
        });
    }
}
