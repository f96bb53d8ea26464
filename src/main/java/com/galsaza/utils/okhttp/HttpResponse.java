package com.galsaza.utils.okhttp;

/**
 * A server's answer as the callbacks receive it: the body as text.
 */
public class HttpResponse {
    public String body;

    public HttpResponse(String body) {
        this.body = body;
    }
}
