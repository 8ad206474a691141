/*
 * Cancels a reservation with a DELETE to the base URL plus company id and reservation id, so
 * company 5 and reservation 42 give base + "/5/42".
 */
package com.solralio.way2wl.way2.api.request;

import com.android.volley.Response;
import com.solralio.way2wl.way2.api.response.ReservationResponse;
import com.solralio.way2wl.way2.model.Reservation;

public class ReservationCancelRequest extends ReservationRequest {

	/**
	 * @param tag - request tag
	 */
	public ReservationCancelRequest(String baseUrl, Reservation reservation, Response.Listener<ReservationResponse> listener,
			Response.ErrorListener errorListener, String tag) {
		super(Method.DELETE, baseUrl + "/" + reservation.getCompanyId() + "/" + reservation.getReservationId(), reservation, listener, errorListener, tag);
	}

	@Override
	public byte[] getBody() {
		// An empty body means the reservation JSON from ReservationRequest.getBody is neither
		// built nor sent.
		return new byte[0];
	}
}
