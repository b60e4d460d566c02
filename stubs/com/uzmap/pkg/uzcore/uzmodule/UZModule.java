/*
 * Stand-in for the APICloud app engine's module base class (com.uzmap.pkg.uzcore.uzmodule.UZModule),
 * which is not served here: it gives a module its activity, maps paths and puts views into the
 * activity's window. The engine calls onClean() when the page goes away.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public Context context() {
        return mWebView.getActivity();
    }

    public Activity activity() {
        return mWebView.getActivity();
    }

    public String makeRealPath(String path) {
        return mWebView.makeRealPath(path);
    }

    /** Adds the view to the window's content at its layout params; fixedOn and fixed are not used here. */
    public void insertViewToCurWindow(View view, ViewGroup.LayoutParams params, String fixedOn, boolean fixed) {
        ViewGroup content = (ViewGroup) activity().findViewById(android.R.id.content);
        content.addView(view, params);
    }

    public void insertViewToCurWindow(View view, ViewGroup.LayoutParams params, String fixedOn, boolean fixed, boolean bounces) {
        insertViewToCurWindow(view, params, fixedOn, fixed);
    }

    public void removeViewFromCurWindow(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    protected void onClean() {
    }
}
