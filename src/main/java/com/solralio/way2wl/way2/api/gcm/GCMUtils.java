package com.solralio.way2wl.way2.api.gcm;

import android.content.Context;

/**
 * The device's push registration.
 */
public class GCMUtils {
    private static final String PREFS_NAME = "gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    /**
     * The stored push registration id, "" when the device has none.
     */
    public static String getRegistrationId(Context context) {
        // The file is private to this app; the "" default lets callers test isEmpty rather than
        // null.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_REGISTRATION_ID, "");
    }
}
