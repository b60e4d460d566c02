/*
 * Stand-in for the APICloud app engine's call context (com.uzmap.pkg.uzcore.uzmodule.UZModuleContext),
 * which is not served here: the script's arguments of one jsmethod_ call and the way back to its
 * callback. success/error with delete=true remove the callback, so later replies are dropped.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /** The script's callback: err is null for a success. */
    public interface Callback {
        void onReply(JSONObject ret, JSONObject err);
    }

    private final UZWebView mWebView;
    private final JSONObject mArgs;
    private Callback mCallback;

    public UZModuleContext(UZWebView webView, JSONObject args, Callback callback) {
        mWebView = webView;
        mArgs = args != null ? args : new JSONObject();
        mCallback = callback;
    }

    public Context getContext() {
        return mWebView.getActivity();
    }

    public String makeRealPath(String path) {
        return mWebView.makeRealPath(path);
    }

    public JSONObject asJSONObject() {
        return mArgs;
    }

    public int optInt(String name) {
        return mArgs.optInt(name);
    }

    public int optInt(String name, int def) {
        return mArgs.optInt(name, def);
    }

    public long optLong(String name) {
        return mArgs.optLong(name);
    }

    public long optLong(String name, long def) {
        return mArgs.optLong(name, def);
    }

    public double optDouble(String name) {
        return mArgs.optDouble(name);
    }

    public double optDouble(String name, double def) {
        return mArgs.optDouble(name, def);
    }

    public boolean optBoolean(String name) {
        return mArgs.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean def) {
        return mArgs.optBoolean(name, def);
    }

    public String optString(String name) {
        return mArgs.optString(name);
    }

    public String optString(String name, String def) {
        return mArgs.optString(name, def);
    }

    public JSONObject optJSONObject(String name) {
        return mArgs.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return mArgs.optJSONArray(name);
    }

    public synchronized void success(JSONObject ret, boolean delete) {
        reply(ret, null, delete);
    }

    public synchronized void error(JSONObject ret, JSONObject err, boolean delete) {
        reply(ret, err != null ? err : new JSONObject(), delete);
    }

    private void reply(JSONObject ret, JSONObject err, boolean delete) {
        Callback callback = mCallback;
        if (delete) {
            mCallback = null;
        }
        if (callback != null) {
            callback.onReply(ret, err);
        }
    }
}
