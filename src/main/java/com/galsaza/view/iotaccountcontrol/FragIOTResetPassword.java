/*
 * Lets a user set a new password after verification, then signs them in with it. Tapping next
 * shows a loading dialog and reads the password field. It then sends the username from the hosting
 * AccountLoginActivity, the new password and the stored verification code to
 * IOTAccountManager.resetPassword. When resetCallback gets code "0" it posts login(), which reuses
 * the same password field. loginCallback then saves the username and both tokens in
 * IOTLocalPreference and asks the activity to complete the login. Non-zero codes and request
 * failures are shown in errorDialog.
 */
package com.galsaza.view.iotaccountcontrol;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.skin.LocalizedStrings;
import com.galsaza.AugustAlink.R;
import com.galsaza.action.iotaccountcontrol.IOTAccountManager;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.okhttp.HttpResponse;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.iotaccountcontrol.model.callback.LoginCallBack;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import config.ThemeColors;

public class FragIOTResetPassword extends FragIOTAccountLoginBase {

    private final String logTag = " FragIOTResetPassword ";
    private Resources resources;
    private View rootView = null;

    private EditText passwordInput;
    private Button nextButton;
    private TextView hintView;
    /**
     * Set on each tap of next and read twice: first by the reset request and then, after a reset
     * with code "0", by login(). The account is therefore signed in with the password just chosen.
     */
    private String password;
    /**
     * Supplied through setVerificationCode and passed to the reset request unchanged, so it is
     * null if setVerificationCode was never called before next is tapped.
     */
    private String verificationCode;

    private com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * Created along with the fragment, so it is bound to the thread that constructs it; both
     * callbacks post their navigation steps through it.
     */
    private Handler handler = new Handler();

    private MessageDialog loadingDialog;
    /**
     * Shared by both callbacks. Every path that shows it first calls setMessage, so the message
     * set in initViews is replaced before any show in this file.
     */
    private MessageDialog errorDialog;

    public FragIOTResetPassword() {
    }

