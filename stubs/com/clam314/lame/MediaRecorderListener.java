/*
 * Part of the small working replacement for the clam314 LAME MP3 recorder library, which no
 * registry here serves: what the recorder tells its user, on the main thread.
 */
package com.clam314.lame;

public interface MediaRecorderListener {

    void onRecorderError();

    /** status 0 when the file was finished normally. */
    void onRecorderFinish(int status, String path);

    /** volume is the level in decibels x 100. */
    void onRecorderDecibels(int volume);
}
