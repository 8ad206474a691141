/*
 * Drives the booking flow on MainActivity. start signs up a confirmed user, takes the intent the
 * welcome screen starts, and builds the main screen from it. The date, address, summary and
 * vehicle type screens are pushed as fragments, so click and view act on main.getActiveFragment(),
 * and run drains the main looper, delayed posts included, after each step. bookDateAndTime fixes
 * Joda's clock, and realClock restores it after every test.
 */
package com.solralio.way2wl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.solralio.way2wl.AppTest;
import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.preference.PreferencesFragment;
import com.solralio.way2wl.ui.reservation.ReservationAddressSelectFragment;
import com.solralio.way2wl.ui.reservation.ReservationDatePickerFragment;
import com.solralio.way2wl.ui.reservation.ReservationFragment;
import com.solralio.way2wl.ui.reservation.ReservationVehicleTypeFragment;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.response.TripListResponse;
import com.solralio.way2wl.way2.model.RecentAddress;
import com.solralio.way2wl.way2.model.Reservation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.BackEnd;

/**
 * Jobs 7 to 11: the main screen and booking a taxi (date and time, addresses, vehicle type,
 * confirm), run as a user runs them against the back-end stand-in.
 */
public class BookingJobsTest extends AppTest {

    /**
     * Set by start; view, click and recent read it, so start must run first.
     */
    private MainActivity main;

    @After
    public void realClock() {
        // Undoes setCurrentMillisFixed from bookDateAndTime so a fixed time never leaks into the
        // next test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void mainScreen() throws Exception {
        start();
        assertEquals(string(R.string.app_name), main.getTitle().toString());
        TextView needTaxi = (TextView) main.findViewById(R.id.btn_start_trip);
        assertEquals(string(R.string.bt_need_taxi), needTaxi.getText().toString());
        assertTrue(main.getTopFragment() instanceof NotificationFragment);
        // The notification fragment's view sits in the content_top container.
        assertEquals(R.id.content_top, ((View) main.getTopFragment().getView().getParent()).getId());

        ShadowActivity shadow = shadowOf(main);
        assertEquals(string(R.string.action_receipts), shadow.getOptionsMenu().findItem(R.id.action_receipts).getTitle().toString());
        shadow.clickMenuItem(R.id.action_receipts);
        run();
        assertTrue(main.getActiveFragment() instanceof ReservationHistoryFragment);
        // Back pops the receipts screen before settings is tried.
        back(main);
        shadow.clickMenuItem(R.id.action_settings);
        run();
        assertTrue(main.getActiveFragment() instanceof PreferencesFragment);
    }

