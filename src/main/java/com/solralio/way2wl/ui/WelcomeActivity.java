/*
 * Runs the entry flow: a welcome fragment shows login and signup buttons, or a progress view while
 * requests run, and loads the account at once when the session already holds a token. Login and
 * signup run as sub-activities, and their results start REST calls whose replies come back to
 * onSuccess or onError here. Replies chain: the account reply leads to phone confirmation or to
 * loading cab types, and the cab-type reply, success or failure, opens the main screen. Any other
 * failure shows the buttons again.
 */
package com.solralio.way2wl.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.account.LoginActivity;
import com.solralio.way2wl.ui.account.SignupActivity;
import com.solralio.way2wl.ui.account.SignupConfirmationFragment;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.way2.Session;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.model.Account;
import com.solralio.way2wl.way2.model.Phone;

public class WelcomeActivity extends BaseActivity {
    /**
     * Request codes for startActivityForResult. A result from the main screen matches no case
     * under RESULT_OK, but its RESULT_CANCELED or RESULT_LOGOUT still resets the buttons.
     */
    private static final int CODE_LOGIN = 0;
    private static final int CODE_SIGNUP = 1;
    private static final int CODE_MAIN = 2;
    public static final String TAG = "WelcomeActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_main, WelcomeFragment.class, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The cast assumes the root fragment is a WelcomeFragment; each use below checks it for
        // null first.
        WelcomeFragment fragment = (WelcomeFragment) getRootFragment();
        // Result codes: RESULT_OK continues the flow, RESULT_CANCELED shows the buttons again, and
        // RESULT_LOGOUT logs out.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_LOGIN:
                    if (fragment != null) {
                        // Hides the buttons and shows progress while the account loads, so the
                        // user cannot start a second login.
                        fragment.showButtonsPane(false);
                    }
                    getApi().loadAccount();
                    break;
                case CODE_SIGNUP:

                    // The main screen opens once the cab types are loaded, in onSuccess.
                    getApi().loadCabTypes(Integer.parseInt(getString(R.string.company_id)));

                    break;
            }

        } else if (resultCode == RESULT_CANCELED) {
            if (fragment != null) {
                fragment.showButtonsPane(true);
            }
        } else if (resultCode == RESULT_LOGOUT) {
            // The session has to be dropped and the user has to log in again
            getApi().logout();
            if (fragment != null) {
                fragment.showButtonsPane(true);
            }
        }
    }

    protected void showNextScreen() {
        // The state is set before the main screen is started.
        WLApplication.getInstance().setCurrentState(WLApplication.State.AUTHORIZED);
        final Intent mainActivity = new Intent(this, MainActivity.class);
        startActivityForResult(mainActivity, CODE_MAIN);
    }

    @Override
    public void onSuccess(String requestID, Object data) {

        if ("/account".equals(requestID)) {
            Account account = WLApplication.getInstance().getSession().getAccount();
            Phone phone = account.getPhone();
            // An unconfirmed phone stops the chain here: the confirmation screen is pushed onto
            // the back stack and cab types are not loaded.
            if (phone.getState() != Phone.PhoneState.CONFIRMED) {
                SignupConfirmationFragment fragment = new SignupConfirmationFragment(false);
                fragmentManager().beginTransaction()
                        .replace(R.id.welcome_fragment, fragment, getString(R.string.title_activity_signup_confirmation))
                        .addToBackStack(getString(R.string.title_activity_signup_confirmation))
                        .commit();
            } else {

                // The company id is kept as a string resource; Integer.parseInt throws
                // NumberFormatException if it is not a decimal integer.
                WLApplication.getInstance().getWay2Api().loadCabTypes(Integer.parseInt(getString(R.string.company_id)));
            }

        } else if ("/account/settings".equals(requestID)) {

            WLApplication.getInstance().getWay2Api().loadCabTypes(Integer.parseInt(getString(R.string.company_id)));

        } else if ("/cabs/car-types".equals(requestID)) {

            showNextScreen();

        }
    }

    @Override
    public void onError(String requestID, RestError error) {

        // The main screen opens even when cab types fail to load, so that failure never blocks
        // entry.
        if (requestID.equals("/cabs/car-types")) {
            showNextScreen();
        } else {
            // A failed account or settings request, for example, brings the buttons back so the
            // user can try again.
            if (getRootFragment() != null) {
                ((WelcomeFragment) getRootFragment()).showButtonsPane(true);
            }
        }

    }

    public static class WelcomeFragment extends BaseFragment implements View.OnClickListener {

        View mButtons;
        View mProgress;

        public WelcomeFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_welcome, container, false);
            rootView.findViewById(R.id.btn_login).setOnClickListener(this);
            rootView.findViewById(R.id.btn_signup).setOnClickListener(this);
            mButtons = rootView.findViewById(R.id.buttons);
            mProgress = rootView.findViewById(R.id.progress);

            WelcomeActivity activity = (WelcomeActivity) getActivity();

            // A stored token skips the buttons: progress is shown and the account reply decides
            // the next screen.
            Session.Token token = activity.getSession().getToken();
            if (token != null) {
                showButtonsPane(false);
                activity.getApi().loadAccount();
            } else {
                showButtonsPane(true);
            }

            return rootView;
        }

        @Override
        public boolean onBackPressed() {
            return true;
        }

        @Override
        public void updateViews() {
            WelcomeActivity activity = (WelcomeActivity) getActivity();
            // The activity listens from its onCreate, so the reply reaches its onSuccess once.
            activity.getApi().loadAccount();

        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            WelcomeActivity activity = (WelcomeActivity) getActivity();
            // Progress is shown before the sub-activity starts; a cancelled result shows the
            // buttons again in onActivityResult.
            showButtonsPane(false);

            if (id == R.id.btn_login) {
                Intent loginIntent = new Intent(activity, LoginActivity.class);
                activity.startActivityForResult(loginIntent, CODE_LOGIN);
            } else if (id == R.id.btn_signup) {
                Intent signupIntent = new Intent(activity, SignupActivity.class);
                activity.startActivityForResult(signupIntent, CODE_SIGNUP);
            }
        }

        /**
         * Exactly one of the two views is visible; INVISIBLE rather than GONE keeps the hidden
         * view's space in the layout.
         */
        protected void showButtonsPane(boolean show) {
            mButtons.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            mProgress.setVisibility(!show ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
