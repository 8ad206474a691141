/*
 * Base fragment for screens hosted by BaseActivity. It supplies the hooks that the activity reads
 * on back stack changes and back presses: title, back handling, top bar need and view refresh. It
 * also forwards dialog, progress and bottom-content requests to the hosting BaseActivity.
 */
package com.solralio.way2wl.ui.framework;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;

public class BaseFragment extends Fragment implements RestApi.Listener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass takes part in the options menu.
        setHasOptionsMenu(true);
    }

    public String getTitle() {
        return null;
    }

    /**
     * Returning true tells BaseActivity that the press was handled and the default handling is
     * skipped.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean isTopBarRequired() {
        return false;
    }

    public void updateViews() {

    }

    public void showErrorDialog(int title, int message, int req) {
        showErrorDialog(getString(title), getString(message), req);
    }

    public void showErrorDialog(String title, String message, int req) {
        // The host must be a BaseActivity, otherwise the cast fails.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.showErrorDialog(title, message, req);
    }

    public void showProgressDialog(boolean show) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.showProgress(show);
    }

    /**
     * Uses the same rule as BaseActivity.getActiveFragment. With an empty back stack every
     * fragment reports true; otherwise the name of the top entry must equal this fragment's tag.
     */
    public boolean isActiveFragment() {
        boolean isActive;

        if (fragmentManager().getBackStackEntryCount() == 0)
            isActive = true;
        else {
            String tag = fragmentManager()
                    .getBackStackEntryAt(
                            fragmentManager().getBackStackEntryCount() - 1)
                    .getName();
            isActive = tag.equals(getTag());
        }

        return isActive;
    }

    public FragmentManager fragmentManager() {
        return getActivity().getFragmentManager();
    }

    public void hideBottomContent(boolean hide) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.hideBottomContent(hide);
    }

    // Server interface methods

    @Override
    public void onSuccess(String requestId, Object result) {

    }

    @Override
    public void onError(String requestId, RestError error) {

    }
}
