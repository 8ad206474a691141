/*
 * Builds the JSON body for a reservation from a Reservation, the logged-in account's phone number
 * and the device's push registration id. The request is sent by POST unless a subclass picks
 * another method. The status, update and cancel subclasses pass their own method and URL through
 * the first constructor. They reuse the headers and ReservationResponse parsing, and either keep
 * this body or replace it with an empty one. The body is rebuilt on each getBody call from the
 * reservation's current values.
 */
package com.solralio.way2wl.way2.api.request;

import android.location.Address;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.way2.api.gcm.GCMUtils;
import com.solralio.way2wl.way2.api.response.ReservationResponse;
import com.solralio.way2wl.way2.model.Reservation;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reservation request, HTTP POST by default. Body:
 *
 * {
 *  "passengerPhoneNumber": "string",
 *  "pickupAddress": {
 *    "addressLine1": "string",
 *    "city": "string",
 *    "state": "string",
 *    "zip": "string"
 *  },
 *  "pickupLocation": {
 *    "latitude": 0,
 *    "longitude": 0
 *  },
 *  "dropOffAddress": {
 *    "addressLine1": "string",
 *    "city": "string",
 *    "state": "string",
 *    "zip": "string"
 *  },
 *  "dropOffLocation": {
 *    "latitude": 0,
 *    "longitude": 0
 *  },
 *  "passengersCount": 0,
 *  "vehicleTypes": [
 *    0
 *  ],
 *  "notifyMode": 0,
 *  "companyId": 0,
 *  "accountId": "string",
 *  "requestedDate": "string",
 *  "deviceToken": "string",
 *  "mobilePlatform": "string"
 * }
 *
 */
public class ReservationRequest extends RestRequest<ReservationResponse> {

  /* Constants */

  private final  String RESERVATION_PHONE_NUMBER   = "passengerPhoneNumber";
  /**
   * JSON key names of the request body; getBody writes them verbatim, so they must match the
   * server's field names.
   */
  private final  String RESERVATION_EMAIL          = "passengerEmail";
  private final  String RESERVATION_ADDRESS_PICKUP = "pickupAddress";
  private final  String RESERVATION_ADDRESS_LINE1  = "addressLine1";
  private final  String RESERVATION_ADDRESS_CITY   = "city";
  private final  String RESERVATION_ADDRESS_STATE  = "state";
  private final  String RESERVATION_ADDRESS_ZIP    = "zip";

  private final  String RESERVATION_ADDRESS_DROP_OFF = "dropOffAddress";
  private final  String RESERVATION_INSTRUCTIONS = "specialInstructions";

  private final  String RESERVATION_PASSENGERS     = "passengersCount";

  /**
   * Coordinates are sent apart from the address objects, as latitude and longitude under
   * pickupLocation and dropOffLocation.
   */
  private final  String RESERVATION_LOCATION_PICKUP = "pickupLocation";
  private final  String RESERVATION_LOCATION_LAT = "latitude";
  private final  String RESERVATION_LOCATION_LONG = "longitude";
  private final String RESERVATION_LOCATION_DROP_OFF = "dropOffLocation";

  private final  String RESERVATION_VEHICLE_TYPE   = "vehicleTypes";
  private final  String RESERVATION_NOTIFY         = "notifyMode";
  private final  String RESERVATION_COMPANY        = "companyId";
  private final  String RESERVATION_ACCOUNT        = "accountId";
  private final  String RESERVATION_DATE           = "requestedDate";
  private final String RESERVATION_TOKEN = "deviceToken";
  private final String RESERVATION_PLATFORM = "mobilePlatform";

  /* Fields */

  protected final Reservation mReservation;

  /**
   * Used by subclasses to pick the HTTP method and a URL that already holds the ids. No request
   * object goes to RestRequest because getBody builds the body itself.
   */
  public ReservationRequest(int method,
                            String baseUrl,
                            Reservation reservation,
                            Response.Listener<ReservationResponse> listener,
                            Response.ErrorListener errorListener,
                            String tag) {
	    super(method, baseUrl, null, ReservationResponse.class, listener, errorListener, tag);

      mReservation = reservation;
  }

  /**
   * Form for creating a reservation: a POST to the base URL as given.
   */
  public ReservationRequest(String baseUrl, Reservation reservation, Response.Listener<ReservationResponse> listener, Response.ErrorListener errorListener, String tag) {
	    super(Method.POST, baseUrl, null, ReservationResponse.class, listener, errorListener, tag);

	    this.mReservation = reservation;
  }

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Extends the base User-Agent and Authorization headers with JSON and no-cache headers.
		Map<String, String> params = super.getHeaders();

