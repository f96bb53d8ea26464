package com.galsaza.action.log;

/**
 * Why the logs are gathered.
 */
public enum LogCategory {
    FEEDBACK
}
