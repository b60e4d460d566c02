package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Memory and disk cache of fetched pictures. The memory part is shared by every instance, so a
 * clear() through any instance empties it for all.
 */
public class WebImageCache {
    private static final String DISK_DIR = "web_image_cache";
    private static final LruCache<String, Bitmap> sMemory = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final File diskDir;

    public WebImageCache(Context context) {
        diskDir = new File(context.getApplicationContext().getCacheDir(), DISK_DIR);
    }

    /** The picture of url from memory, else from disk (then kept in memory), else null. */
    public Bitmap get(String url) {
        String key = key(url);
        Bitmap bitmap = sMemory.get(key);
        if (bitmap == null) {
            File file = new File(diskDir, key);
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    sMemory.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    /** The disk file of url, or null when it is not cached on disk. */
    public File getFile(String url) {
        File file = new File(diskDir, key(url));
        return file.isFile() ? file : null;
    }

    /** Keeps the fetched bytes on disk (as served, so GIFs stay whole) and the bitmap in memory. */
    public void put(String url, byte[] data, Bitmap bitmap) {
        String key = key(url);
        sMemory.put(key, bitmap);
        if (!diskDir.isDirectory() && !diskDir.mkdirs()) {
            return;
        }
        File tmp = new File(diskDir, key + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(data);
            out.close();
            out = null;
            tmp.renameTo(new File(diskDir, key));
        } catch (IOException e) {
            tmp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void clear() {
        sMemory.evictAll();
        File[] files = diskDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static String key(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return String.valueOf(url.hashCode());
        }
    }
}
