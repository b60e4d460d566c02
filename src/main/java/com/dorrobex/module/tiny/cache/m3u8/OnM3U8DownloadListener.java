package com.dorrobex.module.tiny.cache.m3u8;

import com.dorrobex.module.tiny.cache.m3u8.bean.M3U8Task;

/** Download events, called on the main thread. Override the ones you need. */
public class OnM3U8DownloadListener {
    /** One segment is saved: its size, the segment count and how many are done. */
    public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {
    }

    public void onDownloadSuccess(M3U8Task task) {
    }

    public void onDownloadProgress(M3U8Task task) {
    }

    public void onDownloadError(M3U8Task task, Throwable errorMsg) {
    }
}
