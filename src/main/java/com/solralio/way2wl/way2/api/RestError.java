package com.solralio.way2wl.way2.api;

import com.android.volley.NetworkResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An error reported by the server, read from the JSON body of the error response, together with
 * the response itself (null when none came back, e.g. on a timeout).
 */
public class RestError {
    /**
     * Compared against getErrorCode to spot this case.
     */
    public static final String ERROR_CODE_REGISTRATION_DUPLICATE_USER_ID = "REGISTRATION_DUPLICATE_USER_ID";

    @Expose @SerializedName("errorCode") private String errorCode;
    @Expose @SerializedName("errorMessage") private String errorMessage;

    /**
     * Set through setResponse once the error body has been read.
     */
    private NetworkResponse response;

    /**
     * The server's code, null when the body carried none.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The text to show the user: the server's message.
     */
    public String getMessage() {
        // The same field as getErrorMessage, so it is null when the body had no message.
        return errorMessage;
    }

    public NetworkResponse getResponse() {
        return response;
    }

    public void setResponse(NetworkResponse response) {
        this.response = response;
    }
}
