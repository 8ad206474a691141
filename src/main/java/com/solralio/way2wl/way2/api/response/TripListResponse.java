/*
 * Turns a JSON array of trip records into Reservation objects. The constructor parses the whole
 * text as the array itself. getReservations walks its elements and hands each object to
 * parseReservation, which reads the "lastStatus" part first and then the "request" part.
 * parseReservation calls parseAddress twice, once for pickup and once for drop-off. The private
 * constants are the JSON keys those methods look up, and a JSONException inside one element stops
 * that element but keeps what was already read.
 */
package com.solralio.way2wl.way2.api.response;

import android.location.Address;

import com.solralio.way2wl.way2.model.Reservation;
import com.solralio.way2wl.way2.model.cabInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripListResponse extends JSONArray {

    /**
     * Keys of the "request" object, including its nested address and location objects; the
     * latitude and longitude keys are also reused for the cab location.
     */
    private final String REQUEST = "request";
    private final String REQUEST_ACCOUNT_ID = "accountId";
    private final String REQUEST_PHONE = "passengerPhoneNumber";
    private final String REQUEST_EMAIL = "passengerEmail";
    private final String REQUEST_NAME = "passengerName";
    private final String REQUEST_PICKUP_ADDRESS = "pickupAddress";
    private final String REQUEST_ADDRESS_LINE1 = "addressLine1";
    private final String REQUEST_ADDRESS_CITY = "city";
    private final String REQUEST_ADDRESS_STATE = "state";
    private final String REQUEST_ADDRESS_ZIP = "zip";
    private final String REQUEST_DROPOFF_ADDRESS = "dropOffAddress";
    private final String REQUEST_PASSENGERS = "passengersCount";
    private final String REQUEST_PICKUP_LOCATION = "pickupLocation";
    private final String REQUEST_LOCATION_LAT = "latitude";
    private final String REQUEST_LOCATION_LNG = "longitude";
    private final String REQUEST_DROPOFF_LOCATION = "dropOffLocation";
    private final String REQUEST_VEHICLE = "vehicleType";
    private final String REQUEST_NOTIFY = "notifyMode";
    private final String REQUEST_COMPANY_ID = "companyId";
    private final String REQUEST_DATE = "requestedDate";
    private final String REQUEST_DEVICE_TOKEN = "deviceToken";
    private final String REQUEST_PLATFORM = "mobilePlatform";

    /**
     * Keys of the "lastStatus" object; the cab block is looked up inside it, not at the top level
     * of a trip.
     */
    private final String LAST_STATUS = "lastStatus";
    private final String LAST_STATUS_RESERVATION_ID = "reservationId";
    private final String LAST_STATUS_STATUS = "statusCode";
    private final String LAST_STATUS_CANCEL_REASON = "cancelReasonId";

    private final String CAB_INFO = "cabInfo";
    private final String CAB_INFO_CAB_ID = "id";
    private final String CAB_INFO_DRIVER_NAME = "driverName";
    private final String CAB_INFO_DRIVER_PHONE = "driverPhone";
    private final String CAB_INFO_DRIVER_LICENCE = "driverLicenseNumber";
    private final String CAB_INFO_CAB_LOCATION = "location";

    /**
     * Throws JSONException when content is not a valid JSON array, which TripListRequest reports
     * as a ParseError.
     */
    public TripListResponse(String content) throws JSONException {
        super(content);
    }

    /**
     * Populates List with reservations from response
     */
    public List<Reservation> getReservations() {
        // Capacity matches the array length, though skipped elements can leave the list shorter.
        int length = this.length();
        List<Reservation> result = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {
            try {
                // An element that is not an object throws here and is skipped, while an object
                // without a reservation id yields null, which is still added. For an array of an
                // object with lastStatus.reservationId 7, the string "x" and an empty object, the
                // result holds the id-7 reservation and one null.
                result.add(parseReservation(this.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null unless lastStatus carries reservationId. The reservation is created from that
     * id first because every later setter needs an existing reservation.
     */
    private Reservation parseReservation(JSONObject object) {
        Reservation reservation = null;
        try {
            if (object.has(LAST_STATUS)) {
                JSONObject jstatus = object.getJSONObject(LAST_STATUS);
                if (jstatus.has(LAST_STATUS_RESERVATION_ID)) {
                    reservation = new Reservation(jstatus.getInt(LAST_STATUS_RESERVATION_ID));
                    if (jstatus.has(LAST_STATUS_STATUS)) {
                        reservation.setStatusCode(jstatus.getString(LAST_STATUS_STATUS));
                    }
                    if (jstatus.has(CAB_INFO)) {
                        JSONObject jcab = jstatus.getJSONObject(CAB_INFO);
                        // Creates the cab object only when the reservation has none, so the
                        // setters that follow always have a target.
                        if (reservation.getCabInfo() == null) {
                            reservation.setCabInfo(new cabInfo());
                        }
                        if (jcab.has(CAB_INFO_CAB_ID)) {
                            reservation.getCabInfo().setId(jcab.getString(CAB_INFO_CAB_ID));
                        }
                        if (jcab.has(CAB_INFO_DRIVER_NAME)) {
                            reservation.getCabInfo().setDriverName(jcab.getString(CAB_INFO_DRIVER_NAME));
                        }
                        if (jcab.has(CAB_INFO_DRIVER_PHONE)) {
                            reservation.getCabInfo().setDriverPhone(jcab.getString(CAB_INFO_DRIVER_PHONE));
                        }
                        if (jcab.has(CAB_INFO_DRIVER_LICENCE)) {
                            reservation.getCabInfo().setDriverLicence(jcab.getString(CAB_INFO_DRIVER_LICENCE));
                        }
                        if (jcab.has(CAB_INFO_CAB_LOCATION)) {
                            // The cab location uses the same latitude and longitude key names as
                            // the request locations.
                            JSONObject jloc = jcab.getJSONObject(CAB_INFO_CAB_LOCATION);
                            if (jloc.has(REQUEST_LOCATION_LAT)) {
                                reservation.getCabInfo().setLatitude(jloc.getDouble(REQUEST_LOCATION_LAT));
                            }
                            if (jloc.has(REQUEST_LOCATION_LNG)) {
                                reservation.getCabInfo().setLongitude(jloc.getDouble(REQUEST_LOCATION_LNG));
                            }
                        }
                    }
                }
            }

            // Without a reservation id there is nothing to fill; a missing request ends parsing here
            if (reservation != null) {
                // getJSONObject throws when "request" is absent. The throw skips the rest of this
                // block and still returns reservation.
                JSONObject jreq = object.getJSONObject(REQUEST);
                if(jreq.has(REQUEST_ACCOUNT_ID)) {
                    reservation.setAccountId(jreq.getInt(REQUEST_ACCOUNT_ID));
                }
                if (jreq.has(REQUEST_PASSENGERS)) {
                    reservation.setPassengers(jreq.getInt(REQUEST_PASSENGERS));
                }
                if (jreq.has(REQUEST_VEHICLE)) {
                    reservation.setVehicleType(jreq.getInt(REQUEST_VEHICLE));
                }
                if (jreq.has(REQUEST_COMPANY_ID)) {
                    reservation.setCompanyId(jreq.getInt(REQUEST_COMPANY_ID));
                }
                if (jreq.has(REQUEST_PHONE)) {
                    reservation.setPassengerPhoneNumber(jreq.getString(REQUEST_PHONE));
                }
                if (jreq.has(REQUEST_EMAIL)) {
                    reservation.setPassengerEmail(jreq.getString(REQUEST_EMAIL));
                }
                if (jreq.has(REQUEST_NAME)) {
                    reservation.setPassengerName(jreq.getString(REQUEST_NAME));
                }
                if (jreq.has(REQUEST_NOTIFY)) {
                    reservation.setNotifyMode(jreq.getString(REQUEST_NOTIFY));
                }
                // These two variables are reused for drop-off, cleared first so a missing drop-off
                // key leaves that part empty rather than copying the pickup data.
                JSONObject jaddress = null;
                JSONObject jlocation = null;
                if (jreq.has(REQUEST_PICKUP_ADDRESS)) {
                    jaddress = jreq.getJSONObject(REQUEST_PICKUP_ADDRESS);
                }
                if (jreq.has(REQUEST_PICKUP_LOCATION)) {
                    jlocation = jreq.getJSONObject(REQUEST_PICKUP_LOCATION);
                }
                // parseAddress always returns an Address, so a pickup address is set even when
                // neither pickup key is present.
                reservation.setPickupAddress(parseAddress(jaddress, jlocation));
                jaddress = null;
                jlocation = null;
                if (jreq.has(REQUEST_DROPOFF_ADDRESS)) {
                    jaddress = jreq.getJSONObject(REQUEST_DROPOFF_ADDRESS);
                }
                if (jreq.has(REQUEST_DROPOFF_LOCATION)) {
                    jlocation = jreq.getJSONObject(REQUEST_DROPOFF_LOCATION);
                }
                reservation.setDropOffAddress(parseAddress(jaddress, jlocation));
                if (jreq.has(REQUEST_DATE)) {
                    // DateTime.parse throws IllegalArgumentException for text it cannot read. The
                    // JSONException handler below does not catch it, so it also leaves
                    // getReservations.
                    reservation.setRequestedDate(DateTime.parse(jreq.getString(REQUEST_DATE)));
                }
            }
        } catch (JSONException e) {
            // A JSONException after creation still returns the reservation with the fields set so
            // far. For example, an accountId of "abc" makes getInt throw, so passengers, addresses
            // and date stay unset.
            e.printStackTrace();
        }
        return reservation;
    }

    private Address parseAddress(JSONObject jaddr, JSONObject jloc) {
        // Created with the default locale before any parsing, so an empty Address comes back when
        // both inputs are null or the first lookup fails.
        Address result = new Address(Locale.getDefault());
        try {
            if (jaddr != null) {
                // Only the first address line is filled; city maps to locality and state to admin
                // area.
                if (jaddr.has(REQUEST_ADDRESS_LINE1))
                    result.setAddressLine(0, jaddr.getString(REQUEST_ADDRESS_LINE1));
                if (jaddr.has(REQUEST_ADDRESS_CITY))
                    result.setLocality(jaddr.getString(REQUEST_ADDRESS_CITY));
                if (jaddr.has(REQUEST_ADDRESS_STATE))
                    result.setAdminArea(jaddr.getString(REQUEST_ADDRESS_STATE));
                if (jaddr.has(REQUEST_ADDRESS_ZIP))
                    result.setPostalCode(jaddr.getString(REQUEST_ADDRESS_ZIP));
            }
            if (jloc != null) {
                // Address records that a latitude was set, so a missing key leaves hasLatitude
                // false instead of storing 0.
                if (jloc.has(REQUEST_LOCATION_LAT))
                    result.setLatitude(jloc.getDouble(REQUEST_LOCATION_LAT));
                if (jloc.has(REQUEST_LOCATION_LNG))
                    result.setLongitude(jloc.getDouble(REQUEST_LOCATION_LNG));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
