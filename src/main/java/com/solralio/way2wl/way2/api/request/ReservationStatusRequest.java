/*
 * Reads a reservation with a GET to the base URL plus company id and reservation id, reusing
 * ReservationRequest's headers and response type.
 */
package com.solralio.way2wl.way2.api.request;

import com.android.volley.Response;
import com.solralio.way2wl.way2.api.response.ReservationResponse;
import com.solralio.way2wl.way2.model.Reservation;

public class ReservationStatusRequest extends ReservationRequest {

	public ReservationStatusRequest(String baseUrl, Reservation reservation, Response.Listener<ReservationResponse> listener,
			Response.ErrorListener errorListener, String tag) {
		super(Method.GET, baseUrl + "/" + reservation.getCompanyId() + "/" + reservation.getReservationId(), reservation, listener, errorListener, tag);
	}

	@Override
	public byte[] getBody() {
		// Empty body, so the inherited JSON builder is skipped for this GET.
		return new byte[0];
	}
}
