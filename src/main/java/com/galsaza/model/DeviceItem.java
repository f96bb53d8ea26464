package com.galsaza.model;

/**
 * A speaker found on the network.
 */
public class DeviceItem {
    public String uuid;
    public String IP;
    public String Name;
    public String ssidName;
    public DeviceStatus devStatus = new DeviceStatus();

    public static class DeviceStatus {
        public String firmware;
    }
}
