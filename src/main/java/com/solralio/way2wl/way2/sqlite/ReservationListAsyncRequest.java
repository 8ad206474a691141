package com.solralio.way2wl.way2.sqlite;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.response.TripListResponse;
import com.solralio.way2wl.way2.model.Reservation;

/**
 * Fetches trips from the server into the account's database. The server lists trips newest first,
 * so the next page starts after the ones already stored. When the sync ends, successfully or not,
 * the SYNC_ACTION broadcast is sent.
 */
public class ReservationListAsyncRequest implements RestApi.Listener {
    public static final String SYNC_ACTION = "com.solralio.way2wl.way2.api.reservations.sync";

    public enum Operation {
        /**
         * The number of trips fetched per call.
         */
        SYNC_NEXT_10(10);

        private final int count;

        Operation(int count) {
            this.count = count;
        }
    }

    private final Context context;
    private final Operation operation;

    public ReservationListAsyncRequest(Context context, Operation operation) {
        this.context = context;
        this.operation = operation;
    }

    public void execute() {
        // Registered before the call, so a fast reply is not missed.
        WLApplication.way2Api().addListener(this);
        // The count already stored is the offset: with 20 stored, this asks for the 21st to 30th
        // newest trips.
        WLApplication.way2Api().loadTrips(WLApplication.dataSource().getReservationCount(), operation.count);
    }

    @Override
    public void onSuccess(String requestId, Object result) {
        // Results of other requests also arrive here and are ignored.
        if ("/trips".equals(requestId)) {
            ReservationDataSource dataSource = WLApplication.dataSource();
            for (Reservation reservation : ((TripListResponse) result).getReservations()) {
                // A trip without a reservation id comes back as null and is not stored.
                if (reservation == null)
                    continue;
                Reservation stored = dataSource.getReservationDetailsByReservationID(reservation.getReservationId());
                if (stored != null) {
                    // An existing trip is overwritten in its own row, so fetching it again does
                    // not add a duplicate.
                    dataSource.updateReservation(stored.getDbId(), reservation);
                } else {
                    // The object addReservation returns is closed at once, because nothing here
                    // reads it.
                    dataSource.addReservation(reservation).close();
                }
            }
            finish();
        }
    }

    @Override
    public void onError(String requestId, RestError error) {
        if ("/trips".equals(requestId)) {
            // An error also ends the sync, so anything waiting for the broadcast still gets it.
            finish();
        }
    }

    private void finish() {
        // The API is still walking its listener list while it calls us, so leaving it waits until
        // that delivery is over.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WLApplication.way2Api().removeListener(ReservationListAsyncRequest.this);
            }
        });
        // Sent at once, before the posted removal runs.
        context.sendBroadcast(new Intent(SYNC_ACTION));
    }
}
