/*
 * Posts a feedback ticket, already serialised as JSON by the caller, to the feedback_url string
 * resource through OkHttpUtils.enqueue, so the callback gets the server's answer or the failure on
 * the main thread.
 */
package com.galsaza.action.feedback;

import com.galsaza.AugustAlink.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.okhttp.OkHttpUtils;
import com.galsaza.utils.okhttp.callback.ResultCallback;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The feedback desk (setting feedback_url), which takes tickets as JSON.
 */
public class FeedbackApi {

    public static void send(String json, ResultCallback callback) {
        String url = WAApplication.instance.getString(R.string.feedback_url);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        OkHttpUtils.enqueue(new Request.Builder().url(url).post(body).build(), callback);
    }
}
