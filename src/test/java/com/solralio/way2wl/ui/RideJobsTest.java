package com.solralio.way2wl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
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
import com.solralio.way2wl.way2.api.response.ReservationResponse;
import com.solralio.way2wl.way2.api.response.TripListResponse;
import com.solralio.way2wl.way2.model.Reservation;
import com.solralio.way2wl.way2.sqlite.ReservationListAsyncRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.BackEnd;

/**
 * Jobs 12 to 15: the reservations history, a reservation's details, taxi tracking and the ride
 * notification bar, each run in the app against the back-end stand-in.
 */
public class RideJobsTest extends AppTest {
    private static final LatLng PICKUP = new LatLng(35.7771, -78.6391);
    private static final LatLng DROP_OFF = new LatLng(35.7839, -78.6462);

    @Test
    public void historyGroupsStoredRidesByMonthAndRefreshStoresTheNextTen() throws Exception {
        DateTime day = ready();
        BackEnd.dispatch(booked(day.minusDays(50)), "COMPLETED", "C-7", "Bob", "9195550100", "L-1", 35.78, -78.64, 0);
        for (int i = 1; i <= 8; i++) {
            booked(day.plusMinutes(i));
        }
        booked(day.plusDays(38));
        booked(day);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_receipts);
        settle();
        ActionBar bar = activity.getActionBar();
        assertEquals("Upcoming Recent", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText());
        assertEquals("[]", groups(activity));

        refresh(activity, 10);
        assertEquals("[" + month(day) + " 9, " + month(day.plusDays(38)) + " 1]", groups(activity));
        bar.selectTab(bar.getTabAt(1));
        settle();
        assertEquals("[]", groups(activity));
        refresh(activity, 11);
        assertEquals("[" + month(day.minusDays(50)) + " 1]", groups(activity));

