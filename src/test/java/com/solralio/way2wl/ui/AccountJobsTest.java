/*
 * Drives the account screens under Robolectric against BackEnd: each test builds activities with
 * ActivityController, clicks their views, and polls with waitFor or settle until the answers land
 * on the main looper. Tests that need a user create one first through signedUp, and sometimes log
 * out afterwards, so each screen starts from a known session. Started screens are not launched by
 * themselves: waitForStarted takes the intent from the shadow, the test builds the next activity
 * from it, and receiveResult later hands the result back.
 */
package com.solralio.way2wl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solralio.way2wl.AppTest;
import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.account.LoginActivity;
import com.solralio.way2wl.ui.account.SignupActivity;
import com.solralio.way2wl.ui.account.SignupConfirmationFragment;
import com.solralio.way2wl.ui.framework.BaseActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.BackEnd;

/**
 * Jobs 1 to 6 of jobs.md: start, log in, forgot password, sign up, confirm phone, terms of service.
 */
public class AccountJobsTest extends AppTest {
    /**
     * Set by openLogin and signUp so a child screen's result can be returned to it later.
     */
    private WelcomeActivity welcome;
    /**
     * The intent the welcome screen started; receiveResult is given this same intent so it matches
     * the pending request.
     */
    private Intent opened;
    /**
     * Kept by openLogin so logIn can take the finished login screen through pause, stop and
     * destroy.
     */
    private ActivityController<LoginActivity> loginScreen;

    @Test
    public void start() throws Exception {
        // a Wi-Fi only tablet: no mobile network
        shadowOf((ConnectivityManager) WLApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        ActivityController<WelcomeActivity> first = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // With no session the start screen shows its buttons at once and no progress.
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.buttons).getVisibility());
        assertEquals(View.INVISIBLE, first.get().findViewById(R.id.progress).getVisibility());
        // turned: back still reaches the start screen, which keeps the app open
        first.recreate();
        // After recreate, back must leave the start screen open instead of finishing it.
        first.get().onBackPressed();
        assertFalse(first.get().isFinishing());
        first.pause().stop().destroy();

        // signedUp(false) leaves a logged-in account whose phone is unconfirmed, so the start
        // screen hides its buttons and shows the confirmation step.
        signedUp(false);
        ActivityController<WelcomeActivity> second = Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(View.INVISIBLE, second.get().findViewById(R.id.buttons).getVisibility());
        waitForFragment(second.get(), SignupConfirmationFragment.class);
        second.pause().stop().destroy();

