/*
 * Name row that serves both first and last name, chosen by comparing its key with
 * PREFERENCE_FIRST_NAME and PREFERENCE_LAST_NAME. It shows the matching field from the session
 * account. On confirm, it sends the edited value through updateAccount together with the account's
 * other current fields. On success, it copies the value into that field of the session account.
 * The row is registered as an API listener only for the span of one request.
 */
package com.solralio.way2wl.ui.preference.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.ui.preference.PreferencesFragment;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.model.Account;

public class NameEditTextPreference extends EditTextPreference implements RestApi.Listener{

    private String newName;

    public NameEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Kept in a field because onSuccess writes it into the account after the reply.
        newName = getUpdatedText();
        WLApplication.getInstance().getWay2Api().addListener(this);

        Account account = WLApplication.getInstance().getSession().getAccount();
        if (account == null) {
            // No account is loaded to take the other fields from, so the update fails as onError shows.
            onError(null, null);
            return;
        }

        // Example: key "4" sends the current email, the new name, and the current last name. Key
        // "5" sends the current email, the current first name, and the new name.
        if (PreferencesFragment.PREFERENCE_FIRST_NAME.equals(getKey())) {
            WLApplication.getInstance().getWay2Api().updateAccount(account.getEmail(), newName, account.getLastName());
        } else if (PreferencesFragment.PREFERENCE_LAST_NAME.equals(getKey())) {
            WLApplication.getInstance().getWay2Api().updateAccount(account.getEmail(), account.getFirstName(), newName);
        }

        ((BaseActivity)getContext()).showProgress(true);
    }

    @Override
    protected void initValue() {
        Account account = WLApplication.getInstance().getSession().getAccount();
        if (account != null) {
            // A key matching neither constant leaves the value view unchanged.
            if (PreferencesFragment.PREFERENCE_FIRST_NAME.equals(getKey())) {
                setValue(account.getFirstName());
            } else if (PreferencesFragment.PREFERENCE_LAST_NAME.equals(getKey())) {
                setValue(account.getLastName());
            }
        }
    }

    @Override
    public void onSuccess(String requestId, Object result) {
        ((BaseActivity)getContext()).showProgress(false);
        // The shown value is updated first, then the session account field matching the same key.
        setValue(newName);

        if (PreferencesFragment.PREFERENCE_FIRST_NAME.equals(getKey())) {
            WLApplication.getInstance().getSession().getAccount().setFirstName(newName);
        } else if (PreferencesFragment.PREFERENCE_LAST_NAME.equals(getKey())) {
            WLApplication.getInstance().getSession().getAccount().setLastName(newName);
        }

        // Unregistered on success and on error, so the next confirm registers afresh.
        WLApplication.getInstance().getWay2Api().removeListener(this);
    }

    @Override
    public void onError(String requestId, RestError error) {
        ((BaseActivity) getContext()).showProgress(false);
        ((BaseActivity)getContext()).showErrorDialog (R.string.preference_error_dialog_title, R.string.preference_error_dialog_name_update, 0 );
        WLApplication.getInstance().getWay2Api().removeListener(this);
    }
}
