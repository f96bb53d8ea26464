/*
 * A verification-code screen in the account login flow, with two modes chosen by resetPassword. In
 * reset mode, Next hands the typed code to FragIOTResetPassword and Resend asks the server for a
 * new code. Otherwise, Next sends the code to IOTAccountManager.verifyCode. A server code of "0"
 * then triggers a login with the activity's username and password, saves the username and tokens,
 * and calls the activity's onLoginSuccess. Every request reads its credentials from the hosting
 * AccountLoginActivity. Every response arrives in one of four ResultCallback fields, which share
 * the loading and error dialogs and post follow-up work to one Handler.
 */
package com.galsaza.view.iotaccountcontrol;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galsaza.AugustAlink.R;
import com.galsaza.action.iotaccountcontrol.IOTAccountManager;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.okhttp.callback.ResultCallback;
import com.galsaza.utils.okhttp.HttpResponse;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.iotaccountcontrol.model.callback.LoginCallBack;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import com.skin.LocalizedStrings;
import config.ThemeColors;

public class FragIOTVerification extends FragIOTAccountLoginBase {

    private final String logTag = " FragIOTVerification ";

    private View rootView = null;
    private Resources resources;

    /**
     * Set by the caller through setResetPassword before the fragment is shown, and false by
     * default. It picks both what Next does and what Resend requests.
     */
    private boolean resetPassword;
    private EditText codeInput;
    private Button nextButton;
    private TextView hintView;
    private TextView resendText;

    private Gson gson = new Gson();

    /**
     * Created with the fragment, so it is bound to the looper of the constructing thread. The
     * callbacks post login() and finishLogin() to it so that those steps run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Holds the last non-empty input taken on a Next press. verifyCode() reads this field rather
     * than the EditText, so Next must set it before the request is made.
     */
    private String code;

    private MessageDialog loadingDialog;
    private MessageDialog errorDialog;

