package com.galsaza.action;

import com.galsaza.AugustAlink.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.okhttp.OkHttpUtils;
import com.galsaza.utils.okhttp.callback.ResultCallback;

import okhttp3.Request;

/**
 * Requests to a speaker's HTTP interface.
 */
public class DeviceActions {

    /**
     * Turns the speaker's debug log on. The callback may be null.
     */
    public static void setDebugLogEnabled(DeviceItem device, ResultCallback callback) {
        OkHttpUtils.enqueue(new Request.Builder().url(deviceUrl(device, "debuglog?enabled=1")).build(), callback);
    }

    /**
     * The URL of path on the speaker: at the setting device_host when it is set, else at its IP.
     */
    public static String deviceUrl(DeviceItem device, String path) {
        String host = WAApplication.instance.getString(R.string.device_host);
        if (StringUtils.isEmpty(host)) {
            host = device.IP;
        }
        return "http://" + host + "/" + path;
    }
}