        bar.selectTab(bar.getTabAt(0));
        openFirstRide(activity);
        assertEquals("Reservation details", activity.getTitle());
        back(activity);
        assertEquals(2, bar.getTabCount());
        assertEquals("[" + month(day) + " 9, " + month(day.plusDays(38)) + " 1]", groups(activity));
    }

    @Test
    public void detailsRefreshTheStatusSendEditsAndCancel() throws Exception {
        final int id = booked(ready());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_receipts);
        settle();
        refresh(activity, 1);
        BackEnd.dispatch(id, "ACCEPTED", "C-7", "Bob", "9195550100", "L-1", 35.78, -78.64, 300);
        openFirstRide(activity);
        waitFor("the status", new Callable<Boolean>() {
            public Boolean call() {
                return "ACCEPTED".equals(stored(id).getStatusCode());
            }
        });
        assertEquals("Cab on its way", row(activity, 4));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_track_taxi));

        click(activity, 0);
        ((TextView) activity.findViewById(R.id.pickup_address_text)).setText("2314 Hillsborough St");
        activity.findViewById(R.id.fragment_address_pickup).findViewById(R.id.confirm).performClick();
        waitFor("the new pickup", new Callable<Boolean>() {
            public Boolean call() {
                return "2314 Hillsborough St".equals(stored(id).getPickupAddressShort());
            }
        });
        assertEquals("2314 Hillsborough St", onServer().getPickupAddressShort());
        assertEquals("2314 Hillsborough St", row(activity, 0));

        click(activity, 2);
        ((TimePicker) activity.findViewById(R.id.timePicker)).setHour(7);
        ((TimePicker) activity.findViewById(R.id.timePicker)).setMinute(30);
        activity.findViewById(R.id.fragment_date_picker).findViewById(R.id.confirm).performClick();
        waitFor("the new time", new Callable<Boolean>() {
            public Boolean call() {
                return stored(id).getRequestedDate().getHourOfDay() == 7;
            }
        });
        assertEquals(7 * 60 + 30, onServer().getRequestedDate().getMinuteOfDay());

        click(activity, 3);
        ListView types = (ListView) activity.findViewById(R.id.listView);
        types.performItemClick(types.getChildAt(1), 1, 1);
        back(activity);
        waitFor("the new vehicle", new Callable<Boolean>() {
            public Boolean call() {
                return stored(id).getSelectedVehicleTypes() == 1;
            }
        });
        assertEquals("Sedan ", onServer().getVehicleTypeName());

        activity.findViewById(R.id.cancel).performClick();
        waitFor("the canceled dialog", new Callable<Boolean>() {
            public Boolean call() {
                return dialog(activity) != null;
            }
        });
        assertEquals("Your reservation has been canceled.", dialog(activity).getArguments().getString("message"));
        assertEquals("CANCELED", onServer().getStatusCode());
        ((AlertDialog) dialog(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Reservations", activity.getTitle());
    }

    @Test
    public void trackingShowsTheRideAndFollowsTheCab() throws Exception {
        int id = booked(ready());
        DateTime start = DateTime.now();
        BackEnd.dispatch(id, "ACCEPTED", "C-7", "Bob", "9195550100", "L-1", 35.7800, -78.6400, 300);
        synced(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.bt_view_taxi).performClick();
        final List<Marker> markers = markers(activity);
        waitFor("the cab's marker", new Callable<Boolean>() {
            public Boolean call() {
                return markers.size() == 3;
            }
        });
        assertEquals(PICKUP, markers.get(0).getPosition());
        assertEquals(DROP_OFF, markers.get(1).getPosition());
        assertEquals(new LatLng(35.7800, -78.6400), markers.get(2).getPosition());
        View tracking = activity.getFragmentManager().findFragmentByTag("Track taxi").getView();
        assertEquals("Cab C-7", ((TextView) tracking.findViewById(R.id.status)).getText().toString());
        assertEta((TextView) tracking.findViewById(R.id.address), start);

        BackEnd.dispatch(id, "ARRIVED", null, null, null, null, 35.7810, -78.6410, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor("the cab to move", new Callable<Boolean>() {
            public Boolean call() {
                return markers.get(2).getPosition().equals(new LatLng(35.7810, -78.6410));
            }
        });
        assertEquals(3, markers.size());
    }

    @Test
    public void notificationBarFollowsTheActiveRide() throws Exception {
        int id = booked(ready());
        synced(1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        View bar = activity.findViewById(R.id.taxi_arriving_bar);
        View taxi = activity.findViewById(R.id.bt_view_taxi);
        TextView eta = (TextView) activity.findViewById(R.id.eta);
        assertEquals(View.GONE, bar.getVisibility());

        moved(main, id, "ASSIGNED", 0);
        assertEquals("A cab has been assigned to your ride", barStatus(activity));
        assertEquals("150 Fayetteville St", ((TextView) bar.findViewById(R.id.address)).getText().toString());
        assertEquals(View.GONE, taxi.getVisibility());
        DateTime start = DateTime.now();
        moved(main, id, "ACCEPTED", 300);
        assertEquals("Your cab is on its way", barStatus(activity));
        assertEta(eta, start);
        assertEquals(View.VISIBLE, taxi.getVisibility());
        moved(main, id, "ARRIVED", 0);
        assertEquals("Cab C-7 is waiting for you", barStatus(activity));
        assertEquals(View.GONE, eta.getVisibility());
        moved(main, id, "PICKED_UP", 0);
        assertEquals("Picked up", barStatus(activity));

        activity.findViewById(R.id.info_group).performClick();
        settle();
        assertEquals("Reservation details", activity.getTitle());
        back(activity);
        taxi.performClick();
        settle();
        assertEquals("Track taxi", activity.getTitle());
        back(activity);

        moved(main, id, "CANCELED", 0);

        assertEquals("Canceled", barStatus(activity));
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(false, WLApplication.getInstance().hasActiveReservation());
    }

    /** Signed up and confirmed, with the company's cab types loaded as the start does; gives noon two days on. */
    private static DateTime ready() throws Exception {
        signedUp(true);
        WLApplication.way2Api().loadCabTypes(29);
        waitFor("the cab types", new Callable<Boolean>() {
            public Boolean call() {
                return WLApplication.getInstance().getCabTypes() != null;
            }
        });
        return DateTime.now().withTimeAtStartOfDay().plusDays(2).plusHours(12);
    }

    /** Books a ride as the summary's Confirm sends it; gives the server's id. */
    private static int booked(DateTime when) throws Exception {
        Reservation reservation = WLApplication.getInstance().getReservation();
        reservation.setPickupAddress(address("150 Fayetteville St", PICKUP));
        reservation.setDropOffAddress(address("520 Glenwood Ave", DROP_OFF));
        reservation.setRequestedDate(when);
        final int before = BackEnd.lastReservationId();
        WLApplication.way2Api().reserveTaxi(reservation);
        waitFor("the booking", new Callable<Boolean>() {
            public Boolean call() {
                return BackEnd.lastReservationId() != before;
            }
        });
        WLApplication.getInstance().clearReservation();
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

    /** The app's sync of the next trips, as the history's Refresh runs it, until count are stored. */
    private static void synced(final int count) throws Exception {
        new ReservationListAsyncRequest(WLApplication.getInstance(), ReservationListAsyncRequest.Operation.SYNC_NEXT_10).execute();
        storedCount(count);
    }

    private static void refresh(MainActivity activity, int count) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_refresh_list);
        storedCount(count);
        settle();
    }

    private static void storedCount(final int count) throws Exception {
        waitFor(count + " stored", new Callable<Boolean>() {
            public Boolean call() {
                return WLApplication.dataSource().getReservationCount() == count;
            }
        });
    }

    /** The history's groups as shown: "header children", in order. */
    private static String groups(MainActivity activity) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            View header = adapter.getGroupView(i, false, null, list);
            groups.add(((TextView) header.findViewById(R.id.title)).getText() + " " + adapter.getChildrenCount(i));
        }
        return groups.toString();
    }

    private static String month(DateTime date) {
        return date.monthOfYear().getAsText(Locale.US) + " " + date.getYear();
    }

    private static void openFirstRide(MainActivity activity) throws Exception {
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        list.expandGroup(0);
        settle();
        list.performItemClick(list.getChildAt(1), 1, 0);
        settle();
    }

    private static ListView rows(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listViewInReservation);
    }

    private static String row(MainActivity activity, int position) {
        return ((TextView) rows(activity).getChildAt(position).findViewById(R.id.value)).getText().toString();
    }

    /** Taps a details row; the screen it opens is given time to set up its map. */
    private static void click(MainActivity activity, int position) throws Exception {
        rows(activity).performItemClick(rows(activity).getChildAt(position), position, position);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Back as the framework runs it: the active screen first, then the back stack. */
    private static void back(MainActivity activity) throws Exception {
        if (!activity.getActiveBaseFragment().onBackPressed()) {
            activity.getFragmentManager().popBackStack();
        }
        settle();
    }

    private static DialogFragment dialog(MainActivity activity) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
    }

    /** The reservation as the server now holds it, read through the app's trip list. */
    private static Reservation onServer() throws Exception {
        settle();
        return answer("/trips", new Runnable() {
            public void run() {
                WLApplication.way2Api().loadTrips(0, 10);
            }
        }, TripListResponse.class).getReservations().get(0);
    }

    private static <T> T answer(final String requestId, Runnable call, Class<T> type) throws Exception {
        final Object[] got = new Object[1];
        RestApi.Listener listener = new RestApi.Listener() {
            public void onSuccess(String id, Object result) {
                if (requestId.equals(id)) got[0] = result;
            }

            public void onError(String id, RestError error) {
            }
        };
        WLApplication.way2Api().addListener(listener);
        call.run();
        waitFor(requestId, new Callable<Boolean>() {
            public Boolean call() {
                return got[0] != null;
            }
        });
        WLApplication.way2Api().removeListener(listener);
        return type.cast(got[0]);
    }

    private static List<Marker> markers(MainActivity activity) throws Exception {
        settle();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                return ((MapFragment) fragment).getMap().getMarkers();
            }
        }
        throw new AssertionError("no map");
    }

    /**
     * The dispatcher moves the ride (CANCELED: the rider cancels it) and the app stores the status it
     * then reads, as a push of the ride's status would; the main screen then shows again.
     */
    private static void moved(ActivityController<MainActivity> main, int id, String status, int eta) throws Exception {
        final Reservation reservation = WLApplication.dataSource().getReservationDetailsByReservationID(id);
        Runnable call = new Runnable() {
            public void run() {
                WLApplication.way2Api().reservationStatus(reservation);
            }
        };
        if ("CANCELED".equals(status)) {
            call = new Runnable() {
                public void run() {
                    WLApplication.way2Api().reservationCancel(reservation);
                }
            };
        } else {
            BackEnd.dispatch(id, status, "C-7", "Bob", "9195550100", "L-1", 35.78, -78.64, eta);
        }
        ReservationResponse response = answer("CANCELED".equals(status) ? "/reservations/??{cancel}" : "/reservations/??{status}",
                call, ReservationResponse.class);
        reservation.setStatusCode(response.getStatusCode());
        if (response.getCabInfo() != null) {
            reservation.setCabInfo(response.getCabInfo());
        }
        WLApplication.dataSource().updateReservation(reservation.getDbId(), reservation);
        main.pause().resume();
        settle();
    }

    /** The ETA of 300 s as shown, read at a time between start and now. */
    private static void assertEta(TextView eta, DateTime start) {
        String shown = eta.getText().toString();
        assertEquals(View.VISIBLE, eta.getVisibility());
        assertTrue(shown, shown.equals("Arrives in " + start.plusSeconds(300).toString("h:mm a"))
                || shown.equals("Arrives in " + DateTime.now().plusSeconds(300).toString("h:mm a")));
    }

    private static Reservation stored(int id) {
        return WLApplication.dataSource().getReservationDetailsByReservationID(id);
    }

    private static String barStatus(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.taxi_arriving_bar).findViewById(R.id.status)).getText().toString();
    }
}
