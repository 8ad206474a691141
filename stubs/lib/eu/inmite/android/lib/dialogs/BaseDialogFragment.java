// Part of the stand-in for eu.inmite.android.lib.dialogs (code shared by its dialogs): a small
// working replacement written from the app's callers (BaseActivity, EditTextPreference).
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * A dialog built in code from the arguments that BaseDialogBuilder stored. A button dismisses the
 * dialog and reports the request code to the hosting activity when it is an ISimpleDialogListener;
 * a dialog given no button gets one that only closes it.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(BaseDialogBuilder.ARG_TITLE));
        builder.setMessage(args.getString(BaseDialogBuilder.ARG_MESSAGE));
        View view = createView();
        if (view != null) {
            builder.setView(view);
        }

        String positive = args.getString(BaseDialogBuilder.ARG_POSITIVE_BUTTON);
        String negative = args.getString(BaseDialogBuilder.ARG_NEGATIVE_BUTTON);
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositiveButton();
                    // Only the hosting activity is asked. No neutral button is ever made here, so
                    // onNeutralButtonClicked is never called, unlike the library's dialogs, which
                    // can have one.
                    if (getActivity() instanceof ISimpleDialogListener) {
                        ((ISimpleDialogListener) getActivity()).onPositiveButtonClicked(getRequestCode());
                    }
                }
            });
        }
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() instanceof ISimpleDialogListener) {
                        ((ISimpleDialogListener) getActivity()).onNegativeButtonClicked(getRequestCode());
                    }
                }
            });
        }
        if (positive == null && negative == null) {
            builder.setPositiveButton(android.R.string.ok, null);
        }

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(BaseDialogBuilder.ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true));
        return dialog;
    }

    /**
     * The view shown under the message, or null for none.
     */
    protected View createView() {
        return null;
    }

    /**
     * Runs before the listener hears of the positive button.
     */
    protected void onPositiveButton() {
    }

    private int getRequestCode() {
        return getArguments().getInt(BaseDialogBuilder.ARG_REQUEST_CODE);
    }
}
