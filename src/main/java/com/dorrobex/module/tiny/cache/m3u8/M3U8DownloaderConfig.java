package com.dorrobex.module.tiny.cache.m3u8;

import android.content.Context;

import java.io.File;

/**
 * Settings shared by the downloader and the local server: where downloads are saved and whether
 * failures are logged.
 */
public class M3U8DownloaderConfig {
    private static volatile String saveDir;
    private static volatile boolean debugMode;

    public static M3U8DownloaderConfig build(Context context) {
        if (saveDir == null) {
            saveDir = new File(context.getCacheDir(), "m3u8").getPath();
        }
        return new M3U8DownloaderConfig();
    }

    public M3U8DownloaderConfig setSaveDir(String dir) {
        saveDir = dir;
        return this;
    }

    public M3U8DownloaderConfig setDebugMode(boolean debug) {
        debugMode = debug;
        return this;
    }

    public static String getSaveDir() {
        return saveDir;
    }

    static boolean isDebugMode() {
        return debugMode;
    }
}
