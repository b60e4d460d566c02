package com.dorrobex.module.dlna.control.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dorrobex.module.dlna.control.AllShareProxy;
import com.dorrobex.module.dlna.control.base.IDMRDeviceChangeListener;

import java.util.HashMap;
import java.util.Map;

/** Turns AllShareProxy's device-change broadcasts into onDMRDeviceChange calls. */
public class DMRDeviceBrocastFactory {

    /**
     * Static and keyed by the listener, so one listener keeps one receiver across all factories.
     */
    private static final Map<IDMRDeviceChangeListener, Receiver> RECEIVERS = new HashMap<>();

    private final Context mContext;

    public DMRDeviceBrocastFactory(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerListener(IDMRDeviceChangeListener listener) {
        // Each search makes a new factory for the same listener; it keeps one receiver so that
        // every change reaches it once.
        unregisterListener(listener);
        Receiver receiver = new Receiver(mContext, listener);
        IntentFilter filter = new IntentFilter(AllShareProxy.ACTION_DEVICE_CHANGE);
        // From Android 13 the receiver is registered as not exported, so only broadcasts sent
        // within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
        RECEIVERS.put(listener, receiver);
    }

    public static void unregisterListener(IDMRDeviceChangeListener listener) {
        Receiver old = RECEIVERS.remove(listener);
        if (old != null) {
            // Unregisters with the same application context it was registered with.
            old.context.unregisterReceiver(old);
        }
    }

    private static class Receiver extends BroadcastReceiver {

        final Context context;
        final IDMRDeviceChangeListener listener;

        Receiver(Context context, IDMRDeviceChangeListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // There is no selected device here, so a change is never one of the selection.
            listener.onDMRDeviceChange(false);
        }
    }
}
