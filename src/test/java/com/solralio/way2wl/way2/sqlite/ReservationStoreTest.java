/*
 * Checks the queries that the history and ride screens read from ReservationDataSource, and how a
 * trip list from the server becomes stored reservations. Reservations are built around two fixed
 * Raleigh addresses with a chosen status and date and written through addReservation. They are
 * read back either as cursors turned into id lists or as Reservation objects flattened by
 * describe. The trip test books through the API against BackEnd, has BackEnd dispatch a cab and
 * then loads trips, using RideJobsTest's listen and heard to wait for each answer.
 */
package com.solralio.way2wl.way2.sqlite;

import static com.solralio.way2wl.ui.RideJobsTest.heard;
import static com.solralio.way2wl.ui.RideJobsTest.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.location.Address;

import com.solralio.way2wl.AppTest;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.way2.api.response.TripListResponse;
import com.solralio.way2wl.way2.model.Reservation;
import com.solralio.way2wl.way2.model.cabInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;

import standin.BackEnd;

/**
 * The reservation store the history and the ride screens rest on: its status and date queries, the
 * server's trip list and a stored reservation read back.
 */
public class ReservationStoreTest extends AppTest {
    private static final DateTime JAN = new DateTime(2026, 1, 1, 0, 0);

    @Test
    public void statusAndDateQueriesPickTheirRidesNewestFirst() {
        account();
        String[] statuses = {"IN_QUEUE", "ASSIGNED", "ACCEPTED", "ARRIVED", "PICKED_UP", "CANCELED", "COMPLETED",
            "NEW"};
        for (int i = 0; i < statuses.length; i++) {
            // Ids 1 to 8 get dates from January 2 to 9, so a higher id is newer and newest-first
            // order reads as descending ids.
            store(i + 1, statuses[i], JAN.plusDays(i + 1));
        }
        ReservationDataSource db = WLApplication.dataSource();
        // Confirmed takes IN_QUEUE through PICKED_UP and leaves out NEW, CANCELED and COMPLETED.
        assertEquals("[5, 4, 3, 2, 1]", ids(db.getReservationListByConfirmedStatus()));
        // Accepted is the same set without IN_QUEUE.
        assertEquals("[5, 4, 3, 2]", ids(db.getReservationListByAcceptedStatus()));
        // Cancelled holds both CANCELED and COMPLETED.
        assertEquals("[7, 6]", ids(db.getReservationListByCancelledStatus()));

        store(11, "IN_QUEUE", JAN.plusMonths(1).minusSeconds(1));
        store(12, "IN_QUEUE", JAN.plusMonths(1).plusSeconds(1));
        store(13, "COMPLETED", JAN.minusSeconds(1));
        // The first argument is the end and the second is the start. So 11, one second before
        // February, is in, while 12, one second after, is out, and so is 13, one second before
        // January.
        assertEquals("[11, 5, 4, 3, 2, 1]", ids(db.getReservationListByConfirmedStatusDate(JAN.plusMonths(1), JAN)));
        // The plain date query keeps only the finished rides, CANCELED and COMPLETED, within the
        // range.
        assertEquals("[7, 6]", ids(db.getReservationListByDate(JAN.plusMonths(1), JAN)));
        assertEquals("[13]", ids(db.getReservationListByDate(JAN, JAN.minusMonths(1))));
        // getFirstReservationDate gives the newest date, 12's, and getLastReservationDate gives
        // the oldest, 13's, matching the newest-first order.
        assertEquals(JAN.plusMonths(1).plusSeconds(1), db.getFirstReservationDate());
        assertEquals(JAN.minusSeconds(1), db.getLastReservationDate());
    }

