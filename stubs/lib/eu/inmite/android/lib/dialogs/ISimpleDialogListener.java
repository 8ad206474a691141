// Stand-in for eu.inmite.android.lib.dialogs.ISimpleDialogListener: a small working replacement
// written from the app's callers (BaseActivity, BasePreference, ReservationFragment).
package eu.inmite.android.lib.dialogs;

/**
 * Implemented by the activity hosting a dialog; each button reports the dialog's request code.
 */
public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
