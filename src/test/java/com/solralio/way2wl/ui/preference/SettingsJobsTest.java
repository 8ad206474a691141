/*
 * Runs the Settings screen opened from MainActivity's menu. openSettings() builds the activity and
 * keeps the controller, the activity and the PreferencesFragment in fields that every helper
 * reads, so it must run first. Rows are found by their title text. edit() taps a row's value,
 * fills the dialog's EditText fields in layout order and presses the positive button. Each test
 * then waits for the outcome, either a shown value, an error dialog or a changed account that
 * serverAccount() reloads from the server.
 */
package com.solralio.way2wl.ui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solralio.way2wl.AppTest;
import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.MainActivity;
import com.solralio.way2wl.ui.WelcomeActivity;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.Session;
import com.solralio.way2wl.way2.model.Account;
import com.solralio.way2wl.way2.model.Phone;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 16 to 20 and the terms row, each run from the main screen's Settings.
 */
public class SettingsJobsTest extends AppTest {
    /**
     * Set by openSettings(); null until then.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private PreferencesFragment settings;

    @Test
    public void emailAndNamesReachTheServerAndAFailureShowsTheErrorDialog() throws Exception {
        openSettings(null);
        edit(R.string.pref_first_name, "Bob");
        waitForValue(R.string.pref_first_name, "Bob");
        // The server copy shows the new first name and the last name left from signup.
        Account account = serverAccount();
        assertEquals("Bob", account.getFirstName());
        assertEquals("Lee", account.getLastName());
        edit(R.string.label_email, "bob@example.com");
        waitForValue(R.string.label_email, "bob@example.com");
        assertEquals("bob@example.com", serverAccount().getEmail());

        edit(R.string.pref_last_name, " "); // the server refuses a blank name
        waitForDialog(main, main.getString(R.string.preference_error_dialog_name_update));
        // After the refused update the row shows the old name again.
        assertEquals("Lee", value(R.string.pref_last_name));

        session().setAccount(null); // not loaded yet
        edit(R.string.label_email, "c@example.com");
        // With no account in the session, email and name edits both end in their error dialogs.
        waitForDialog(main, main.getString(R.string.preference_error_dialog_email_update));
        edit(R.string.pref_first_name, "Ann");
        waitForDialog(main, main.getString(R.string.preference_error_dialog_name_update));
    }

    @Test
    public void passwordIsChangedThenLoggedInWithAndAWrongOldOneShowsTheServersMessage() throws Exception {
        openSettings(null);
        // The password dialog has two fields, the old password and the new one, both masked.
        for (EditText field : edit(R.string.pref_password, "wrong", "newpass34")) {
            assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
        // The server's own message for a wrong old password is shown in the dialog.
        waitForDialog(main, "The current password is not correct.");
        clickDialogButton(main, DialogInterface.BUTTON_POSITIVE);

        // Compared by identity below: only a new Token object counts as a fresh login.
        final Session.Token before = session().getToken();
        edit(R.string.pref_password, PASSWORD, "newpass34");
        // a new token only comes from a login with the new password
        waitFor("the login with the new password", new Callable<Boolean>() {
            public Boolean call() {
                return session().getToken() != before && dialog(main) == null;
            }
        });
        // A password change keeps the user on the main screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void phoneNeedsTenDigitsThenACodeIsSentAndTheConfirmationScreenOpens() throws Exception {
        openSettings(null);
        edit(R.string.pref_phone, "555-0123");
        // Seven digits are refused with a toast.
        assertEquals(main.getString(R.string.err_incorrect_phone), ShadowToast.getTextOfLatestToast());

        edit(R.string.pref_phone, "(919) 555-0199");
        waitFor("the confirmation screen", new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = main.getFragmentManager().findFragmentByTag(main.getString(R.string.title_activity_signup_confirmation));
                return f != null && f.getView() != null && f.getView().isShown();
            }
        });
        Phone phone = serverAccount().getPhone();
        // The server holds the digits alone, and the phone is marked as sent a confirmation code.
        assertEquals("9195550199", phone.getPhoneNumber());
        assertEquals(Phone.PhoneState.SENT_CC, phone.getState());
    }

    @Test
    public void callSupportMailPrivacyAndVersion() throws Exception {
        openSettings(null);
        clickRow(R.string.pref_call_cab);
        // The call row starts the call directly, to the number in the phone_call resource.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + main.getString(R.string.phone_call), call.getDataString());

        // VLog keeps one instance per process, made in an earlier test's storage, while Robolectric
        // gives every test its own: start it again here
        Field single = VLog.class.getDeclaredField("refSingleton");
        single.setAccessible(true);
        single.set(null, null);
        VLog.VLog(main);
        VLog.error("SettingsJobsTest", "the line the support wants");
        FileWriter crash = new FileWriter(WLApplication.getCrashLogPath());
        crash.write("the crash");
        crash.close();
        File crashFile = new File(WLApplication.getCrashLogPath());
        crashFile.setReadable(false, false);
        // Clearing read for everyone, then granting it to the owner alone, leaves the crash log
        // readable only by its owner.
        crashFile.setReadable(true, true);
        clickRow(R.string.pref_email_support);
        // Preparing the support mail left the crash log's permissions owner-only.
        assertFalse(Files.getPosixFilePermissions(crashFile.toPath()).contains(PosixFilePermission.OTHERS_READ));
        // The started intent wraps the mail in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The crash log comes first, then the VLog file with the line written above.
        assertEquals(2, files.size());
        assertEquals("the crash", read(files.get(0)));
        assertTrue(read(files.get(1)).contains("the line the support wants"));
        // a log slot gone: the mail goes with the crash log alone
        assertTrue(new File(new File(files.get(1).getPath()).getParentFile(), "way2wl_1.log").delete());
        clickRow(R.string.pref_email_support);
        mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        clickRow(R.string.pref_privacy);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(main.getString(R.string.url_privacy), privacy.getDataString());

        // The version row's summary is the app's version name.
        assertEquals(WLApplication.getInstance().getVersionName(), row(R.string.pref_version).getSummary());

        // turned, then back: the logout button goes with the settings
        screen.recreate();
        main = screen.get();
        back(main);
        assertNull(main.findViewById(R.id.logout));
    }

    @Test
    public void logoutDropsTheSessionAndShowsTheStartButtons() throws Exception {
        signedUp(true);
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor("the main screen", new Callable<Boolean>() {
            public Boolean call() {
                // WelcomeActivity, with the user signed up, starts the main screen for a result.
                return shadowOf(welcome).peekNextStartedActivityForResult() != null;
            }
        });
        Intent intent = shadowOf(welcome).getNextStartedActivityForResult().intent;
        // The welcome screen's own intent is reused, so the logout result can be handed back to
        // it.
        openSettings(intent);
        main.findViewById(R.id.logout).performClick();

        assertTrue(main.isFinishing());
        // The logout finishes the main screen with result code 101.
        assertEquals(101, shadowOf(main).getResultCode());
        assertNull(session().getToken());
        assertNull(session().getAccount());
        // A new Session finds no token either, so the stored copy is gone too.
        assertNull(new Session(main).getToken());
        // Handing 101 back to the welcome screen brings back its login and signup buttons.
        shadowOf(welcome).receiveResult(intent, 101, null);
        assertTrue(welcome.findViewById(R.id.btn_login).isShown());
        assertTrue(welcome.findViewById(R.id.btn_signup).isShown());
    }

    /** Signs up unless already done, then opens Settings from the main screen's menu. */
    private void openSettings(Intent intent) throws Exception {
        if (intent == null) {
            signedUp(true);
            // Without an intent from a caller, the test signs up and opens MainActivity directly.
            intent = new Intent(WLApplication.getInstance(), MainActivity.class);
        }
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = screen.get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Idles so the settings fragment's transaction runs before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        settings = (PreferencesFragment) main.getFragmentManager().findFragmentByTag(main.getString(R.string.action_settings));
    }

