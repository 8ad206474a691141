/*
 * The update runs as two chained requests under one listener registration:
 * "/account/update-password" first, then a login whose reply comes back under the
 * client-credentials token request id. mNewPass carries the new password from the dialog to that
 * login call, and every error path clears it. The row never displays a stored value, only a fixed
 * mask.
 */
package com.solralio.way2wl.ui.preference.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;

/**
 * Password row: sends old and new passwords, then logs in again with the new one; a login failure
 * ends the screen with RESULT_LOGOUT.
 */
public class PasswordEditTextPreference extends EditTextPreference implements RestApi.Listener{

    private static int DIALOG_PASSWORD_UPDATED_LOGOUT = 100;
    private static int DIALOG_PASSWORD_UPDATED_ERROR = 101;
    private static String ACCOUNT_INVALID_PASSWORD = "ACCOUNT_INVALID_PASSWORD";
    private static String ACCOUNT_PASSWORD_HISTORY_ERROR = "ACCOUNT_PASSWORD_HISTORY_ERROR";

    private String mNewPass;

    public PasswordEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {

        // Acts only when the returned request code equals this row's numeric key, for example 3
        // for key "3". Dialogs opened by other rows are ignored.
        if (requestCode == Integer.parseInt(getKey())) {
            // The dialog's first field holds the old password and its second field the new one.
            String oldPass = getUpdatedText();
            mNewPass = getUpdatedText1();

            ((BaseActivity)getContext()).showProgress(true);
            // Registered before the request is sent, and removed only after the login reply or any
            // error.
            WLApplication.getInstance().getWay2Api().addListener(this);
            WLApplication.getInstance().getWay2Api().updatePassword(oldPass, mNewPass);
        }

    }

    @Override
    protected void initValue() {
        mValueView.setText("**************");
    }

    /**
     * The passed value is ignored, and the mask is shown instead.
     */
    @Override
    public void setValue(String val) {
        initValue();
    }

    @Override
    public void onSuccess(String requestId, Object result) {
        // The progress indicator stays up and the listener stays registered while the login
        // request runs.
        if ("/account/update-password".equals(requestId)) {
            // Log in again with the new password
            WLApplication.getInstance().getWay2Api().login(WLApplication.getInstance().getSession().getAccount().getEmail(), mNewPass);
        } else if ("/oauth/token?grant_type=client_credentials".equals(requestId)) {
            WLApplication.getInstance().getWay2Api().removeListener(this);
            ((BaseActivity)getContext()).showProgress(false);

            mNewPass = null;
        }
    }

    @Override
    public void onError(String requestId, RestError error) {
        WLApplication.getInstance().getWay2Api().removeListener(this);
        ((BaseActivity)getContext()).showProgress(false);

        // A failed login with the new password ends the screen with RESULT_LOGOUT.
        if ("/oauth/token?grant_type=client_credentials".equals(requestId)) {
            ((BaseActivity)getContext()).setResult(BaseActivity.RESULT_LOGOUT);
            ((BaseActivity)getContext()).finish();
        } else if ("/account/update-password".equals(requestId)) {
            // For the two listed error codes, the server's own message is shown. Any other code
            // shows the generic password-update string. Both cases pass
            // DIALOG_PASSWORD_UPDATED_ERROR as the third argument.
            if (error.getErrorCode().equals(ACCOUNT_INVALID_PASSWORD) || error.getErrorCode().equals(ACCOUNT_PASSWORD_HISTORY_ERROR)) {
                ((BaseActivity)getContext()).showErrorDialog (R.string.preference_error_dialog_title, error.getErrorMessage(), DIALOG_PASSWORD_UPDATED_ERROR );
            } else {
                ((BaseActivity)getContext()).showErrorDialog (R.string.preference_error_dialog_title, R.string.preference_error_password_update, DIALOG_PASSWORD_UPDATED_ERROR );

            }
        }

        // Cleared on every error so that the new password is not kept after a failed attempt.
        mNewPass = null;
    }
}
