package com.galsaza.action.log;

/**
 * The fields of a feedback: what the user typed and the app's name.
 */
public class LogInfoItem {
    public String subject;
    public String email;
    public String desc;
    public String appName;
}
