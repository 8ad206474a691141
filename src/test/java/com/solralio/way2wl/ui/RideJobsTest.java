/*
 * Runs the ride screens of the main activity against BackEnd: rides are booked through the app's
 * API, moved through dispatch states with BackEnd.dispatch, then checked in the history lists, the
 * details screen, the map markers and the notification bar. Every request helper shares the
 * answers map that listen() fills. heard() waits for one request id and takes its answer out, so
 * each call needs a fresh answer. Each test calls ready() first, which signs up, registers the
 * listener and loads the cab types. main() keeps the activity controller so leave() can tear it
 * down after the test.
 */
package com.solralio.way2wl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solralio.way2wl.AppTest;
import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.response.TripListResponse;
import com.solralio.way2wl.way2.model.Reservation;
import com.solralio.way2wl.way2.sqlite.ReservationListAsyncRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.BackEnd;

/**
 * Jobs 12 to 15: the reservations history, a reservation's details, taxi tracking and the ride
 * notification bar, each run in the app against the back-end stand-in.
 */
public class RideJobsTest extends AppTest {
    /**
     * The addresses booked() gives every ride; tracking expects them as the first and second map
     * markers, in this order.
     */
    private static final LatLng PICKUP = new LatLng(35.7771, -78.6391);
    private static final LatLng DROP_OFF = new LatLng(35.7839, -78.6462);
    /**
     * Replaced on each listen() call and filled by that call's listener, keyed by request id;
     * static because the static helpers read it.
     */
    private static Map<String, Object> answers;
    /**
     * Set by main(); stays null in a test that never opens the main screen, which leave() checks
     * for.
     */
    private static ActivityController<MainActivity> main;

    /** Leaves the app as a user would, so nothing of it keeps polling into the next test. */
    @After
    public void leave() {
        if (main != null) {
            main.pause().stop().destroy();
            // Cleared so the next test does not tear down this activity a second time.
            main = null;
        }
    }

    @Test
    public void historyGroupsStoredRidesByMonthAndRefreshStoresTheNextTen() throws Exception {
        DateTime day = ready();
        // Sent to COMPLETED so this past ride lands in the Recent tab.
        dispatch(booked(day.minusDays(50)), "COMPLETED", 0);
        // a canceled ride is a recent one whatever its date; a past ride still queued is in neither tab
        WLApplication.way2Api().reservationCancel(new Reservation(booked(day.plusDays(70))));
        // Waits for the cancel answer, so the server holds the ride as canceled before any refresh
        // reads it.
        heard("/reservations/??{cancel}");
        booked(day.minusDays(20));
        // Eight rides a few minutes after day fall on the same day, so with day itself they make
        // the 9 in the first upcoming group.
        for (int i = 1; i <= 8; i++) {
            booked(day.plusMinutes(i));
        }
        booked(day.plusDays(38));
        booked(day);
        MainActivity activity = history();
        ActionBar bar = activity.getActionBar();
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        assertEquals("Upcoming Recent", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText());
        // Booking alone fills no list; rides show up only after a refresh stores them.
        assertEquals("[]", groups(activity));

        // Thirteen rides exist but this refresh stores ten: the nine in day's month and the one 38
        // days on. That one always lands in a later month, because 38 days always cross at least
        // one month end.
        refresh(activity, 10);
        String upcoming = "[" + month(day) + " 9, " + month(day.plusDays(38)) + " 1]";
        assertEquals(upcoming, groups(activity));
        // A cursor from the first ride, kept to check at the end that leaving the list and coming
        // back closes it.
        Cursor built = (Cursor) list.getExpandableListAdapter().getChild(0, 0);
        bar.selectTab(bar.getTabAt(1));
        settle();
        // The Recent tab starts empty; its refresh then leaves all 13 rides in the store.
        assertEquals("[]", groups(activity));
        refresh(activity, 13);
        // Recent holds the canceled ride, 70 days ahead, and the completed one, the later month
        // first. The ride 20 days back that is still queued shows in neither tab.
        assertEquals("[" + month(day.plusDays(70)) + " 1, " + month(day.minusDays(50)) + " 1]", groups(activity));

        // Back on Upcoming, so the ride opened is the first one in day's month.
        bar.selectTab(bar.getTabAt(0));
        openFirstRide(activity);
        assertEquals("Reservation details", activity.getTitle());
        back(activity);
        assertEquals(2, bar.getTabCount());
        assertEquals(upcoming, groups(activity));
        // Leaving for the details screen and coming back rebuilt the list, which closed the
        // earlier cursor.
        assertTrue(built.isClosed());
    }

