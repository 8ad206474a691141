/*
 * Lets the user type the code for the session account's phone number and confirm it, or use the
 * resend button, with email chosen when the checkbox is ticked. Both buttons call
 * confirmPhoneNumber with that phone number: resend passes a null code and confirm passes the
 * typed one. The answers arrive through the listener added in onCreateView, and a success hides
 * the progress dialog shown for the request. The newAccount argument decides the exits. For a new
 * account, success finishes the activity with RESULT_OK and back finishes it with RESULT_LOGOUT;
 * otherwise success pops the back stack and back logs out.
 */
package com.solralio.way2wl.ui.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;

public class SignupConfirmationFragment extends BaseFragment implements RestApi.Listener {
    private EditText mCode;
    /**
     * Starts as true, and onCreate overwrites it from the arguments.
     */
    private boolean bNewAccount = true;
    /**
     * Follows the checkbox and is sent with every confirm and resend request.
     */
    private boolean bByEmail = false;

    /**
     * The framework recreates fragments through this constructor, with the arguments that the
     * other one set.
     */
    public SignupConfirmationFragment() {
    }

    /**
     * Keeps newAccount in the arguments, so that a recreated instance has it too.
     */
    public SignupConfirmationFragment(boolean newAccount) {
        Bundle args = new Bundle();
        args.putBoolean("newAccount", newAccount);
        setArguments(args);
    }

    public static SignupConfirmationFragment newInstance(String param1, String param2) {
        return new SignupConfirmationFragment(true);
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_signup_confirmation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key counts as a new account.
        bNewAccount = getArguments().getBoolean("newAccount", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_signup_confirmation, container, false);

        // Registered with the view and removed in onDestroyView, so a view recreated from the back
        // stack gets the answers again.
        WLApplication.getInstance().getWay2Api().addListener(this);

        mCode = (EditText) root.findViewById(R.id.et_code);

        Button resendButton = (Button) root.findViewById(R.id.btn_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResend(v);
            }
        });

        Button confirmButton = (Button) root.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm(v);
            }
        });

        CheckBox cbt = (CheckBox) root.findViewById(R.id.checkBox);
        cbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state is read after the click, so bByEmail matches what is shown.
                bByEmail = ((CheckBox) v).isChecked();
            }
        });

        return root;
    }

    private void onResend(View v) {
        showProgressDialog(true);

        // This is the same call as onConfirm but with a null code; it needs the session to hold an
        // account that has a phone.
        WLApplication.getInstance().getWay2Api().confirmPhoneNumber(WLApplication.getInstance().getSession().getAccount().getPhone().getPhoneNumber(),
                null, bByEmail);
    }

    private void onConfirm(View v) {
        // An empty code sends nothing and shows no message.
        if ((mCode.getText() == null) || (mCode.getText().toString().length() <= 0))
            return;

        showProgressDialog(true);

        WLApplication.getInstance().getWay2Api().confirmPhoneNumber(WLApplication.getInstance().getSession().getAccount().getPhone().getPhoneNumber(),
                mCode.getText().toString(), bByEmail);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        WLApplication.getInstance().getWay2Api().removeListener(this);
    }

    @Override
    public boolean onBackPressed() {

        // For an existing account, back logs out instead of finishing the activity with a result.
        if (!bNewAccount) {
            WLApplication.logout();
        } else {
            // RESULT_LOGOUT tells the caller that confirmation was skipped; the method still
            // returns false.
            getActivity().setResult(BaseActivity.RESULT_LOGOUT);
            getActivity().finish();
        }

        return false;
    }

    @Override
    public void onSuccess(String requestId, Object result) {
        // A successful resend only hides the progress, so the user stays on this screen to type
        // the code.
        if ("/phones/??resend".equals(requestId)) {
            showProgressDialog(false);
        } else if ("/account/phones".equals(requestId)) {
            showProgressDialog(false);
            // A new account ends the hosting activity with RESULT_OK; otherwise the fragment pops
            // the back stack to return to the previous screen.
            if (bNewAccount) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                fragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onError(String requestId, RestError error) {
        // Each request gets its own message under the same title, both with the dialog code 100.
        if ("/phones/??resend".equals(requestId)) {
            showErrorDialog(R.string.signup_confirmation_error_dialog_title,
                    R.string.signup_confirmation_error_dialog_message_resend, 100);
        } else if ("/account/phones".equals(requestId)) {
            showErrorDialog(R.string.signup_confirmation_error_dialog_title,
                    R.string.signup_confirmation_error_dialog_message_code, 100);
        }
    }
}
