/*
 * Base for form screens that read field text by view id, validate it, and mark failures with the
 * TextView error message. Each check method returns whether the field passed and marks the field
 * when it did not.
 */
package com.solralio.way2wl.ui.framework;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.solralio.way2wl.R;
import com.solralio.way2wl.util.TextValidator;

import eu.inmite.android.lib.dialogs.Formatter;

import org.apache.commons.validator.routines.EmailValidator;

public abstract class FormActivity extends BaseActivity {

    /**
     * Left to each subclass to report whether the user changed the form.
     */
    protected abstract boolean isFormChanged();

    public void clearErrors(int[] ids) {
        for (int id : ids)
            clearError(id);
    }

    public void clearError(int id) {
        View v = findViewById(id);
        clearError(v);
    }

    public void clearError(View v) {
        if (v instanceof TextView) {
            ((TextView) v).setError(null);
        }
    }


    public boolean checkEmail(TextView et) {
        boolean emailIsValid;

        if (!EmailValidator.getInstance().isValid(et.getText().toString())) {
            notifyError(et, R.string.err_incorrect_email);
            emailIsValid = false;
        } else {
            emailIsValid = true;
        }
        return emailIsValid;
    }

    public boolean checkEmail(int resId) {
        return checkEmail((TextView) findViewById(resId));
    }


    /**
     * Only the digits are checked, and a field with no digits counts as valid and is not marked.
     */
    public boolean checkPhone(int resId) {
        boolean phoneIsValid = true;
        String rawphone = getTextFromField(resId);
        String phone = Formatter.getOnlyDigits(rawphone);
        if (!TextUtils.isEmpty(phone) && !TextValidator.isPhoneValid(phone)) {
            notifyError(resId, R.string.err_incorrect_phone);
            phoneIsValid = false;
        }
        return phoneIsValid;
    }

    public boolean checkIsCodeValid(int resId) {
        boolean codeValid = false;
        // An empty field is marked by checkIsEmpty and the method returns false.
        if (!checkIsEmpty(resId)) {
            String code = getTextFromField(resId);
            if (!TextValidator.isConfirmationCode(code)) {
                notifyError(resId, R.string.account_confirm_code_invalid);
            } else {
                codeValid = true;
            }
        }
        return codeValid;
    }

    public boolean checkPhone(int resId, boolean isError) {
        boolean result = false;
        // An empty field is always marked by checkIsEmpty; isError only controls marking of a
        // non-empty invalid number.
        if (!checkIsEmpty(resId)) {
            String phone = getTextFromField(resId);
            if (TextValidator.isPhoneValid(phone)) {
                result = true;
            } else {
                if (isError) {
                    notifyError(resId, R.string.err_incorrect_phone);
                }
            }
        }
        return result;
    }


    // returns true (and marks the field) when the field is empty
    public boolean checkIsEmpty(int id) {
        boolean isEmpty;
        String tmp = getTextFromField(id);
        // A field holding only spaces is not empty by this test.
        if (TextUtils.isEmpty(tmp)) {
            notifyError(id, R.string.err_can_not_be_empty);
            isEmpty = true;
        } else
            isEmpty = false;
        return isEmpty;
    }

    public void notifyError(int id, int messageId) {
        // A missing view or one that is not a TextView is skipped without any error.
        View v = findViewById(id);
        if (v instanceof TextView) {
            notifyError((TextView) v, messageId);
        }
    }

    public void notifyError(TextView tv, int messageId) {

        // Reached with a null view from checkEmail(int) when the id is not in the layout.
        if (tv == null) {
            throw new IllegalArgumentException("Checking field could not be found");
        }

        tv.setError(getString(messageId));
    }

    public String getTextFromField(int id) {
        // Unlike notifyError(int, int), a missing or non-text view is an error here.
        View view = findViewById(id);

        if (view == null) {
            throw new IllegalArgumentException("View with provided id could not be found");
        }

        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException("It is impossible to get text from provided view");
        }

        return ((TextView) view).getText().toString();
    }

    /**
     * Null is written as an empty string; any other object is shown through its toString.
     */
    public void setTextToField(int id, Object text) {
        View view = findViewById(id);

        if (view == null) {
            throw new IllegalArgumentException("View with provided id could not be found");
        }

        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException("It is impossible to get text from provided view");
        }

        ((TextView) view).setText(text != null ? text.toString() : "");
    }
}
