package com.galsaza.action.log.upload;

import com.galsaza.action.log.AppLogger;
import com.galsaza.action.log.LogCategory;
import com.galsaza.app.WAApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Gathers the app's own log into the log folder that LogUploader sends.
 */
public class LogCollector {

    public static File getLogDir() {
        File dir = new File(WAApplication.instance.getFilesDir(), "logs");
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies the app's log file into the log folder as app-CATEGORY.log.
     */
    public void start(LogCategory category) {
        File source = AppLogger.getLogFile();
        File target = new File(getLogDir(), "app-" + category.name().toLowerCase(Locale.US) + ".log");
        try {
            if (source.exists()) {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            AppLogger.LOGGER.error("FEEDBACK", "collecting the app log failed: " + e);
        }
    }
}
