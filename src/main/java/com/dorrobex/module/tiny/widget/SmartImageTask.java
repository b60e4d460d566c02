/*
 * Runs WebImage.getBitmap on the executor given to executeOn, then posts the result to the main
 * looper, where the handler is called. The volatile cancelled flag is checked before loading and
 * again on the main thread. So a cancel made at any point before delivery stops the callback.
 */
package com.dorrobex.module.tiny.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

/** Loads a WebImage off the main thread and hands the bitmap (null on failure) to the main thread. */
public class SmartImageTask implements Runnable {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final WebImage image;
    private OnCompleteHandler onCompleteHandler;
    private volatile boolean cancelled;

    public interface OnCompleteHandler {
        void onComplete(Bitmap bitmap);
    }

    public SmartImageTask(Context context, WebImage image) {
        // Holding only the application context means a queued task does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
        this.image = image;
    }

    public void setOnCompleteHandler(OnCompleteHandler handler) {
        this.onCompleteHandler = handler;
    }

    public void executeOn(ExecutorService executor) {
        executor.execute(this);
    }

    /** No callback is made after cancel(). */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        // Skips the load entirely when cancelled before the executor reaches the task.
        if (cancelled) {
            return;
        }
        final Bitmap bitmap = image.getBitmap(context);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && onCompleteHandler != null) {
                    onCompleteHandler.onComplete(bitmap);
                }
            }
        });
    }
}
