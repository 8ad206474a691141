/*
 * Rewrites a text field after each typed change so that a delimiter character sits at a fixed
 * index. Existing delimiters are stripped first, then one delimiter is inserted; deletions are
 * left alone so the user can erase it.
 */
package com.solralio.way2wl.ui.framework;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Default delimiter text watcher. Expects that TextView will accept only numerical values. Reformat
 * EditBox input by adding '/' symbol after 2nd character.
 */
public class DelimiterTextWatcher implements TextWatcher {

    /**
     * Matches slash, dot, hyphen, round brackets and space.
     */
    protected static final String DELIMITERS_PATTERN = "\\/|\\.|\\-|\\(|\\)|\\ ";
    protected TextView mTextViewToWatch;
    private char mDelimChar = '/';
    private int mDelimPosition = 2;

    private boolean isDeleting = false;

    public DelimiterTextWatcher(TextView tv) {
        mTextViewToWatch = tv;
    }

    public DelimiterTextWatcher(TextView tv, int delimPos, char delim) {
        this(tv);
        mDelimPosition = delimPos;
        mDelimChar = delim;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // A change that removes more characters than it adds counts as deleting.
        isDeleting = count > after;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable edt) {
        if (!isDeleting) {
            // Example with the defaults: "1234" becomes "12/34", and "12" becomes "12/" because
            // the length equals the position.
            String str = edt.toString().replaceAll(DELIMITERS_PATTERN, "");
            StringBuilder sb = new StringBuilder(str);

            if (str.length() >= mDelimPosition) {
                sb.insert(mDelimPosition, mDelimChar);
            }

            // Detached during the replace so that the edit does not start this method again.
            mTextViewToWatch.removeTextChangedListener(this);
            edt.replace(0, edt.length(), sb.toString());
            mTextViewToWatch.addTextChangedListener(this);
        }
    }
}
