package com.galsaza.action.log;

import com.galsaza.model.DeviceItem;

/**
 * Names the speaker whose system log is fetched: the master, or with isMaster false its slave.
 */
public class SysLogInfoItem {
    public DeviceItem masterDevItem;
    public DeviceItem slaveDevItem;
    public boolean isMaster;
}
