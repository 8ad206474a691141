// Part of the stand-in for eu.inmite.android.lib.dialogs (code shared by its dialogs): a small
// working replacement written from the app's callers (BaseActivity, EditTextPreference).
package eu.inmite.android.lib.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Collects a dialog's settings in the Bundle that becomes the fragment's arguments, so they survive
 * the fragment's recreation, and shows the fragment.
 */
public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {
    static final String ARG_TITLE = "title";
    static final String ARG_MESSAGE = "message";
    static final String ARG_POSITIVE_BUTTON = "positive_button";
    static final String ARG_NEGATIVE_BUTTON = "negative_button";
    static final String ARG_REQUEST_CODE = "request_code";
    static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside";

    private static final String TAG = "dialog";

    protected final Context mContext;
    protected final Bundle mArgs = new Bundle();
    private final FragmentManager mFragmentManager;
    private boolean mCancelable = true;

    BaseDialogBuilder(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    protected abstract T self();

    protected abstract DialogFragment createFragment();

    public T setTitle(int titleResourceId) {
        return setTitle(mContext.getString(titleResourceId));
    }

    public T setTitle(String title) {
        mArgs.putString(ARG_TITLE, title);
        return self();
    }

    public T setMessage(String message) {
        mArgs.putString(ARG_MESSAGE, message);
        return self();
    }

    public T setRequestCode(int requestCode) {
        mArgs.putInt(ARG_REQUEST_CODE, requestCode);
        return self();
    }

    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public T setCancelableOnTouchOutside(boolean cancelable) {
        mArgs.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelable);
        return self();
    }

    public DialogFragment show() {
        DialogFragment fragment = createFragment();
        fragment.setArguments(mArgs);
        fragment.setCancelable(mCancelable);
        fragment.show(mFragmentManager, TAG);
        return fragment;
    }
}
