package com.galsaza.app;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import com.galsaza.AugustAlink.R;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.dlg.MessageDialog;

import config.ThemeColors;

public class WAApplication extends Application {

    public static WAApplication instance;

    /**
     * The speaker the user picked; null until one is picked.
     */
    public DeviceItem selectedDevice;

    private MessageDialog loadingDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Shows a loading dialog with the message over the activity, or hides the one shown.
     */
    public void showLoading(Activity activity, boolean show, String message) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        if (!show || activity == null || activity.isFinishing()) {
            return;
        }
        loadingDialog = new MessageDialog(activity, R.style.CustomDialog);
        if (message != null) {
            loadingDialog.setMessage(message, ThemeColors.dialogTextColor);
        }
        loadingDialog.show();
    }

    /**
     * Shows the message in a dialog that a tap outside closes, with the error icon when isError.
     */
    public void showMessage(Activity activity, boolean isError, String message) {
        MessageDialog dialog = new MessageDialog(activity, R.style.CustomDialog_CanClose);
        dialog.setProgressVisible(false);
        if (isError) {
            dialog.setImageResource(R.drawable.deviceaddflow_login_004);
        }
        dialog.setMessage(message, ThemeColors.dialogTextColor);
        dialog.show();
    }

    public String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * The Android id of the phone. Context.getDeviceId() is taken since API 34, for the virtual
     * device, hence the other name.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
