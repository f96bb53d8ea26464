/*
 * Opens one app screen in Robolectric, prints its visible texts and saves a 480x800 PNG of it. The
 * page property picks both the activity and the intent extra that selects the screen inside it.
 * For "onoff", a selected device is set before the activity starts and an online event for it is
 * posted after setup. The main looper is drained before reading, so that any work queued by the
 * event reaches the views. A dialog that is still showing has its texts printed after the screen's
 * texts, but it is not part of the screenshot.
 */
package com.galsaza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.pagesdevcenter.DevCenterActivity;
import com.galsaza.view.pagesdevcenter.device_unity_test.EventDevOnlineMessage;

import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's host here (not a test; the start script runs it): opens the screen named by -Dpage
 * (signin, signup, verification, forget, onoff, feedback), prints its visible texts and writes a
 * screenshot to target/screen-PAGE.png. For "onoff" it plays device discovery: it selects a
 * speaker and posts that it came online.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        // Any value other than the five named pages falls through to the SIGN IN screen of the
        // login activity, just as the default does.
        String page = System.getProperty("page", "signin");
        Intent intent;
        Class<? extends Activity> type = AccountLoginActivity.class;
        if (page.equals("onoff") || page.equals("feedback")) {
            type = DevCenterActivity.class;
            intent = new Intent(WAApplication.instance, type);
            if (page.equals("onoff")) {
                // The uuid and IP set here are the same ones posted in the online event after
                // setup, so the event concerns the device that is already selected.
                DeviceItem device = new DeviceItem();
                device.uuid = "uuid:stand-in-speaker";
                device.IP = "127.0.0.1";
                WAApplication.instance.selectedDevice = device;
                intent.putExtra(DevCenterActivity.EXTRA_PAGE, DevCenterActivity.PAGE_ON_OFF_LINE);
            }
        } else {
            // Maps the page to the screen extra, e.g. "forget" gives "FORGET PASSWORD" and
            // "signin" or an unknown page gives "SIGN IN".
            String screen = page.equals("signup") ? "SIGN UP" : page.equals("verification") ? "VERIFICATION"
                    : page.equals("forget") ? "FORGET PASSWORD" : "SIGN IN";
            intent = new Intent(WAApplication.instance, AccountLoginActivity.class)
                    .putExtra(AccountLoginActivity.EXTRA_SCREEN, screen);
        }
        // The event is posted only after setup() has created, started and resumed the activity, so
        // the screen already exists when it arrives.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        if (page.equals("onoff")) {
            EventBus.getDefault().post(new EventDevOnlineMessage("uuid:stand-in-speaker", "127.0.0.1", 4));
        }
        // Runs the main-thread work that is still queued, such as anything posted in answer to the
        // event, before the texts are read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + page + " ===");
        print(root);
        // Only the most recent dialog is checked, and one that has been dismissed is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView());
        }
        // The decor view is measured and laid out here at exactly the bitmap's size, so drawing
        // fills the 480x800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        String file = "target/screen-" + page + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /**
     * Walks the tree depth-first, parents before children, and a view that is not VISIBLE hides
     * its whole subtree from the output.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Non-empty text is printed as it is; an empty EditText with a hint such as "Email"
            // prints "[Email]"; an empty TextView, or an empty EditText without a hint, prints
            // nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
