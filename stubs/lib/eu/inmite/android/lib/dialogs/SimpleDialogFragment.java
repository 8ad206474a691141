// Stand-in for eu.inmite.android.lib.dialogs.SimpleDialogFragment: a small working replacement
// written from the app's callers (BaseActivity).
package eu.inmite.android.lib.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;

/**
 * A title, a message and up to two buttons.
 */
public class SimpleDialogFragment extends BaseDialogFragment {

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    /**
     * Unlike the library's builder, this one has no neutral button and takes button texts only as
     * resource ids, not as strings.
     */
    public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        public SimpleDialogBuilder setPositiveButtonText(int textResourceId) {
            mArgs.putString(ARG_POSITIVE_BUTTON, mContext.getString(textResourceId));
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textResourceId) {
            mArgs.putString(ARG_NEGATIVE_BUTTON, mContext.getString(textResourceId));
            return this;
        }

        @Override
        protected SimpleDialogBuilder self() {
            return this;
        }

        @Override
        protected DialogFragment createFragment() {
            return new SimpleDialogFragment();
        }
    }
}
