/*
 * Checks the model and network rules that booking rests on, with each test starting signed in
 * through AppTest's account(). Status codes decide canUpdate, isInProgress and isCompleted, and
 * the requested date is written in ISO form and survives the data source. RestRequest's
 * parseNetworkResponse, called through reflection as Volley would on a 200 answer, picks JSON or
 * HTML by Content-Type. Recent addresses count repeat use and are found by a filter.
 */
package com.solralio.way2wl.way2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.text.Spanned;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.solralio.way2wl.AppTest;
import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.way2.api.request.RestRequest;
import com.solralio.way2wl.way2.api.response.ReservationResponse;
import com.solralio.way2wl.way2.model.RecentAddress;
import com.solralio.way2wl.way2.model.Reservation;
import com.solralio.way2wl.way2.sqlite.ReservationDataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules that booking rests on: a reservation's statuses and ISO date, the parsing
 * of responses by Content-Type and the recent addresses.
 */
public class BookingRulesTest extends AppTest {

    @Before
    public void signedIn() {
        account();
    }

    @Test
    public void statusesDecideWhatAReservationAllows() {
        // A reservation with id 0 is not confirmed, while one with id 1001 is, as checked at the
        // end.
        Reservation reservation = new Reservation(0);
        assertFalse(reservation.isConfirmed());
        StringBuilder seen = new StringBuilder();
        for (String code : new String[] {"NEW", "IN_QUEUE", "ASSIGNED", "ACCEPTED", "ARRIVED", "PICKED_UP", "COMPLETED", "CANCELED"}) {
            reservation.setStatusCode(code);
            // Each status adds its code plus a word for every check that holds, so one string
            // shows the whole table: update from IN_QUEUE to ACCEPTED, ride from ACCEPTED to
            // PICKED_UP, done for COMPLETED and CANCELED, and nothing for NEW.
            seen.append(code).append(reservation.canUpdate() ? " update" : "").append(reservation.isInProgress() ? " ride" : "")
                    .append(reservation.isCompleted() ? " done" : "").append(", ");
        }
        assertEquals("NEW, IN_QUEUE update, ASSIGNED update, ACCEPTED update ride, ARRIVED ride, PICKED_UP ride, "
                + "COMPLETED done, CANCELED done, ", seen.toString());
        assertEquals(R.string.reservation_status_canceled, reservation.getStatusCodeResId());
        reservation.setStatusCode("LOST");
        // An unknown code such as LOST falls back to the NEW label.
        assertEquals(R.string.reservation_status_new, reservation.getStatusCodeResId());
        assertTrue(new Reservation(1001).isConfirmed());
    }

    @Test
    public void requestedDateIsIsoWithAnOffsetWithoutColonAndIsStored() throws Exception {
        Reservation reservation = new Reservation(0);
        reservation.setRequestedDate(new DateTime(2024, 5, 1, 10, 0, DateTimeZone.UTC));
        assertEquals("2024-05-01T10:00:00+0000", reservation.getRequestedDateISO());
        reservation.setRequestedDate(new DateTime(2024, 5, 1, 10, 0, DateTimeZone.forOffsetHours(-4)));
        // The offset follows the DateTime's own zone, and the local time stays 10:00 rather than
        // being turned into UTC.
        assertEquals("2024-05-01T10:00:00-0400", reservation.getRequestedDateISO());

        reservation.setReservationId(1001);
        reservation.setPickupAddress(place("150 Fayetteville St"));
        reservation.setDropOffAddress(place("520 Glenwood Ave"));
        reservation.setVehicleType(0);
        WLApplication.dataSource().addReservation(reservation);
        Reservation stored = WLApplication.dataSource().getReservationDetailsByReservationID(1001);
        // isEqual compares instants, so this holds even if the stored date reads back in another
        // zone, as long as it is the same moment.
        assertTrue(reservation.getRequestedDate().isEqual(stored.getRequestedDate()));
    }

    @Test
    public void responsesAreParsedByTheirContentType() throws Exception {
        RestRequest<ReservationResponse> reservation = new RestRequest<ReservationResponse>(Request.Method.GET,
                "http://localhost/r", null, ReservationResponse.class, null, null, "r");
        Response<?> json = parse(reservation, "application/json", "{\"reservationId\": 7, \"statusCode\": \"IN_QUEUE\"}");
        assertEquals(7, ((ReservationResponse) json.result).getReservationId());
        // Truncated JSON gives a Response that is not a success, instead of throwing.
        assertFalse(parse(reservation, "application/json", "{\"reservationId\": ").isSuccess());
        // Parameters after the media type still select JSON.
        json = parse(reservation, "application/json; charset=utf-8", "{\"reservationId\": 7}");
        assertEquals(7, ((ReservationResponse) json.result).getReservationId());

        RestRequest<Object> terms = new RestRequest<Object>(Request.Method.GET, "http://localhost/t", null, Object.class, null, null, "t");
        // With a non-JSON type and Object as the target, the body comes back as Spanned HTML with
        // its tags removed, and trim drops any whitespace the paragraph adds.
        Object html = parse(terms, "application/octet-stream", "<p>Ride <b>safe</b></p>").result;
        assertTrue(html instanceof Spanned);
        assertEquals("Ride safe", html.toString().trim());
    }

    @Test
    public void recentAddressesCountTheirUseAndAreFoundByLine() throws Exception {
        ReservationDataSource data = WLApplication.dataSource();
        for (String line : new String[] {"520 Glenwood Ave", "520 Glenwood Ave", "4327 Glenwood Ave", "4327 Glenwood Ave",
                "4327 Glenwood Ave", "150 Fayetteville St"}) {
            // Six additions of three distinct lines: 520 twice, 4327 three times and Fayetteville
            // once.
            data.addAddress(new RecentAddress(place(line), false));
        }
        // The padded, upper-case query still matches both Glenwood lines and leaves Fayetteville
        // out.
        Cursor found = data.filterAddresses(" GLENWOOD ");
        List<String> rows = new ArrayList<String>();
        // There is no moveToFirst here, so the loop relies on the cursor already sitting at its
        // first row.
        for (; !found.isAfterLast(); found.moveToNext()) {
            RecentAddress recent = new RecentAddress(found);
            rows.add(recent.getAddressString() + " " + recent.getHits());
        }
        // Hits count the repeats after the first addition, so 3 additions give 2 and 2 give 1, and
        // rows come most-hit first; the Geocoder result adds the city to the line.
        assertEquals(Arrays.asList("4327 Glenwood Ave, Raleigh 2", "520 Glenwood Ave, Raleigh 1"), rows);
        // Repeats raise hits rather than add rows, which leaves one row per distinct line.
        assertEquals(3, data.getAllAddress().getCount());
    }

    private static Address place(String line) throws Exception {
        return new Geocoder(WLApplication.getInstance()).getFromLocationName(line, 1).get(0);
    }

    /** The request's own parseNetworkResponse, as Volley calls it, on a 200 answer. */
    private static Response<?> parse(RestRequest<?> request, String contentType, String body) throws Exception {
        Method parse = RestRequest.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
        parse.setAccessible(true);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", contentType);
        // The answer has status 200 and notModified false, and Content-Type is the only header the
        // parser sees.
        return (Response<?>) parse.invoke(request, new NetworkResponse(200, body.getBytes("UTF-8"), headers, false));
    }
}
