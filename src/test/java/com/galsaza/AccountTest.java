/*
 * Drives the account screens of AccountLoginActivity under Robolectric, typing and clicking
 * through the Ui helpers and checking the requests that reach a MockWebServer set up by Ui.server
 * for the iot_server_url resource. Each test queues the server's answers before the click that
 * sends a request, then reads the requests back in order through request(). A successful sign-in
 * is checked by signedIn, from the activity's result and the tokens saved in IOTLocalPreference's
 * preferences.
 */
package com.galsaza;

import static com.galsaza.Ui.answer;
import static com.galsaza.Ui.click;
import static com.galsaza.Ui.dialogText;
import static com.galsaza.Ui.screen;
import static com.galsaza.Ui.text;
import static com.galsaza.Ui.type;
import static com.galsaza.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.galsaza.AugustAlink.R;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.app.WAApplication;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.iotaccountcontrol.FragIOTForgetPassword;
import com.galsaza.view.iotaccountcontrol.FragIOTResetPassword;
import com.galsaza.view.iotaccountcontrol.FragIOTSignIn;
import com.galsaza.view.iotaccountcontrol.FragIOTSignUp;
import com.galsaza.view.iotaccountcontrol.FragIOTVerification;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Bare success answer with code "0".
     */
    private static final String OK = "{\"code\":\"0\",\"message\":\"ok\"}";
    /**
     * Success answer carrying the tokens A1 and R1 that signedIn expects to find saved.
     */
    private static final String LOGGED_IN = "{\"code\":\"0\",\"message\":\"ok\",\"result\":{\"accessToken\":\"A1\",\"refreshToken\":\"R1\"}}";

    private MockWebServer server;
    /**
     * How many requests request() has taken so far; it waits until the server has counted one
     * more, so takeRequest finds the request already recorded.
     */
    private int taken;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh server, which stopServer shuts down.
        server = Ui.server(R.string.iot_server_url);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * A null screen leaves out EXTRA_SCREEN, which opens the sign-in screen, as the first test
     * checks; setup() takes the activity through create, start and resume so that its views exist.
     */
    private static AccountLoginActivity open(String screen) {
        Intent intent = new Intent(WAApplication.instance, AccountLoginActivity.class);
        if (screen != null) {
            intent.putExtra(AccountLoginActivity.EXTRA_SCREEN, screen);
        }
        return Robolectric.buildActivity(AccountLoginActivity.class, intent).setup().get();
    }

    /** The next request: its path and form body. The main thread runs on while it is awaited. */
    private String request() throws InterruptedException {
        waitFor(() -> server.getRequestCount() > taken);
        taken++;
        RecordedRequest request = server.takeRequest();
        // The form body is joined after a "?" so it reads like a query, for example
        // "/user/login?username=...&password=..."; values stay form-encoded, so an "@" appears as
        // "%40".
        return request.getPath() + "?" + request.getBody().readUtf8();
    }

    private static String saved(String key) {
        SharedPreferences preferences = WAApplication.instance.getSharedPreferences(IOTLocalPreference.PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    private static void signedIn(Activity activity, String username) throws InterruptedException {
        // Finishing marks the end of a sign-in; the result code and the three saved values are
        // checked only after it.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(username, saved("username"));
        assertEquals("A1", saved("access_token"));
        assertEquals("R1", saved("refresh_token"));
    }

    @Test
    public void signInSendsNameAndPasswordAndStoresTokens() throws Exception {
        AccountLoginActivity activity = open(null);
        assertTrue(screen(activity) instanceof FragIOTSignIn);
        server.enqueue(answer(LOGGED_IN));
        type(activity, R.id.edit_name, "bob");
        type(activity, R.id.edit_pwd, "secret");
        click(activity, R.id.btn_sign_in);
        assertEquals("/user/login?username=bob&password=secret", request());
        signedIn(activity, "bob");
    }

    @Test
    public void signInWithAnEmptyFieldSendsNothingAndAnErrorShowsTheMessage() throws Exception {
        AccountLoginActivity activity = open("SIGN IN");
        // The first click has no password and the second no name; neither may reach the server, as
        // the count of 0 shows.
        type(activity, R.id.edit_name, "bob");
        click(activity, R.id.btn_sign_in);
        type(activity, R.id.edit_name, "");
        type(activity, R.id.edit_pwd, "secret");
        click(activity, R.id.btn_sign_in);
        assertEquals(0, server.getRequestCount());

        // The message of a non-zero code goes to the warning text, and the activity stays open.
        server.enqueue(answer("{\"code\":\"1003\",\"message\":\"The password is wrong.\"}"));
        type(activity, R.id.edit_name, "bob");
        click(activity, R.id.btn_sign_in);
        waitFor(() -> text(activity, R.id.txt_warning).equals("The password is wrong."));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hidePasswordMasksWhenCheckedAndKeepsTheCursorAtTheEnd() {
        int[][] screens = {{R.id.edit_pwd}, {R.id.edit_password}};
        String[] tags = {"SIGN IN", "SIGN UP"};
        // screens[i][0] is the password field of the screen opened with tags[i]; the toggle id is
        // the same on both screens.
        for (int i = 0; i < tags.length; i++) {
            AccountLoginActivity activity = open(tags[i]);
            EditText password = (EditText) activity.findViewById(screens[i][0]);
            ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.hide_pwd);
            password.setText("secret12");
            // Unchecked shows the text. 8 is the length of the typed text, so the cursor is kept
            // at its end when the input type changes.
            toggle.setChecked(false);
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
            assertEquals(8, password.getSelectionStart());
            toggle.setChecked(true);
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
            assertEquals(8, password.getSelectionEnd());
        }
    }

    @Test
    public void forgotPasswordRequestsACodeForTheTypedOrTheAskedName() throws Exception {
        AccountLoginActivity activity = open(null);
        // With a name already typed, the forgot-password link requests the code at once, without
        // going through FragIOTForgetPassword.
        server.enqueue(answer(OK));
        type(activity, R.id.edit_name, "bob");
        click(activity, R.id.txt_forgot_password);
        assertEquals("/user/code?username=bob", request());
        waitFor(() -> screen(activity) instanceof FragIOTVerification);
        // reset mode: the code goes on to the reset screen without a request
        type(activity, R.id.edit_code, "123456");
        click(activity, R.id.btn_next);
        waitFor(() -> screen(activity) instanceof FragIOTResetPassword);
        // Still one request: a code typed in reset mode is not sent to the server.
        assertEquals(1, server.getRequestCount());

        AccountLoginActivity other = open(null);
        // With no name typed, the link opens FragIOTForgetPassword, where the name is entered.
        click(other, R.id.txt_forgot_password);
        waitFor(() -> screen(other) instanceof FragIOTForgetPassword);
        server.enqueue(answer(OK));
        type(other, R.id.edit_name, "carol");
        click(other, R.id.btn_next);
        assertEquals("/user/code?username=carol", request());
        waitFor(() -> screen(other) instanceof FragIOTVerification);
        // FragIOTForgetPassword stored the typed name in the activity before requesting the code.
        assertEquals("carol", other.getUsername());
    }

    @Test
    public void signUpHandsTheFieldsOnAndOpensVerification() throws Exception {
        AccountLoginActivity activity = open("SIGN UP");
        assertTrue(screen(activity) instanceof FragIOTSignUp);
        type(activity, R.id.edit_email, "bob@example.org");
        type(activity, R.id.edit_username, "bob");
        // Without a password nothing is sent.
        click(activity, R.id.btn_sign_up);
        assertEquals(0, server.getRequestCount());

        // The message for error 1001 is shown in the warning text, and the screen stays.
        server.enqueue(answer("{\"code\":\"1001\",\"message\":\"The username bob is taken.\"}"));
        type(activity, R.id.edit_password, "secret");
        click(activity, R.id.btn_sign_up);
        assertEquals("/user/signup?username=bob&password=secret&email=bob%40example.org", request());
        waitFor(() -> text(activity, R.id.txt_warning).equals("The username bob is taken."));

        // a reply with no code closes the loading dialog
        server.enqueue(answer("{}"));
        // The fields still hold their values, so the same sign-up request is sent again.
        click(activity, R.id.btn_sign_up);
        request();
        // dialogText() returns null when no dialog is showing.
        waitFor(() -> dialogText() == null);

        server.enqueue(answer(OK));
        click(activity, R.id.btn_sign_up);
        waitFor(() -> screen(activity) instanceof FragIOTVerification);
        // After success the activity keeps the three fields for the verification step.
        assertEquals("bob", activity.getUsername());
        assertEquals("secret", activity.getPassword());
        assertEquals("bob@example.org", activity.getEmail());
    }

    @Test
    public void verificationChecksTheCodeThenSignsIn() throws Exception {
        AccountLoginActivity activity = open("SIGN UP");
        server.enqueue(answer(OK));
        type(activity, R.id.edit_email, "bob@example.org");
        type(activity, R.id.edit_username, "bob");
        type(activity, R.id.edit_password, "secret");
        click(activity, R.id.btn_sign_up);
        request();
        waitFor(() -> screen(activity) instanceof FragIOTVerification);

        // An empty code sends nothing; the count stays at the one sign-up request.
        click(activity, R.id.btn_next);
        assertEquals(1, server.getRequestCount());

        server.enqueue(answer(OK));
        // In sign-up mode, resend repeats the sign-up request with the stored fields.
        click(activity, R.id.txt_resend);
        assertEquals("/user/signup?username=bob&password=secret&email=bob%40example.org", request());

        server.enqueue(answer("{\"code\":\"1004\",\"message\":\"The verification code is wrong.\"}"));
        type(activity, R.id.edit_code, "000000");
        click(activity, R.id.btn_next);
        assertEquals("/user/verify?username=bob&code=000000", request());
        // A wrong code is reported in a dialog rather than in the warning text.
        waitFor(() -> "The verification code is wrong.".equals(dialogText()));

        // Status 500 ends in a dialog reading "Failed".
        server.enqueue(answer("").setResponseCode(500));
        click(activity, R.id.btn_next);
        request();
        waitFor(() -> "Failed".equals(dialogText()));

        // An empty body with status 200 shows no message and leaves no dialog open.
        server.enqueue(answer(""));
        click(activity, R.id.btn_next);
        request();
        waitFor(() -> dialogText() == null);

        // Both answers are queued first because a correct code sends the verify request and, right
        // after it, a login with the stored password.
        server.enqueue(answer(OK));
        server.enqueue(answer(LOGGED_IN));
        type(activity, R.id.edit_code, "123456");
        click(activity, R.id.btn_next);
        assertEquals("/user/verify?username=bob&code=123456", request());
        assertEquals("/user/login?username=bob&password=secret", request());
        signedIn(activity, "bob");
    }

    @Test
    public void resetSendsTheNewPasswordWithTheCodeThenSignsIn() throws Exception {
        AccountLoginActivity activity = open(null);
        server.enqueue(answer(OK));
        type(activity, R.id.edit_name, "bob");
        click(activity, R.id.txt_forgot_password);
        request();
        waitFor(() -> screen(activity) instanceof FragIOTVerification);

        server.enqueue(answer(OK));
        // In reset mode, resend asks for a code again.
        click(activity, R.id.txt_resend);
        assertEquals("/user/code?username=bob", request());

        type(activity, R.id.edit_code, "123456");
        click(activity, R.id.btn_next);
        waitFor(() -> screen(activity) instanceof FragIOTResetPassword);
        // The reset screen names the account from the name stored in the activity.
        assertEquals("Type a new password for bob", text(activity, R.id.txt_hint));

        server.enqueue(answer("{\"code\":\"1004\",\"message\":\"The verification code is wrong.\"}"));
        type(activity, R.id.edit_pwd, "newpass");
        click(activity, R.id.btn_next);
        // The code typed on the verification screen is sent together with the new password.
        assertEquals("/user/reset?username=bob&password=newpass&code=123456", request());
        waitFor(() -> "The verification code is wrong.".equals(dialogText()));

        server.enqueue(answer(OK));
        server.enqueue(answer(LOGGED_IN));
        // The same password and code are sent again; the first request is the reset, the second a
        // login with the new password.
        click(activity, R.id.btn_next);
        request();
        assertEquals("/user/login?username=bob&password=newpass", request());
        signedIn(activity, "bob");
    }

    @Test
    public void backFinishesSignInAndSignUpAndGoesBackFromVerificationAndReset() throws Exception {
        // On the first screens, back finishes the activity.
        for (String tag : new String[]{"SIGN IN", "SIGN UP"}) {
            AccountLoginActivity activity = open(tag);
            click(activity, R.id.vback);
            assertTrue(activity.isFinishing());
        }
        AccountLoginActivity activity = open(null);
        server.enqueue(answer(OK));
        type(activity, R.id.edit_name, "bob");
        click(activity, R.id.txt_forgot_password);
        waitFor(() -> screen(activity) instanceof FragIOTVerification);
        type(activity, R.id.edit_code, "123456");
        click(activity, R.id.btn_next);
        waitFor(() -> screen(activity) instanceof FragIOTResetPassword);
        // From the reset screen, back steps to verification and then to sign-in, one screen per
        // click, without finishing the activity.
        click(activity, R.id.vback);
        waitFor(() -> screen(activity) instanceof FragIOTVerification);
        click(activity, R.id.vback);
        waitFor(() -> screen(activity) instanceof FragIOTSignIn);
        assertFalse(activity.isFinishing());
    }
}
