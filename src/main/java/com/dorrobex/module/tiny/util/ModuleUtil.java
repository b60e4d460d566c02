/*
 * Turns the "data" parameter of a UZModuleContext call into lists of VideoInfoModel, with one
 * builder per input shape: a fixed list, a single fixed item, a list carrying user info and
 * styles, a single live item, and a single item with call-level styles, play button and margin.
 * Each builder returns a new list, which is empty when "data" is absent. URLs that begin with
 * "widget" are resolved to real paths through makeRealPath. screenScale is read but passed only to
 * constructors that don't keep it. The remaining helpers JPEG-encode a bitmap to Base64, strip
 * spaces from a URL and URL-encode text as UTF-8.
 */
package com.dorrobex.module.tiny.util;

import android.graphics.Bitmap;
import android.util.Base64;

import com.dorrobex.module.tiny.bean.VideoInfoModel;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据获取，分成五种数据
 */
public class ModuleUtil {


    /**
     * Reads "data" as an array and builds non-live, non-ad models, taking vid and uid straight
     * from each element.
     */
    public static List<VideoInfoModel> getfixdList(UZModuleContext uzContext) {
        final List<VideoInfoModel> vbs = new ArrayList<>();
        final JSONArray list = uzContext.optJSONArray("data");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                // Elements must be JSON objects, because optJSONObject returns null for anything
                // else and the optString calls below need an object.
                final JSONObject v = list.optJSONObject(i);
                final String vid = v.optString("vid", "");
                final String uid = v.optString("uid", "");
                final String title = v.optString("title", "");
                final String thumb = v.optString("thumb", "");
                String url = v.optString("url", "");
                // Only "widget" paths are resolved; any other URL is used unchanged.
                if (url.startsWith("widget")) {
                    url = uzContext.makeRealPath(url);
                }
                int screenScale = v.optInt("screenScale", 0);
                final String index = v.optString("index", "");
                vbs.add(new VideoInfoModel(title, thumb, url, false, screenScale, index, vid, uid, false));
            }
        }
        return vbs;

    }


    /**
     * Reads the same fields as getfixdList, but "data" is a single object, so the result is a
     * one-item list marked live.
     */
    public static List<VideoInfoModel> getfixzList(UZModuleContext uzContext) {
        final List<VideoInfoModel> vbs = new ArrayList<>();
        final JSONObject data = uzContext.optJSONObject("data");
        if (data != null) {
            final String vid = data.optString("vid", "");
            final String uid = data.optString("uid", "");
            final String title = data.optString("title", "");
            final String thumb = data.optString("thumb", "");
            String url = data.optString("url", "");
            if (url.startsWith("widget")) {
                url = uzContext.makeRealPath(url);
            }
            int screenScale = data.optInt("screenScale", 0);
            final String index = data.optString("index", "");
            vbs.add(new VideoInfoModel(title, thumb, url, true, screenScale, index, vid, uid, false));
        }
        return vbs;

    }

    public static List<VideoInfoModel> getdbList(UZModuleContext uzContext) {
        final List<VideoInfoModel> vbs = new ArrayList<>();
        final JSONArray list = uzContext.optJSONArray("data");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                final JSONObject v = list.optJSONObject(i);
                String title = v.optString("title", "");
                // Line breaks are removed from titles, so "A\nB" becomes "AB".
                title = title.replace("\n", "").replace("\r", "");
                final String thumb = v.optString("thumb", "");
                String url = v.optString("url", "");
                final String vid = v.optString("vid", "");
                // Missing styles or userInfo are replaced by empty ones, so the model never
                // receives null for either.
                JSONArray styles = v.optJSONArray("styles");
                JSONObject userInfo = v.optJSONObject("userInfo");
                if (styles == null) {
                    styles = new JSONArray();
                }
                if (userInfo == null) {
                    userInfo = new JSONObject();
                }
                if (url.startsWith("widget")) {
                    url = uzContext.makeRealPath(url);
                }
                // isLive defaults to false here, while getzbList defaults it to true.
                boolean isLive = v.optBoolean("isLive", false);
                int screenScale = v.optInt("screenScale", 0);
                final String index = v.optString("index", "");
                // uid is read from inside userInfo, not from the element itself as in getfixdList.
                final String uid = userInfo.optString("uid", "");
                final VideoInfoModel bean = new VideoInfoModel(title, thumb, url, isLive, screenScale, index);
                bean.setUserInfo(userInfo);
                bean.setVid(vid);
                bean.setUid(uid);
                bean.setmStyles(styles);
                bean.setAd(false);
                vbs.add(bean);
            }
        }
        return vbs;
    }

    /**
     * Single-object form of getdbList; unlike that method, it keeps line breaks in the title.
     */
    public static List<VideoInfoModel> getzbList(UZModuleContext uzContext) {
        final List<VideoInfoModel> vbs = new ArrayList<>();
        final JSONObject v = uzContext.optJSONObject("data");
        if (v != null) {
            JSONArray styles = v.optJSONArray("styles");
            final String title = v.optString("title", "");
            final String thumb = v.optString("thumb", "");
            String url = v.optString("url", "");
            final String vid = v.optString("vid", "");
            JSONObject userInfo = v.optJSONObject("userInfo");
            if (url.startsWith("widget")) {
                url = uzContext.makeRealPath(url);
            }
            if (styles == null) {
                styles = new JSONArray();
            }
            if (userInfo == null) {
                userInfo = new JSONObject();
            }
            boolean isLive = v.optBoolean("isLive", true);
            int screenScale = v.optInt("screenScale", 0);
            final String index = v.optString("index", "");
            final String uid = userInfo.optString("uid", "");
            final VideoInfoModel bean = new VideoInfoModel(title, thumb, url, isLive, screenScale, index);
            bean.setUserInfo(userInfo);
            bean.setVid(vid);
            bean.setUid(uid);
            bean.setmStyles(styles);
            bean.setAd(false);
            vbs.add(bean);
        }
        return vbs;
    }

    /**
     * Like getzbList, except that styles, playBtn and marginBottom come from the top-level call
     * parameters rather than from "data", and marginBottom defaults to 180.
     */
    public static List<VideoInfoModel> getdbzList(UZModuleContext uzContext) {
        final List<VideoInfoModel> vbs = new ArrayList<>();
        final JSONObject v = uzContext.optJSONObject("data");
        if (v != null) {
            JSONArray styles = uzContext.optJSONArray("styles");
            final String title = v.optString("title", "");
            final String thumb = v.optString("thumb", "");
            String url = v.optString("url", "");
            final String vid = v.optString("vid", "");
            final String playBtn = uzContext.optString("playBtn", "");
            final int marginBottom = uzContext.optInt("marginBottom", 180);
            JSONObject userInfo = v.optJSONObject("userInfo");
            if (styles == null) {
                styles = new JSONArray();
            }
            if (userInfo == null) {
                userInfo = new JSONObject();
            }

            if (url.startsWith("widget")) {
                url = uzContext.makeRealPath(url);
            }
            boolean isLive = v.optBoolean("isLive", false);
            int screenScale = v.optInt("screenScale", 0);
            final String index = v.optString("index", "");
            final String uid = userInfo.optString("uid", "");
            final VideoInfoModel bean = new VideoInfoModel(title, thumb, url, isLive, screenScale, index);
            bean.setUserInfo(userInfo);
            bean.setVid(vid);
            bean.setUid(uid);
            bean.setPlaybtn(playBtn);
            // An empty styles array is never set, so the model's styles stay null. A non-empty one
            // is copied by re-parsing its text, giving the model its own array; if parsing throws,
            // styles stay unset.
            if (styles != null && styles.length() > 0) {
                JSONArray s;
                try {
                    s = new JSONArray(styles.toString());
                    bean.setmStyles(s);
                } catch (JSONException e) {
                }

            }
            bean.setMarginBottom(marginBottom);
            bean.setAd(false);

            vbs.add(bean);
        }
        return vbs;
    }

    /**
     * Compresses the bitmap at JPEG quality 90 into memory, reads the bytes back through a stream
     * into the same array, and returns them as Base64 text; it returns null if the read yields a
     * different count than the array length.
     */
    public static String base64String(Bitmap bitmap) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // 默认按照JPEG格式对图片进行压缩, 100代表是不压缩
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        InputStream stream = null;
        try {
            // 读取byte数组
            stream = byte2Input(baos.toByteArray());
            final byte[] bytes = baos.toByteArray();
            if (bytes.length != stream.read(bytes, 0, bytes.length)) {
                return null;
            } else {
                return Base64.encodeToString(bytes, Base64.DEFAULT);
            }
        } finally {
            stream.close();
        }
    }

    /**
     * 过滤url中的空格
     *
     * @param url
     */
    public static String replace(String url) {
        // Removes only the plain space character, so "a b.mp4" becomes "ab.mp4"; tabs and encoded
        // "%20" stay.
        return url.replaceAll(" ", "");
    }

    /**
     * ByteArrayInputStream reads from the given array without copying it.
     */
    public static InputStream byte2Input(byte[] buf) {
        return new ByteArrayInputStream(buf);
    }

    // 网址转换
    public static String getURLEncoderString(String str) {
        // Null input gives an empty string; otherwise spaces become "+", so "a b" encodes to
        // "a+b".
        String result = "";
        if (null == str) {
            return "";
        }
        try {
            result = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so the empty-string fallback is not reached
            // in practice.
            e.printStackTrace();
        }
        return result;
    }

}