    public void setResetPassword(boolean resetPassword) {
        this.resetPassword = resetPassword;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        resources = WAApplication.instance.getResources();

        // The view is inflated only once and then reused when the fragment is shown again, so the
        // typed code, the listeners and the dialogs keep their state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_verification, null);
            initViews();
            initListeners();
            applyStyle();
            initTitleBar(rootView);
        }
        return rootView;
    }

    public void initViews() {
        setRightButtonVisible(rootView, false);
        codeInput = (EditText) rootView.findViewById(R.id.edit_code);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);

        hintView = (TextView) rootView.findViewById(R.id.txt_hint);
        resendText = (TextView) rootView.findViewById(R.id.txt_resend);

        loadingDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        errorDialog = new MessageDialog(getActivity(), R.style.CustomDialog_CanClose);
        errorDialog.setProgressVisible(false);
        errorDialog.setImageResource(R.drawable.deviceaddflow_login_004);
        // This default text is a starting value only, because every errorDialog.show() in this
        // class first sets a new message.
        errorDialog.setMessage(LocalizedStrings.get("Your verication code has expired. Please request a new code."), ThemeColors.dialogTextColor);
    }

    public void initListeners() {
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend follows the same mode split as Next. Reset mode requests a fresh code,
                // while sign-up mode repeats the whole sign-up request, which is how a new code is
                // obtained on that path.
                if (resetPassword) {
                    requestVerificationCode();
                } else {
                    signUp();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable e = codeInput.getText();
                if (e != null) {
                    String c = e.toString();
                    // Null or empty input is ignored silently: no request is made and no dialog is
                    // shown.
                    if (!StringUtils.isEmpty(c)) {
                        code = c;
                        if (resetPassword) {
                            // In reset mode the code is not checked here; it is passed unchecked
                            // to the reset-password screen, which is shown through the activity.
                            FragIOTResetPassword frag = new FragIOTResetPassword();
                            frag.setVerificationCode(code);
                            ((AccountLoginActivity) getActivity()).showFragment(frag, true);
                        } else {
                            // The loading dialog stays up until verifyCallback dismisses it on a
                            // failure or on any response.
                            loadingDialog.show();
                            verifyCode();
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles the verify response. The loading dialog is dismissed first on every path. A null
     * response or a body with no code then ends the flow without any further message.
     */
    private ResultCallback verifyCallback = new ResultCallback() {
        @Override public void onSuccess(Object data) {
            loadingDialog.dismiss();
            if (data == null) return;
            HttpResponse response = (HttpResponse) data;
            NormalCallBack callBack = gson.fromJson(response.body , NormalCallBack.class);
            if(callBack == null || StringUtils.isEmpty(callBack.getCode())) return;

            // "0" means the code was accepted, and only then does the login request start. Any
            // other code shows the server's message in the error dialog.
            if(callBack.getCode().equals("0")){
                handler.post(new Runnable() {
                    @Override public void run() {
                        AppLogger.LOGGER.info("IOT_SERVICE", " FragIOTVerification verification successfully, code == 0.");
                        login();
                    }
                });
            }else{
                AppLogger.LOGGER.error("IOT_SERVICE", " FragIOTVerification verification failed: code=" + callBack.getCode() + "," + callBack.getMessage());
                errorDialog.setMessage(callBack.getMessage(), ThemeColors.dialogTextColor);
                errorDialog.show();
            }
        }

        @Override
        public void onFailure(Exception e) {
            AppLogger.LOGGER.error("IOT_SERVICE", " FragIOTVerification Getting result of sign-up verification is failed:" + e);
            loadingDialog.dismiss();
            errorDialog.setMessage(LocalizedStrings.get("Failed"), ThemeColors.dialogTextColor);
            errorDialog.show();
        }
    };

    /**
     * The loading dialog was already dismissed by verifyCallback before login() runs, so onSuccess
     * does not touch it. On success the session data is stored and the activity is told to finish.
     */
    private ResultCallback loginCallback = new ResultCallback() {
        @Override public void onSuccess(Object data) {
            if (data == null) return;
            HttpResponse response = (HttpResponse) data;
            LoginCallBack callBack = gson.fromJson(response.body , LoginCallBack.class);
            if(callBack == null || StringUtils.isEmpty(callBack.getCode())) return;

            if(callBack.getCode().equals("0")){
                AppLogger.LOGGER.info("IOT_SERVICE", " FragIOTVerification login successfully.");
                // The username and both tokens are stored before finishLogin is posted, so
                // onLoginSuccess already sees them.
                IOTLocalPreference.saveUsername(((AccountLoginActivity) getActivity()).getUsername());
                // When the code is "0", getResult() is assumed to be present and to carry both
                // tokens.
                IOTLocalPreference.saveAccessToken(callBack.getResult().getAccessToken());
                IOTLocalPreference.saveRefreshToken(callBack.getResult().getRefreshToken());

                handler.post(new Runnable() {
                    @Override public void run() {
                        finishLogin();
                    }
                });
            }else{
                AppLogger.LOGGER.error("IOT_SERVICE", " FragIOTVerification login failed: code=" + callBack.getCode() + "," + callBack.getMessage());
                errorDialog.setMessage(callBack.getMessage(), ThemeColors.dialogTextColor);
                errorDialog.show();
            }
        }

        @Override
        public void onFailure(Exception e) {
            AppLogger.LOGGER.error("IOT_SERVICE", " FragIOTVerification Getting result of login is failed:" + e);
            loadingDialog.dismiss();
            errorDialog.setMessage(LocalizedStrings.get("Failed"), ThemeColors.dialogTextColor);
            errorDialog.show();
        }
    };

    /**
     * Handles the repeated sign-up sent by Resend. A "0" reply is only logged, and the user stays
     * on this screen to enter the newly sent code.
     */
    private ResultCallback signUpCallback = new ResultCallback() {
        @Override public void onSuccess(Object data) {
            loadingDialog.dismiss();
            if (data == null) return;
            HttpResponse response = (HttpResponse) data;
            NormalCallBack callBack = gson.fromJson(response.body , NormalCallBack.class);
            if(callBack == null || StringUtils.isEmpty(callBack.getCode())) return;

            if(callBack.getCode().equals("0")){
                handler.post(new Runnable() {
                    @Override public void run() {
                        AppLogger.LOGGER.info("IOT_SERVICE", " FragIOTVerification Getting result is successed, code == 0.");
                    }
                });
            }else {
                AppLogger.LOGGER.error("IOT_SERVICE", " FragIOTVerification Getting result is successed, but code is not 0. failed:" + callBack.getMessage());
                errorDialog.setMessage(callBack.getMessage(), ThemeColors.dialogTextColor);
                errorDialog.show();
            }
        }

        @Override
        public void onFailure(Exception e) {
            AppLogger.LOGGER.error("IOT_SERVICE", " FragIOTVerification Getting result of sign-up is failed:" + e);
            loadingDialog.dismiss();
            errorDialog.setMessage(LocalizedStrings.get("Failed"), ThemeColors.dialogTextColor);
            errorDialog.show();
        }
    };

    /**
     * Handles the reset-mode resend. Unlike the other callbacks, a non-zero server code is only
     * logged and shows no dialog; only a transport failure reaches the error dialog.
     */
    private ResultCallback sendCodeCallback = new ResultCallback() {
        @Override public void onSuccess(Object data) {
            loadingDialog.dismiss();
            if (data == null) return;
            HttpResponse response = (HttpResponse) data;
            NormalCallBack callBack = gson.fromJson(response.body , NormalCallBack.class);
            if(callBack == null || StringUtils.isEmpty(callBack.getCode())) return;

            if(callBack.getCode().equals("0")){
                handler.post(new Runnable() {
                    @Override public void run() {
                        AppLogger.LOGGER.info("IOT_SERVICE", " FragIOTVerification getting code successfully");
                    }
                });
            }else{
                AppLogger.LOGGER.error("IOT_SERVICE", " FragIOTVerification getting code failed: code=" + callBack.getCode() + "," + callBack.getMessage());
            }
        }

        @Override
        public void onFailure(Exception e) {
            AppLogger.LOGGER.error("IOT_SERVICE", " FragIOTVerification Getting result of sign-up is failed:" + e);
            loadingDialog.dismiss();
            errorDialog.setMessage(LocalizedStrings.get("Failed"), ThemeColors.dialogTextColor);
            errorDialog.show();
        }
    };

    private void verifyCode() {
        // Requires the fragment to be attached to an AccountLoginActivity, which supplies the
        // username. The code comes from the field that the Next click set.
        IOTAccountManager.getInstance().verifyCode(((AccountLoginActivity)getActivity()).getUsername(), code, verifyCallback);
    }

    private void login(){
        // Logs in with the same username and password that the activity holds from the earlier
        // sign-up step.
        IOTAccountManager.getInstance().login(((AccountLoginActivity)getActivity()).getUsername(),
                ((AccountLoginActivity)getActivity()).getPassword(), loginCallback);
    }

    private void requestVerificationCode(){
        IOTAccountManager.getInstance().sendVerificationCode(((AccountLoginActivity)getActivity()).getUsername(), sendCodeCallback);
    }

    private void signUp() {
        // The sign-up is repeated with the username, password and email held by the activity.
        IOTAccountManager.getInstance().signUp(((AccountLoginActivity)getActivity()).getUsername(),
                ((AccountLoginActivity)getActivity()).getPassword(), ((AccountLoginActivity)getActivity()).getEmail(), signUpCallback);
    }

    /**
     * Runs on the handler after the username and tokens have been saved, and hands control back to
     * the activity.
     */
    private void finishLogin() {
        ((AccountLoginActivity)getActivity()).onLoginSuccess();
    }

    public void applyStyle() {
        applyButtonStyle();
    }

    /**
     * Also applies the title-bar style to rootView, so it must run after inflation.
     */
    private void applyButtonStyle() {
        applyTitleBarStyle(rootView);
        nextButton.setTextColor(ThemeColors.buttonTextColor);
        // The button background is btn_background, wrapped and then tinted with the theme's
        // normal and pressed colours.
        Drawable btnDrawable = LocalizedStrings.tintDrawable(LocalizedStrings.wrapDrawable(WAApplication.instance.getResources()
                .getDrawable(R.drawable.btn_background)), LocalizedStrings.colorStateList(ThemeColors.buttonNormalColor, ThemeColors.buttonPressedColor));
        nextButton.setBackground(btnDrawable);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // Popping the support back stack returns to the fragment that showed this one.
        if(getActivity() != null){
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
    }
}
