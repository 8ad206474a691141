/*
 * Tests the form rules behind the account screens, on a SignupActivity and a bare EditText under
 * Robolectric. The check methods set each field's error text as they judge it.
 * PhoneNumberTextWatcher rewrites the digits into the (919) 555-0123 shape on every change.
 * Session keeps the token in storage that separate Session instances read back.
 */
package com.solralio.way2wl.ui.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.solralio.way2wl.R;
import com.solralio.way2wl.ui.account.SignupActivity;
import com.solralio.way2wl.way2.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the account jobs: the form checks, the phone formatting as typed, the stored token.
 */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    @Test
    public void formChecksMarkOnlyWhatIsWrong() {
        SignupActivity form = Robolectric.buildActivity(SignupActivity.class).setup().get();
        EditText email = (EditText) form.findViewById(R.id.et_email);
        EditText phone = (EditText) form.findViewById(R.id.et_phone);

        // checkIsEmpty returns true for an empty field and marks it with the empty error.
        assertTrue(form.checkIsEmpty(R.id.et_email));
        assertEquals(form.getString(R.string.err_can_not_be_empty), email.getError());
        email.setText("ann@example");
        // A domain with no dot is refused, while one of three parts passes.
        assertFalse(form.checkEmail(R.id.et_email));
        assertEquals(form.getString(R.string.err_incorrect_email), email.getError());
        email.setText("ann.lee@example.co.uk");
        assertTrue(form.checkEmail(R.id.et_email));
        assertFalse(form.checkIsEmpty(R.id.et_email));

        // an empty phone is the empty check's to mark; 10 digits pass as the field formats them
        phone.setText("");
        assertTrue(form.checkPhone(R.id.et_phone));
        // Nine digits fail and get the phone error.
        phone.setText("919555012");
        assertFalse(form.checkPhone(R.id.et_phone));
        assertEquals(form.getString(R.string.err_incorrect_phone), phone.getError());
        // The dotted number is rewritten by the field's formatter before checkPhone sees it.
        phone.setText("919.555.0123");
        assertEquals("(919) 555-0123", phone.getText().toString());
        assertTrue(form.checkPhone(R.id.et_phone));
    }

    @Test
    public void phoneIsFormattedAsTypedAndErased() {
        EditText phone = new EditText(RuntimeEnvironment.getApplication());
        phone.addTextChangedListener(new PhoneNumberTextWatcher(phone, 0, ' '));
        phone.setError("wrong");
        String[] shown = {"(9", "(91", "(919", "(919) 5", "(919) 55", "(919) 555", "(919) 555-0", "(919) 555-01",
                "(919) 555-012", "(919) 555-0123"};
        // "(" comes before the first digit, ") " before the fourth and "-" before the seventh.
        for (int i = 0; i < 10; i++) {
            phone.append(String.valueOf("9195550123".charAt(i)));
            assertEquals(shown[i], phone.getText().toString());
        }
        // Typing into the field cleared the error set earlier.
        assertNull(phone.getError());
        assertEquals(PhoneNumberTextWatcher.FORMATTED_PHONE_NUMBER_LENGTH, phone.length());

        // erasing the last digit of a group takes its delimiters with it
        phone.setText("(919) 5");
        // Deleting the "5" at index 6 leaves "(919) ", and the formatter drops the now empty ") ".
        phone.getText().delete(6, 7);
        assertEquals("(919", phone.getText().toString());
    }

    @Test
    public void sessionKeepsTheTokenUntilDropped() {
        Context context = RuntimeEnvironment.getApplication();
        // Written by one Session and read by another, so the token is kept in storage and not in
        // the instance; the type comes back as "Bearer".
        new Session(context).setToken(new Session.Token("bearer", "access", "refresh"));
        Session.Token stored = new Session(context).getToken();
        assertEquals("Bearer", stored.type);
        assertEquals("access", stored.accessToken);
        assertEquals("refresh", stored.refreshToken);

        new Session(context).setToken(null);
        assertNull(new Session(context).getToken());
    }
}
