/*
 * Maps each master's normalised uuid to the live list of its slave devices, created on first
 * request.
 */
package com.galsaza.service;

import com.galsaza.model.DeviceItem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Speaker groups: the slaves that play along with each master. Device discovery fills the live
 * lists that getSlaves returns.
 */
public class DeviceGroupRegistry {

    private static DeviceGroupRegistry instance;
    private final Map<String, List<DeviceItem>> slaves = new ConcurrentHashMap<String, List<DeviceItem>>();

    public static synchronized DeviceGroupRegistry getInstance() {
        if (instance == null) {
            instance = new DeviceGroupRegistry();
        }
        return instance;
    }

    /**
     * The uuid is resolved first, so "uuid:ABC::urn:x" and "abc" share one list; a null uuid gives
     * null.
     */
    public List<DeviceItem> getSlaves(String masterUuid) {
        String id = DeviceManager.getInstance().resolve(masterUuid);
        if (id == null) {
            return null;
        }
        List<DeviceItem> list = slaves.get(id);
        // An unknown master gets a new empty list that is stored at once, so what callers add to
        // it is kept.
        if (list == null) {
            list = new CopyOnWriteArrayList<DeviceItem>();
            slaves.put(id, list);
        }
        return list;
    }
}
