/*
 * Supplies rows for a list of chat messages, reusing one row layout for every message. Types 1 to
 * 3 show a colored text line with an avatar, prefixed by a system-message label, a "me" label or
 * the sender's name. Type 4 hides those views and renders the message body as HTML in a WebView. A
 * recycled row may have held either kind, so each bind resets visibility before filling in
 * content. The UZModuleContext is stored but not read in this class.
 */
package com.dorrobex.module.tiny.live.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrobex.module.tiny.live.entity.TextChatMsg;
import com.dorrobex.module.tiny.widget.SmartImageView;
import com.dorrobex.sdk.tinyplayer.R;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

/**
 * 聊天adapter
 */
public class ChatMessageAdapter extends BaseAdapter {
    private Context mContext;
    private List<TextChatMsg> textChatMsgList;
    private UZModuleContext uzContext;

    public ChatMessageAdapter(Context mContext, List<TextChatMsg> textChatMsgList, UZModuleContext uzContext) {
        this.textChatMsgList = textChatMsgList;
        this.mContext = mContext;
        this.uzContext = uzContext;
    }

    public int getCount() {
        return textChatMsgList.size();
    }

    public Object getItem(int position) {
        return textChatMsgList.get(position);
    }

    /**
     * The position itself serves as the row id.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final TextChatMsg textChatMsg = textChatMsgList.get(position);
        if (convertView == null) {
            // Inflated with no parent, so the inflater does not apply layout params from the row
            // XML root.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.rtcroom_chatview_item_left, null);
        }

        final TextView user = convertView.findViewById(R.id.rtcroom_chat_msg_user_and_time_tv);
        final SmartImageView icon = convertView.findViewById(R.id.rtcroom_chat_icon);
        final WebView wv = convertView.findViewById(R.id.rtcroom_chat_web);
        // Transparent so the row background shows behind the HTML, whose body getHtmlData also
        // marks transparent.
        wv.setBackgroundColor(Color.TRANSPARENT); // 设置背景色

        // 回收的视图可能来自 HTML 消息，先恢复文本消息的显示状态
        if (textChatMsg.getType() != 4) {
            icon.setVisibility(View.VISIBLE);
            user.setVisibility(View.VISIBLE);
            wv.setVisibility(View.GONE);
        }

        // Color.parseColor throws IllegalArgumentException unless getTextColor is a color string
        // such as "#FF0000", so text messages need a parseable color.
        if (textChatMsg.getType() == 1) {
            user.setText(String.format("%s %s", "系统消息", textChatMsg.getMsg()));
            user.setTextColor(Color.parseColor(textChatMsg.getTextColor()));
            // A bitmap already held by the message takes precedence over loading the icon URL.
            if (textChatMsg.getBitmap() != null) {
                icon.setImageBitmap(textChatMsg.getBitmap());
            } else {
                icon.setImageUrl(textChatMsg.getIcon());
            }
        } else if (textChatMsg.getType() == 2) {
            user.setText(String.format("%s %s", "我", textChatMsg.getMsg()));
            user.setTextColor(Color.parseColor(textChatMsg.getTextColor()));
            if (textChatMsg.getBitmap() != null) {
                icon.setImageBitmap(textChatMsg.getBitmap());
            } else {
                icon.setImageUrl(textChatMsg.getIcon());
            }
        } else if (textChatMsg.getType() == 3) {
            user.setText(String.format("%s %s", textChatMsg.getName(), textChatMsg.getMsg()));
            user.setTextColor(Color.parseColor(textChatMsg.getTextColor()));
            if (textChatMsg.getBitmap() != null) {
                icon.setImageBitmap(textChatMsg.getBitmap());
            } else {
                icon.setImageUrl(textChatMsg.getIcon());
            }
        } else if (textChatMsg.getType() == 4) {
            icon.setVisibility(View.GONE);
            user.setVisibility(View.GONE);
            wv.setVisibility(View.VISIBLE);
            // With a null base URL, relative links in the body have no base; the page is loaded as
            // UTF-8 text/html.
            wv.loadDataWithBaseURL(null, getHtmlData(textChatMsg.getMsg()), "text/html", "utf-8", null);
        }
        return convertView;
    }

    /**
     * Wraps a body fragment in a full page with a device-width, non-zoomable viewport and a
     * transparent background; the body is inserted as-is, without escaping.
     */
    private String getHtmlData(String bodyHTML) {
        String head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> </head>";
        return "<html>" + head + "<body style=\"background-color:transparent\">" + bodyHTML + "</body></html>";
    }
}
