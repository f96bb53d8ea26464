package com.galsaza.action.feedback;

/**
 * A field of the feedback desk's ticket form.
 */
public class FeedbackField {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
