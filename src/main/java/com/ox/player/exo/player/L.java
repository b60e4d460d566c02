/*
 * Sends debug and error messages to the Android log under one shared tag.
 */
package com.ox.player.exo.player;

import android.util.Log;

public class L {
    private static final String TAG = "OxPlayer";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