    public void setVerificationCode(String code) {
        this.verificationCode = code;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        // The view is inflated and wired only once; later calls return the cached rootView, so
        // fields, dialogs and listeners are not rebuilt.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_reset_password, null);
            initViews();
            bindListeners();
            applyStyle();
            initTitleBar(rootView);
        }
        return rootView;
    }


    /* ---------------------------------------------------------------------------------
     * Init Views
     * ---------------------------------------------------------------------------------
     */
    public void initViews() {

        setRightButtonVisible(rootView, false);

        passwordInput = (EditText) rootView.findViewById(R.id.edit_pwd);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        hintView = (TextView) rootView.findViewById(R.id.txt_hint);

        // loadingDialog keeps the default style, while errorDialog uses the closable style and
        // hides its progress indicator.
        loadingDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        errorDialog = new MessageDialog(getActivity(), R.style.CustomDialog_CanClose);
        errorDialog.setProgressVisible(false);
        errorDialog.setImageResource(R.drawable.deviceaddflow_login_004);
        errorDialog.setMessage(LocalizedStrings.localize("Your verication code has expired. Please request a new code."), ThemeColors.dialogTextColor);

        String phoneNumber = ((AccountLoginActivity)getActivity()).getUsername();
        // The layout's hint text is used as a format string with a slot for the username. For
        // example, the hint "Reset for %s" with the username "5551234" gives "Reset for 5551234",
        // so start is 10 and the span covers characters 10 to 17.
        String hintText = (String) hintView.getText();
        // An empty hint skips both the formatting and the styling.
        if (!StringUtils.isEmpty(hintText)) {
            String text = String.format(hintText, phoneNumber);
            hintView.setText(text);
            // indexOf returns the first match, so if the username also occurs earlier in the hint,
            // the styling lands on that earlier occurrence.
            int start = text.indexOf(phoneNumber);

            // Color and underline the username inside the hint text
            SpannableString span = new SpannableString(text);
            span.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.linkTextColor);
                    ds.setUnderlineText(true);
                }

                // No click action; the span is used only for its link colour and underline.
                @Override
                public void onClick(View widget) {
                }
            }, start, start + phoneNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            hintView.setText(span);
            // Makes the highlight colour transparent so the styled username shows no highlight.
            hintView.setHighlightColor(Color.TRANSPARENT);
        }
    }

    /* ---------------------------------------------------------------------------------
     * Bind Listeners (Click Listener, etc.)
     * ---------------------------------------------------------------------------------
     */
    public void bindListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown before the input is read. resetCallback dismisses it when
                // the response arrives or the request fails.
                loadingDialog.show();
                // The password's content is not checked here, so an empty string is still sent to
                // the server.
                Editable editable = passwordInput.getText();
                if (editable != null) {
                    password = editable.toString();
                    resetPassword();
                }
            }
        });
    }

    /**
     * The username comes from the hosting activity, so this fragment must be attached to an
     * AccountLoginActivity.
     */
    private void resetPassword() {
        String phonenumber = ((AccountLoginActivity)getActivity()).getUsername();
        IOTAccountManager.getInstance().resetPassword(phonenumber, password, verificationCode, resetCallback);
    }

    private void login() {
        String phonenumber = ((AccountLoginActivity)getActivity()).getUsername();
        IOTAccountManager.getInstance().login(phonenumber, password, loginCallback);
    }

    private void openMainPage() {
        ((AccountLoginActivity)getActivity()).onLoginSuccess();
    }

    /**
     * Handles the sign-in that follows a successful reset. resetCallback has already dismissed
     * loadingDialog before login() runs, so the success path does not dismiss it again.
     */
    private com.galsaza.utils.okhttp.callback.ResultCallback loginCallback = new com.galsaza.utils.okhttp.callback.ResultCallback() {
        @Override
        public void onSuccess(Object result) {
            if (result != null) {
                HttpResponse httpData = (HttpResponse) result;
                LoginCallBack response = gson.fromJson(httpData.body,
                        LoginCallBack.class);
                if (response != null && !StringUtils.isEmpty(response.getCode())) {
                    // Code "0" means success. The username and both tokens are stored before
                    // openMainPage is posted to the handler.
                    if (response.getCode().equals("0")) {
                        AppLogger.LOGGER.info("IOT_SERVICE", logTag + "login successfully.");
                        String phoneNumber = ((AccountLoginActivity)getActivity()).getUsername();
                        IOTLocalPreference.saveUsername(phoneNumber);
                        IOTLocalPreference.saveAccessToken(response.getResult().getAccessToken());
                        IOTLocalPreference.saveRefreshToken(response.getResult().getRefreshToken());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                openMainPage();
                            }
                        });
                    } else {
                        // Any other code shows the server's own message in errorDialog. A null
                        // result, a body that parses to null or an empty code does nothing.
                        AppLogger.LOGGER.error("IOT_SERVICE", logTag + "login failed: code=" + response.getCode() + "," + response.getMessage());
                        errorDialog.setMessage(response.getMessage(), ThemeColors.dialogTextColor);
                        errorDialog.show();
                    }
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            AppLogger.LOGGER.error("IOT_SERVICE", logTag + "Getting result of login is failed:" + e);
            loadingDialog.dismiss();
            errorDialog.setMessage(LocalizedStrings.localize("Failed"), ThemeColors.dialogTextColor);
            errorDialog.show();
        }
    };

    private com.galsaza.utils.okhttp.callback.ResultCallback resetCallback = new com.galsaza.utils.okhttp.callback.ResultCallback() {
        @Override
        public void onSuccess(Object result) {
            // Dismissed first, so every response, including one whose body cannot be used, closes
            // the loading dialog.
            loadingDialog.dismiss();
            if (result != null) {
                HttpResponse httpData = (HttpResponse) result;
                NormalCallBack response = gson.fromJson(httpData.body,
                        NormalCallBack.class);
                if (response != null && !StringUtils.isEmpty(response.getCode())) {
                    if (response.getCode().equals("0")) {
                        // The follow-up login is posted through the handler rather than started
                        // inside this callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppLogger.LOGGER.info("IOT_SERVICE", logTag + "reset successfully, code == 0.");
                                login();
                            }
                        });
                    } else {
                        AppLogger.LOGGER.error("IOT_SERVICE", logTag + "reset failed: code=" + response.getCode() + "," + response.getMessage());
                        errorDialog.setMessage(response.getMessage(), ThemeColors.dialogTextColor);
                        errorDialog.show();
                    }
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            AppLogger.LOGGER.error("IOT_SERVICE", logTag + "Getting result of resetting is failed:" + e);
            loadingDialog.dismiss();
            errorDialog.setMessage(LocalizedStrings.localize("Failed"), ThemeColors.dialogTextColor);
            errorDialog.show();
        }
    };

    /* ---------------------------------------------------------------------------------
     * Apply Customized Style
     * ---------------------------------------------------------------------------------
     */
    public void applyStyle() {
        applyButtonStyle();
    }

    private void applyButtonStyle() {
        applyTitleBarStyle(rootView);
        nextButton.setTextColor(ThemeColors.buttonTextColor);
        // The shared button background is wrapped and then tinted with the normal and pressed
        // colours from ThemeColors.
        Drawable btnDrawable = LocalizedStrings.tintDrawable(LocalizedStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background)),
                LocalizedStrings.colorStateList(ThemeColors.buttonNormalColor, ThemeColors.buttonPressedColor));
        nextButton.setBackground(btnDrawable);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        if (getActivity() != null) {
            // Back returns to the previous fragment on the back stack instead of closing the
            // activity.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
    }

}
