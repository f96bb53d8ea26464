package com.galsaza.service;

import com.galsaza.model.DeviceItem;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The speakers known to the app. Device discovery fills the live list of getDevices().
 */
public class DeviceManager {

    private static DeviceManager instance;
    private final List<DeviceItem> devices = new CopyOnWriteArrayList<DeviceItem>();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public List<DeviceItem> getDevices() {
        return devices;
    }

    /**
     * Normalises a UPnP uuid: "uuid:" and any "::urn:..." suffix dropped, lower case.
     */
    public String resolve(String uuid) {
        if (uuid == null) {
            return null;
        }
        String id = uuid.trim();
        if (id.regionMatches(true, 0, "uuid:", 0, 5)) {
            id = id.substring(5);
        }
        int end = id.indexOf("::");
        if (end >= 0) {
            id = id.substring(0, end);
        }
        return id.toLowerCase(Locale.US);
    }

    /**
     * True when both resolved ids name the same device; an empty id matches nothing.
     */
    public boolean isSameDevice(String id, String otherId) {
        return id != null && id.length() > 0 && id.equals(otherId);
    }
}
