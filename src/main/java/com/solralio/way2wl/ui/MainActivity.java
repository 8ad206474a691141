package com.solralio.way2wl.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.ui.preference.PreferencesFragment;
import com.solralio.way2wl.ui.reservation.ReservationDatePickerFragment;

/**
 * The main screen: the "I need a taxi" button, the ride notification bar on top, and the menu
 * opening the reservations history and the settings.
 */
public class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_main, MainFragment.class, false);
        // Added to every screen here; MainFragment decides whether it is shown.
        addTopFragment(NotificationFragment.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Calling super keeps any items the base class adds.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_receipts) {
            // Replaces the main fragment; Back brings it back because pushFragment adds the change
            // to the back stack.
            pushFragment(R.id.fragment_main, new ReservationHistoryFragment(), getString(R.string.title_activity_receipts));
            return true;
        } else if (id == R.id.action_settings) {
            // The settings add their logout button to R.id.content_bottom themselves
            pushFragment(R.id.content_preference, new PreferencesFragment(), getString(R.string.action_settings));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The tag doubles as the back stack name, which getActiveFragment looks the fragment up by.
     */
    private void pushFragment(int containerId, Fragment fragment, String tag) {
        // Replace removes the fragment in the container first; addToBackStack makes Back undo the
        // whole transaction.
        fragmentManager().beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public static class MainFragment extends BaseFragment {

        public MainFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            // The activity is looked up at click time, so the listener never holds one from an
            // older view.
            rootView.findViewById(R.id.btn_start_trip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new booking starts from an empty reservation
                    WLApplication.getInstance().clearReservation();
                    ((MainActivity) getActivity()).pushFragment(R.id.fragment_main,
                            new ReservationDatePickerFragment(), ReservationDatePickerFragment.TAG);
                }
            });
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The notification bar starts hidden; it shows while this screen is the active one
            if (isActiveFragment())
                ((BaseActivity) getActivity()).showTopFragment(isTopBarRequired());
        }

        @Override
        public String getTitle() {
            // The app name is the title, since this is the start screen.
            return getString(R.string.app_name);
        }

        @Override
        public boolean isTopBarRequired() {
            // True, so onResume shows the notification bar on this screen.
            return true;
        }
    }
}
