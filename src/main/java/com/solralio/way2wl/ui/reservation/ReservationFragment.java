/*
 * Shows one taxi reservation as a list of rows and lets the user create it, cancel it, edit its
 * fields or track the taxi. The reservation comes from the local database when an ID was given, or
 * from the app session otherwise. Once confirmed it counts as history, which changes the title,
 * the rows, the buttons and the menu. Button taps start calls on the shared API object. The
 * fragment registers in onCreate for that object's replies, which arrive in onSuccess/onError
 * keyed by request id. Each reply updates the status, stores the reservation and refreshes the
 * views or shows a dialog.
 */
package com.solralio.way2wl.ui.reservation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.TaxiTrackingFragment;
import com.solralio.way2wl.ui.framework.BaseActivity;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.response.ReservationResponse;
import com.solralio.way2wl.way2.model.Reservation;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stays registered as an API listener from onCreate to onDestroy, so replies to requests this
 * screen did not send also arrive and are filtered by request id and reservation id.
 */
public class ReservationFragment extends BaseFragment
                                 implements RestApi.Listener,
                                            ISimpleDialogListener {

    /**
     * Assigned in onActivityCreated; updateViews reaches the adapter through it, so updateViews
     * must not run before that.
     */
    ListView listView;
    /**
     * -1 means no ID was given and the session reservation is shown instead of a database record.
     */
    private int reservationID=-1;
    /**
     * Filled by loadReservation in onCreate and dereferenced without checks from onCreateView
     * onward, so it must be non-null by then.
     */
    private Reservation mReservation = null;

    /**
     * Displays Row items with a title, a value and a forward arrow that shows only for expandable
     * rows.
     */
    public class ReservationListAdapter extends ArrayAdapter<Row> {
        private final Activity context;
        private List<Row> mList;

        public ReservationListAdapter(Activity context, List<Row> list) {
            super(context, R.layout.reservation_list_item, list);
            this.context = context;
            this.mList = list;
        }

        class ViewHolder {
            protected TextView title;
            protected TextView value;
            protected ImageView image;
        }

        /**
         * Reuses recycled row views and their ViewHolder tag, so findViewById runs only when a row
         * view is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                LayoutInflater inflator = context.getLayoutInflater();
                view = inflator.inflate(R.layout.reservation_list_item, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.title);
                viewHolder.value = (TextView) view.findViewById(R.id.value);
                viewHolder.image = (ImageView) view.findViewById(R.id.forward_arrow);
                view.setTag(viewHolder);
            } else {
                view = convertView;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(mList.get(position).getTitle());
            holder.value.setText(mList.get(position).getValue());
            // GONE rather than INVISIBLE, so a row with no arrow takes no space for it.
            holder.image.setVisibility(mList.get(position).isExpandable() ? View.VISIBLE : View.GONE);
            return view;
        }

        /**
         * Only swaps the reference; callers must follow with notifyDataSetChanged, as updateViews
         * does.
         */
        public void setList(List<Row> list) {
            mList = list;
        }

        // The count follows the list given last, which gains or loses the status row.
        @Override
        public int getCount() {
            return mList.size();
        }
    }

    /**
     * Resolves its title with the fragment's getString at construction, so rows can only be built
     * while the fragment is attached.
     */
    private class Row {
        private String  mTitle;
        private String  mValue;
        private boolean mExpandable;

        public Row(int title, String value, boolean expandable) {
            mTitle = getString(title);
            mValue = value;
            mExpandable = expandable;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            this.mValue = value;
        }

        public boolean isExpandable() {
            return mExpandable;
        }

        public void setExpandable(boolean expandable) {
            this.mExpandable = expandable;
        }

    }

    public ReservationFragment() {
        // the reservation is taken from the 'session' in the app
    }

    /**
     * The ID is kept in the arguments too, so it is restored when the system rebuilds the
     * fragment.
     */
    @SuppressLint("ValidFragment")
    public ReservationFragment(int ID) {
        // Also set directly, though onCreate reads it back from the arguments anyway.
        this.reservationID = ID;
        Bundle args = new Bundle();
        args.putInt("reservationID", ID);
        setArguments(args);
    }

    public static ReservationFragment newInstance(String param1, String param2) {
        return new ReservationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy.
        WLApplication.getInstance().getWay2Api().addListener(this);
        // A fragment built with the no-argument constructor has no arguments and keeps -1.
        if (getArguments() != null)
            reservationID = getArguments().getInt("reservationID", -1);
        // Must run before onCreateView, which reads mReservation at once.
        loadReservation();
    }

    private void loadReservation() {
        // A database ID takes priority over the session reservation.
        if(reservationID != -1) {
            mReservation = WLApplication.dataSource().getReservationDetailsByReservationID(reservationID);
        }
        else {
            mReservation = WLApplication.getInstance().getReservation();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        // Read again so the menu follows the reservation's latest state, since the session or
        // database copy may have changed. mReservation is kept: the edit screens change it.
        Reservation latest = reservationID != -1 ? WLApplication.dataSource().getReservationDetailsByReservationID(reservationID)
                                                 : WLApplication.getInstance().getReservation();

        // The track menu appears only while the latest copy is in progress; a null lookup leaves
        // the menu empty.
        if(latest != null && latest.isInProgress()) {
            inflater.inflate(R.menu.reservation_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens tracking for the ID held on mReservation, which onSuccess fills in after a new
        // reservation is created.
        if (id == R.id.action_track_taxi) {
            fragmentManager().beginTransaction().replace(R.id.fragment_reservation, new TaxiTrackingFragment(mReservation.getReservationId()),
                                                                                    getString(R.string.title_taxi_reservation_track))
                                                .addToBackStack(getString(R.string.title_taxi_reservation_track))
                                                .commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops replies reaching a destroyed fragment.
        WLApplication.getInstance().getWay2Api().removeListener(this);
    }

    @Override
    public String getTitle() {
        // Confirmed reservations get the details title, and unconfirmed ones get the reservation
        // title.
        return isHistory() ? getString(R.string.title_taxi_reservation_details) :
                             getString(R.string.title_taxi_reservation);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_reservation, container, false);

        Button confirmOrCancel = (Button) root.findViewById(R.id.confirm);

        // Cases: not updatable and confirmed hides both buttons. Updatable and confirmed asks for
        // a status refresh and shows cancel. Not confirmed shows confirm, with a status refresh
        // only when updatable.
        if(!mReservation.canUpdate() && mReservation.isConfirmed()) {
            // the reservation can't be updated hide both buttons below
            showConfirmCancel(root, false, false);
        }
        else {
            // The answer comes back in onSuccess as the status request.
            if(mReservation.canUpdate()) {
                // trigger a get status for this reservation
                WLApplication.getInstance().getWay2Api().reservationStatus(mReservation);
            }

            // we still have the option to cancel, show the cancel button instead
            if(isHistory()) {
                showConfirmCancel(root, false, true);
            } else {
                showConfirmCancel(root, true, false);
            }

            // Confirm sends the reservation; the answer comes back in onSuccess or onError under
            // "/reservations".
            confirmOrCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressDialog(true);
                    WLApplication.getInstance().getWay2Api().reserveTaxi(mReservation);
                }
            });

            Button cancelButton = (Button) root.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressDialog(true);
                    // The answer comes back under the cancel request id; the progress dialog shown
                    // here is closed outside this class.
                    WLApplication.getInstance().getWay2Api().reservationCancel(mReservation);
                }
            });
        }

        return root;
    }

    @Override
    public void onSuccess(String requestId, Object result) {
        // Creating a reservation copies the server's company ID, reservation ID and status onto
        // it, and the cab info only while it is in progress. It is then inserted as a new database
        // row.
        if("/reservations".equals(requestId)) {
            ReservationResponse response = (ReservationResponse)result;

            // Update the ids and status code for this reservation
            mReservation.setCompanyId(response.getCompanyId());
            mReservation.setReservationId(response.getReservationId());
            mReservation.setStatusCode(response.getStatusCode());

            if(mReservation.isInProgress()) {
                mReservation.setCabInfo(response.getCabInfo());
            }

            saveToDatabase();

            // An in-progress reservation leaves the screen at once. Otherwise a dialog is shown,
            // and its OK button performs the same exit in onPositiveButtonClicked.
            if(mReservation.isInProgress()) {
                // pop back stack to taxi selection screen
                WLApplication.getInstance().clearReservation();
                // Needs at least one back stack entry; popping the first one inclusively removes
                // it and everything above it, and the session reservation has already been
                // cleared.
                FragmentManager.BackStackEntry first = fragmentManager().getBackStackEntryAt(0);
                fragmentManager().popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                String message = String.format(getString(R.string.reservation_dialog_success_message),
                                               mReservation.getRequestedDateShort(),
                                               mReservation.getPickupAddressShort());
                ((BaseActivity) getActivity()).showCustomDialog(   getString(R.string.reservation_dialog_success_title),
                                                                   message,
                                                                   R.string.label_ok,
                                                                   -1,
                                                                   BaseActivity.DIALOG_SERVICE_SUCCESS_NEW_RESERVATION);
            }
        }
        else if("/reservations/??{cancel}".equals(requestId)) { // user canceled the reservation, status was updated
            // Cancel, update and status replies all follow the same order: take the new status,
            // store it by database ID, then refresh the views.
            ReservationResponse response = (ReservationResponse)result;
            // only handle responses for this reservation
            if(mReservation.getReservationId() == response.getReservationId()) {
                mReservation.setStatusCode(response.getStatusCode());
                updateDatabase();
                // Because the reservation is confirmed, updateViews also sends pending changes,
                // refreshes the menu and sets the buttons.
                updateViews();

                ((BaseActivity) getActivity()).showCustomDialog(    R.string.reservation_dialog_success_title,
                                                                    R.string.reservation_dialog_cancel_message,
                                                                    R.string.label_ok,
                                                                    -1,
                                                                    BaseActivity.DIALOG_SERVICE_SUCCESS_CANCEL_RESERVATION);
            }
        }
        else if("/reservations/??{updateReservation}".equals(requestId)) { // user hit update on a reservation
            // Reply to the update that updateViews sends when the reservation has pending changes.
            ReservationResponse response = (ReservationResponse)result;
            // only handle responses for this reservation
            if(mReservation.getReservationId() == response.getReservationId()) {
                mReservation.setStatusCode(response.getStatusCode());
                updateDatabase();
                updateViews();
            }
        }
        else if("/reservations/??{status}".equals(requestId)) { // status refresh for a reservation
            // Reply to the status refresh started in onCreateView.
            ReservationResponse response = (ReservationResponse)result;
            // only handle responses for this reservation
            if(mReservation.getReservationId() == response.getReservationId()) {
                mReservation.setStatusCode(response.getStatusCode());
                updateDatabase();
                updateViews();
            }
        }
    }

    @Override
    public void onError(String requestId, RestError error) {
        // Only cancel, create and update failures show a dialog; a failed status refresh is
        // ignored here.
        if("/reservations/??{cancel}".equals(requestId)) {
            ((BaseActivity) getActivity()).showErrorDialog( R.string.reservation_dialog_success_title,
                                                            R.string.reservation_dialog_error_cancel_message, BaseActivity.DIALOG_SERVICE_ERROR_CANCELLATION);
        } else if("/reservations".equals(requestId)) {
            ((BaseActivity) getActivity()).showErrorDialog( R.string.reservation_dialog_success_title,
                                                            R.string.reservation_dialog_error_message, BaseActivity.DIALOG_SERVICE_ERROR_RESERVATION);
        } else if("/reservations/??{updateReservation}".equals(requestId)) {
            ((BaseActivity) getActivity()).showErrorDialog( R.string.reservation_dialog_success_title,
                                                            R.string.reservation_dialog_error_update_message, BaseActivity.DIALOG_SERVICE_ERROR_RESERVATION);
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // These codes must match those passed to showCustomDialog.
        if(requestCode == BaseActivity.DIALOG_SERVICE_SUCCESS_NEW_RESERVATION) { // positive button for success now request
            // pop back stack to taxi selection screen
            WLApplication.getInstance().clearReservation();
            // Same exit as for an in-progress reservation in onSuccess: clear the session
            // reservation and pop down to and including the first back stack entry.
            FragmentManager.BackStackEntry first = fragmentManager().getBackStackEntryAt(0);
            fragmentManager().popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else if(requestCode == BaseActivity.DIALOG_SERVICE_SUCCESS_CANCEL_RESERVATION) {
            // After a cancel, only this screen is popped.
            fragmentManager().popBackStack();
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    /**
     * Row order is fixed because the click handler maps positions 0 to 3 onto it. For example, a
     * confirmed reservation that cannot be updated gives five rows, where only the vehicle row can
     * show an arrow (when not history, it always can).
     */
    private List<Row> getModel() {
        List<Row> list = new ArrayList<Row>();
        list.add(new Row(R.string.reservation_pickup_location,  mReservation.getPickupAddressShort(), mReservation.canUpdate()));
        list.add(new Row(R.string.reservation_drop_off_location, mReservation.getDropOffAddressShort(), mReservation.canUpdate()));
        list.add(new Row(R.string.reservation_pickup_time,      mReservation.getRequestedDateShort(),  mReservation.canUpdate()));
        list.add(new Row(R.string.reservation_vehicle,          mReservation.getVehicleTypeName(), mReservation.canUpdate() || !isHistory()));

        if (isHistory()) {
            // The status row exists only in history and sits at position 4, which the click
            // handler ignores.
            list.add(new Row(R.string.reservation_status, getString(mReservation.getStatusCodeResId()), false));
        }

        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (ListView)getView().findViewById(R.id.listViewInReservation);
        // The adapter built here is the one updateViews later feeds with new lists.
        ReservationListAdapter adapter = new ReservationListAdapter(getActivity(), getModel());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Pickup, drop-off and time open their editors only for history reservations not
                // yet completed. Vehicle opens for any reservation not yet completed.
                switch (position) {
                    case 0: {
                        if (isHistory() && !mReservation.isCompleted()) {
                            // Hands this reservation to the session, which the edit screens read;
                            // the date picker, for example, writes its new date onto the session
                            // reservation.
                            WLApplication.getInstance().setReservation(mReservation);
                            fragmentManager().beginTransaction()
                                    .replace(R.id.fragment_reservation, new ReservationAddressSelectFragment(true), getString(R.string.title_taxi_pickup_location))
                                    .addToBackStack(getString(R.string.title_taxi_pickup_location))
                                    .commit();
                        }
                        break;
                    }
                    case 1: {
                        if (isHistory() && !mReservation.isCompleted()) {
                            WLApplication.getInstance().setReservation(mReservation);
                            fragmentManager().beginTransaction()
                                    .replace(R.id.fragment_reservation, new ReservationAddressSelectFragment(false), getString(R.string.title_taxi_drop_location))
                                    .addToBackStack(getString(R.string.title_taxi_drop_location))
                                    .commit();
                        }
                        break;
                    }
                    case 2: {
                        if (isHistory() && !mReservation.isCompleted()) {
                            WLApplication.getInstance().setReservation(mReservation);
                            fragmentManager().beginTransaction()
                                    .replace(R.id.fragment_reservation, new ReservationDatePickerFragment(), getString(R.string.title_taxi_date))
                                    .addToBackStack(getString(R.string.title_taxi_date))
                                    .commit();
                        }
                        break;
                    }
                    case 3: {
                        if(!mReservation.isCompleted()) {
                            WLApplication.getInstance().setReservation(mReservation);
                            fragmentManager().beginTransaction()
                                    .replace(R.id.fragment_reservation, new ReservationVehicleTypeFragment(), getString(R.string.title_taxi_reservation_vehicle))
                                    .addToBackStack(getString(R.string.title_taxi_reservation_vehicle))
                                    .commit();
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Shows at most one button: confirm wins when both flags are true, and both are hidden when
     * both are false. A null root does nothing.
     */
    public void showConfirmCancel(View root, boolean confirm, boolean cancel) {
        if(root != null) {
            if(confirm || cancel) {
                if(confirm) {
                    root.findViewById(R.id.confirm).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.cancel).setVisibility(View.GONE);
                } else {
                    root.findViewById(R.id.confirm).setVisibility(View.GONE);
                    root.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                }
            }
            else {
                root.findViewById(R.id.confirm).setVisibility(View.GONE);
                root.findViewById(R.id.cancel).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called after each status change, and also by the edit flows, to bring the buttons, the menu
     * and the list in line with mReservation.
     */
    @Override
    public void updateViews() {
        // update buttons and the whole list view
        if(isHistory()) {
            // send pending changes of this reservation to the server
            if(mReservation.isUpdated()) {
                // The answer comes back under the updateReservation request id, whose success
                // handler calls updateViews again.
                WLApplication.getInstance().getWay2Api().reservationUpdate(mReservation);
            }

            // the menu follows the new state (Track taxi while in progress)
            getActivity().invalidateOptionsMenu();

            // isHistory() is always true inside this branch, so an updatable reservation shows
            // only the cancel button.
            if(mReservation.canUpdate()) {
                // show/hide buttons
                if(isHistory()) {
                    // we still have the option to cancel, show the cancel button instead
                    showConfirmCancel(getView(), false, true);
                } else {
                    showConfirmCancel(getView(), true, false);
                }
            }
            else {
                showConfirmCancel(getView(), false, false);
            }
        }

        // Rebuilds every row, so the status row and arrows follow the current state.
        ReservationListAdapter adapter = ((ReservationListAdapter)listView.getAdapter());
        adapter.setList(getModel());
        adapter.notifyDataSetChanged();
    }

    /**
     * Inserts a new record; used once, after the server creates the reservation.
     */
    public void saveToDatabase() {
        WLApplication.dataSource().addReservation(mReservation);
    }

    /**
     * Overwrites the stored record found by the reservation's database ID.
     */
    public void updateDatabase() {
        WLApplication.dataSource().updateReservation(mReservation.getDbId(), mReservation);
    }

    /**
     * Confirmation alone decides history, so a reservation turns into history as soon as its
     * status becomes confirmed.
     */
    private boolean isHistory() {
        return mReservation.isConfirmed();
    }

}