    @Test
    public void bookDateAndTime() throws Exception {
        start();
        DateTime noon = new DateTime().withTimeAtStartOfDay().plusHours(12);
        // With "now" fixed at noon today, the picker's check of the chosen time is predictable.
        DateTimeUtils.setCurrentMillisFixed(noon.getMillis());
        click(R.id.btn_start_trip);
        assertTrue(main.getActiveFragment() instanceof ReservationDatePickerFragment);
        assertEquals(string(R.string.title_taxi_date), main.getTitle().toString());

        TimePicker time = (TimePicker) view(R.id.timePicker);
        // 11:00 today is an hour before the fixed noon, so confirming shows the date error and,
        // after OK, stays on the picker.
        time.setHour(11);
        click(R.id.confirm);
        waitForDialog(main, string(R.string.reservations_date_error));
        clickDialogButton(main, AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.getActiveFragment() instanceof ReservationDatePickerFragment);

        // Noon plus a day minus an hour is 11:00 tomorrow; the time picker still shows hour 11, so
        // only the date changes. DatePicker counts months from 0 and Joda from 1, hence the minus
        // one.
        DateTime tomorrow = noon.plusDays(1).minusHours(1);
        ((DatePicker) view(R.id.datePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        click(R.id.confirm);
        assertTrue(main.getActiveFragment() instanceof ReservationAddressSelectFragment);
        assertEquals(string(R.string.title_taxi_pickup_location), main.getTitle().toString());
        // isEqual compares instants, so the requested date must be exactly 11:00 tomorrow.
        assertTrue(tomorrow.isEqual(WLApplication.getInstance().getReservation().getRequestedDate()));
    }

    @Test
    public void bookAddresses() throws Exception {
        start();
        // A last known GPS fix gives the pickup screen a position to show as an address.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.7772);
        here.setLongitude(-78.6390);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The boolean marks the last two as drop-off addresses.
        WLApplication.dataSource().addAddress(recent("520 Glenwood Ave", false));
        WLApplication.dataSource().addAddress(recent("4327 Glenwood Ave", true));
        WLApplication.dataSource().addAddress(recent("1730 Western Blvd", true));
        click(R.id.btn_start_trip);
        click(R.id.confirm);
        TextView current = (TextView) view(R.id.location_address);
        AutoCompleteTextView typed = (AutoCompleteTextView) view(R.id.pickup_address_text);
        // The current-location row shows the geocoded fix, and tapping it copies the text into the
        // typed field.
        assertEquals("150 Fayetteville St", current.getText().toString());
        current.performClick();
        assertEquals("150 Fayetteville St", typed.getText().toString());

        typed.setText("glenwood");
        final ListAdapter suggestions = typed.getAdapter();
        // Expected: a Recent header with the saved matches, then Other with the predictions; 1730
        // Western Blvd does not contain "glenwood" and is left out. With text id 0, rows reads the
        // items as strings.
        waitFor("the recent addresses and the place service's predictions", new Callable<Boolean>() {
            public Boolean call() {
                return rows(suggestions, 0, 0).equals(Arrays.asList("Recent", "520 Glenwood Ave, Raleigh",
                        "4327 Glenwood Ave, Raleigh", "Other", "520 Glenwood Ave, Raleigh", "4327 Glenwood Ave, Raleigh"));
            }
        });
        // Confirming the typed pickup opens the drop-off step, whose map's first marker is
        // checked.
        typed.setText("520 Glenwood Ave");
        click(R.id.confirm);
        assertEquals(string(R.string.title_taxi_drop_location), main.getTitle().toString());
        MapFragment map = (MapFragment) main.getFragmentManager().findFragmentById(R.id.map_container);
        assertEquals(new LatLng(35.7839, -78.6462), map.getMap().getMarkers().get(0).getPosition());

        // Both address steps use the same views: text typed for the drop-off is not kept by back,
        // and the pickup shows again.
        typed.setText("4327 Glenwood Ave");
        back(main);
        assertEquals(string(R.string.title_taxi_pickup_location), main.getTitle().toString());
        assertEquals("520 Glenwood Ave", current.getText().toString());
        click(R.id.confirm);
        assertEquals(string(R.string.title_taxi_drop_location), main.getTitle().toString());

        // the user drags the map there and taps it (the stand-in's tap lands on the camera's target)
        map.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.7871, -78.6712), 17));
        map.getView().performClick();
        // The tapped point is turned into an address in the current-location row, which confirming
        // takes as the drop-off.
        assertEquals("2314 Hillsborough St", current.getText().toString());
        click(R.id.confirm);
        assertTrue(main.getActiveFragment() instanceof ReservationFragment);
        // The first two summary rows hold pickup and drop-off, read from each row's value view.
        assertEquals(Arrays.asList("520 Glenwood Ave", "2314 Hillsborough St"),
                rows(((ListView) view(R.id.listViewInReservation)).getAdapter(), R.id.value, 0).subList(0, 2));
    }

    @Test
    public void bookVehicleType() throws Exception {
        summary();
        ListView rows = (ListView) view(R.id.listViewInReservation);
        // Summary row 3 opens the vehicle types.
        rows.performItemClick(null, 3, 3);
        run();
        assertTrue(main.getActiveFragment() instanceof ReservationVehicleTypeFragment);
        ListView types = (ListView) view(R.id.listView);
        // A star means selected_image is visible, so Any starts selected.
        assertEquals(Arrays.asList("Any*", "Sedan", "Minivan", "Wheelchair van", "Executive"), rows(types.getAdapter(), R.id.title, R.id.selected_image));
        types.performItemClick(null, 2, 2);
        types.performItemClick(null, 4, 4);
        // Picking Minivan and Executive clears Any and marks both.
        assertEquals(Arrays.asList("Any", "Sedan", "Minivan*", "Wheelchair van", "Executive*"), rows(types.getAdapter(), R.id.title, R.id.selected_image));
        back(main);
        assertTrue(main.getActiveFragment() instanceof ReservationFragment);
        rows = (ListView) view(R.id.listViewInReservation);
        // Row 3 lists the chosen types separated by spaces; trim drops blanks at the ends.
        assertEquals("Minivan Executive", rows(rows.getAdapter(), R.id.value, 0).get(3).trim());
    }

    @Test
    public void bookConfirm() throws Exception {
        summary();
        // Held now because the success message is built from its short date.
        Reservation booked = WLApplication.getInstance().getReservation();
        // With BackEnd stopped the booking fails; finally restarts it even if the wait fails, so
        // the next steps have a server.
        BackEnd.stop();
        try {
            click(R.id.confirm);
            waitForDialog(main, string(R.string.reservation_dialog_error_message));
        } finally {
            BackEnd.start();
        }
        clickDialogButton(main, AlertDialog.BUTTON_POSITIVE);
        // Confirming the same summary again now succeeds.
        click(R.id.confirm);
        waitForDialog(main, String.format(string(R.string.reservation_dialog_success_message),
                booked.getRequestedDateShort(), "150 Fayetteville St"));

        // The booking is stored locally under the server's id, queued, with the typed drop-off.
        int id = BackEnd.lastReservationId();
        Reservation stored = WLApplication.dataSource().getReservationDetailsByReservationID(id);
        assertEquals(Reservation.RESERVATION_STATUS_IN_QUEUE, stored.getStatusCode());
        assertEquals("4327 Glenwood Ave", stored.getDropOffAddressShort());
        Cursor recent = WLApplication.dataSource().getAllAddress();
        // Two recent addresses now, the drop-off before the pickup, each in the geocoded form with
        // the city.
        assertEquals(2, recent.getCount());
        assertEquals("4327 Glenwood Ave, Raleigh", new RecentAddress(recent).getAddressString());
        recent.moveToNext();
        assertEquals("150 Fayetteville St, Raleigh", new RecentAddress(recent).getAddressString());

        // The one-slot array lets the anonymous listener pass the /trips result out; other request
        // ids are ignored.
        final TripListResponse[] trips = new TripListResponse[1];
        WLApplication.way2Api().addListener(new RestApi.Listener() {
            public void onSuccess(String requestId, Object result) {
                if ("/trips".equals(requestId)) trips[0] = (TripListResponse) result;
            }

            public void onError(String requestId, RestError error) {
            }
        });
        WLApplication.way2Api().loadTrips(0, 10);
        waitFor("the trips", new Callable<Boolean>() {
            public Boolean call() {
                return trips[0] != null;
            }
        });
        // The server's first trip is the new booking, sent with the account's phone.
        Reservation sent = trips[0].getReservations().get(0);
        assertEquals(id, sent.getReservationId());
        assertEquals(PHONE, sent.getPassengerPhoneNumber());

        // OK on the success dialog pops every pushed screen, restores the app title and leaves an
        // unconfirmed reservation.
        clickDialogButton(main, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        assertEquals(string(R.string.app_name), main.getTitle().toString());
        assertFalse(WLApplication.getInstance().getReservation().isConfirmed());
    }

    /** Logged in with a confirmed phone: the start screen loads the account and cab types and opens the main screen. */
    private void start() throws Exception {
        signedUp(true);
        final ShadowActivity welcome = shadowOf(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        final Intent[] next = new Intent[1];
        waitFor("the main screen", new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes each intent it returns, so the array keeps the
                // one that ended the wait.
                next[0] = welcome.getNextStartedActivity();
                return next[0] != null;
            }
        });
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        run();
    }

    /** Clicks the view of the screen in front: screens are pushed inside the one before. */
    private void click(int id) throws Exception {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here.
        assertTrue(view(id).performClick());
        run();
    }

    private View view(int id) {
        return main.getActiveFragment().getView().findViewById(id);
    }

    /** Runs the main looper, including what is posted with a delay (the address screen's map set-up). */
    private static void run() throws Exception {
        settle();
        // The 500 ms between two settles lets the delayed posts run, then whatever they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }

    /** From the main screen to the summary: now, pickup and drop-off typed. */
    private void summary() throws Exception {
        start();
        click(R.id.btn_start_trip);
        // Confirms the date and time as shown; both address steps use pickup_address_text, first
        // for the pickup, then for the drop-off.
        click(R.id.confirm);
        ((TextView) view(R.id.pickup_address_text)).setText("150 Fayetteville St");
        click(R.id.confirm);
        ((TextView) view(R.id.pickup_address_text)).setText("4327 Glenwood Ave");
        click(R.id.confirm);
        assertTrue(main.getActiveFragment() instanceof ReservationFragment);
    }

    /** The rows' text (their view textId, or the items for 0), starred while their view markId shows. */
    private static List<String> rows(ListAdapter adapter, int textId, int markId) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With textId 0 no row view is built and the adapter items are read as strings.
            View row = textId == 0 ? null : adapter.getView(i, null, null);
            String text = row == null ? String.valueOf(adapter.getItem(i)) : ((TextView) row.findViewById(textId)).getText().toString();
            // A star marks a row whose markId view is visible, e.g. "Minivan*".
            rows.add(markId != 0 && row.findViewById(markId).getVisibility() == View.VISIBLE ? text + "*" : text);
        }
        return rows;
    }

    private static String string(int id) {
        return WLApplication.getInstance().getString(id);
    }

    /** A recent address as a former booking saved it: as the geocoder gives it. */
    private RecentAddress recent(String line, boolean dropOff) throws Exception {
        // The first geocoder match for the line is saved.
        return new RecentAddress(new Geocoder(main).getFromLocationName(line, 1).get(0), dropOff);
    }
}
