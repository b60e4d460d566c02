/*
 * Holds one video entry: title, thumbnail, URL, ids, live flag, index, user info, music, a style
 * array, a play-button value, a bottom margin and, for ads, a ready-made View. The constructors
 * fill growing subsets of these fields, and the screenScale argument is accepted but not stored.
 * Text fields default to empty strings and user info and music default to empty JSON objects.
 * Index, styles and the ad view start as null unless they are set.
 */
package com.dorrobex.module.tiny.bean;

import android.view.View;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoInfoModel implements Serializable {


    private String vid = "";
    private String uid = "";
    private String title = "";
    private String url = "";
    private String thumb = "";
    private boolean isLive;
    private String index;


    /**
     * Leaves isLive and isAd false, index null, and vid and uid empty.
     */
    public VideoInfoModel(String title, String thumb, String url) {
        this.title = title;
        this.url = url;
        this.thumb = thumb;
    }

    public VideoInfoModel(String title, String thumb, String url, boolean isLive) {
        this.title = title;
        this.url = url;
        this.thumb = thumb;
        this.isLive = isLive;
    }

    public VideoInfoModel(String title, String thumb, String url, boolean isLive, int screenScale) {
        this.title = title;
        this.url = url;
        this.thumb = thumb;
        this.isLive = isLive;
    }

    public VideoInfoModel(String title, String thumb, String url, boolean isLive, int screenScale, String index) {
        this.title = title;
        this.url = url;
        this.thumb = thumb;
        this.isLive = isLive;
        this.index = index;
    }

    /**
     * Nine-argument form used by getfixdList and getfixzList; it sets vid, uid and isAd directly
     * instead of through setters.
     */
    public VideoInfoModel(String title, String thumb, String url, boolean isLive, int screenScale, String index, String vid,
                          String uid, boolean isAd
    ) {
        this.title = title;
        this.url = url;
        this.thumb = thumb;
        this.isLive = isLive;
        this.index = index;
        this.vid = vid;
        this.uid = uid;
        this.isAd = isAd;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumb() {
        return thumb;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean live) {
        isLive = live;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }


    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /**
     * Null only if setUserInfo is given null; ModuleUtil replaces a missing userInfo with an empty
     * object before calling the setter.
     */
    private JSONObject userInfo = new JSONObject();

    public JSONObject getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(JSONObject jsonObject) {
        userInfo = jsonObject;
    }

    private JSONObject music = new JSONObject();

    public JSONObject getMusic() {
        return music;
    }

    public void setMusic(JSONObject jsonObject) {
        music = jsonObject;
    }

    private String playbtn = "";

    public String getPlaybtn() {
        return this.playbtn;
    }

    public void setPlaybtn(String btn) {
        this.playbtn = btn;
    }

    private int marginBottom;

    public int getMarginBottom() {
        return this.marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    /**
     * Null until set; a model from getdbzList with no styles keeps null, because that path sets it
     * only for a non-empty array.
     */
    private JSONArray mStyles;

    public JSONArray getmStyles() {
        return mStyles;
    }

    public void setmStyles(JSONArray mStyles) {
        this.mStyles = mStyles;
    }

    /**
     * A single View instance, so it can sit in only one parent at a time; SlideFullAdapter
     * detaches it before adding it to a page.
     */
    private View adView;

    public View getAdView() {
        return adView;
    }

    public void setAdView(View adView) {
        this.adView = adView;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }

    private boolean isAd;

    /**
     * Ad constructor that sets only the view, so title, thumb and url stay empty strings and isAd
     * stays false until setAd(true) is called; SlideFullAdapter shows the ad layout only when isAd
     * is true.
     */
    public VideoInfoModel(View adView) {
        this.adView = adView;
    }

}
