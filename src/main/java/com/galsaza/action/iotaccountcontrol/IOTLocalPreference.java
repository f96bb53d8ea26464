/*
 * Writes the signed-in account's username and tokens as strings into the private SharedPreferences
 * file named by PREFERENCES, one key per value.
 */
package com.galsaza.action.iotaccountcontrol;

import android.content.Context;

import com.galsaza.app.WAApplication;

/**
 * The signed-in account, kept in the app's SharedPreferences "iot_account".
 */
public class IOTLocalPreference {

    public static final String PREFERENCES = "iot_account";

    public static void saveUsername(String username) {
        save("username", username);
    }

    public static void saveAccessToken(String token) {
        save("access_token", token);
    }

    public static void saveRefreshToken(String token) {
        save("refresh_token", token);
    }

    /**
     * apply() updates the in-memory preferences at once and writes the disk in the background; a
     * null value removes the key, as SharedPreferences defines.
     */
    private static void save(String key, String value) {
        WAApplication.instance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }
}