    @Test
    public void aTripFromTheServerIsParsedAndStoredWhole() throws Exception {
        signedUp(true);
        listen();
        // The same 29 appears as the company id in the expected description below.
        WLApplication.way2Api().loadCabTypes(29);
        heard("/cabs/car-types");
        // Noon two days ahead, so the request lies in the future.
        DateTime when = DateTime.now().withTimeAtStartOfDay().plusDays(2).plusHours(12);
        Reservation booking = reservation(0, "NEW", when);
        booking.setPassengers(2);
        booking.setVehicleType(6);
        WLApplication.getInstance().setReservation(booking);
        WLApplication.way2Api().reserveTaxi(booking);
        heard("/reservations");
        int id = BackEnd.lastReservationId();
        // BackEnd moves the booking to ACCEPTED with cab C-7, its driver, phone and licence,
        // position 35.78,-78.64 and an eta of 300.
        BackEnd.dispatch(id, "ACCEPTED", "C-7", "Bob", "9195550100", "L-1", 35.7800, -78.6400, 300);

        WLApplication.way2Api().loadTrips(0, 10);
        Reservation trip = ((TripListResponse) heard("/trips")).getReservations().get(0);
        // Groups are split by " | ": id and status, pickup, drop-off, passengers and vehicle, then
        // company, account, phone, notify mode and date, then the cab. The two addresses print
        // their postal codes differently.
        String whole = id + " ACCEPTED | 150 Fayetteville St, Raleigh, NC, 27601 35.7771,-78.6391"
                + " | 520 Glenwood Ave, Raleigh, NC 27603 35.7839,-78.6462 | 2 Minivan Wheelchair van  6 | 29 18 "
                + PHONE + " SMS " + booking.getRequestedDateISO() + " | C-7 Bob 9195550100 L-1 35.78,-78.64 ";
        // The trip list brings back every dispatched field except the eta, which reads 0.
        assertEquals(whole + "0", describe(trip));
        trip.getCabInfo().setEta(300);
        WLApplication.dataSource().addReservation(trip).close();
        // With the eta set, a stored and reloaded trip gives the same line, so storage keeps every
        // field that describe reads.
        assertEquals(whole + "300", describe(WLApplication.dataSource().getReservationDetailsByReservationID(id)));

        // No reservation id: no reservation; no request: the status kept; no drop-off: none stored
        List<Reservation> odd = new TripListResponse("[{'request': {}}, {'lastStatus': {'reservationId': 7,"
                + " 'statusCode': 'CANCELED'}}, {'lastStatus': {'reservationId': 8}, 'request': {'requestedDate':"
                + " '2026-01-01T10:00:00Z', 'pickupAddress': {'addressLine1': '150 Fayetteville St'},"
                + " 'pickupLocation': {'latitude': 35.7, 'longitude': -78.6}}}]").getReservations();
        // The entry with no reservation id stays in the list as null, so positions still match the
        // input.
        assertNull(odd.get(0));
        assertEquals("7 CANCELED", odd.get(1).getReservationId() + " " + odd.get(1).getStatusCode());
        WLApplication.dataSource().addReservation(odd.get(2)).close();
        assertNull(WLApplication.dataSource().getReservationDetailsByReservationID(8).getDropOffAddressShort());
    }

    private static Reservation reservation(int id, String status, DateTime when) {
        Reservation reservation = new Reservation(id);
        reservation.setStatusCode(status);
        reservation.setRequestedDate(when);
        reservation.setPickupAddress(address("150 Fayetteville St", "27601", 35.7771, -78.6391));
        reservation.setDropOffAddress(address("520 Glenwood Ave", "27603", 35.7839, -78.6462));
        return reservation;
    }

    private static void store(int id, String status, DateTime when) {
        WLApplication.dataSource().addReservation(reservation(id, status, when)).close();
    }

    private static Address address(String line, String zip, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLocality("Raleigh");
        address.setAdminArea("NC");
        address.setPostalCode(zip);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    /**
     * Reads the reservation id column in cursor order from the first row, closes the cursor and
     * gives a list such as [7, 6].
     */
    private static String ids(Cursor cursor) {
        List<Integer> ids = new ArrayList<Integer>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ids.add(cursor.getInt(cursor.getColumnIndex(DataBaseHelper.COLUMN_RESERVATION_ID)));
        }
        cursor.close();
        return ids.toString();
    }

    private static String describe(Reservation r) {
        cabInfo cab = r.getCabInfo();
        return r.getReservationId() + " " + r.getStatusCode() + " | " + r.getPickupAddressFull() + " "
                + r.getPickupAddress().getLatitude() + "," + r.getPickupAddress().getLongitude() + " | "
                + r.getDropOffAddressFull() + " " + r.getDropOffAddress().getLatitude() + ","
                + r.getDropOffAddress().getLongitude() + " | " + r.getPassengers() + " " + r.getVehicleTypeName() + " "
                + r.getSelectedVehicleTypes() + " | " + r.getCompanyId() + " " + r.getAccountId() + " "
                + r.getPassengerPhoneNumber() + " " + r.getNotifyMode() + " " + r.getRequestedDateISO() + " | "
                + cab.getId() + " " + cab.getDriverName() + " " + cab.getDriverPhone() + " " + cab.getDriverLicence()
                + " " + cab.getLocation().latitude + "," + cab.getLocation().longitude + " " + cab.getEta();
    }
}
