/*
 * Changes a reservation with a PUT to the base URL plus company id and reservation id. It keeps
 * the inherited getBody, so the full reservation JSON is sent.
 */
package com.solralio.way2wl.way2.api.request;

import com.android.volley.Response;
import com.solralio.way2wl.way2.api.response.ReservationResponse;
import com.solralio.way2wl.way2.model.Reservation;

public class ReservationUpdateRequest extends ReservationRequest {

	public ReservationUpdateRequest(String baseUrl, Reservation reservation,
			Response.Listener<ReservationResponse> listener, Response.ErrorListener errorListener, String tag) {
		super(Method.PUT, baseUrl + "/" + reservation.getCompanyId() + "/" + reservation.getReservationId(), reservation, listener, errorListener, tag);
	}
}
