package com.galsaza.service;

import com.galsaza.action.log.AppLogger;

/**
 * Stand-in: the app's background device service lies outside these screens. Pausing and resuming
 * it is noted in the app's log, which the feedback page sends.
 */
public class ServiceController {

    public static void pause() {
        AppLogger.log("SERVICE", "device service paused");
    }

    public static void resume() {
        AppLogger.log("SERVICE", "device service resumed");
    }
}
