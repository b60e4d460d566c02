package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** ImageView that shows a picture by URL (through SmartImageTask and the WebImageCache). */
public class SmartImageView extends ImageView {
    static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);

    private SmartImageTask currentTask;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A later setImageUrl/setImageBitmap wins over a load still running; a failed load keeps the current picture. */
    public void setImageUrl(final String url) {
        cancelLoad();
        if (url == null || url.length() == 0) {
            return;
        }
        currentTask = loadInto(getContext(), url, new SmartImageTask.OnCompleteHandler() {
            @Override
            public void onComplete(Bitmap bitmap) {
                currentTask = null;
                if (bitmap == null) {
                    return;
                }
                // An animated GIF plays from the cached file; its first frame is the fallback.
                GifDrawable gif = isGif(url) ? decodeGif(getContext(), url) : null;
                if (gif != null) {
                    SmartImageView.super.setImageDrawable(gif);
                    gif.start();
                } else {
                    SmartImageView.super.setImageBitmap(bitmap);
                }
            }
        });
    }

    /** Shows a local bitmap in place of any picture loading by URL. */
    public void setBackBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        cancelLoad();
        super.setImageBitmap(bm);
    }

    private void cancelLoad() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
    }

    static boolean isGif(String url) {
        int end = url.indexOf('?');
        return (end < 0 ? url : url.substring(0, end)).toLowerCase().endsWith(".gif");
    }

    static GifDrawable decodeGif(Context context, String url) {
        File file = new WebImageCache(context).getFile(url);
        Movie movie = file != null ? Movie.decodeFile(file.getPath()) : null;
        if (movie == null || movie.duration() <= 0 || movie.width() <= 0 || movie.height() <= 0) {
            return null;
        }
        return new GifDrawable(movie);
    }

    /** Starts a load of url on the shared executor; the widgets of this package load through it. */
    static SmartImageTask loadInto(Context context, String url, SmartImageTask.OnCompleteHandler handler) {
        SmartImageTask task = new SmartImageTask(context, new WebImage(url));
        task.setOnCompleteHandler(handler);
        task.executeOn(sExecutor);
        return task;
    }
}
