package com.galsaza.view.iotaccountcontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * The app's launcher: hosts the account screens and holds what the user typed on one screen for
 * the next. It opens on the screen named by the start Intent's EXTRA_SCREEN, "SIGN IN" when none.
 */
public class AccountLoginActivity extends FragmentActivity {

    public static final String EXTRA_SCREEN = "screen";

    private String username;
    private String password;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String tag = getIntent().getStringExtra(EXTRA_SCREEN);
            showFragmentByTag(tag == null ? "SIGN IN" : tag, false);
        }
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Server answers may arrive after the state is saved; the switch must still happen.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Opens "SIGN UP", "VERIFICATION" or "FORGET PASSWORD"; any other tag opens "SIGN IN".
     */
    public void showFragmentByTag(String tag, boolean addToBackStack) {
        Fragment fragment;
        if ("SIGN UP".equals(tag)) {
            fragment = new FragIOTSignUp();
        } else if ("VERIFICATION".equals(tag)) {
            fragment = new FragIOTVerification();
        } else if ("FORGET PASSWORD".equals(tag)) {
            fragment = new FragIOTForgetPassword();
        } else {
            fragment = new FragIOTSignIn();
        }
        showFragment(fragment, addToBackStack);
    }

    /**
     * The account is signed in: the activity ends with RESULT_OK for the app's main page.
     */
    public void onLoginSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
