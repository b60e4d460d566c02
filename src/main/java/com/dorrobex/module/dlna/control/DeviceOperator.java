package com.dorrobex.module.dlna.control;

import com.dorrobex.module.upnp.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/** The media renderers found so far, one per UUID. */
public class DeviceOperator {

    private final List<Device> mDevices = new ArrayList<>();

    /** A copy, safe to keep while the search goes on. */
    public synchronized List<Device> getDMRDeviceList() {
        return new ArrayList<>(mDevices);
    }

    /** Adds the device, or replaces the one with its UUID; false if the list stays as it was. */
    synchronized boolean put(Device device) {
        // A device whose UUID is already listed takes that entry's place, keeping its position;
        // only an unchanged control URL and name count as no change.
        for (int i = 0; i < mDevices.size(); i++) {
            Device old = mDevices.get(i);
            if (old.getUUID().equals(device.getUUID())) {
                if (old.getControlURL().equals(device.getControlURL())
                        && old.getFriendlyName().equals(device.getFriendlyName())) {
                    return false;
                }
                mDevices.set(i, device);
                return true;
            }
        }
        mDevices.add(device);
        return true;
    }

    synchronized boolean clear() {
        // Reports whether anything was dropped, so clearing an empty list broadcasts no change.
        boolean had = !mDevices.isEmpty();
        mDevices.clear();
        return had;
    }
}
