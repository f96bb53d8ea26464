package com.galsaza;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.galsaza.AugustAlink.R;
import com.galsaza.app.WAApplication;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests do as a user: type, click, wait for the servers' answers, read the screen.
 */
final class Ui {

    /** Runs the main thread's work until done holds, for 20 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The message of the dialog on screen, or null. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.dlg_message)).getText().toString();
    }

    /** A server on 127.0.0.1 at the port of the app's setting (a URL, or a host:port). */
    static MockWebServer server(int setting) throws Exception {
        String value = WAApplication.instance.getString(setting);
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(value.contains("//") ? value : "http://" + value).port());
        return server;
    }

    static MockResponse answer(String body) {
        return new MockResponse().setBody(body).setHeader("Connection", "close");
    }
}
