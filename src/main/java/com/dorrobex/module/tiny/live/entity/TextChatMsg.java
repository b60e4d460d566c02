/*
 * Plain holder for one chat line. Each field is written through a setter, and all but time and uid
 * can be read back through a getter. Nothing is checked or converted, so nulls and any int type
 * pass through as given.
 */
package com.dorrobex.module.tiny.live.entity;

import android.graphics.Bitmap;

/** One live chat line; type 1 system, 2 own, 3 another user, 4 HTML. */
public class TextChatMsg {
    private String time;
    private String uid;
    private String msg;
    private String name;
    /**
     * Kept as the raw string, not a parsed color int; turning it into a color is left to the
     * reader of the message.
     */
    private String textColor;
    /**
     * Not range-checked: a value outside 1-4 is stored as it is.
     */
    private int type;
    private String icon;
    /**
     * Held next to icon with no link between the two; setting one never changes the other.
     */
    private Bitmap bitmap;

    public void setTime(String time) {
        this.time = time;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
