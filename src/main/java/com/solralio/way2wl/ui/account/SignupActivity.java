/*
 * Registers a new account from one form, then signs in and moves on to code confirmation.
 * SignupMainFragment holds the fields and enables its Next button only once isFormCompleted sees
 * all five filled. Next calls createAccount, which validates through isValidForm and sends
 * registerAccount. When the registration answer arrives, onSuccess reads the account from the
 * session and logs in with its email and password. The token answer then swaps in
 * SignupConfirmationFragment on the back stack, while errors from either request show a signup
 * error dialog.
 */
package com.solralio.way2wl.ui.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.ui.framework.FormActivity;
import com.solralio.way2wl.ui.framework.PhoneNumberTextWatcher;
import com.solralio.way2wl.ui.preference.TermsOfServiceFragment;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.model.Account;
import com.solralio.way2wl.way2.model.Phone;

import eu.inmite.android.lib.dialogs.Formatter;

public class SignupActivity extends FormActivity {

    private boolean isPhoneAdded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_empty,
                SignupMainFragment.class, true);
    }

    // Detect when the back button is pressed
    @Override
    public void onBackPressed() {
        // When another fragment is active, or nothing is typed, back takes its usual path without
        // a dialog.
        if (isRootFragmentActive() && isFormChanged()) {
            // Request code 2 ties this dialog to the branch in onPositiveButtonClicked that
            // cancels the signup.
            showCustomDialog(R.string.are_you_sure,
                    R.string.data_will_be_lost, R.string.label_yes, R.string.label_no, 2);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Only the discard dialog's code is handled here; any other code goes to the superclass.
        if (requestCode == 2) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            super.onPositiveButtonClicked(requestCode);
        }
    }

    @Override
    protected boolean isFormChanged() {
        // Only email and password count, so the prefilled phone number or typed names alone do not
        // bring up the discard prompt.
        return !TextUtils.isEmpty(getTextFromField(R.id.et_email))
                || !TextUtils.isEmpty(getTextFromField(R.id.et_password));
    }

    protected boolean isFormCompleted() {
        // All five fields must be non-empty; this only enables Next, and the content checks come
        // later in isValidForm.
        return !TextUtils.isEmpty(getTextFromField(R.id.et_email))
                && !TextUtils.isEmpty(getTextFromField(R.id.et_password))
                && !TextUtils.isEmpty(getTextFromField(R.id.et_phone))
                && !TextUtils.isEmpty(getTextFromField(R.id.et_last_name))
                && !TextUtils.isEmpty(getTextFromField(R.id.et_first_name));
    }

    private void createAccount() {
        if (isValidForm()) {
            Account account = new Account();

            account.setEmail(getTextFromField(R.id.et_email));
            account.setPassword(getTextFromField(R.id.et_password));
            // The account stores the result of Formatter.getOnlyDigits rather than the displayed
            // text, and an empty result leaves the account without a Phone.
            String phoneNumber = Formatter.getOnlyDigits(getTextFromField(R.id.et_phone));

            if (!TextUtils.isEmpty(phoneNumber)) {
                account.setPhone(new Phone(phoneNumber));
            }
            account.setFirstName(getTextFromField(R.id.et_first_name));
            account.setLastName(getTextFromField(R.id.et_last_name));

            isPhoneAdded = TextUtils.isEmpty(getTextFromField(R.id.et_phone));
            // Progress stays shown across the login that follows registration and is hidden on the
            // token answer or on a registration error.
            showProgress(true);
            getApi().registerAccount(account);
        }
    }

    protected boolean isValidForm() {
        // Every check runs even after one fails, so each bad field gets its own mark instead of
        // validation stopping at the first.
        boolean result = true;

        // Because || short-circuits, checkEmail runs only when the field is not empty; the phone
        // check below works the same way.
        if (checkIsEmpty(R.id.et_email) || !checkEmail(R.id.et_email)) {
            result = false;
        }
        if (checkIsEmpty(R.id.et_password)) {
            result = false;
        }
        if (checkIsEmpty(R.id.et_phone) || !checkPhone(R.id.et_phone)) {
            result = false;
        }
        if (checkIsEmpty(R.id.et_last_name)) {
            result = false;
        }
        if (checkIsEmpty(R.id.et_first_name)) {
            result = false;
        }
        return result;
    }

    @Override
    public void onSuccess(final String requestId, Object result) {

        // Request ids are matched against the API paths. A successful registration leads straight
        // into a login with the email and password of the session's account.
        if ("/registration/account".equals(requestId)) {

            Account account = getSession().getAccount();
            WLApplication.way2Api().login(account.getEmail(), account.getPassword());

        } else if ("/oauth/token?grant_type=client_credentials".equals(requestId)) {
            showProgress(false);

            // The value true marks a new account, so the confirmation fragment finishes this
            // activity with RESULT_OK on success and with RESULT_LOGOUT on back.
            SignupConfirmationFragment fragment = new SignupConfirmationFragment(true);

            // The fragment replaces the form in the fragment_signup container and is added to the
            // back stack under its title.
            fragmentManager().beginTransaction()
                    .replace(R.id.fragment_signup, fragment, getString(R.string.title_activity_signup_confirmation))
                    .addToBackStack(getString(R.string.title_activity_signup_confirmation))
                    .commit();

        }
    }

    @Override
    public void onError(final String requestId, RestError error) {
        if ("/registration/account".equals(requestId)) {
            showProgress(false);
            // A duplicate user id gets its own message. Another code shows error.getMessage() when
            // the error carries an error message, and anything else, including a missing code,
            // falls back to the unknown-error text.
            if (error.getErrorCode() != null) {
                if (error.getErrorCode().equals(RestError.ERROR_CODE_REGISTRATION_DUPLICATE_USER_ID)) {
                    showErrorDialog(R.string.err_dialog_signup_title,
                            R.string.err_dialog_signup_error_user_exist, 1);
                } else if (error.getErrorMessage() != null) {
                    showErrorDialog(getString(R.string.err_dialog_signup_title), error.getMessage(), 1);
                } else {
                    showErrorDialog(R.string.err_dialog_signup_title,
                            R.string.err_dialog_signup_error_unknown, 1);
                }
            } else {
                showErrorDialog(R.string.err_dialog_signup_title,
                        R.string.err_dialog_signup_error_unknown, 1);
            }

        } else if ("/oauth/token?grant_type=client_credentials".equals(requestId)) {
            // A failed login after a successful registration shows only the generic text.
            showErrorDialog(R.string.err_dialog_signup_title,
                    R.string.err_dialog_signup_error_unknown, 1);
        }
    }

    /**
     * The fragment reads the form and submits it through SignupActivity, casting getActivity() to
     * it, so it works only when hosted there.
     */
    public static class SignupMainFragment extends BaseFragment implements View.OnClickListener {
        /**
         * Kept as a field so every CustomTextWatcher can enable or disable it.
         */
        private Button mNextBtn;

        @Override
        public String getTitle() {
            return getString(R.string.title_activity_signup_main);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_signup_main, container, false);

            mNextBtn = (Button) rootView.findViewById(R.id.btn_next);
            mNextBtn.setOnClickListener(this);

            EditText editText = ((EditText) rootView.findViewById(R.id.et_email));
            editText.addTextChangedListener(new CustomTextWatcher(rootView, R.id.et_email));

            editText = ((EditText) rootView.findViewById(R.id.et_password));
            editText.addTextChangedListener(new CustomTextWatcher(rootView, R.id.et_password));

            EditText phoneEdit = ((EditText) rootView.findViewById(R.id.et_phone));
            // The length filter and the formatting watcher are set before the prefill, so the
            // device number is capped and formatted like typed input.
            InputFilter phoneFilter = new InputFilter.LengthFilter(PhoneNumberTextWatcher.FORMATTED_PHONE_NUMBER_LENGTH);
            phoneEdit.setFilters(new InputFilter[]{phoneFilter});
            phoneEdit.addTextChangedListener(new PhoneNumberTextWatcher(phoneEdit, 0, ' '));

            phoneEdit.setText(WLApplication.getInstance().getDevicePhoneNumber());
            // Attached after the prefill, since it reads the form through the activity, which does
            // not hold this view yet.
            phoneEdit.addTextChangedListener(new CustomTextWatcher(rootView, R.id.et_phone));

            editText = ((EditText) rootView.findViewById(R.id.et_first_name));
            editText.addTextChangedListener(new CustomTextWatcher(rootView, R.id.et_first_name));

            editText = ((EditText) rootView.findViewById(R.id.et_last_name));
            editText.addTextChangedListener(new CustomTextWatcher(rootView, R.id.et_last_name));


            TextView linkText = (TextView) rootView.findViewById(R.id.et_link);
            linkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    TermsOfServiceFragment termsOfServiceFragment = new TermsOfServiceFragment();

                    // The terms screen replaces the form in the same container and is put on the
                    // back stack, so back returns to the form.
                    fragmentManager().beginTransaction()
                            .replace(R.id.fragment_signup, termsOfServiceFragment, getString(R.string.pref_terms_of_service))
                            .addToBackStack(getString(R.string.pref_terms_of_service))
                            .commit();
                }
            });
            linkText.setText(Html.fromHtml("<u>" + getString(R.string.terms_of_service) + "</u>"));


            return rootView;
        }

        @Override
        public void onClick(View view) {
            SignupActivity activity = (SignupActivity) getActivity();

            // Only these three fields are cleared on click; each field's error is also cleared as
            // the user types, by its CustomTextWatcher.
            activity.clearErrors(new int[]{R.id.et_email, R.id.et_password, R.id.et_phone});

            switch (view.getId()) {
                case R.id.btn_next:
                    activity.createAccount();
                    break;
            }
        }

        /**
         * There is one watcher per field. Each edit clears that field's error and checks all five
         * fields again to decide whether Next is enabled.
         */
        private class CustomTextWatcher implements TextWatcher {

            private EditText field;

            CustomTextWatcher(View root, int id) {
                field = ((EditText) root.findViewById(id));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cast relies on the fragment being attached to a SignupActivity whenever the
                // text changes.
                SignupActivity activity = (SignupActivity) getActivity();
                field.setError(null);
                mNextBtn.setEnabled(activity.isFormCompleted());
            }
        }
    }

}
