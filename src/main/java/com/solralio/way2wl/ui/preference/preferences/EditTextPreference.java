/*
 * Preference row whose value is shown in the R.id.edit_field text view. Tapping that view opens a
 * TextEditDialogFragment set up from the attributes BasePreference loaded. The dialog is kept in
 * editDialog so that getUpdatedText and getUpdatedText1 can read its one or two fields once the
 * positive button is pressed. The base positive handler only shows the new text and sets the
 * updated flag, while subclasses override it to send the change to the server.
 */
package com.solralio.way2wl.ui.preference.preferences;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solralio.way2wl.R;

import eu.inmite.android.lib.dialogs.TextEditDialogFragment;

public class EditTextPreference extends BasePreference {

    protected TextView mValueView;
    /**
     * Null until the first tap, and both getters return null while it is.
     */
    private TextEditDialogFragment editDialog = null;

    /**
     * Set by the first positive click and never cleared afterwards.
     */
    private boolean mbUpdated =false;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs, -1);
    }

    @Override
    protected void onBindView(View view) {
        // The bound layout must contain R.id.edit_field. The field is reassigned on every bind.
        mValueView = (TextView) view.findViewById(R.id.edit_field);
        if(!mDisplayPersistedString) {
            mValueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextEditDialogFragment.TextEditDialogBuilder builder = TextEditDialogFragment.createBuilder(
                            getContext(),
                            ((Activity)getContext()).getFragmentManager());
                    builder.setTitle(mDialogTitle);
                    builder.setMessage(mDialogMessage);
                    builder.setPositiveButtonText(mDialogPositiveButtonTitle);
                    builder.setNegativeButtonText(mDialogNegativeButtonTitle);
                    // The key becomes the request code, so a non-numeric key throws
                    // NumberFormatException on tap. For example, key "3" gives code 3, which
                    // PasswordEditTextPreference checks when the dialog returns.
                    builder.setRequestCode(Integer.parseInt(getKey()));
                    builder.setInputType(mDialogInputType);
                    builder.setCancelable(false);
                    if ((mDialogFieldMessage != null) || (mDialogField1Message != null)) {
                        builder.setPrompts(mDialogFieldMessage, mDialogField1Message);
                    }
                    builder.setCancelableOnTouchOutside(false);

                    editDialog = ((TextEditDialogFragment)builder.show());
                }
            });
        }
        // Called last so that the initValue call inside BasePreference.onBindView runs after
        // mValueView is set.
        super.onBindView(view);
    }

    /**
     * Needs a prior onBindView, which is what sets mValueView.
     */
    public void setValue(String val) {
        mValueView.setText(val);
    }

    public String getUpdatedText(){
        String editText = null;
        if (editDialog != null) {
            editText = editDialog.getText();
        }

        return editText;
    }

    public String getUpdatedText1(){
        String editText = null;
        if (editDialog != null) {
            editText = editDialog.getText1();
        }

        return editText;
    }

    public boolean isUpdated(){
        return mbUpdated;
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        mbUpdated = true;
        String value = getUpdatedText();
        setValue(value);
    }
}
