package com.galsaza.utils.okhttp;

/**
 * A server's answer as the callbacks receive it: the HTTP status and the body as text.
 */
public class HttpResponse {
    public int code;
    public String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
