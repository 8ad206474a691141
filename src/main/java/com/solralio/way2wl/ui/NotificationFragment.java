/*
 * Shows a notification bar for the active taxi reservation, with taps that open the tracking or
 * details screen. onCreateView wires the taps, sets the bar's first visibility from whether a
 * reservation is active, then hides the fragment. Each time the fragment is shown again,
 * onHiddenChanged runs updateViews. That leads to updateNotificationBar, which loads the
 * reservation and maps its status code to bar text and visibility. Some statuses also clear the
 * active reservation through the application.
 */
package com.solralio.way2wl.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.ui.reservation.ReservationFragment;
import com.solralio.way2wl.way2.model.Reservation;
import com.solralio.way2wl.way2.model.cabInfo;

public class NotificationFragment extends BaseFragment
{
    /**
     * Built on the first animateNotificationBar(true) call and reused after that; while it is null
     * there is nothing to end, so ending is skipped.
     */
    ObjectAnimator colorFade = null;
    /**
     * Set in onCreateView; updateNotificationBar looks it up again from getView() if it is still
     * null.
     */
    private View notification_bar = null;        //Relative where to update status

    /**
     * Posted by the CANCELED case with a 3000 ms delay, so the cancel message stays on screen for
     * three seconds before the bar is hidden.
     */
    private Runnable TAXI_BAR_UPDATE = new Runnable()
    {
        @Override
        public void run()
        {
            if (notification_bar != null)
            {
                notification_bar.setVisibility(View.GONE);
            }
        }
    };
    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates the
     * fragment, so the delayed hide runs on that thread.
     */
    private Handler timerHandler = new Handler();
    private View hide_bar = null;


