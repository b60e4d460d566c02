package com.dorrobex.module.tiny.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

/**
 * Reads the call's "rect" ({x, y, w, h} in dp) as pixels, and holds the typeface set by setTTF
 * for every view that has a fontName.
 */
public class JsParamsUtil {
    /**
     * Created on first use under the class lock, so every caller shares one typeface.
     */
    private static JsParamsUtil instance;
    /**
     * Null until setTypeface runs; views with a fontName then keep the default font.
     */
    private Typeface typeface;

    public static synchronized JsParamsUtil getInstance() {
        if (instance == null) {
            instance = new JsParamsUtil();
        }
        return instance;
    }

    public int x(UZModuleContext moduleContext) {
        JSONObject rect = moduleContext.optJSONObject("rect");
        // A missing rect or x gives 0, so the view sits at the left edge.
        return rect == null ? 0 : UZUtility.dipToPix(rect.optInt("x", 0));
    }

    public int y(UZModuleContext moduleContext) {
        JSONObject rect = moduleContext.optJSONObject("rect");
        return rect == null ? 0 : UZUtility.dipToPix(rect.optInt("y", 0));
    }

    /** The window's width when rect.w is missing or not a number (e.g. "auto"). */
    public int w(UZModuleContext moduleContext, Context context) {
        return size(moduleContext, "w", context.getResources().getDisplayMetrics(), true);
    }

    /** The window's height when rect.h is missing or not a number (e.g. "auto"). */
    public int h(UZModuleContext moduleContext, Context context) {
        return size(moduleContext, "h", context.getResources().getDisplayMetrics(), false);
    }

    private int size(UZModuleContext moduleContext, String name, DisplayMetrics metrics, boolean width) {
        JSONObject rect = moduleContext.optJSONObject("rect");
        // Only a JSON number counts. A string such as "auto" or "100" falls back to the window
        // size. optInt cuts off a fraction, so 10.7 dp is read as 10.
        if (rect != null && rect.opt(name) instanceof Number) {
            return UZUtility.dipToPix(rect.optInt(name));
        }
        // Already in pixels, so it is not converted again.
        return width ? metrics.widthPixels : metrics.heightPixels;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