		// HTTP headers:
		params.put("Accept", "application/json");
		params.put("Cache-Control", "no-cache");
		params.put("Connection", "keep-alive");
		params.put("Content-Type", "application/json");
		params.put("Pragma", "no-cache");

		return params;
	}

	@Override
	public String getBodyContentType() {

		return  "application/json";
	}

	@Override
  	public byte[] getBody() {
        byte[] body = null;

        try {

            JSONObject json = new JSONObject();

            // Needs a logged-in account with a phone; a null here throws outside the JSONException
            // catch, so no fallback body is used.
            json.put(RESERVATION_PHONE_NUMBER, WLApplication.getAccount().getPhone().getPhoneNumber());

            {
                JSONObject address = new JSONObject();
                Address jsonAddress = mReservation.getPickupAddress();
                // Only the first address line is sent. With org.json, putting a null value removes
                // the key, so a missing city, state or zip is left out of the object.
                address.put(RESERVATION_ADDRESS_LINE1, jsonAddress.getAddressLine(0));
                address.put(RESERVATION_ADDRESS_CITY, jsonAddress.getLocality());
                address.put(RESERVATION_ADDRESS_STATE, jsonAddress.getAdminArea());
                address.put(RESERVATION_ADDRESS_ZIP, jsonAddress.getPostalCode());

                json.put(RESERVATION_ADDRESS_PICKUP, address);
            }
            {
              JSONObject location = new JSONObject();
              // Pickup coordinates come from the same Address as the pickup text. Android's
              // Address throws IllegalStateException if no latitude or longitude was set.
              Address jsonLocation = mReservation.getPickupAddress();

              location.put(RESERVATION_LOCATION_LAT,jsonLocation.getLatitude());
              location.put(RESERVATION_LOCATION_LONG,jsonLocation.getLongitude());

              json.put(RESERVATION_LOCATION_PICKUP,location);
            }
            {
                JSONObject address = new JSONObject();
                // Same shape as the pickup block, read from the drop-off address, which must also
                // be set.
                Address jsonAddress = mReservation.getDropOffAddress();
                address.put(RESERVATION_ADDRESS_LINE1, jsonAddress.getAddressLine(0));
                address.put(RESERVATION_ADDRESS_CITY, jsonAddress.getLocality());
                address.put(RESERVATION_ADDRESS_STATE, jsonAddress.getAdminArea());
                address.put(RESERVATION_ADDRESS_ZIP, jsonAddress.getPostalCode());

                json.put(RESERVATION_ADDRESS_DROP_OFF, address);
            }
            {
              JSONObject location = new JSONObject();
              Address jsonLocation = mReservation.getDropOffAddress();

              location.put(RESERVATION_LOCATION_LAT,jsonLocation.getLatitude());
              location.put(RESERVATION_LOCATION_LONG,jsonLocation.getLongitude());

              json.put(RESERVATION_LOCATION_DROP_OFF,location);
            }
            
            json.put(RESERVATION_PASSENGERS, mReservation.getPassengers());

            //cab types
            json.put(RESERVATION_VEHICLE_TYPE, new JSONArray(mReservation.getVehicleType()));

            json.put(RESERVATION_NOTIFY, mReservation.getNotifyMode());

            json.put(RESERVATION_COMPANY, mReservation.getCompanyId());

            json.put(RESERVATION_ACCOUNT, mReservation.getAccountId());
            json.put(RESERVATION_DATE, mReservation.getRequestedDateISO());

            // deviceToken carries the push registration id read with the app context, and
            // mobilePlatform is always "ANDROID".
            json.put(RESERVATION_TOKEN, GCMUtils.getRegistrationId(WLApplication.getInstance().getContext()));
            json.put(RESERVATION_PLATFORM, "ANDROID");

            // String.getBytes uses the platform default charset, which on Android is UTF-8.
            body = json.toString().getBytes();

            // Logged through logOutBody on every call, without the debug check used in
            // RestRequest.getBody.
            logOutBody((body == null) ? "" : new String(body));
  		
        } catch (JSONException e) {
            e.printStackTrace();
            // org.json rejects NaN or infinite numbers with a JSONException. In that case the base
            // body is returned, which is null here because the constructors pass no request
            // object.
            body = super.getBody();
        }

        return body;
  	}
}
