package com.dorrobex.module.tiny.cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches videos into the proxy's cache in the background, one task per url.
 */
public class PreloadManager {

    static PreloadManager sInstance;

    private final Context mContext;
    /**
     * At most three downloads run at once; further tasks wait in the executor's queue.
     */
    final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    final Map<String, PreloadTask> mTasks = new HashMap<>();

    private PreloadManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PreloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreloadManager(context);
        }
        return sInstance;
    }

    /**
     * Queues the url unless it is not http(s), already cached or already queued. The position
     * (the caller's index of the item) does not change what is fetched.
     */
    public synchronized void addPreloadTask(String url, int position) {
        // Keyed by url; the cache is checked on each call, so a url already in the cache is not
        // fetched again.
        if (url == null || !url.startsWith("http") || mTasks.containsKey(url)
                || ProxyVideoCacheManager.getCacheFile(mContext, url).isFile()) {
            return;
        }
        PreloadTask task = new PreloadTask(url);
        mTasks.put(url, task);
        // mFuture is set under the manager's lock, and cancel is only called under that lock, so
        // it always finds mFuture set.
        task.mFuture = mExecutor.submit(task);
    }

    public synchronized void removePreloadTask(String url) {
        PreloadTask task = mTasks.remove(url);
        if (task != null) {
            task.cancel();
        }
    }

    public synchronized void removeAllPreloadTask() {
        for (PreloadTask task : new ArrayList<>(mTasks.values())) {
            task.cancel();
        }
        mTasks.clear();
    }

    public String getPlayUrl(String url) {
        return ProxyVideoCacheManager.getProxyUrl(mContext, url);
    }

    public void removeCache(Context context, String url) {
        File file = ProxyVideoCacheManager.getCacheFile(context, url);
        // Removes both the data file and its url file; the results are ignored, so missing files
        // cause no error.
        file.delete();
        ProxyVideoCacheManager.getUrlFile(file).delete();
    }

    private synchronized void done(PreloadTask task) {
        // Only this task's own entry is removed, so a url queued again after a cancel keeps its
        // newer task.
        if (mTasks.get(task.mUrl) == task) {
            mTasks.remove(task.mUrl);
        }
    }

    class PreloadTask implements Runnable {
        final String mUrl;
        volatile boolean mCancelled;
        Future<?> mFuture;

        PreloadTask(String url) {
            mUrl = url;
        }

        void cancel() {
            mCancelled = true;
            // Passing false does not interrupt a running download; mCancelled stops its loop after
            // the current read.
            mFuture.cancel(false);
        }

        @Override
        public void run() {
            InputStream in = null;
            try {
                // The same caching stream the proxy serves through: the body lands in the cache
                // only when it was read to the end.
                HttpURLConnection conn = ProxyVideoCacheManager.connect(mUrl, null);
                if (conn.getResponseCode() != 200) {
                    conn.disconnect();
                    return;
                }
                in = new ProxyVideoCacheManager.CacheStream(conn,
                        ProxyVideoCacheManager.getCacheFile(mContext, mUrl), mUrl);
                byte[] buf = new byte[8192];
                while (!mCancelled && in.read(buf) != -1) {
                }
            } catch (IOException e) {
                // An unreachable or failing origin ends the task without a cache entry.
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                // Runs on every outcome, so the url can be queued again after a failure.
                done(this);
            }
        }
    }
}
