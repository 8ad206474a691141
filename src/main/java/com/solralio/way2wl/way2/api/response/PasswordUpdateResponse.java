/*
 * Maps a password-update error reply onto fixed negative codes. Gson annotations bind the JSON
 * keys "errorMessage" and "errorCode" to the private fields, and getErrorCode turns the string
 * code into one of the three constants.
 */
package com.solralio.way2wl.way2.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PasswordUpdateResponse {
    public final static int ERROR_ACCOUNT_UNKNOWN = -1;
    public final static int ERROR_ACCOUNT_INVALID_PASSWORD = -2;
    public static final int ERROR_ACCOUNT_PASSWORD_HISTORY_ERROR = -3;

    @Expose @SerializedName("errorMessage") private String errorMessage;
    @Expose @SerializedName("errorCode") private String errorCode;

    /**
     * Returns error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns error code
     */
    public int getErrorCode() {
        // Starting at the unknown code means a null or unrecognised string, for example
        // "ACCOUNT_LOCKED", still returns -1 rather than failing.
        int result = ERROR_ACCOUNT_UNKNOWN;
        if (errorCode != null) {
            if ("ACCOUNT_INVALID_PASSWORD".equals(errorCode)) {
                result = ERROR_ACCOUNT_INVALID_PASSWORD;
            } else if ("ACCOUNT_PASSWORD_HISTORY_ERROR".equals(errorCode)) {
                result = ERROR_ACCOUNT_PASSWORD_HISTORY_ERROR;
            }
        }
        return result;
    }

}
