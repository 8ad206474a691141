/*
 * Lets the user edit the account phone number from preferences and starts confirmation of the new
 * number. initValue shows the session account's current number. A submitted value is reduced with
 * Formatter.getOnlyDigits and checked against DIGITS_IN_PHONE_NUMBER. An accepted value is stored
 * on the preference and the account, then sent to the REST API with this preference registered as
 * its listener. onSuccess opens the signup confirmation screen and onError shows an error dialog;
 * both first hide the progress indicator and unregister the listener that onPositiveButtonClicked
 * added.
 */
package com.solralio.way2wl.ui.preference.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.account.SignupConfirmationFragment;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.model.Account;
import com.solralio.way2wl.way2.model.Phone;

import eu.inmite.android.lib.dialogs.Formatter;

/**
 * Edits the account phone number and starts its confirmation.
 */
public class PhoneEditTextPreference extends EditTextPreference implements RestApi.Listener {
    /**
     * isNumberValid accepts a number only when Formatter.getNumberOfDigits reports exactly this
     * many digits.
     */
    public static final int DIGITS_IN_PHONE_NUMBER =    10;
    public static final int FORMATTED_PHONE_NUMBER_LENGTH = 14;

    public PhoneEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initValue() {
        Account account = WLApplication.getInstance().getSession().getAccount();
        if (account != null) {
            // Runs only when the session has an account; otherwise the preference keeps its
            // previous value.
            setValue(account.getPhone().getPhoneNumber());
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        String phone = getUpdatedText();
        phone = Formatter.getOnlyDigits(phone);
        // A rejected number only shows a toast; the preference, the account and the server are
        // left unchanged.
        if (!isNumberValid(phone)) {
            Toast.makeText(getContext(), R.string.err_incorrect_phone, Toast.LENGTH_SHORT).show();
        } else {
            // The value is saved locally and on the account before the server answers, so it stays
            // changed even if onError later reports a failure.
            setValue(phone);
            WLApplication.getAccount().setPhone(new Phone(phone));
            ((BaseActivity) getContext()).showProgress(true);
            // Registered before the request is sent, so the result reaches onSuccess or onError,
            // which both remove this listener again.
            WLApplication.getInstance().getWay2Api().addListener(this);
            WLApplication.getInstance().getWay2Api().confirmPhoneNumber(phone, null, false);
        }

    }

    @Override
    public void setSummary(CharSequence summary) {
        // The summary is cast to String before it is formatted as a phone number, so callers must
        // pass a String.
        super.setSummary(Formatter.formatPhoneNumber((String)summary));
    }

    private boolean isNumberValid(String number) {
        return Formatter.getNumberOfDigits(number) == DIGITS_IN_PHONE_NUMBER;
    }

    @Override
    public void onSuccess(String requestId, Object result) {
        ((BaseActivity) getContext()).showProgress(false);
        WLApplication.getInstance().getWay2Api().removeListener(this);

        SignupConfirmationFragment fragment = new SignupConfirmationFragment(false);
        BaseActivity activity = (BaseActivity) getContext();
        // The confirmation fragment replaces the preference content and is put on the back stack
        // under its title, so Back returns to the preferences.
        activity.fragmentManager().beginTransaction()
                .replace(R.id.content_preference, fragment,
                        getContext().getString(R.string.title_activity_signup_confirmation))
                .addToBackStack(getContext().getString(R.string.title_activity_signup_confirmation)).commit();
    }

    @Override
    public void onError(String requestId, RestError error) {
        ((BaseActivity) getContext()).showProgress(false);
        WLApplication.getInstance().getWay2Api().removeListener(this);
        ((BaseActivity) getContext()).showErrorDialog(R.string.signup_confirmation_error_dialog_title,
                R.string.signup_confirmation_error_dialog_message_register, 100);
    }
}
