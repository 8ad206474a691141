/*
 * Signs a user in with email and password and closes with RESULT_OK once the token request
 * succeeds. The login button validates both fields and, when they pass, hides the keyboard, shows
 * progress and calls login on the shared API. The answer comes back later through onSuccess or
 * onError. This activity receives those answers only while started, since it registers as a
 * listener in onStart and unregisters in onStop. A link also opens the forgot-password web page
 * for the typed email.
 */
package com.solralio.way2wl.ui.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.solralio.way2wl.R;
import com.solralio.way2wl.ui.framework.FormActivity;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.WLEnvironment;

public class LoginActivity extends FormActivity implements View.OnClickListener, RestApi.Listener {
    public static final String TAG = "LoginActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupViews();
    }

    private void setupViews() {
        setTitle(R.string.title_activity_login);
        findViewById(R.id.btn_login).setOnClickListener(this);

        TextView linkText = (TextView) findViewById(R.id.et_link);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link does nothing until an email is typed, because the email is inserted,
                // encoded, into the forgot-password URL.
                if ((getTextFromField(R.id.et_email) != null) && (getTextFromField(R.id.et_email).length() > 0)) {
                    // Uri.encode escapes the email but leaves '@' as it is, and String.format puts
                    // the result into the forgot-password string, which is appended to the
                    // environment's base URL.
                    String sUrl = WLEnvironment.getWay2UrlBase() + String.format(getString(R.string.url_forgot_password), Uri.encode(getTextFromField(R.id.et_email), "@"));
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                    startActivity(browserIntent);
                }
            }
        });
        // The u tags make Html.fromHtml underline the label so it reads as a link.
        linkText.setText(Html.fromHtml("<u>" + getString(R.string.forgot_password) + "</u>"));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Answers that arrive while the activity is stopped are not delivered here, because the
        // listener is removed in onStop.
        getApi().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        getApi().removeListener(this);
    }

    @Override
    public void onClick(View view) {
        // Old error marks are cleared on every click, before validation sets new ones.
        clearErrors(new int[]{R.id.et_email, R.id.et_password});

        switch (view.getId()) {
            case R.id.btn_login:
                login();
                break;
        }
    }

    private void login() {
        // Both fields are checked, so each empty one is marked; the call goes ahead only when both
        // pass.
        boolean emailValid = !checkIsEmpty(R.id.et_email) && checkEmail(R.id.et_email);
        if (!checkIsEmpty(R.id.et_password) && emailValid) {

            final String username = getTextFromField(R.id.et_email);
            final String password = getTextFromField(R.id.et_password);

            hideInput(false);
            showProgress(true);
            getApi().login(username, password);
        }
    }

    @Override
    protected boolean isFormChanged() {
        // With false, the form never counts as changed, whatever has been typed.
        return false;
    }

    @Override
    public void onSuccess(final String requestId, Object result) {

        // Only the token request ends the login; answers to any other request id are ignored here.
        if ("/oauth/token?grant_type=client_credentials".equals(requestId)) {

            hideInput(false);
            showProgress(false);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onError(final String requestId, RestError error) {
        hideInput(false);

        // Every error reaches this dialog, whatever the request id.
        showErrorDialog(R.string.err_dialog_login_title, R.string.err_dialog_login_error, 1);

        VLog.error(TAG, "" + error);
    }
}