    @Test
    public void detailsRefreshTheStatusSendEditsAndCancel() throws Exception {
        int id = booked(ready());
        final MainActivity activity = history();
        refresh(activity, 1);
        // An ETA of 300 seconds; the ride is ACCEPTED on the server only, until the details screen
        // asks for its status.
        dispatch(id, "ACCEPTED", 300);
        openFirstRide(activity);
        // Opening the details sends a status request, whose answer is written to the store before
        // the checks below.
        heard("/reservations/??{status}");
        assertEquals("ACCEPTED", stored(id).getStatusCode());
        assertEquals("Cab on its way", row(activity, 4));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_track_taxi));

        // Row 0 opens the pickup address screen, and its confirm sends an updateReservation.
        click(activity, 0);
        ((TextView) activity.findViewById(R.id.pickup_address_text)).setText("2314 Hillsborough St");
        activity.findViewById(R.id.fragment_address_pickup).findViewById(R.id.confirm).performClick();
        heard("/reservations/??{updateReservation}");
        assertEquals("2314 Hillsborough St", onServer().getPickupAddressShort());

        // Row 2 opens the date and time picker; 7:30 is 7 * 60 + 30 = 450 minutes into the day on
        // the server.
        click(activity, 2);
        ((TimePicker) activity.findViewById(R.id.timePicker)).setHour(7);
        ((TimePicker) activity.findViewById(R.id.timePicker)).setMinute(30);
        activity.findViewById(R.id.fragment_date_picker).findViewById(R.id.confirm).performClick();
        heard("/reservations/??{updateReservation}");
        assertEquals(7 * 60 + 30, onServer().getRequestedDate().getMinuteOfDay());

        // Row 3 opens the vehicle types; item 1 is picked, and going back sends the update with
        // it.
        click(activity, 3);
        ListView types = (ListView) activity.findViewById(R.id.listView);
        types.performItemClick(types.getChildAt(1), 1, 1);
        back(activity);
        heard("/reservations/??{updateReservation}");
        // The name keeps its trailing space as the server returns it, and the details row shows
        // the same text.
        assertEquals("Sedan ", onServer().getVehicleTypeName());
        assertEquals("Sedan ", row(activity, 3));

        activity.findViewById(R.id.cancel).performClick();
        heard("/reservations/??{cancel}");
        settle();
        assertEquals("Your reservation has been canceled.", dialog(activity).getArguments().getString("message"));
        assertEquals("CANCELED", onServer().getStatusCode());
        // Confirming the dialog leaves the details and returns to the reservations list.
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Reservations", activity.getTitle());
    }

    @Test
    public void trackingShowsTheRideAndFollowsTheCab() throws Exception {
        int id = booked(ready());
        DateTime start = DateTime.now();
        dispatch(id, "ACCEPTED", 300);
        synced();
        // synced() put the ride in the store before the activity opens, so the view-taxi button
        // can track it.
        MainActivity activity = main();
        // a ride the app has not stored: the screen closes itself
        activity.getFragmentManager().beginTransaction().replace(R.id.fragment_main, new TaxiTrackingFragment(id + 1), "Track taxi")
                .addToBackStack("Track taxi").commit();
        settle();
        // The tracking screen for an unstored id removed itself, leaving the back stack empty.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        activity.findViewById(R.id.bt_view_taxi).performClick();
        settle();
        List<Marker> markers = null;
        // Keeps the markers of the last MapFragment found in the fragment manager.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                markers = ((MapFragment) fragment).getMap().getMarkers();
            }
        }
        // The first poll adds the cab as a third marker, at the position dispatch() sends.
        polled(markers, new LatLng(35.78, -78.64));
        assertEquals(PICKUP, markers.get(0).getPosition());
        assertEquals(DROP_OFF, markers.get(1).getPosition());
        View tracking = activity.getFragmentManager().findFragmentByTag("Track taxi").getView();
        // "C-7" is the cab dispatch() gives every ride.
        assertEquals("Cab C-7", ((TextView) tracking.findViewById(R.id.status)).getText().toString());
        assertEta((TextView) tracking.findViewById(R.id.address), start);

        // Moves the cab a thousandth of a degree; the next poll must carry the new position to the
        // third marker.
        BackEnd.dispatch(id, "ARRIVED", null, null, null, null, 35.781, -78.641, 0);
        polled(markers, new LatLng(35.781, -78.641));

        // the tracking goes on after a while in the background, and after a failed poll
        main.pause().stop().restart().resume();
        // Sent after the restart, so a marker that moves proves the polling carried on.
        BackEnd.dispatch(id, "ARRIVED", null, null, null, null, 35.782, -78.642, 0);
        polled(markers, new LatLng(35.782, -78.642));
        // With BackEnd stopped, the polls in the next 600 ms fail.
        BackEnd.stop();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            settle();
        } finally {
            // Restarted in finally, so a failed step here still leaves BackEnd running for the
            // next test.
            BackEnd.start();
        }
        BackEnd.dispatch(id, "ARRIVED", null, null, null, null, 35.783, -78.643, 0);
        // The marker follows again, so one failed poll does not end the tracking.
        polled(markers, new LatLng(35.783, -78.643));
    }

    @Test
    public void notificationBarFollowsTheActiveRide() throws Exception {
        DateTime day = ready();
        // Booked an hour before id; it is the ride left active once id completes, and the one
        // canceled at the end.
        int canceled = booked(day);
        int id = booked(day.plusHours(1));
        dispatch(canceled, "ASSIGNED", 0);
        dispatch(id, "ASSIGNED", 0);
        synced();
        MainActivity activity = main();
        View bar = activity.findViewById(R.id.taxi_arriving_bar);
        View taxi = activity.findViewById(R.id.bt_view_taxi);
        TextView eta = (TextView) activity.findViewById(R.id.eta);
        assertEquals("A cab has been assigned to your ride", barStatus(activity));
        assertEquals("150 Fayetteville St", ((TextView) bar.findViewById(R.id.address)).getText().toString());
        // With rides only ASSIGNED, the bar shows no view-taxi button.
        assertEquals(View.GONE, taxi.getVisibility());

        // the details screen, opened from the bar, stores the status it asks for
        dispatch(id, "ACCEPTED", 300);
        activity.findViewById(R.id.info_group).performClick();
        settle();
        assertEquals("Reservation details", activity.getTitle());
        heard("/reservations/??{status}");
        assertEquals("ACCEPTED", stored(id).getStatusCode());
        back(activity);
        assertEquals("Your cab is on its way", barStatus(activity));
        // Once a ride is ACCEPTED, the view-taxi button appears.
        assertEquals(View.VISIBLE, taxi.getVisibility());

        // tracking, opened from the bar, stores the cab and the status it polls
        DateTime start = DateTime.now();
        tracked(activity, id, "ACCEPTED");
        // The ETA set by dispatch() shows on the bar after the first tracking poll.
        assertEta(eta, start);
        dispatch(id, "ARRIVED", 0);
        tracked(activity, id, "ARRIVED");
        assertEquals("Cab C-7 is waiting for you", barStatus(activity));
        // Once the cab is ARRIVED, the bar hides the ETA.
        assertEquals(View.GONE, eta.getVisibility());
        dispatch(id, "PICKED_UP", 0);
        tracked(activity, id, "PICKED_UP");
        assertEquals("Picked up", barStatus(activity));
        dispatch(id, "COMPLETED", 0);
        tracked(activity, id, "COMPLETED");
        // A COMPLETED ride takes the bar away until the app is resumed.
        assertEquals(View.GONE, bar.getVisibility());

        // back in the app, the other ride is the active one; the rider cancels it from the bar
        main.pause().resume();
        settle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        activity.findViewById(R.id.info_group).performClick();
        settle();
        activity.findViewById(R.id.cancel).performClick();
        heard("/reservations/??{cancel}");
        assertEquals("CANCELED", stored(canceled).getStatusCode());
        settle();
        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        // The bar first shows the cancel and stays up.
        assertEquals("Canceled", barStatus(activity));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar is gone after three seconds of main-looper time, and no active ride is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(WLApplication.getInstance().hasActiveReservation());

        // the bar taken off the screen
        activity.addTopFragment(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.content_top));
    }

    private static void polled(final List<Marker> markers, final LatLng cab) throws Exception {
        waitFor("the cab at " + cab.latitude, new Callable<Boolean>() {
            public Boolean call() {
                // Each check moves the main looper on 100 ms, so the app's scheduled polls run
                // between checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // True once the cab marker exists as the third entry, at exactly the given
                // position.
                return markers.size() == 3 && markers.get(2).getPosition().equals(cab);
            }
        });
    }

    /** Signed up and confirmed, the cab types loaded as at the start; gives noon two days on. */
    private static DateTime ready() throws Exception {
        signedUp(true);
        // The listener must be in place before the first request, or heard() would not see its
        // answer.
        listen();
        WLApplication.way2Api().loadCabTypes(29);
        heard("/cabs/car-types");
        // Midnight today plus two days and twelve hours, so day is always in the future and the
        // eight rides a few minutes later fall on the same date.
        return DateTime.now().withTimeAtStartOfDay().plusDays(2).plusHours(12);
    }

    public static void listen() {
        // A new map each call; listeners from earlier calls keep writing to their own maps, which
        // nothing reads any more.
        final Map<String, Object> heard = new HashMap<String, Object>();
        answers = heard;
        WLApplication.way2Api().addListener(new RestApi.Listener() {
            public void onSuccess(String requestId, Object result) {
                heard.put(requestId, result);
            }

            // A failed request is never recorded, so heard() for it is left to waitFor alone.
            public void onError(String requestId, RestError error) {
            }
        });
    }

    /** The app's answer to the request, kept by listen(). */
    public static Object heard(final String requestId) throws Exception {
        waitFor(requestId, new Callable<Boolean>() {
            public Boolean call() {
                return answers.containsKey(requestId);
            }
        });
        // Removed, so the next request with the same id waits for its own answer and not this one.
        return answers.remove(requestId);
    }

    private static int booked(DateTime when) throws Exception {
        // Fills in the app's current reservation, as the booking screens would.
        Reservation reservation = WLApplication.getInstance().getReservation();
        reservation.setPickupAddress(address("150 Fayetteville St", PICKUP));
        reservation.setDropOffAddress(address("520 Glenwood Ave", DROP_OFF));
        reservation.setRequestedDate(when);
        WLApplication.way2Api().reserveTaxi(reservation);
        heard("/reservations");
        // Cleared so the next booking starts from an empty reservation.
        WLApplication.getInstance().clearReservation();
        // Read only after heard() saw the answer, so the id is this booking's.
        return BackEnd.lastReservationId();
    }

    private static Address address(String line, LatLng position) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLocality("Raleigh");
        address.setAdminArea("NC");
        address.setLatitude(position.latitude);
        address.setLongitude(position.longitude);
        return address;
    }

    private static void dispatch(int id, String status, int eta) {
        // Every ride gets the same cab, driver and cab position; the ETA is in seconds, so 300
        // shows as five minutes on.
        BackEnd.dispatch(id, status, "C-7", "Bob", "9195550100", "L-1", 35.78, -78.64, eta);
    }

    private static Reservation stored(int id) {
        // Reads the app's local store, not the server.
        return WLApplication.dataSource().getReservationDetailsByReservationID(id);
    }

    /** The reservation as the server now holds it, read through the app's trip list. */
    private static Reservation onServer() throws Exception {
        WLApplication.way2Api().loadTrips(0, 10);
        // The first trip of a page of ten; the tests that call this hold a single ride.
        return ((TripListResponse) heard("/trips")).getReservations().get(0);
    }

    private static void synced() throws Exception {
        // Stores the next ten rides from the server, waiting for the /trips answer so they are
        // stored before the main screen opens.
        new ReservationListAsyncRequest(WLApplication.getInstance(),
                ReservationListAsyncRequest.Operation.SYNC_NEXT_10).execute();
        heard("/trips");
    }

    private static MainActivity main() {
        // setup() runs the create, start and resume steps; the controller is kept for leave().
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    private static MainActivity history() throws Exception {
        MainActivity activity = main();
        // The receipts menu item opens the history lists.
        shadowOf(activity).clickMenuItem(R.id.action_receipts);
        settle();
        return activity;
    }

    private static void refresh(MainActivity activity, int count) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_refresh_list);
        heard("/trips");
        settle();
        // The store count shows how many rides the refresh saved.
        assertEquals(count, WLApplication.dataSource().getReservationCount());
    }

    private static String groups(MainActivity activity) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<String>();
        // Each group becomes its header title and child count; a list with no adapter gives "[]".
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            View header = adapter.getGroupView(i, false, null, list);
            groups.add(((TextView) header.findViewById(R.id.title)).getText() + " " + adapter.getChildrenCount(i));
        }
        return groups.toString();
    }

    private static String month(DateTime date) {
        // The month name in US English, then the year, as the group headers read.
        return date.monthOfYear().getAsText(Locale.US) + " " + date.getYear();
    }

    private static void openFirstRide(MainActivity activity) throws Exception {
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        // Expanded first so the group's first child is laid out under the header, at child index
        // 1.
        list.expandGroup(0);
        settle();
        list.performItemClick(list.getChildAt(1), 1, 0);
        settle();
    }

    private static ListView rows(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listViewInReservation);
    }

    private static String row(MainActivity activity, int position) {
        // Builds a fresh row from the adapter, so the text reflects its current data and not a
        // view drawn earlier.
        View row = rows(activity).getAdapter().getView(position, null, rows(activity));
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    /** Taps a details row, giving the screen it opens time to set up its map. */
    private static void click(MainActivity activity, int position) throws Exception {
        // Cleared so heard() waits for the request the opened screen sends, not an earlier answer
        // with the same id.
        answers.clear();
        rows(activity).performItemClick(rows(activity).getChildAt(position), position, position);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Opens tracking from the bar; its first poll stores the status the server reports; then goes back. */
    private static void tracked(MainActivity activity, int id, String status) throws Exception {
        // Cleared for the same reason: heard() must see this tracking's own first status poll.
        answers.clear();
        activity.findViewById(R.id.bt_view_taxi).performClick();
        heard("/reservations/??{status}");
        assertEquals(status, stored(id).getStatusCode());
        back(activity);
    }

    private static void assertEta(TextView eta, DateTime start) {
        String shown = eta.getText().toString();
        assertEquals(View.VISIBLE, eta.getVisibility());
        // Accepts the ETA from start or from now, since the clock may pass a minute between the
        // poll and this check.
        assertTrue(shown, shown.equals("Arrives in " + start.plusSeconds(300).toString("h:mm a"))
                || shown.equals("Arrives in " + DateTime.now().plusSeconds(300).toString("h:mm a")));
    }

    private static String barStatus(MainActivity activity) {
        View bar = activity.findViewById(R.id.taxi_arriving_bar);
        return ((TextView) bar.findViewById(R.id.status)).getText().toString();
    }
}
