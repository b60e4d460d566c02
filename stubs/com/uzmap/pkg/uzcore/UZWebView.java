/*
 * Stand-in for the APICloud app engine's page view (com.uzmap.pkg.uzcore.UZWebView), which is not
 * served here. It is the page that modules are created on: a FrameLayout filling the activity, with
 * the folder that widget:// paths map to. examples/ModuleHost creates it.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.widget.FrameLayout;

import java.io.File;

public class UZWebView extends FrameLayout {
    private final Activity mActivity;
    private final File mWidgetDir;

    public UZWebView(Activity activity, File widgetDir) {
        super(activity);
        mActivity = activity;
        mWidgetDir = widgetDir;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /** fs:// is the app's files folder, widget:// the widget folder; anything else is kept. */
    public String makeRealPath(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("fs://")) {
            return new File(mActivity.getFilesDir(), path.substring(5)).getAbsolutePath();
        }
        if (path.startsWith("widget://")) {
            return new File(mWidgetDir, path.substring(9)).getAbsolutePath();
        }
        return path;
    }
}