    private static Session session() {
        return WLApplication.getInstance().getSession();
    }

    private ListView list() {
        return (ListView) settings.getView().findViewById(android.R.id.list);
    }

    private int position(int title) {
        ListView list = list();
        // A scan by title text; a missing row ends the test with an AssertionError naming it.
        for (int i = 0; i < list.getCount(); i++) {
            if (main.getString(title).equals(((Preference) list.getItemAtPosition(i)).getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no row " + main.getString(title));
    }

    private Preference row(int title) {
        return (Preference) list().getItemAtPosition(position(title));
    }

    private View rowView(int title) {
        ListView list = list();
        // getChildAt counts only the rows on screen, so the first visible position is subtracted;
        // a row scrolled off gives null.
        return list.getChildAt(position(title) - list.getFirstVisiblePosition());
    }

    private void clickRow(int title) {
        int position = position(title);
        list().performItemClick(rowView(title), position, position);
        // Idles so whatever the click starts is under way before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String value(int title) {
        return ((TextView) rowView(title).findViewById(R.id.edit_field)).getText().toString();
    }

    /** Taps the row's value, types the texts into the edit dialog's fields and presses Update. */
    private List<EditText> edit(int title, String... texts) throws Exception {
        rowView(title).findViewById(R.id.edit_field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<EditText> fields = new ArrayList<EditText>();
        // Fields are gathered depth-first from the dialog's window, so texts[i] goes to the i-th
        // field in layout order.
        collectFields(dialog(main).getDialog().getWindow().getDecorView(), fields);
        // A text count that does not match the dialog's fields ends the test.
        assertEquals(texts.length, fields.size());
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        clickDialogButton(main, DialogInterface.BUTTON_POSITIVE);
        return fields;
    }

    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    private void waitForValue(final int title, final String value) throws Exception {
        waitFor(value, new Callable<Boolean>() {
            public Boolean call() {
                // Also waits for no dialog, so an error shown after the value changed is not
                // missed.
                return value.equals(value(title)) && dialog(main) == null;
            }
        });
    }

    /** The account as the server now holds it. */
    private static Account serverAccount() throws Exception {
        // Kept to compare by identity: the wait ends once the loaded account is a different
        // object.
        final Account local = WLApplication.getAccount();
        WLApplication.way2Api().loadAccount();
        waitFor("the account", new Callable<Boolean>() {
            public Boolean call() {
                return WLApplication.getAccount() != local;
            }
        });
        return WLApplication.getAccount();
    }

    private static String read(Uri uri) throws Exception {
        // The attachment's path is read as a file, in UTF-8.
        return new String(Files.readAllBytes(new File(uri.getPath()).toPath()), "UTF-8");
    }
}
