/*
 * Email row that shows the session account's email. When the dialog is confirmed, it sends the new
 * address together with the account's unchanged first and last names through updateAccount. The
 * row registers itself as an API listener for each attempt and unregisters in onSuccess or
 * onError. Both callbacks hide the progress indicator, and only onSuccess stores the new address
 * in the session account.
 */
package com.solralio.way2wl.ui.preference.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.model.Account;

public class EmailEditTextPreference extends EditTextPreference implements RestApi.Listener{

    private String newEmail;

    public EmailEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Kept in a field because onSuccess needs it after the request returns.
        newEmail = getUpdatedText();
        WLApplication.getInstance().getWay2Api().addListener(this);

        Account account = WLApplication.getInstance().getSession().getAccount();
        if (account == null) {
            // No account is loaded to take the names from, so the update fails as onError shows.
            onError(null, null);
            return;
        }

        // The names come from the session account, so only the email changes on the server.
        WLApplication.getInstance().getWay2Api().updateAccount(newEmail, account.getFirstName(), account.getLastName());

        ((BaseActivity)getContext()).showProgress(true);
    }

    @Override
    protected void initValue() {
        Account account = WLApplication.getInstance().getSession().getAccount();
        if (account != null) {
            setValue(account.getEmail());
        }
    }

    @Override
    public void onSuccess(String requestId, Object result) {
        ((BaseActivity)getContext()).showProgress(false);
        setValue(newEmail);
        // The session account is changed only after the server accepts the update.
        WLApplication.getInstance().getSession().getAccount().setEmail(newEmail);
        WLApplication.getInstance().getWay2Api().removeListener(this);
    }


    @Override
    public void onError(String requestId, RestError error) {
        ((BaseActivity) getContext()).showProgress(false);
        ((BaseActivity)getContext()).showErrorDialog (R.string.preference_error_dialog_title, R.string.preference_error_dialog_email_update, 0 );
        // Removed on the error path as well, so each attempt registers the listener once and
        // removes it once.
        WLApplication.getInstance().getWay2Api().removeListener(this);
    }
}
