package com.galsaza.action.iotaccountcontrol;

import com.galsaza.AugustAlink.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.okhttp.OkHttpUtils;
import com.galsaza.utils.okhttp.callback.ResultCallback;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Requests to the IoT account server, whose base URL is the setting iot_server_url. Each posts a
 * form and hands the server's JSON answer to the callback as an HttpResponse.
 */
public class IOTAccountManager {

    private static IOTAccountManager instance;

    public static synchronized IOTAccountManager getInstance() {
        if (instance == null) {
            instance = new IOTAccountManager();
        }
        return instance;
    }

    public void login(String username, String password, ResultCallback callback) {
        post("login", callback, "username", username, "password", password);
    }

    public void signUp(String username, String password, String email, ResultCallback callback) {
        post("signup", callback, "username", username, "password", password, "email", email);
    }

    public void verifyCode(String username, String code, ResultCallback callback) {
        post("verify", callback, "username", username, "code", code);
    }

    public void sendVerificationCode(String username, ResultCallback callback) {
        post("code", callback, "username", username);
    }

    public void resetPassword(String username, String password, String code, ResultCallback callback) {
        post("reset", callback, "username", username, "password", password, "code", code);
    }

    /**
     * fields holds names and values in turn; a null value is sent as "".
     */
    private void post(String path, ResultCallback callback, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
        }
        String url = WAApplication.instance.getString(R.string.iot_server_url) + "user/" + path;
        OkHttpUtils.enqueue(new Request.Builder().url(url).post(form.build()).build(), callback);
    }
}
