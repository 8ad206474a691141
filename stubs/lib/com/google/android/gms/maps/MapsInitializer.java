// Stand-in for com.google.android.gms.maps.MapsInitializer: a small working replacement written from
// the app's callers (TaxiTrackingFragment, ReservationAddressSelectFragment).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
        // The stand-in's factories need no set-up.
    }
}
