package com.dorrobex.module.dlna.control.base;

/** Told on the main thread whenever the list of found media renderers changes. */
public interface IDMRDeviceChangeListener {

    /**
     * DMRDeviceBrocastFactory always passes false.
     */
    void onDMRDeviceChange(boolean isSelDeviceChange);
}
