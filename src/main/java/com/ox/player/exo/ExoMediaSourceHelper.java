package com.ox.player.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.File;

/** Makes media sources for the Exo player and owns its cache folder. */
public class ExoMediaSourceHelper {
    private static ExoMediaSourceHelper sInstance;
    private final Context mAppContext;

    private ExoMediaSourceHelper(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public static synchronized ExoMediaSourceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExoMediaSourceHelper(context);
        }
        return sInstance;
    }

    public MediaSource getMediaSource(String url) {
        return new MediaSource(Uri.parse(url));
    }

    public File getCacheDir() {
        return new File(mAppContext.getCacheDir(), "exo-video-cache");
    }

    /** Deletes the cache folder with everything in it. */
    public void clearCache() {
        delete(getCacheDir());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