    /**
     * Inflates the layout and wires the three tap targets. It sets the bar's first visibility,
     * then commits a transaction that hides this fragment. The text fields are filled only later,
     * by updateNotificationBar, once the fragment is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

            View rootView = inflater.inflate(R.layout.fragment_main_notification, container, false);
            ImageButton taxi_view =  (ImageButton) rootView.findViewById(R.id.bt_view_taxi);
            taxi_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a new screen for the reservation that is active at tap time.
                    // It replaces the main container and is added to the back stack under the same
                    // title string, so Back returns here.
                    TaxiTrackingFragment fragment = new TaxiTrackingFragment(WLApplication.getInstance().getActiveReservation());
                    fragmentManager()

                            .beginTransaction()

                            .replace(R.id.fragment_main, fragment, getString(R.string.title_taxi_reservation_track))
                            .addToBackStack (getString(R.string.title_taxi_reservation_track))
                            .commit();
                }
            });
            View info_group = rootView.findViewById(R.id.info_group);
            info_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReservationFragment fragment = new ReservationFragment(WLApplication.getInstance().getActiveReservation());
                    fragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_main, fragment, getString(R.string.title_taxi_reservation_details))
                            .addToBackStack (getString(R.string.title_taxi_reservation_details))
                            .commit();
                }
            });
            // Tapping the strip ends any color animation and flips the bar between GONE and
            // VISIBLE; any other state, such as INVISIBLE, goes to GONE.
            hide_bar = rootView.findViewById(R.id.notification_touch_bar);
            hide_bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateNotificationBar(false);
                    if (notification_bar.getVisibility() == View.GONE)
                    {
                        notification_bar.setVisibility(View.VISIBLE);
                    }else
                    {
                        notification_bar.setVisibility(View.GONE);
                    }

                }
            });
            notification_bar = rootView.findViewById(R.id.taxi_arriving_bar);
            if (WLApplication.getInstance().hasActiveReservation()){
                notification_bar.setVisibility(View.VISIBLE);
            }else{
                notification_bar.setVisibility(View.GONE);
            }

            // The fragment starts hidden; when a later transaction shows it,
            // onHiddenChanged(false) fills the bar.
            fragmentManager().beginTransaction().hide(this).commit();
            return rootView;
    }

    /**
     * The bar is refreshed only when isActiveFragment() passes and the application reports an
     * active reservation; otherwise the bar keeps its last state.
     */
    @Override
    public void updateViews() {
        if (isActiveFragment()) {
            if (WLApplication.getInstance().hasActiveReservation())
            {
                updateNotificationBar(WLApplication.getInstance().getActiveReservation());
            }
        }
    }
    /**
     * With true, the first call resolves two theme text-color attributes and builds an animator
     * for hide_bar's background. It fades from the first color to the second over 2000 ms, then
     * back, repeating without end. Later calls restart the same animator. With false, end() stops
     * the repeats and jumps to the end value.
     */
    private void animateNotificationBar(boolean animate)
    {

        if (animate)
        {
            if (colorFade == null) {
                Resources.Theme th = getActivity().getTheme();
                TypedValue value_first = new TypedValue();
                th.resolveAttribute(R.attr.button_colored_first_text_color, value_first, true);

                TypedValue value_second = new TypedValue();
                th.resolveAttribute(R.attr.button_colored_second_text_color, value_second, true);

                colorFade = ObjectAnimator.ofObject(hide_bar, "backgroundColor", new ArgbEvaluator(), value_first.data, value_second.data);
                colorFade.setDuration(2000);
                colorFade.setRepeatCount(ObjectAnimator.INFINITE);
                colorFade.setRepeatMode(ObjectAnimator.REVERSE);
            }
            colorFade.start();
        }
        else
        {
            if (colorFade != null)
                colorFade.end();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        if (!hidden){
            updateViews();
        }
    }
    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Looks up the reservation by id, stores it in the application and sets the bar by status
     * code. A null lookup changes nothing, and so does any status code not listed below.
     * getStatusCode() must not be null, since equals is called on it.
     */
    private void updateNotificationBar(int res_id)
    {
        Reservation reservation = WLApplication.dataSource().getReservationDetailsByReservationID(res_id);
        if (reservation != null) {
            WLApplication.getInstance().setReservation(reservation);
            if (notification_bar == null)
            {
                // Falls back to the fragment's current view; getView() must not be null here.
                notification_bar = getView().findViewById(R.id.taxi_arriving_bar);
            }
            TextView status = (TextView) notification_bar.findViewById(R.id.status);
            TextView pickup = (TextView) notification_bar.findViewById(R.id.address);
            TextView eta = (TextView) notification_bar.findViewById(R.id.eta);
            ImageButton taxi_view = (ImageButton) notification_bar.findViewById(R.id.bt_view_taxi);
            // Assigned: the bar shows the pickup address with no ETA and no tracking button yet.
            if (reservation.getStatusCode().equals("ASSIGNED"))
            {
                notification_bar.setVisibility(View.VISIBLE);
                status.setText(R.string.notification_status_message_assigned);
                pickup.setText(reservation.getPickupAddressShort());
                eta.setVisibility(View.GONE);
                taxi_view.setVisibility(View.GONE);


            }
            else if (reservation.getStatusCode().equals("ACCEPTED"))
            {
                notification_bar.setVisibility(View.VISIBLE);
                status.setText(R.string.notification_status_message_accepted);
                pickup.setText(reservation.getPickupAddressShort());
                // The ETA line needs cab info and a positive ETA; an ETA of 0 hides it. Its text
                // is the ETA label, a space, then getETAString().
                if (reservation.getCabInfo()!= null && reservation.getCabInfo().getEta() > 0) {
                    eta.setVisibility(View.VISIBLE);
                    eta.setText(getString(R.string.notification_eta_message) + " " + reservation.getETAString());
                }
                else
                    eta.setVisibility(View.GONE);
                taxi_view.setVisibility(View.VISIBLE);

            }
            else if (reservation.getStatusCode().equals("ARRIVED"))
            {
                notification_bar.setVisibility(View.VISIBLE);
                cabInfo cab = reservation.getCabInfo();
                // Without a non-empty cab id, the generic status string is used. With cab id "12",
                // the extended arrived message is formatted with "12".
                if (cab == null || cab.getId() == null || cab.getId().length() <= 0)
                {
                    status.setText(reservation.getStatusCodeResId());
                }
                else{
                    status.setText(String.format(getString(R.string.notification_status_message_arrived_extended), cab.getId()));
                }
                pickup.setText(reservation.getPickupAddressShort());
                eta.setVisibility(View.GONE);
                taxi_view.setVisibility(View.VISIBLE);

            }
            else if (reservation.getStatusCode().equals("CANCELED")) {
                notification_bar.setVisibility(View.VISIBLE);
                status.setText(reservation.getStatusCodeResId());
                pickup.setText(reservation.getPickupAddressShort());
                eta.setVisibility(View.GONE);
                taxi_view.setVisibility(View.GONE);
                // The cancel message stays for 3000 ms before TAXI_BAR_UPDATE hides the bar, while
                // the active reservation is cleared at once.
                timerHandler.postDelayed(TAXI_BAR_UPDATE, 3000);
                WLApplication.getInstance().clearActiveReservation();
            }
            else if (reservation.getStatusCode().equals("PICKED_UP")) {
                notification_bar.setVisibility(View.VISIBLE);
                status.setText(reservation.getStatusCodeResId());
                pickup.setText(reservation.getPickupAddressShort());
                eta.setVisibility(View.GONE);
                taxi_view.setVisibility(View.VISIBLE);
            }
            else if (reservation.getStatusCode().equals("IN_QUEUE")) {
                // Queued and completed both hide the bar at once and clear the active reservation.
                notification_bar.setVisibility(View.GONE);
                WLApplication.getInstance().clearActiveReservation();
            }
            else if (reservation.getStatusCode().equals("COMPLETED")) {
                notification_bar.setVisibility(View.GONE);
                WLApplication.getInstance().clearActiveReservation();
            }
        }
    }
}
