// Stand-in for com.google.android.gms.common.ConnectionResult: a small working replacement written
// from the app's callers (BaseActivity, ReservationAddressSelectFragment).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
