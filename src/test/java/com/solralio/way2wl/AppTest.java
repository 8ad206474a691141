package com.solralio.way2wl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.TextView;

import com.solralio.way2wl.way2.model.Account;
import com.solralio.way2wl.way2.model.Phone;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackEnd;

/**
 * Base of the tests that run the app on Robolectric against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "secret12";
    protected static final String PHONE = "9195550123";

    @BeforeClass
    public static void startBackEnd() {
        BackEnd.start();
    }

    /**
     * Every test registers the same EMAIL, so BackEnd state from an earlier test must not carry
     * over.
     */
    @Before
    public void resetBackEnd() {
        BackEnd.reset();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Idling the main looper runs the callbacks that answers from other threads have posted;
        // the sleep gives those threads time to post them.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the answers in flight arrive. */
    protected static void settle() throws Exception {
        // A fixed pause of at least 30 × 10 ms = 300 ms, with no condition to end it early.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** An account in the session, as after a login, without the server. */
    protected static void account() {
        // loadInstance runs before the session is touched, as in signedUp.
        WLApplication.getInstance().loadInstance(WLApplication.getInstance());
        Account account = new Account();
        account.setEmail(EMAIL);
        WLApplication.getInstance().getSession().setAccount(account);
    }

    /** Signs up through the app's API, confirming the phone when asked, and leaves it logged in. */
    protected static void signedUp(boolean confirmed) throws Exception {
        WLApplication.getInstance().loadInstance(WLApplication.getInstance());
        Account account = new Account();
        account.setEmail(EMAIL);
        account.setPassword(PASSWORD);
        account.setFirstName("Ann");
        account.setLastName("Lee");
        account.setPhone(new Phone(PHONE));
        WLApplication.way2Api().registerAccount(account);
        // The code exists only once the registration has reached BackEnd, so the login is not sent
        // ahead of it.
        waitFor("the code", new Callable<Boolean>() {
            public Boolean call() {
                return BackEnd.lastConfirmationCode(EMAIL) != null;
            }
        });
        WLApplication.way2Api().login(EMAIL, PASSWORD);
        waitFor("the token", new Callable<Boolean>() {
            public Boolean call() {
                return WLApplication.getInstance().getSession().getToken() != null;
            }
        });
        if (confirmed) {
            // This runs only after the code wait above, so the code read here is not null.
            WLApplication.way2Api().confirmPhoneNumber(PHONE, BackEnd.lastConfirmationCode(EMAIL), false);
            settle();
        }
        // The session holds the posted account until the server's answer replaces it
        WLApplication.getInstance().getSession().setAccount(null);
        // Without the null above, the wait below would pass at once on the posted account.
        WLApplication.way2Api().loadAccount();
        waitFor("the account", new Callable<Boolean>() {
            public Boolean call() {
                return WLApplication.getAccount() != null;
            }
        });
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The dialog shown; the fragment manager still finds one that is being dismissed. */
    protected static DialogFragment dialog(Activity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        return dialog != null && dialog.isAdded() ? dialog : null;
    }

    protected static void waitForDialog(final Activity activity, final String message) throws Exception {
        waitFor("the dialog saying " + message, new Callable<Boolean>() {
            public Boolean call() {
                DialogFragment dialog = dialog(activity);
                // The fragment can be added before its dialog exists, so either step may be null
                // while it is being shown.
                TextView text = dialog == null || dialog.getDialog() == null ? null
                        : (TextView) dialog.getDialog().findViewById(android.R.id.message);
                return text != null && message.equals(text.getText().toString());
            }
        });
    }

    /** Presses the dialog's button and lets what it starts run. */
    protected static void clickDialogButton(Activity activity, int which) throws Exception {
        ((AlertDialog) dialog(activity).getDialog()).getButton(which).performClick();
        settle();
    }

    /**
     * Back as the framework runs it: BaseActivity offers it to the screen in front, then passes it
     * to Activity.onBackPressed, which pops the back stack (Robolectric's only finishes). Then
     * runs what is posted with a delay (the screens' map set-up).
     */
    protected static void back(Activity activity) throws Exception {
        activity.onBackPressed();
        if (activity.isFinishing()) {
            // Clearing the flag keeps a later isFinishing check from taking this back as having
            // closed the screen.
            shadowOf(activity).resetIsFinishing();
            activity.getFragmentManager().popBackStackImmediate();
        }
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }
}
