package com.dorrobex.module.tiny.bean;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Keeps the ad SDK for the module. The SDK is initialised once, with the app id of the first init;
 * later inits are ignored.
 */
public class TTAdManagerHolder {
    private static boolean sInit;

    /**
     * Synchronized, so concurrent first calls still initialise the SDK once; only the application
     * context is passed on.
     */
    public static synchronized void init(Context context, String appId) {
        if (!sInit) {
            TTAdSdk.init(context.getApplicationContext(), appId);
            sInit = true;
        }
    }

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }
}
