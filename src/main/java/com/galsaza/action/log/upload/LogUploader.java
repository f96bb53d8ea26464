/*
 * Builds one multipart form from a LogInfoItem's four fields and every file in the log folder,
 * then posts it asynchronously to the log_upload_url resource.
 */
package com.galsaza.action.log.upload;

import com.galsaza.AugustAlink.R;
import com.galsaza.action.log.LogInfoItem;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.okhttp.OkHttpUtils;
import com.galsaza.utils.okhttp.callback.ResultCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends the log folder with a feedback's fields to the log server (setting log_upload_url). The
 * server's answer body is the confirmation id.
 */
public class LogUploader {

    public static void upload(LogInfoItem item, ResultCallback callback) throws IOException {
        File[] files = LogCollector.getLogDir().listFiles();
        // listFiles returns null when the folder cannot be listed; that is thrown before anything
        // is sent. An empty folder still sends the fields alone.
        if (files == null) {
            throw new IOException("the log folder cannot be read");
        }
        // String.valueOf turns a null field into the text "null" rather than passing null to
        // addFormDataPart.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("appName", String.valueOf(item.appName))
                .addFormDataPart("subject", String.valueOf(item.subject))
                .addFormDataPart("email", String.valueOf(item.email))
                .addFormDataPart("desc", String.valueOf(item.desc));
        for (File file : files) {
            // Every file goes under the same part name "file" as text/plain and keeps its own
            // name; OkHttp reads its content when the request is written, not here.
            body.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), file));
        }
        String url = WAApplication.instance.getString(R.string.log_upload_url);
        OkHttpUtils.enqueue(new Request.Builder().url(url).post(body.build()).build(), callback);
    }
}
