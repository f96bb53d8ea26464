/*
 * String checks that accept null.
 */
package com.galsaza.utils;

import android.util.Patterns;

public class StringUtils {

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isValidEmail(String email) {
        // Null and "" fail before the pattern runs; anything else must match Android's
        // EMAIL_ADDRESS pattern in full.
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
