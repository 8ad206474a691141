// Stand-in for eu.inmite.android.lib.dialogs.ProgressDialogFragment: a small working replacement
// written from the app's callers (BaseActivity.showProgress).
package eu.inmite.android.lib.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

/**
 * An indeterminate spinner with a title and no buttons; the caller dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new ProgressDialogBuilder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The library's class builds a styled progress view on its BaseDialogFragment. This stub
        // shows the platform ProgressDialog from a plain DialogFragment instead.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setTitle(args.getString(BaseDialogBuilder.ARG_TITLE));
        dialog.setMessage(args.getString(BaseDialogBuilder.ARG_MESSAGE));
        dialog.setCanceledOnTouchOutside(args.getBoolean(BaseDialogBuilder.ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true));
        return dialog;
    }

    public static class ProgressDialogBuilder extends BaseDialogBuilder<ProgressDialogBuilder> {

        ProgressDialogBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        @Override
        protected ProgressDialogBuilder self() {
            return this;
        }

        @Override
        protected DialogFragment createFragment() {
            return new ProgressDialogFragment();
        }
    }
}
