/*
 * Holds the three token fields that Gson fills from the JSON keys; with only getters, their values
 * come only from deserialization.
 */
package com.solralio.way2wl.way2.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An OAuth 2 token response.
 */
public class LoginResponse {
    /**
     * A key missing from the response leaves its field null.
     */
    @Expose @SerializedName("access_token") private String accessToken;
    @Expose @SerializedName("token_type") private String tokenType;
    @Expose @SerializedName("refresh_token") private String refreshToken;

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
