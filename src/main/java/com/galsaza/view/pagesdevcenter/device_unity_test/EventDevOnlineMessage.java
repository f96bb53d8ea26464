package com.galsaza.view.pagesdevcenter.device_unity_test;

/**
 * Posted on EventBus by device discovery when a device comes online (status 4) or goes offline
 * (status 5). devIP is the device's IP, or a text holding "Descriptor" and its description URL.
 */
public class EventDevOnlineMessage {
    private final String uuid;
    private final String devIP;
    private final int status;

    public EventDevOnlineMessage(String uuid, String devIP, int status) {
        this.uuid = uuid;
        this.devIP = devIP;
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDevIP() {
        return devIP;
    }

    public int getStatus() {
        return status;
    }
}
