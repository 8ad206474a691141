/*
 * Lets the user pick a pickup date and time for the reservation held in the app session, then
 * write it onto that reservation. The pickers are looked up in onActivityCreated and first show
 * the current moment; the confirm handler and updateViews both read them afterwards. On confirm,
 * the picked moment must be no more than five minutes in the past. After that, the screen either
 * returns to the previous screen (reservation already confirmed) or moves on to pickup address
 * selection. updateViews re-enables the confirm button, which the handler disables.
 */
package com.solralio.way2wl.ui.reservation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.BaseFragment;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.model.Reservation;

import org.joda.time.DateTime;

public class ReservationDatePickerFragment extends BaseFragment implements DatePicker.OnDateChangedListener,
                                                                           TimePicker.OnTimeChangedListener {

    /**
     * Log tag passed to every VLog call in this class.
     */
    public static final String TAG = "DatePickerFragment";

    /**
     * Assigned in onActivityCreated and null until then; the confirm handler, validateDateTime and
     * updateViews all read them.
     */
    DatePicker  datePicker;
    TimePicker  timePicker;

    public static ReservationDatePickerFragment newInstance(String param1, String param2) {
        return new ReservationDatePickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_taxi_date);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_date_picker, container, false);

        // On [Confirm] we validate the date we just
        // picked.
        Button confirm = (Button) root.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateDateTime()) {
                    // Once disabled, further taps do nothing until updateViews enables the button
                    // again.
                    v.setEnabled(false);

                    Reservation reservation = WLApplication.getInstance().getReservation();
                    // DatePicker months run 0..11 and Joda months 1..12, so March arrives as 2 and
                    // becomes 3; seconds are left at zero.
                    DateTime pickupDate = new DateTime( datePicker.getYear(),
                                                        datePicker.getMonth() + 1, // Note for JodaTime Month starts at 1.
                                                        datePicker.getDayOfMonth(),
                                                        timePicker.getCurrentHour(),
                                                        timePicker.getCurrentMinute());
                    reservation.setRequestedDate(pickupDate);

                    VLog.info(TAG, "Reservation("+reservation.getStatusCode()+") date updated -> " + reservation.getRequestedDateISO());

                    // Confirmed reservations are being edited from their details screen, so
                    // popping once returns there with the new date on the session reservation.
                    if(reservation.isConfirmed()) { // true if we are modifying the date for a reservation already committed
                        // pop to details fragment in this case
                        fragmentManager().popBackStack();
                    }
                    else {
                        // push next screen (address selection)
                        fragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_date_picker, new ReservationAddressSelectFragment(), getString(R.string.title_taxi_pickup_location))
                                .addToBackStack(getString(R.string.title_taxi_pickup_location))
                                .commit();
                    }
                }
                else {
                    // Reached only when validateDateTime returns false; nothing on the reservation
                    // has been changed.
                    VLog.error(TAG, "Selected time is on the past!");
                    showErrorDialog(R.string.reservations_error_title, R.string.reservations_date_error, 1);
                }
            }
        });

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items other screens added, so this screen shows no options menu.
        menu.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Find them and save their reference for later access
        datePicker = (DatePicker) getView().findViewById(R.id.datePicker);
        timePicker = (TimePicker) getView().findViewById(R.id.timePicker);

        // Blocks focus to the inner fields of both pickers, so values change only through their
        // spinners.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        // min date is now, with 5 minutes of slack
        datePicker.setMinDate(System.currentTimeMillis() - 5 * 60 * 1000);

        // init views with current date-time by default
        DateTime now = DateTime.now();
        // Note month is 0-based for DatePicker!
        datePicker.init(now.getYear(), now.getMonthOfYear()-1, now.getDayOfMonth(), null);

        // Hour is 0..23 from Joda and is taken as is by setCurrentHour.
        timePicker.setCurrentHour(now.getHourOfDay());
        timePicker.setCurrentMinute(now.getMinuteOfHour());
    }

    /**
     * Builds the picked moment in the default time zone, adds five minutes and requires the result
     * to be after now; with now at 10:00:30, a pick of 09:56 gives 10:01 and passes, while 09:55
     * gives 10:00:00 and fails.
     */
    private boolean validateDateTime() {
        DateTime reservationTime = new DateTime(datePicker.getYear(),
                                                datePicker.getMonth() + 1, // Note for JodaTime Month starts at 1.
                                                datePicker.getDayOfMonth(),
                                                timePicker.getCurrentHour(),
                                                timePicker.getCurrentMinute());

        // Accept reservationTime if it is no more than 5 minutes in the past
        return reservationTime.plusMinutes(5).isAfterNow();
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {

    }

    @Override
    public void updateViews() {
        // Only a confirmed reservation overwrites the pickers; otherwise they keep whatever the
        // user last chose.
        Reservation reservation = WLApplication.getInstance().getReservation();

        // If its confirmed update views with the new state
        if(reservation.isConfirmed()) {
            VLog.info(TAG, "updateViews: reservation("+reservation.getStatusCode()+") date set to -> " + reservation.getRequestedDateISO());
            DateTime dateTime = reservation.getRequestedDate();
            // Note month is 0-based for DatePicker!
            datePicker.updateDate(dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth());
            timePicker.setCurrentHour(dateTime.getHourOfDay());
            timePicker.setCurrentMinute(dateTime.getMinuteOfHour());
        }

        // Runs in both cases, undoing the disable done in the confirm handler.
        getView().findViewById(R.id.confirm).setEnabled(true);

    }
}
