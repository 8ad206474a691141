/*
 * Base activity that hosts a root fragment in R.id.container, further fragments pushed on the back
 * stack, and an optional top-bar fragment in R.id.content_top. A subclass calls the five-argument
 * onCreate from its own onCreate; it sets up app helpers, checks Play Services and connectivity,
 * sets the layout, adds or recovers the root fragment and, when asked, registers as an API
 * listener that onDestroy removes again. Back presses, back stack changes and dialog button clicks
 * are each routed to whatever getActiveFragment returns, which is the top back stack entry or the
 * root. One dialog reference is kept in mDialog, and every show method dismisses the previous
 * dialog first.
 */
package com.solralio.way2wl.ui.framework;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.preference.preferences.BasePreference;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.Session;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.Way2Api;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.ProgressDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BaseActivity extends Activity implements ISimpleDialogListener,
		FragmentManager.OnBackStackChangedListener, RestApi.Listener {

	// define result codes for main activity
	public final static int RESULT_LOGOUT = 101;

	// dialog codes
	public final static int DIALOG_SERVICE_ERROR_CANCELLATION = -5000;
	public final static int DIALOG_SERVICE_ERROR_RESERVATION = -6000;
	public final static int DIALOG_SERVICE_SUCCESS_CANCEL_RESERVATION = 7000;
	public final static int DIALOG_SERVICE_SUCCESS_NEW_RESERVATION = 8000;

	// Google play services
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final String TAG = "BaseActivity";
	private static final String TAG_ROOT = "root";

	/**
	 * Stays null if the root class could not be instantiated, so getActiveFragment can return null
	 * while the back stack is empty.
	 */
	private Fragment mRootFragment = null;
	private Fragment mTopFragment = null;
	private Fragment mBottomFragment = null;
	private DialogFragment mDialog = null;

	/**
	 * Remembers whether onCreate registered this activity with the API, so onDestroy unregisters
	 * only in that case.
	 */
	private boolean bWa2Api;

	protected void onCreate(Bundle savedInstanceState, int layoutID,
			Class rootFragment, boolean way2) {
		super.onCreate(savedInstanceState);

		// The application helpers are loaded before anything below, including getApi, can use
		// them.
		WLApplication app = WLApplication.getInstance();
		// properly setup app -> setup helpers
		app.loadInstance(getApplicationContext());

		// A failed check either shows a resolution dialog or finishes the activity; the setup
		// below still runs in both cases.
		checkPlayServices();

		if ((checkInternet())) {
			// A window feature must be requested before setContentView, which is why this check
			// comes before the layout is set.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		} else {

			Toast.makeText(getApplicationContext(),
					"Please check your internet connection !",
					Toast.LENGTH_LONG).show();

		}

		setContentView(layoutID);

		// hide the up affordance in the action bar
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}

		// Registered before the root is added, so every later push or pop updates the title and
		// the top bar.
		fragmentManager().addOnBackStackChangedListener(this);

		// On recreation the framework restores the root fragment itself, so it is only added on a
		// fresh start; otherwise mRootFragment is found again by its tag.
		if (savedInstanceState == null) {
			try {
				// The class needs a public no-argument constructor; if it has none, the stack
				// trace is printed and no root fragment is added.
				mRootFragment = (Fragment) rootFragment.newInstance();

				fragmentManager().beginTransaction()
						.add(R.id.container, mRootFragment, TAG_ROOT).commit();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else {
			// Found by the same TAG_ROOT tag under which it was added on the first start.
			mRootFragment = fragmentManager().findFragmentByTag(TAG_ROOT);
		}

		// way2 is the last argument of onCreate; only when it is true does this activity receive
		// API results through onSuccess and onError.
		bWa2Api = way2;
		if (way2)
			getApi().addListener(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog fragment went with the activity's fragments before this; the reference to it
		// is dropped.
		dismissErrorDialog();
		if (bWa2Api)
			getApi().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackStackChanged() {
		// Runs after every push or pop, so the fragment found here is the one now on top.
		Fragment fragment = getActiveFragment();
		if (fragment != null) {
			// A dialog from the previous screen does not stay over the new one.
			dismissErrorDialog();
			if (fragment instanceof BaseFragment) {
				setTitle(((BaseFragment) fragment).getTitle());
				((BaseFragment) fragment).updateViews();
				showTopFragment(((BaseFragment) fragment).isTopBarRequired());
			} else {
				// getDeclaredMethod finds only methods declared on the fragment's own class, not
				// inherited ones; if none is found, the trace is printed and nothing else happens.
				callDeclaredMethod(fragment, "updateViews");
				showTopFragment(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The active fragment gets the first chance; a true result means it consumed the press and
		// the default handling is skipped.
		Fragment fragment = getActiveFragment();
		if (fragment != null) {
			boolean res;
			if (fragment instanceof BaseFragment) {
				res = ((BaseFragment) fragment).onBackPressed();
				if (res)
					return;
			} else {
				Object resObj = callDeclaredMethod(fragment, "onBackPressed");
				// A null result, meaning a missing method or a failed call, counts as not
				// consumed.
				res = resObj != null && (Boolean) resObj;
				if (res)
					return;
			}
		}
		// The default handling pops the back stack or, with an empty stack, finishes the activity.
		super.onBackPressed();
	}

	/**
	 * Calls a method by name on the object's runtime class; each reflection failure is printed and
	 * turns into a null result.
	 */
	private Object callDeclaredMethod(Object obj, String name,
			Class<?>... parameterTypes) {
		try {
			Method method = obj.getClass().getDeclaredMethod(name,
					parameterTypes);
			// invoke returns the method's result boxed, so a boolean comes back as a Boolean, and
			// a void method gives null.
			return method.invoke(obj, parameterTypes);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected Session getSession() {
		return WLApplication.getInstance().getSession();
	}

	protected Way2Api getApi() {
		return WLApplication.getInstance().getWay2Api();
	}

	/**
	 * Only the mobile and Wi-Fi network types are checked; any other connection type counts as
	 * offline here.
	 */
	public Boolean checkInternet() {

		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Either the mobile or the Wi-Fi connection being connected counts as online.
		// A device without one of them (no mobile radio) has no NetworkInfo for it.
		if ((connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
				|| (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Check the device to make sure it has the Google Play Services (Can be
	 * updated from Google Play) and they are up to date.
	 */
	private boolean checkPlayServices() {

		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		boolean result = true;
		if (resultCode != ConnectionResult.SUCCESS) {

			// A user-recoverable problem, such as an outdated Play Services, gets the platform
			// dialog tagged with request code 9000.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {

				VLog.info(TAG, "This device is not supported.");
				// Any other failure means the device cannot run the app, so the activity is
				// closed.
				finish();
			}
			result = false;
		}
		return result;
	}

	/**
	 * The top back stack entry's name is looked up as a fragment tag, so a pushed fragment is
	 * found only if it was added with the same string as tag and back stack name. Example: with
	 * entries "A" and "B" the count is 2, index 1 gives "B", and the fragment tagged "B" is
	 * returned.
	 */
	public Fragment getActiveFragment() {
		Fragment fragment;
		if (isRootFragmentActive()) {
			fragment = mRootFragment;
		} else {
			String tag = fragmentManager()
					.getBackStackEntryAt(
							fragmentManager().getBackStackEntryCount() - 1)
					.getName();
			fragment = fragmentManager().findFragmentByTag(tag);
		}
		return fragment;
	}

	public boolean isRootFragmentActive() {
		return fragmentManager().getBackStackEntryCount() == 0;
	}

	/**
	 * Only for callers that know the active fragment is a BaseFragment; a null active fragment is
	 * returned as null.
	 */
	public BaseFragment getActiveBaseFragment() {
		return (BaseFragment) getActiveFragment();
	}

	public FragmentManager fragmentManager() {
		return getFragmentManager();
	}

	public Fragment getRootFragment() {
		return mRootFragment;
	}

	public Fragment getTopFragment() {
		return mTopFragment;
	}

	public Fragment getBottomFragment() {
		return mBottomFragment;
	}

	/**
	 * Removes the current top fragment first, then adds a new instance of the given class; a null
	 * class only removes. Returns the new fragment, or null if none was created.
	 */
	public Fragment addTopFragment(Class topFragment) {
		if (mTopFragment != null) {
			fragmentManager().beginTransaction().remove(mTopFragment).commit();
			mTopFragment = null;
		}

		if (topFragment != null) {
			try {
				mTopFragment = (Fragment) topFragment.newInstance();
				fragmentManager().beginTransaction()
						.replace(R.id.content_top, mTopFragment).commit();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return mTopFragment;
	}

	/**
	 * Changes visibility only when it differs from the wanted state; an already visible top
	 * fragment is refreshed instead, which needs it to be a BaseFragment.
	 */
	public void showTopFragment(boolean show) {
		try {
			if (mTopFragment != null) {
				if (show) {
					if (mTopFragment.isHidden()) {
						FragmentTransaction ft = getFragmentManager()
								.beginTransaction();
						ft.setCustomAnimations(android.R.animator.fade_in,
								android.R.animator.fade_out);
						ft.show(mTopFragment);
						ft.commit();
					} else {
						((BaseFragment) mTopFragment).updateViews();
					}
				} else if (!mTopFragment.isHidden()) {
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					ft.hide(mTopFragment);
					ft.commit();
				}
			}
		} catch (IllegalStateException e) {
		}
	}

	protected void setFullScreen(boolean full) {
		// The opposite flag is cleared first, so the window never carries both the fullscreen and
		// the force-not-fullscreen flags.
		if (!full) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	// shows (show == true) or hides the soft keyboard
	public void hideInput(boolean show) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Nothing happens without a focused view. Showing uses a toggle, so calling it with show
		// true while the keyboard is up hides it.
		if ((imm != null) && (getCurrentFocus() != null))
			if (show)
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			else
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						0);
	}

	public void hideBottomContent(boolean hide) {
		// The layout given to onCreate must contain R.id.content_bottom for this to work; GONE
		// also frees the space it took.
		View v = findViewById(R.id.content_bottom);
		v.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	public void showProgress(boolean show) {
		dismissErrorDialog();
		// The progress dialog cannot be cancelled by the user, so the caller must end it with
		// showProgress(false) or by showing another dialog.
		if (show)
			mDialog = ProgressDialogFragment.createBuilder(this, fragmentManager())
					.setTitle(R.string.title_progress_dialog)
					.setRequestCode(-100).setCancelable(false)
					.setCancelableOnTouchOutside(false).show();
	}

	public void showErrorDialog(int title, int message, int req) {
		showErrorDialog(getString(title), getString(message), req);
	}

	public void showErrorDialog(int title, String message, int req) {
		showErrorDialog(getString(title), message, req);
	}

	/**
	 * The request code comes back in the button callbacks below, where it picks the preference
	 * that handles the click.
	 */
	public void showErrorDialog(String title, String message, int req) {
		dismissErrorDialog();
		mDialog = SimpleDialogFragment.createBuilder(this, fragmentManager())
				.setTitle(title).setMessage(message).setRequestCode(req).show();
	}

	public void showCustomDialog(int title, int message, int posButton,
			int negButton, int req) {
		showCustomDialog(getString(title), getString(message), posButton,
				negButton, req);
	}

	/**
	 * A button resource id of -1 leaves that button out; the dialog cannot be cancelled by back or
	 * by touching outside.
	 */
	public void showCustomDialog(String title, String message, int posButton,
			int negButton, int req) {
		dismissErrorDialog();
		SimpleDialogFragment.SimpleDialogBuilder builder = SimpleDialogFragment
				.createBuilder(this, fragmentManager());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setRequestCode(req);
		builder.setCancelable(false);
		builder.setCancelableOnTouchOutside(false);
		if (posButton != -1)
			builder.setPositiveButtonText(posButton);
		if (negButton != -1)
			builder.setNegativeButtonText(negButton);
		mDialog = builder.show();
	}

	/**
	 * Dismisses whatever dialog mDialog holds, including the progress dialog, and can be called
	 * when there is none.
	 */
	public void dismissErrorDialog() {
		if (mDialog != null) {
			// A dialog that went with the activity's fragments has no manager left; state loss is
			// allowed for answers that arrive after the state was saved.
			if (mDialog.getFragmentManager() != null)
				mDialog.dismissAllowingStateLoss();
			mDialog = null;
		}
	}

	// Server interface methods

	@Override
	public void onSuccess(String requestId, Object result) {

	}

	/**
	 * Both listener callbacks do nothing here; a subclass created with way2 true overrides them to
	 * react to API results by request id.
	 */
	@Override
	public void onError(String requestId, RestError error) {

	}

	/**
	 * In a PreferenceFragment the preference whose key is the request code in decimal handles the
	 * click, and it must be a BasePreference; for example, request code 42 goes to the preference
	 * with key "42". Other fragments get the callback only if they implement the dialog listener
	 * themselves.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		Fragment fragment = getActiveFragment();
		if (fragment != null) {
			if (fragment instanceof PreferenceFragment) {
				BasePreference preference = (BasePreference) ((PreferenceFragment) fragment)
						.findPreference("" + requestCode);
				if (preference != null) {
					if (preference instanceof ISimpleDialogListener) {
						preference.onPositiveButtonClicked(requestCode);
					}
				}
			} else if (fragment instanceof ISimpleDialogListener) {
				((ISimpleDialogListener) fragment)
						.onPositiveButtonClicked(requestCode);
			}
		}
	}

	/**
	 * Routed the same way as the positive button.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
		Fragment fragment = getActiveFragment();
		if (fragment != null) {
			if (fragment instanceof PreferenceFragment) {
				BasePreference preference = (BasePreference) ((PreferenceFragment) fragment)
						.findPreference("" + requestCode);
				if (preference != null) {
					if (preference instanceof ISimpleDialogListener) {
						preference.onNegativeButtonClicked(requestCode);
					}
				}
			} else if (fragment instanceof ISimpleDialogListener) {
				((ISimpleDialogListener) fragment)
						.onNegativeButtonClicked(requestCode);
			}
		}
	}

	/**
	 * Routed the same way as the positive button.
	 */
	@Override
	public void onNeutralButtonClicked(int requestCode) {
		Fragment fragment = getActiveFragment();
		if (fragment != null) {
			if (fragment instanceof PreferenceFragment) {
				BasePreference preference = (BasePreference) ((PreferenceFragment) fragment)
						.findPreference("" + requestCode);
				if (preference != null) {
					if (preference instanceof ISimpleDialogListener) {
						preference.onNeutralButtonClicked(requestCode);
					}
				}
			} else if (fragment instanceof ISimpleDialogListener) {
				((ISimpleDialogListener) fragment)
						.onNeutralButtonClicked(requestCode);
			}
		}
	}

}
