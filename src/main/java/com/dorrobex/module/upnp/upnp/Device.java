package com.dorrobex.module.upnp.upnp;

/**
 * A media renderer found by the search: the names from its description and the AVTransport
 * control URL, already resolved against the description's location (or its URLBase).
 */
public class Device {

    private final String mFriendlyName;
    private final String mUUID;
    private final String mControlURL;

    public Device(String friendlyName, String uuid, String controlURL) {
        mFriendlyName = friendlyName;
        mUUID = uuid;
        mControlURL = controlURL;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    /** The device's UDN as its description gives it, e.g. "uuid:...". */
    public String getUUID() {
        return mUUID;
    }

    public String getControlURL() {
        return mControlURL;
    }
}
