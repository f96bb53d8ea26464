package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class NavigationHelper {

    /**
     * Pops the activity's fragment back stack, or finishes the activity when it is empty.
     */
    public static void goBack(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
                return;
            }
        }
        activity.finish();
    }
}
