/*
 * Signs a user in with a username and password, and offers a path to a password reset. Tapping
 * sign in copies both fields. Only when both are non-empty does it show the loading dialog and
 * call IOTAccountManager.login. On code "0", loginCallback saves the username and tokens in
 * IOTLocalPreference and posts a call to the activity's onLoginSuccess. The forgot-password link
 * either requests a verification code for the typed username, after which codeCallback opens
 * FragIOTVerification, or, when the field is empty, switches to the fragment tagged "FORGET
 * PASSWORD".
 */
package com.galsaza.view.iotaccountcontrol;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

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

public class FragIOTSignIn extends FragIOTAccountLoginBase {

    private Resources resources;
    private View rootView = null;

    private EditText usernameInput;
    private EditText passwordInput;
    private Button signInButton;
    private ToggleButton hidePwdToggle;
    private TextView forgotPasswordView;
    private TextView warningView;
    /**
     * Overwritten by both the sign-in click and the forgot-password click. loginCallback saves
     * whatever value this field holds when the response arrives.
     */
    private String username;
    private String password;

    /**
     * Bound to the thread that constructs the fragment; success paths post navigation through it.
     */
    private Handler handler = new Handler();
    private com.google.gson.Gson gson =  new com.google.gson.Gson();

    private MessageDialog loadingDialog;
    private final String logTag = " FragIOTSignIn ";

