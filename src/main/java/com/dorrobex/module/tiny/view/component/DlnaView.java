/*
 * Drives a DLNA cast panel as a player control component. show reveals the panel, fills the list
 * from the devices already known, registers for device changes and starts a search, and each
 * change rebuilds the list of renderer names. A tap on a name calls push, which sends the url from
 * setUrl to that device through RemotePlayer and pauses local play through the wrapper received in
 * attach. RemotePlayer's play result writes a playing or failed status naming the device, while
 * hide changes only the panel's visibility.
 */
package com.dorrobex.module.tiny.view.component;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrobex.module.dlna.control.AllShareProxy;
import com.dorrobex.module.dlna.control.base.IDMRDeviceChangeListener;
import com.dorrobex.module.dlna.control.model.DMRDeviceBrocastFactory;
import com.dorrobex.module.dlna.control.rendercontrol.IRemotePlayback;
import com.dorrobex.module.dlna.control.rendercontrol.RemotePlayer;
import com.dorrobex.module.upnp.upnp.Device;
import com.dorrobex.sdk.tinyplayer.R;
import com.ox.player.exo.ControlWrapper;
import com.ox.player.exo.IControlComponent;

import java.util.List;

/**
 * DLNA panel: searches for renderers while open, lists them, and pushes the current item's url to
 * the one picked, pausing the local playback.
 */
public class DlnaView extends FrameLayout implements IControlComponent, IDMRDeviceChangeListener {
    private final View mPanel;
    private final TextView mStatus;
    private final LinearLayout mList;
    /**
     * One RemotePlayer for the view's whole lifetime, with its callback registered once in the
     * constructor.
     */
    private final RemotePlayer mRemotePlayer = new RemotePlayer();
    private ControlWrapper mControlWrapper;
    private String mUrl;
    /**
     * The name of the last device pushed to, read when the play result arrives. A second push
     * before the first result makes both statuses name the second device.
     */
    private String mPushing;

    public DlnaView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.fixed_dlna_view, this);
        mPanel = findViewById(R.id.fixed_dlna_panel);
        mStatus = findViewById(R.id.fixed_dlna_status);
        mList = findViewById(R.id.fixed_dlna_list);
        findViewById(R.id.fixed_dlna_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // Only the play result is used; the other results are left empty.
        mRemotePlayer.registerCallback(new IRemotePlayback.Callback() {
            @Override
            public void onPlayComplete(boolean success) {
                mStatus.setText(getResources().getString(success ? R.string.fixed_dlna_playing
                        : R.string.fixed_dlna_failed, mPushing));
            }

            @Override
            public void onGetProgressComplete(boolean success, int position) {
            }

            @Override
            public void onGetDurationComplete(boolean success, int duration) {
            }

            @Override
            public void onGetTransportComplete(boolean success, int state) {
            }

            @Override
            public void onSeekComplete(boolean success) {
            }

            @Override
            public void onStopComplete(boolean success) {
            }

            @Override
            public void onPauseComplete(boolean success) {
            }

            @Override
            public void onRePlayComplete(boolean success) {
            }
        });
    }

    /** The url that a chosen renderer gets. */
    public void setUrl(String url) {
        mUrl = url;
    }

    public void show() {
        mPanel.setVisibility(VISIBLE);
        mStatus.setText(R.string.fixed_dlna_searching);
        // Lists the devices already found straight away, before the search reports any new one;
        // with none found, the list is empty.
        onDMRDeviceChange(false);
        new DMRDeviceBrocastFactory(getContext()).registerListener(this);
        AllShareProxy.getInstance(getContext()).startSearch();
    }

    public void hide() {
        mPanel.setVisibility(GONE);
    }

    @Override
    public void onDMRDeviceChange(boolean isSelDeviceChange) {
        // Rebuilt from scratch on each change, so a device that has gone drops out and no row is
        // appended twice across calls.
        mList.removeAllViews();
        List<Device> devices = AllShareProxy.getInstance(getContext()).getmDeviceOperator().getDMRDeviceList();
        // Ten dp of padding converted to pixels for the current density, for example 30 px at
        // density 3.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // A null device list leaves the panel empty, because the loop condition checks for it.
        for (int i = 0; devices != null && i < devices.size(); i++) {
            // final, so that each row's click keeps its own device.
            final Device device = devices.get(i);
            TextView item = new TextView(getContext());
            item.setText(device.getFriendlyName());
            item.setTextColor(Color.WHITE);
            item.setPadding(pad, pad, pad, pad);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    push(device);
                }
            });
            mList.addView(item);
        }
    }

    private void push(Device device) {
        mPushing = device.getFriendlyName();
        mRemotePlayer.play(device, mUrl);
        // Null before attach; the push still goes out then, but local play keeps running.
        if (mControlWrapper != null) {
            mControlWrapper.pause();
        }
    }

    @Override
    public void attach(@NonNull ControlWrapper controlWrapper) {
        // Kept so that push can pause local playback.
        mControlWrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
