package com.galsaza.utils.okhttp.callback;

/**
 * Result of a request, delivered on the main thread. onSuccess receives an HttpResponse; both
 * methods do nothing unless overridden, so a subclass may call super.
 */
public abstract class ResultCallback {

    public void onSuccess(Object result) {
    }

    public void onFailure(Exception e) {
    }
}