    public FragIOTSignIn() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        // Inflated and wired only once; later calls return the cached rootView, so the listeners
        // are not bound twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_sign_in, null);
            initViews();
            bindListeners();
            applyStyle();
            initTitleBar(rootView);
        }
        return rootView;
    }

    /* ---------------------------------------------------------------------------------
     * Init
     * ---------------------------------------------------------------------------------
     */
    public void initViews() {
        setRightButtonVisible(rootView, false);
        usernameInput = (EditText) rootView.findViewById(R.id.edit_name);
        passwordInput = (EditText) rootView.findViewById(R.id.edit_pwd);
        signInButton = (Button) rootView.findViewById(R.id.btn_sign_in);
        forgotPasswordView = (TextView) rootView.findViewById(R.id.txt_forgot_password);
        warningView = (TextView) rootView.findViewById(R.id.txt_warning);
        loadingDialog = new MessageDialog(getActivity(), R.style.CustomDialog);

        hidePwdToggle = (ToggleButton) rootView.findViewById(R.id.hide_pwd);
    }

    /* ---------------------------------------------------------------------------------
     * Bind Listeners (Click Listener, etc.)
     * ---------------------------------------------------------------------------------
     */
    public void bindListeners() {
        hidePwdToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                hideKeyboard();
                // An unchecked toggle shows the password: b false picks the visible-password
                // variation and b true the masked one.
                if (!b) {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Focus returns to the password field with the cursor after the last character,
                // for example at 8 for an eight-character password.
                passwordInput.requestFocus();
                passwordInput.setSelection(passwordInput.getText().toString().length());
            }
        });
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field keeps its previous value if getText returns null; the emptiness check
                // happens in login().
                Editable editable = usernameInput.getText();
                if (editable != null) {
                    username = editable.toString();
                }
                editable = passwordInput.getText();
                if (editable != null) {
                    password = editable.toString();
                }
                login(username, password);
            }
        });
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable editable = usernameInput.getText();
                if (editable != null) {
                    username = editable.toString();
                    // A typed username goes straight to a code request and is also stored on the
                    // activity. An empty field opens the separate forgot-password screen instead,
                    // with no request and no dialog.
                    if (!StringUtils.isEmpty(username)) {
                        loadingDialog.show();
                        ((AccountLoginActivity)getActivity()).setUsername(username);
                        sendVerificationCode(username);
                    } else {
                        ((AccountLoginActivity)getActivity()).showFragmentByTag("FORGET PASSWORD", true);
                    }
                }
            }
        });
    }

    /**
     * If either value is empty, nothing happens at all: no dialog, no request and no warning.
     */
    private void login(String username, String password) {
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
            loadingDialog.show();
            IOTAccountManager.getInstance().login(username, password, loginCallback);
        }
    }

    private void sendVerificationCode(String username) {
        IOTAccountManager.getInstance().sendVerificationCode(username, codeCallback);
    }

    /**
     * Handles the result of the verification-code request. The dialog closes on every outcome. A
     * non-zero code is only logged, so the user stays on this screen with no message.
     */
    private com.galsaza.utils.okhttp.callback.ResultCallback codeCallback = new com.galsaza.utils.okhttp.callback.ResultCallback() {
        @Override
        public void onSuccess(Object result) {
            loadingDialog.dismiss();
            if (result != null) {
                HttpResponse httpData = (HttpResponse) result;
                NormalCallBack response = gson.fromJson(httpData.body,
                        NormalCallBack.class);
                if (response != null && !StringUtils.isEmpty(response.getCode())) {
                    if (response.getCode().equals("0")) {
                        // The new verification fragment is built and shown inside the posted step,
                        // after the dialog has already been closed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppLogger.LOGGER.info("IOT_SERVICE", logTag + "getting code successfully");
                                FragIOTVerification fragIOTVerification = new FragIOTVerification();
                                fragIOTVerification.setResetPassword(true);
                                ((AccountLoginActivity)getActivity()).showFragment(fragIOTVerification, true);
                            }
                        });
                    } else {
                        AppLogger.LOGGER.error("IOT_SERVICE", logTag + "getting code failed: code=" + response.getCode() + "," + response.getMessage());
                    }
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            AppLogger.LOGGER.error("IOT_SERVICE", logTag + "Getting result of sign-up is failed:" + e);
            loadingDialog.dismiss();
        }
    };

    private com.galsaza.utils.okhttp.callback.ResultCallback loginCallback = new com.galsaza.utils.okhttp.callback.ResultCallback() {
        @Override
        public void onSuccess(Object result) {
            loadingDialog.dismiss();
            if (result != null) {
                HttpResponse httpData = (HttpResponse) result;
                LoginCallBack response = gson.fromJson(httpData.body,
                        LoginCallBack.class);
                // A null result, a body that parses to null or an empty code leaves the screen as
                // it is, apart from the closed dialog.
                if (response != null && !StringUtils.isEmpty(response.getCode())) {
                    if (response.getCode().equals("0")) {
                        // The username and both tokens are saved before openMainPage is posted,
                        // using whichever username the field held when this response arrived.
                        IOTLocalPreference.saveUsername(username);
                        IOTLocalPreference.saveAccessToken(response.getResult().getAccessToken());
                        IOTLocalPreference.saveRefreshToken(response.getResult().getRefreshToken());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppLogger.LOGGER.info("IOT_SERVICE", logTag + "login successfully");
                                openMainPage();
                            }
                        });
                    } else {
                        AppLogger.LOGGER.error("IOT_SERVICE", logTag + "login failed: code=" + response.getCode() + "," + response.getMessage());
                        // Other codes show the server's message in the warning text under the form
                        // rather than in a dialog.
                        warningView.setText(response.getMessage());
                    }
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            AppLogger.LOGGER.error("IOT_SERVICE", logTag + "Getting result of sign-up is failed:" + e);
            // A network failure only closes the dialog; the user is shown no message.
            loadingDialog.dismiss();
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
        signInButton.setTextColor(ThemeColors.buttonTextColor);
        Drawable btnDrawable = LocalizedStrings.tintDrawable(LocalizedStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background)),
                LocalizedStrings.colorStateList(ThemeColors.buttonNormalColor, ThemeColors.buttonPressedColor));
        signInButton.setBackground(btnDrawable);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        if (getActivity() != null) {
            // Back closes the whole activity rather than popping a fragment.
            getActivity().finish();
        }
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
    }

    private void openMainPage() {
        ((AccountLoginActivity)getActivity()).onLoginSuccess();
    }

    protected void hideKeyboard() {
        // Hides the soft keyboard using the password field's window token. HIDE_NOT_ALWAYS leaves
        // the keyboard open if it was forced open.
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = im.isActive();
        if (isOpen & (im != null)) {
            // 隐藏输入法
            im.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
