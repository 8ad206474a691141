/*
 * Builds the settings screen from R.xml.settings and places a second fragment holding a logout
 * button into the R.id.content_bottom container. Taps on rows are matched by their title text
 * against string resources, and each match starts a phone call, a support email with log files
 * attached, the terms-of-service screen, or the privacy page in a browser. The bottom fragment is
 * kept in a field so that onBackPressed can remove it. Neither onBackPressed nor updateViews is a
 * framework callback, so they run only when other code calls them.
 */
package com.solralio.way2wl.ui.preference;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.util.VLog;

import java.io.File;
import java.util.ArrayList;

public class PreferencesFragment extends PreferenceFragment {

	/**
	 * Set in onCreate to either a new fragment or the one the fragment manager restored.
	 * onBackPressed removes it, so onCreate must have run before a back press is handled here.
	 */
	PreferenceBottomFragment bottom_fragment;

	/**
	 * Bottom panel holding only the logout button, which ends the session and closes the host
	 * activity with RESULT_LOGOUT.
	 */
	public static class PreferenceBottomFragment extends BaseFragment {


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View fragmentView = inflater.inflate(
					R.layout.content_preferences_bottom, container, false);

			Button logout = (Button)fragmentView.findViewById(R.id.logout);
			logout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Logout runs before the result is set so the caller that receives
					// RESULT_LOGOUT sees a session that has already ended.
					WLApplication.logout();
					getActivity().setResult(BaseActivity.RESULT_LOGOUT);
					getActivity().finish();
				}
			});

			return fragmentView;
		}
	}

	/**
	 * Preference keys, which must stay numeric strings. EditTextPreference turns a key into the
	 * dialog request code with Integer.parseInt, so key "3" gives request code 3.
	 * NameEditTextPreference compares its key with the two name constants.
	 */
	public final static String PREFERENCE_EMAIL = "1";
	public final static String PREFERENCE_PHONE = "2";
	public final static String PREFERENCE_PASSWORD = "3";
	public final static String PREFERENCE_FIRST_NAME = "4";
	public final static String PREFERENCE_LAST_NAME = "5";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

        // Only added on first creation; after a restore the fragment manager re-adds the saved
        // bottom fragment, and adding another would stack a duplicate, so it is looked up instead.
        if (savedInstanceState == null) {
			bottom_fragment = new PreferenceBottomFragment();
			getFragmentManager().beginTransaction().replace(R.id.content_bottom, bottom_fragment, "").commit();
		} else {
			bottom_fragment = (PreferenceBottomFragment) getFragmentManager().findFragmentById(R.id.content_bottom);
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Apply background color from themes
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();

        // resolveAttribute returns false when the theme has no app_background, and the view then
        // keeps its default background. Passing true resolves references, so typedValue.data holds
        // the final color value.
        if (theme.resolveAttribute(R.attr.app_background, typedValue, true)) {
            fragmentView.setBackgroundColor(typedValue.data);
        }

        return fragmentView;
	}

	@SuppressLint("NewApi")
	public boolean onBackPressed() {
		// Removes the logout panel from its container, then returns false so the back press is not
		// reported as handled.
		getFragmentManager().beginTransaction().remove(bottom_fragment)
												.commit();
		return false;
	}

	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		// Rows are matched by their displayed title, not by key, so a title in the XML must equal
		// the matching string resource for its action to run. Every branch still reaches the super
		// call at the end.
		if (getString(R.string.pref_call_cab).equals(preference.getTitle())) {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL places the call directly, without opening the dialer, and needs the
			// phone-call permission at run time.
			callIntent.setData(Uri.parse("tel:"+getString(R.string.phone_call)));
			startActivity(callIntent);
		} else if (getString(R.string.pref_email_support).equals(preference.getTitle())) {
			String s = getString(R.string.support_email_subject) + " " + WLApplication.getAccount().getEmail() + " (" + getString(R.string.app_name)+ ")"; ;
            String email = getString(R.string.support_email);
			
			String[] receiver = new String[] { email, ""};


			// ACTION_SEND_MULTIPLE with an EXTRA_STREAM list carries zero, one or two attachments:
			// the crash log and the full log, each added only if its file exists.
			Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, s);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, receiver);
			
			ArrayList<Uri> files = new ArrayList<>();
			
			File mFile = new File(WLApplication.getCrashLogPath());
			if (mFile.exists()) {
				// Kept readable by its owner only; the receiving mail app reads it on the shared
				// storage through a file URI.
				mFile.setReadable(true, true);
				Uri mUri = Uri.fromFile(mFile);
				files.add(mUri);
			}
			
			// The same mFile variable is reused for the second attachment. getFullLog comes from
			// the VLog instance built for this activity.
			mFile = VLog.VLog(getActivity()).getFullLog();
			// No full log when a slot file could not be read.
			if (mFile != null && mFile.exists()) {
				mFile.setReadable(true, true);
				Uri mUri = Uri.fromFile(mFile);
				files.add(mUri);
			}
			
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			// The chooser asks which app sends the email, titled with the support subject string.
			Intent chooser = Intent.createChooser(emailIntent, getString(R.string.support_email_subject));
			startActivity(chooser);
		} else if (getString(R.string.pref_terms_of_service).equals(preference.getTitle())) {
			TermsOfServiceFragment f = new TermsOfServiceFragment();
			// Replaces the content of R.id.container and pushes the change onto the back stack
			// under the title string, so back returns to the settings. The bottom content stays
			// hidden until updateViews shows it again.
			getFragmentManager().beginTransaction().replace(R.id.container, f, getString(R.string.pref_terms_of_service)).addToBackStack(getString(R.string.pref_terms_of_service)).commit();
			((BaseActivity)getActivity()).hideBottomContent(true);
		} else if (getString(R.string.pref_privacy).equals(preference.getTitle())) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy)));
			startActivity(browserIntent);
		}
		// The super result is returned for every row, whether or not one of the titles matched.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

	/**
	 * Undoes the hideBottomContent(true) made when the terms screen is opened.
	 */
	public void updateViews() {
		((BaseActivity)getActivity()).hideBottomContent(false);
	}

}
