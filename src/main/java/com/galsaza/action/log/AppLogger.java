/*
 * Logs each message twice: to logcat at info, error or debug level, and as a timestamped line
 * appended to app.log in the app's files folder. All three entry points share one synchronized
 * writer, so lines from different threads never interleave.
 */
package com.galsaza.action.log;

import android.util.Log;

import com.galsaza.app.WAApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's log: each line goes to android.util.Log and to the app's log file, which LogCollector
 * gathers for feedback.
 */
public class AppLogger {

    public static final AppLogger LOGGER = new AppLogger();

    public void info(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public void error(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static File getLogFile() {
        return new File(WAApplication.instance.getFilesDir(), "app.log");
    }

    private static synchronized void write(String level, String tag, String msg) {
        // Before the Application's onCreate sets instance there is no files folder to reach, so
        // the message goes to logcat only.
        if (WAApplication.instance == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // The file is opened in append mode and closed for every line; a line reads the time, then
        // for example "I/TAG: msg".
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // A failed write is reported to logcat only and never reaches the caller.
            Log.e("AppLogger", "cannot write the log file: " + e);
        }
    }
}
