/*
 * Asks for an account name and requests a password-reset code for it. Tapping next with a
 * non-empty name shows the loading dialog, stores the name in AccountLoginActivity for the later
 * screens and sends the request. codeCallback then closes the dialog and, on code "0", opens
 * FragIOTVerification in reset mode. The view is built once in onCreateView, where initViews must
 * run before bindListeners and applyStyle, because both use the views it finds.
 */
package com.galsaza.view.iotaccountcontrol;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.skin.LocalizedStrings;
import com.galsaza.AugustAlink.R;
import com.galsaza.action.iotaccountcontrol.IOTAccountManager;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.okhttp.HttpResponse;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import config.ThemeColors;

/**
 * "FORGET PASSWORD" screen, opened from sign-in when no username was typed. A typed username is
 * stored in the activity and a code is requested; code "0" opens FragIOTVerification in reset
 * mode, as the sign-in screen's forgot-password link does.
 */
public class FragIOTForgetPassword extends FragIOTAccountLoginBase {

    /**
     * Prefix of each log line written here; its spaces keep it apart from the text joined on
     * either side.
     */
    private final String logTag = " FragIOTForgetPassword ";
    /**
     * Cached across onCreateView calls, so the widgets and their listeners are created only once
     * per fragment instance.
     */
    private View rootView = null;

    private EditText usernameInput;
    private Button nextButton;

    /**
     * Turns the response body into a NormalCallBack in codeCallback.
     */
    private com.google.gson.Gson gson = new com.google.gson.Gson();

    /**
     * Shown when a code request starts and dismissed on both callback paths, so it does not stay
     * up after a reply or a failure.
     */
    private MessageDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds and wires the view; later calls return the cached one
        // unchanged.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_forget_password, null);
            initViews();
            bindListeners();
            applyStyle();
            initTitleBar(rootView);
        }
        return rootView;
    }

    public void initViews() {
        setTitleText(rootView, LocalizedStrings.localize("FORGET PASSWORD"));
        setRightButtonVisible(rootView, false);
        usernameInput = (EditText) rootView.findViewById(R.id.edit_name);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        // Created here so it exists before any click can show it.
        loadingDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
    }

    public void bindListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable editable = usernameInput.getText();
                // A null or empty name does nothing: no dialog, no request and no message.
                if (editable != null && !StringUtils.isEmpty(editable.toString())) {
                    loadingDialog.show();
                    ((AccountLoginActivity) getActivity()).setUsername(editable.toString());
                    IOTAccountManager.getInstance().sendVerificationCode(editable.toString(), codeCallback);
                }
            }
        });
    }

    /**
     * Code "0" opens FragIOTVerification in reset mode. Any other code, or a failed request, is
     * only logged and the user stays on this screen.
     */
    private com.galsaza.utils.okhttp.callback.ResultCallback codeCallback = new com.galsaza.utils.okhttp.callback.ResultCallback() {
        @Override
        public void onSuccess(Object result) {
            // Dismissed before parsing, so the dialog closes even when the body yields no
            // response.
            loadingDialog.dismiss();
            NormalCallBack response = gson.fromJson(((HttpResponse) result).body, NormalCallBack.class);
            // Gson returns null for an empty body, which ends here with no log and no navigation.
            if (response == null) return;
            // The activity check skips navigation when the reply arrives after the fragment has
            // left its activity.
            if ("0".equals(response.getCode()) && getActivity() != null) {
                AppLogger.LOGGER.info("IOT_SERVICE", logTag + "getting code successfully");
                FragIOTVerification fragIOTVerification = new FragIOTVerification();
                // In reset mode the verification screen passes the code on to the reset screen
                // instead of checking it with a request, as AccountTest shows.
                fragIOTVerification.setResetPassword(true);
                ((AccountLoginActivity) getActivity()).showFragment(fragIOTVerification, true);
            } else {
                AppLogger.LOGGER.error("IOT_SERVICE", logTag + "getting code failed: code=" + response.getCode() + "," + response.getMessage());
            }
        }

        @Override
        public void onFailure(Exception e) {
            // Only the exception text is logged; apart from the dialog closing, the user sees
            // nothing.
            AppLogger.LOGGER.error("IOT_SERVICE", logTag + "Getting code is failed:" + e);
            loadingDialog.dismiss();
        }
    };

    public void applyStyle() {
        applyTitleBarStyle(rootView);
        // The theme is read here once, and this runs only when the view is first built, so later
        // changes to ThemeColors do not reach the button.
        nextButton.setTextColor(ThemeColors.buttonTextColor);
        // wrapDrawable mutates the wrapped drawable, so tinting it leaves other users of
        // btn_background untouched; the tint list gives buttonPressedColor while pressed and
        // buttonNormalColor otherwise.
        Drawable btnDrawable = LocalizedStrings.tintDrawable(LocalizedStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background)),
                LocalizedStrings.colorStateList(ThemeColors.buttonNormalColor, ThemeColors.buttonPressedColor));
        nextButton.setBackground(btnDrawable);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        if (getActivity() != null) {
            // Back returns to the sign-in screen that opened this one.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
