package com.dorrobex.module.tiny.cache.m3u8;

/** Result of cancelAndDelete, called on the main thread. */
public interface OnDeleteTaskListener {
    void onStart();

    void onSuccess();

    /** Nothing known for the url, or the folder could not be removed. */
    void onFail();

    void onError(Throwable errorMsg);
}
