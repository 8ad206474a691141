/*
 * Shows the terms-of-service HTML in a WebView. For a signed-in account that has not yet accepted
 * the terms, it also shows Accept and Decline buttons. The HTML is read from the
 * "Terms_Of_Service" entry in private shared preferences. When that entry is missing, the fragment
 * requests the EULA from the REST API and stores the reply there, so later openings load from the
 * stored copy. Replies reach onSuccess, which tells the EULA download and the accept call apart by
 * request id. The fragment listens for replies from onCreate to onDestroy.
 */
package com.solralio.way2wl.ui.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.WLEnvironment;

public class TermsOfServiceFragment extends BaseFragment implements
		RestApi.Listener {

	/**
	 * Assigned in onCreateView and again in onSuccess, using the same file name and mode both
	 * times.
	 */
	private SharedPreferences sharedPreferences;
	private WebView webView;

	/**
	 * @return A new instance of fragment TermsOfServiceFragment.
	 */
	public static TermsOfServiceFragment newInstance(String param1,
			String param2) {
		// Both parameters are ignored, and a plain instance is returned.
		return new TermsOfServiceFragment();
	}

	public TermsOfServiceFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle(R.string.pref_terms_of_service);

		// Registered in onCreate and removed in onDestroy, so a fragment that stops and restarts
		// still gets the API callbacks.
		WLApplication.getInstance().getWay2Api().addListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WLApplication.getInstance().getWay2Api().removeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		sharedPreferences = getActivity().getSharedPreferences("com.solralio.way2hail",
                Context.MODE_PRIVATE);

		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.terms_fragment, container, false);

		webView = (WebView) root.findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		View btns = root.findViewById(R.id.btn_layout);

		// The buttons are hidden when there is no account or the terms were already accepted. Only
		// the remaining case wires up their listeners.
		if (WLApplication.getAccount() == null) {
			btns.setVisibility(View.GONE);
		} else if (WLApplication.getAccount().isEULA()) {
			btns.setVisibility(View.GONE);
		} else {
			Button btnDecline = (Button) btns.findViewById(R.id.btn_decline);
			btnDecline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDecline();
				}
			});

			Button btnAccept = (Button) btns.findViewById(R.id.btn_accept);
			btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAccept();
				}
			});
		}

		// While the entry exists, no request is made, so the stored text is shown as it was first
		// saved.
		if (sharedPreferences.contains("Terms_Of_Service")) {
			String termsOfServiceString = sharedPreferences.getString(
					"Terms_Of_Service", null);
			// The string is loaded as HTML in UTF-8, with an empty base URL and an empty history
			// URL.
			webView.loadDataWithBaseURL("", termsOfServiceString, "text/html",
					"UTF-8", "");

		} else {
			// The progress indicator stays up until onSuccess or onError hides it.
			WLApplication
					.getInstance()
					.getWay2Api()
					.getEULA(
							WLEnvironment.getAppID());
			((BaseActivity) getActivity()).showProgress(true);
		}

		return root;
	}

	@Override
	public String getTitle() {
		return getString(R.string.pref_terms_of_service);
	}

	private void onDecline() {
		// Declining ends the session and returns RESULT_LOGOUT, the same code the logout button
		// uses.
		WLApplication.logout();
		((BaseActivity) getActivity()).showProgress(false);
		getActivity().setResult(BaseActivity.RESULT_LOGOUT);
		getActivity().finish();
	}

	private void onAccept() {
		((BaseActivity) getActivity()).showProgress(false);
		// The reply arrives in onSuccess under "/account/accept-eula", which hides the buttons and
		// marks the account as having accepted.
		WLApplication.way2Api().acceptEULA(getString(R.string.app_id));
	}

	@Override
	public void onSuccess(String requestId, Object result) {
		SpannableStringBuilder s;
		// Request ids are compared as literal strings, and any other id is ignored.
		if ("/registration/account/eula".equals(requestId)) {
			((BaseActivity) getActivity()).showProgress(false);
			// For this id, the result is expected to be a SpannableStringBuilder. String.valueOf
			// stores its plain text.
			s = (SpannableStringBuilder) result;

			sharedPreferences = getActivity().getSharedPreferences("com.solralio.way2hail",
                    Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("Terms_Of_Service", String.valueOf(s));

			// commit writes synchronously, so the value read back on the next lines is the one
			// just saved.
			editor.commit();

			String termsOfServiceString = sharedPreferences.getString(
					"Terms_Of_Service", null);
			webView.loadDataWithBaseURL("", termsOfServiceString, "text/html",
					"UTF-8", "");

		} else if ("/account/accept-eula".equals(requestId)) {

			((BaseActivity) getActivity()).showProgress(false);
			// The buttons are hidden on the current view. setEULA(true) makes onCreateView hide
			// them on later openings as well.
			getView().findViewById(R.id.btn_layout)
					.setVisibility(View.GONE);

			WLApplication.getAccount().setEULA(true);

		}
	}

	@Override
	public void onError(String requestId, RestError error) {
		// The fragment stays registered, so a later accept on the same screen gets its answer.
		((BaseActivity) getActivity()).showProgress(false);
	}

}
