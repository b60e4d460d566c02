/*
 * Part of the stand-in for the ad SDK (com.bytedance.sdk.openadsdk), an ad service that cannot be
 * had here: starting the SDK and handing out its manager. The stand-in keeps no account, so the app
 * id is only taken, not checked.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static TTAdManager sManager;

    public static void init(Context context, String appId) {
        sManager = new TTAdManager();
    }

    /** null until init. */
    public static TTAdManager getAdManager() {
        return sManager;
    }
}
