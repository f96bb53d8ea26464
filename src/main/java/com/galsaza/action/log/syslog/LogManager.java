package com.galsaza.action.log.syslog;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.log.SysLogInfoItem;
import com.galsaza.action.log.upload.LogCollector;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.okhttp.HttpResponse;
import com.galsaza.utils.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import okhttp3.Request;

/**
 * Fetches the speakers' system logs into the log folder. collectLog asks a speaker to gather its
 * log, uploadLogFile then fetches what it gathered into a file of the folder. The forms with a
 * callback run in the background and answer on the main thread; the others block.
 */
public class LogManager {

    public interface SysLogCallback {
        void onSuccess(SysLogInfoItem logInfo);

        void onFailure(SysLogInfoItem logInfo, Throwable error);
    }

    public interface FeedbackLogCallback {
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * With first set, the device logs of an earlier batch are removed from the folder before.
     */
    public static void collectLog(boolean first, SysLogInfoItem logInfo, SysLogCallback callback) {
        inBackground(first, logInfo, "syslog/collect", null, callback);
    }

    public static void collectLog(SysLogInfoItem logInfo) {
        try {
            request(logInfo, "syslog/collect", null);
        } catch (IOException e) {
            AppLogger.LOGGER.error("FEEDBACK", "collecting a device log failed: " + e);
        }
    }

    public static void uploadLogFile(String fileName, SysLogInfoItem logInfo, SysLogCallback callback) {
        inBackground(false, logInfo, "syslog", fileName, callback);
    }

    public static void uploadLogFile(String fileName, SysLogInfoItem logInfo) {
        try {
            request(logInfo, "syslog", fileName);
        } catch (IOException e) {
            AppLogger.LOGGER.error("FEEDBACK", "fetching a device log failed: " + e);
        }
    }

    private static void inBackground(final boolean first, final SysLogInfoItem logInfo, final String path,
                                     final String fileName, final SysLogCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                try {
                    if (first) {
                        removeDeviceLogs();
                    }
                    request(logInfo, path, fileName);
                } catch (IOException e) {
                    error = e;
                }
                final Throwable result = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callback.onSuccess(logInfo);
                        } else {
                            callback.onFailure(logInfo, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends path to the master, or to the slave when isMaster is false; with a fileName the answer
     * is written to that file of the log folder.
     */
    private static void request(SysLogInfoItem logInfo, String path, String fileName) throws IOException {
        DeviceItem device = logInfo.isMaster ? logInfo.masterDevItem : logInfo.slaveDevItem;
        HttpResponse response = OkHttpUtils.execute(new Request.Builder().url(DeviceActions.deviceUrl(device, path)).build());
        if (fileName != null) {
            try (FileWriter writer = new FileWriter(new File(LogCollector.getLogDir(), fileName))) {
                writer.write(response.body);
            }
        }
    }

    private static void removeDeviceLogs() {
        File[] files = LogCollector.getLogDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("master-") || file.getName().startsWith("slave-")) {
                    file.delete();
                }
            }
        }
    }
}
