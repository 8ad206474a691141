package com.solralio.way2wl.ui.framework;

import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.Formatter;

/**
 * Used for phone number input.
 * After each change in the text this class strips the delimiters and reformats the value with
 * Formatter.formatPhoneNumber.
 */
public class PhoneNumberTextWatcher extends DelimiterTextWatcher {

    public static final int FORMATTED_PHONE_NUMBER_LENGTH = 14;

    public PhoneNumberTextWatcher(TextView tv) {
        super(tv);
    }

    public PhoneNumberTextWatcher(EditText et, int delimPos, char delim) {
        super(et, delimPos, delim);
    }

    /**
     * Unlike the parent, this reformats on deletions too, and any error shown on the field is
     * cleared after every change.
     */
    @Override
    public void afterTextChanged(Editable edt) {
        String str = edt.toString().replaceAll(DELIMITERS_PATTERN, "");
        // Detached during the replace so the edit does not trigger this method recursively.
        mTextViewToWatch.removeTextChangedListener(this);
        edt.replace(0, edt.length(), Formatter.formatPhoneNumber(str));
        mTextViewToWatch.addTextChangedListener(this);
        mTextViewToWatch.setError(null);
    }

}
