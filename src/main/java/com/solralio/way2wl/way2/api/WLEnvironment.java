package com.solralio.way2wl.way2.api;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;

/**
 * The app's settings, read from its string resources.
 */
public class WLEnvironment {

    /**
     * The web surface's base URL, without a trailing "/".
     */
    public static String getWay2UrlBase() {
        return getString(R.string.url_way2);
    }

    /**
     * The hailing surface's base URL, without a trailing "/".
     */
    public static String getWay2HailUrlBase() {
        return getString(R.string.url_ehail);
    }

    public static boolean isDebug() {
        // parseBoolean gives true only for "true" in any case; any other value, such as "1" or
        // "yes", gives false.
        return Boolean.parseBoolean(getString(R.string.debug));
    }

    /**
     * The id the server knows this app by, e.g. for its terms of service.
     */
    public static String getAppID() {
        return getString(R.string.app_id);
    }

    private static String getString(int resId) {
        // Needs WLApplication.loadInstance to have run; the context is null before it.
        return WLApplication.getInstance().getContext().getString(resId);
    }
}
