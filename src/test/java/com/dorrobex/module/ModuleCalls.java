package com.dorrobex.module;

import android.app.Activity;

import com.dorrobex.examples.ModuleHost;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Calls the module's jsmethods as ModuleHost does and keeps every reply, late ones included. */
public class ModuleCalls {
    /**
     * Each ModuleCalls builds and sets up its own activity, so every test gets a fresh window to
     * hold the web view.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final UZWebView webView;
    public final YJOxPlayerModule module;
    /** The replies to addEventListener. */
    public final List<JSONObject> events;

    /** media: the durations the platform reports, as {"url": ms, ...}. */
    public ModuleCalls(String media) throws JSONException {
        webView = new UZWebView(activity, new File(activity.getFilesDir(), "widget"));
        activity.setContentView(webView);
        // The media durations are registered before the module is made, so its first call already
        // sees them.
        ModuleHost.setMedia(activity, new JSONObject(media));
        module = new YJOxPlayerModule(webView);
        // This is the first call, and its reply list is kept for good, so every event from later
        // calls lands in events, including ones that arrive late.
        events = call("addEventListener", "{}");
    }

    /** The replies of one call: each ret, with the error object under "err" for an error. */
    public List<JSONObject> call(String method, String args) {
        // The list is returned while the callback can still add to it, so replies that come after
        // call returns appear in it later.
        final List<JSONObject> replies = new ArrayList<JSONObject>();
        UZModuleContext context = new UZModuleContext(webView, args == null ? null : jsonOf(args),
                new UZModuleContext.Callback() {
                    @Override
                    public void onReply(JSONObject ret, JSONObject err) {
                        try {
                            // An error reply is a copy of ret with err added, so ret itself stays
                            // as the module passed it.
                            replies.add(err == null ? ret : new JSONObject(ret.toString()).put("err", err));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
        try {
            // The jsmethod is looked up by name. A name with no jsmethod_ method taking a
            // UZModuleContext fails here, and the method name becomes the message.
            YJOxPlayerModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        } catch (ReflectiveOperationException e) {
            // The cause is unwrapped so that an exception thrown inside the jsmethod, not its
            // reflective wrapper, is what the test sees.
            throw new IllegalStateException(method, e.getCause() != null ? e.getCause() : e);
        }
        return replies;
    }

    /** The first reply of a call, null when there is none. */
    public JSONObject first(String method, String args) {
        List<JSONObject> replies = call(method, args);
        return replies.isEmpty() ? null : replies.get(0);
    }

    /** The last event with this code, null when there is none. */
    public JSONObject event(int code) {
        // The search runs from newest to oldest, so a repeated code yields its latest event.
        for (int i = events.size() - 1; i >= 0; i--) {
            // An event without a code reads as Integer.MIN_VALUE and matches only a search for
            // that value.
            if (events.get(i).optInt("code", Integer.MIN_VALUE) == code) {
                return events.get(i);
            }
        }
        return null;
    }

    public static void run(long millis) {
        try {
            ModuleHost.runFor(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject jsonOf(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
    }
}
