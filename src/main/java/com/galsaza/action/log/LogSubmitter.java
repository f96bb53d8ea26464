/*
 * Holds at most one unsent feedback. submit serialises a LogInfoItem with Gson into the "unsent"
 * key of the private "feedback" preferences and replaces any earlier one; clear removes it.
 */
package com.galsaza.action.log;

import android.content.Context;

import com.galsaza.app.WAApplication;
import com.google.gson.Gson;

/**
 * Keeps the feedback that could not be sent, as JSON in the SharedPreferences "feedback", until a
 * send succeeds.
 */
public class LogSubmitter {

    public static final String PREFERENCES = "feedback";
    public static final String KEY_UNSENT = "unsent";
    /**
     * Created lazily by the synchronized getInstance; the object keeps no state beyond the
     * preferences.
     */
    private static LogSubmitter instance;

    public static synchronized LogSubmitter getInstance() {
        if (instance == null) {
            instance = new LogSubmitter();
        }
        return instance;
    }

    public void submit(LogInfoItem item) {
        WAApplication.instance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(KEY_UNSENT, new Gson().toJson(item)).apply();
    }

    public void clear() {
        WAApplication.instance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().remove(KEY_UNSENT).apply();
    }
}
