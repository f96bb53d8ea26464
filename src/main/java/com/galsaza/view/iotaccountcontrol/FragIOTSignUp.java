/*
 * Collects an email, username and password to create an account. Tapping sign up reads all three
 * fields and stops if any of them is empty; otherwise it shows the loading dialog and calls
 * IOTAccountManager.signUp. On code "0", signUpCallback posts a step that copies the non-empty
 * values onto the hosting AccountLoginActivity and then switches to the fragment tagged
 * "VERIFICATION". Other codes put the server's message in warningView. The hide toggle switches
 * the password field between masked and visible input.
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
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.okhttp.HttpResponse;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.iotaccountcontrol.model.callback.NormalCallBack;
import config.ThemeColors;

public class FragIOTSignUp extends FragIOTAccountLoginBase {

    private Resources resources;
    private View rootView = null;

    private EditText emailInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private Button signUpButton;
    private ToggleButton hidePwdToggle;
    private TextView warningView;
    /**
     * These values are kept after the request so the success step can pass them to the activity
     * before the verification screen opens.
     */
    private String username;
    private String email;
    private String password;

    /**
     * Bound to the thread that constructs the fragment; the success path posts its navigation
     * through it.
     */
    private Handler handler = new Handler();
    private com.google.gson.Gson gson =  new com.google.gson.Gson();

    private MessageDialog loadingDialog;
    private final String logTag = " FragIOTSignUp ";

    public FragIOTSignUp() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        // Inflated and wired only once; later calls return the cached rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_account_sign_up, null);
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
        // This screen sets its own title through the base class, unlike the sign-in screen.
        setTitleText(rootView, LocalizedStrings.localize("SIGN UP"));
        setRightButtonVisible(rootView, false);
        emailInput = (EditText) rootView.findViewById(R.id.edit_email);
        usernameInput = (EditText) rootView.findViewById(R.id.edit_username);
        passwordInput = (EditText) rootView.findViewById(R.id.edit_password);
        hidePwdToggle = (ToggleButton) rootView.findViewById(R.id.hide_pwd);
        signUpButton = (Button) rootView.findViewById(R.id.btn_sign_up);
        warningView = (TextView) rootView.findViewById(R.id.txt_warning);
        loadingDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
    }

    /* ---------------------------------------------------------------------------------
     * Bind Listeners (Click Listener, etc.)
     * ---------------------------------------------------------------------------------
     */
    public void bindListeners() {
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If getText returns null, the field keeps its value from an earlier tap, and that
                // older value is what the emptiness check then tests.
                Editable editable = emailInput.getText();
                if (editable != null) {
                    email = editable.toString();
                }
                editable = usernameInput.getText();
                if (editable != null) {
                    username = editable.toString();
                }
                editable = passwordInput.getText();
                if (editable != null) {
                    password = editable.toString();
                }
                // Any empty field ends the click with no dialog and no message.
                if (StringUtils.isEmpty(email) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                    return;
                }
                loadingDialog.show();
                signUp(username, email, password);
            }
        });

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
                // for example at 6 for "abc123".
                passwordInput.requestFocus();
                passwordInput.setSelection(passwordInput.getText().toString().length());
            }
        });
    }

    private void signUp(String username, String email, String password) {
        // The manager's call takes the password before the email, while this method takes the
        // email before the password.
        IOTAccountManager.getInstance().signUp(username, password, email, signUpCallback);
    }

    /**
     * Handles the sign-up response. The dialog closes on any response, and code "0" moves on to
     * verification.
     */
    private com.galsaza.utils.okhttp.callback.ResultCallback signUpCallback = new com.galsaza.utils.okhttp.callback.ResultCallback() {
        @Override
        public void onSuccess(Object result) {
            loadingDialog.dismiss();
            if (result != null) {
                HttpResponse httpData = (HttpResponse) result;
                NormalCallBack response = gson.fromJson(httpData.body,
                        NormalCallBack.class);
                // A null result, a body that parses to null or an empty code only closes the
                // dialog.
                if (response != null && !StringUtils.isEmpty(response.getCode())) {
                    if (response.getCode().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Each value is copied only if it is non-empty, so an empty value
                                // leaves whatever the activity already held.
                                if (!StringUtils.isEmpty(username)) {
                                    ((AccountLoginActivity)getActivity()).setUsername(username);
                                }
                                if (!StringUtils.isEmpty(password)) {
                                    ((AccountLoginActivity)getActivity()).setPassword(password);
                                }
                                if (!StringUtils.isEmpty(email)) {
                                    ((AccountLoginActivity)getActivity()).setEmail(email);
                                }
                                AppLogger.LOGGER.info("IOT_SERVICE", logTag + "Getting result is successed, code == 0.");
                                ((AccountLoginActivity)getActivity()).showFragmentByTag("VERIFICATION", true);
                            }
                        });
                    } else {
                        AppLogger.LOGGER.error("IOT_SERVICE", logTag + "Getting result is successed, but code is not 0. failed:" + response.getMessage());
                        // Other codes show the server's message in the warning text under the
                        // form.
                        warningView.setText(response.getMessage());
                    }
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            AppLogger.LOGGER.error("IOT_SERVICE", logTag + "Getting result of sign-up is failed:" + e);
            // A network failure closes the dialog without showing the user any message.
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
        signUpButton.setTextColor(ThemeColors.buttonTextColor);
        Drawable btnDrawable = LocalizedStrings.tintDrawable(LocalizedStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background)),
                LocalizedStrings.colorStateList(ThemeColors.buttonNormalColor, ThemeColors.buttonPressedColor));
        signUpButton.setBackground(btnDrawable);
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
