package com.dorrobex.module.tiny.cache.m3u8.bean;

public class M3U8Task {
    private final String url;
    private volatile float progress;

    public M3U8Task(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** Fraction of segments saved, 0..1. */
    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