        // Confirming with the latest code through the API lets the third start screen go straight
        // to MainActivity.
        WLApplication.way2Api().confirmPhoneNumber(PHONE, BackEnd.lastConfirmationCode(EMAIL), false);
        settle();
        WelcomeActivity third = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitForStarted(third, MainActivity.class);
        // By then the cab types have been loaded; the test expects five.
        assertEquals(5, WLApplication.getInstance().getCabTypes().size());
    }

    @Test
    public void logIn() throws Exception {
        // Logging out after signedUp(true) leaves a registered, confirmed user with no token.
        signedUp(true);
        WLApplication.logout();
        LoginActivity login = openLogin();
        View button = login.findViewById(R.id.btn_login);
        // Both empty fields get an error; once the email is typed, only the password error is
        // checked again.
        button.performClick();
        assertNotNull(error(login, R.id.et_email));
        assertNotNull(error(login, R.id.et_password));
        type(login, R.id.et_email, EMAIL);
        button.performClick();
        assertNotNull(error(login, R.id.et_password));

        // A wrong password goes to the server, which refuses it: the error dialog shows and no
        // token is stored.
        type(login, R.id.et_password, "wrong");
        button.performClick();
        waitForDialog(login, login.getString(R.string.err_dialog_login_error));
        assertNull(WLApplication.getInstance().getSession().getToken());

        type(login, R.id.et_password, PASSWORD);
        button.performClick();
        // waitForResult waits for the screen to finish, then checks its result code.
        waitForResult(login, Activity.RESULT_OK);
        assertNotNull(WLApplication.getInstance().getSession().getToken());
        // Android destroys the finished screen, its fragments (the progress dialog) first
        loginScreen.pause().stop().destroy();
        // Handing RESULT_OK back with the intent the welcome screen sent makes it open
        // MainActivity.
        shadowOf(welcome).receiveResult(opened, Activity.RESULT_OK, null);
        waitForStarted(welcome, MainActivity.class);
        assertEquals(EMAIL, WLApplication.getAccount().getEmail());
    }

    @Test
    public void forgotPassword() throws Exception {
        LoginActivity login = openLogin();
        // With the email field empty, the link starts nothing.
        login.findViewById(R.id.et_link).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        type(login, R.id.et_email, EMAIL);
        login.findViewById(R.id.et_link).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(login.getString(R.string.url_way2) + "/account/forgot-password?email=" + EMAIL, browser.getDataString());
    }

    @Test
    public void signUp() throws Exception {
        // The logged-out user already owns EMAIL, so registering it again later must end in the
        // user-exists dialog.
        signedUp(false);
        WLApplication.logout();
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btn_signup).performClick();
        opened = waitForStarted(welcome, SignupActivity.class);
        ActivityController<SignupActivity> screen = Robolectric.buildActivity(SignupActivity.class, opened).setup();
        SignupActivity signup = screen.get();
        View next = signup.findViewById(R.id.btn_next);
        type(signup, R.id.et_email, "bob@");
        type(signup, R.id.et_password, PASSWORD);
        type(signup, R.id.et_first_name, "Bob");
        type(signup, R.id.et_last_name, "Ray");
        // Next is disabled while the phone is empty and enabled once digits are in; the bad "bob@"
        // is only caught on the click.
        assertFalse(next.isEnabled());
        EditText phone = (EditText) signup.findViewById(R.id.et_phone);
        // One character at a time lets the field format each keystroke: the six digits 919555 show
        // as "(919) 555".
        for (char c : "919555".toCharArray()) {
            phone.append(String.valueOf(c));
        }
        assertEquals("(919) 555", phone.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        // "bob@" is not a valid email and six digits are too few for a phone, so both fields show
        // errors.
        assertNotNull(error(signup, R.id.et_email));
        assertNotNull(error(signup, R.id.et_phone));

        type(signup, R.id.et_email, EMAIL);
        // Four more digits give "(919) 555-0123", while the account later holds only the bare
        // digits of PHONE.
        phone.append("0123");
        assertEquals("(919) 555-0123", phone.getText().toString());
        next.performClick();
        waitForDialog(signup, signup.getString(R.string.err_dialog_signup_error_user_exist));

        // A new email registers, logs in and moves on to the confirmation fragment.
        type(signup, R.id.et_email, "bob@example.com");
        next.performClick();
        waitForFragment(signup, SignupConfirmationFragment.class);
        assertNotNull(WLApplication.getInstance().getSession().getToken());
        assertEquals(PHONE, WLApplication.getAccount().getPhone().getPhoneNumber());
        // The leading 0 makes the code wrong, so the error dialog shows.
        type(signup, R.id.et_code, "0" + BackEnd.lastConfirmationCode("bob@example.com"));
        signup.findViewById(R.id.btn_confirm).performClick();
        waitForDialog(signup, signup.getString(R.string.signup_confirmation_error_dialog_message_code));
        // turned with the dialog up
        screen.recreate();
        signup = screen.get();
        // After recreation the dialog is found again by its "dialog" tag, and OK returns to the
        // code field.
        clickDialogButton(signup, AlertDialog.BUTTON_POSITIVE);
        type(signup, R.id.et_code, BackEnd.lastConfirmationCode("bob@example.com"));
        signup.findViewById(R.id.btn_confirm).performClick();
        waitForResult(signup, Activity.RESULT_OK);
        shadowOf(welcome).receiveResult(opened, Activity.RESULT_OK, null);
        waitForStarted(welcome, MainActivity.class);
        assertEquals(5, WLApplication.getInstance().getCabTypes().size());

        // A fresh sign-up screen with something typed asks before leaving; confirming closes it
        // with RESULT_CANCELED.
        SignupActivity again = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(again, R.id.et_email, "x");
        again.onBackPressed();
        waitForDialog(again, again.getString(R.string.data_will_be_lost));
        clickDialogButton(again, AlertDialog.BUTTON_POSITIVE);
        waitForResult(again, Activity.RESULT_CANCELED);
    }

    @Test
    public void confirmPhone() throws Exception {
        // For the unconfirmed user the welcome screen itself shows the confirmation fragment.
        signedUp(false);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitForFragment(welcome, SignupConfirmationFragment.class);
        // another screen over it, and back
        welcome.getFragmentManager().beginTransaction().replace(R.id.welcome_fragment, new Fragment()).addToBackStack(null).commit();
        welcome.getFragmentManager().executePendingTransactions();
        welcome.getFragmentManager().popBackStackImmediate();
        type(welcome, R.id.et_code, "0" + BackEnd.lastConfirmationCode(EMAIL));
        welcome.findViewById(R.id.btn_confirm).performClick();
        waitForDialog(welcome, welcome.getString(R.string.signup_confirmation_error_dialog_message_code));

        welcome.findViewById(R.id.checkBox).performClick();
        welcome.findViewById(R.id.btn_resend).performClick();
        // Waits until no dialog is added, so the code read next is the one the resend produced.
        waitFor("the code sent", new Callable<Boolean>() {
            public Boolean call() {
                return dialog(welcome) == null;
            }
        });
        type(welcome, R.id.et_code, BackEnd.lastConfirmationCode(EMAIL));
        welcome.findViewById(R.id.btn_confirm).performClick();
        waitForStarted(welcome, MainActivity.class);
        settle();
        // Once everything has settled, no second activity was started, so MainActivity opened
        // once.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void termsOfService() throws Exception {
        signedUp(false);
        ActivityController<SignupActivity> first = Robolectric.buildActivity(SignupActivity.class).setup();
        final SignupActivity signup = first.get();
        // The link loads the terms into the WebView; waitFor polls until loadDataWithBaseURL has
        // been called.
        signup.findViewById(R.id.et_link).performClick();
        waitFor("the terms", new Callable<Boolean>() {
            public Boolean call() {
                return terms(signup) != null;
            }
        });
        assertTrue(terms(signup).contains("city-cab"));
        // The terms are also kept in the preferences under Terms_Of_Service.
        assertTrue(signup.getSharedPreferences("com.solralio.way2hail", 0).getString("Terms_Of_Service", "").contains("city-cab"));
        // Declining ends the screen with BaseActivity.RESULT_LOGOUT and clears the token.
        signup.findViewById(R.id.btn_decline).performClick();
        waitForResult(signup, BaseActivity.RESULT_LOGOUT);
        assertNull(WLApplication.getInstance().getSession().getToken());
        first.pause().stop().destroy();

        WLApplication.way2Api().login(EMAIL, PASSWORD);
        waitFor("the token", new Callable<Boolean>() {
            public Boolean call() {
                return WLApplication.getInstance().getSession().getToken() != null;
            }
        });
        reloadAccount();
        ActivityController<SignupActivity> screen = Robolectric.buildActivity(SignupActivity.class).setup();
        final SignupActivity second = screen.get();
        second.findViewById(R.id.et_link).performClick();
        // One idle of the main looper is enough this time; the terms are checked without polling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(terms(second).contains("city-cab"));
        // left and back to, then accepted once with the server out of reach
        screen.pause().stop().start().resume();
        // The first accept runs with the server stopped; the second, after restart, must still go
        // through and hide the button bar.
        BackEnd.stop();
        second.findViewById(R.id.btn_accept).performClick();
        settle();
        BackEnd.start();
        second.findViewById(R.id.btn_accept).performClick();
        waitFor("the buttons hidden", new Callable<Boolean>() {
            public Boolean call() {
                return second.findViewById(R.id.btn_layout).getVisibility() == View.GONE;
            }
        });
        // Reloading reads the account from the server, so the EULA flag shows that the acceptance
        // reached it.
        reloadAccount();
        assertTrue(WLApplication.getAccount().isEULA());
    }

    // ---- helpers ----

    /** Starts the app and taps Log in, keeping the welcome screen and the intent it sent. */
    private LoginActivity openLogin() throws Exception {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btn_login).performClick();
        opened = waitForStarted(welcome, LoginActivity.class);
        loginScreen = Robolectric.buildActivity(LoginActivity.class, opened).setup();
        return loginScreen.get();
    }

    private static void reloadAccount() throws Exception {
        // Compared by identity: the wait ends only when loadAccount has put a different Account
        // object in the session, so the old one or null never counts.
        final Object before = WLApplication.getAccount();
        WLApplication.way2Api().loadAccount();
        waitFor("the account", new Callable<Boolean>() {
            public Boolean call() {
                return WLApplication.getAccount() != null && WLApplication.getAccount() != before;
            }
        });
    }

    private static CharSequence error(Activity activity, int id) {
        // getError gives null when the field shows no error.
        return ((TextView) activity.findViewById(id)).getError();
    }

    private static void waitForResult(final Activity activity, int resultCode) throws Exception {
        waitFor("the screen closed", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Compares the code the screen passed to setResult once isFinishing holds.
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    private static String terms(Activity activity) {
        // The shadow records the last loadDataWithBaseURL call; null means nothing has been loaded
        // yet.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    private static void waitForFragment(final BaseActivity activity, final Class<?> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                // isInstance also accepts subclasses of type.
                return type.isInstance(activity.getActiveFragment());
            }
        });
    }

    private static Intent waitForStarted(final Activity activity, Class<?> type) throws Exception {
        waitFor("an activity started", new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued; getNextStartedActivity below then removes it, so
                // each started activity is checked once.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started component must be the expected screen class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
