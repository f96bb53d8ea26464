package com.galsaza.utils.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.utils.okhttp.callback.ResultCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

/**
 * Runs the app's requests through one OkHttp client. Asynchronous calls hand their result to the
 * callback on the main thread; a status outside 2xx counts as a failure.
 */
public class OkHttpUtils {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Sends the request on the calling thread. Throws on a network error or a status outside 2xx.
     */
    public static HttpResponse execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            return read(response);
        }
    }

    /**
     * Sends the request in the background. A null callback ignores the result.
     */
    public static void enqueue(Request request, final ResultCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    deliver(callback, read(response), null);
                } catch (IOException e) {
                    deliver(callback, null, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static HttpResponse read(Response response) throws IOException {
        String body = response.body() == null ? "" : response.body().string();
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " " + body);
        }
        return new HttpResponse(body);
    }

    private static void deliver(final ResultCallback callback, final HttpResponse response, final Exception error) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onSuccess(response);
                }
            }
        });
    }
}
