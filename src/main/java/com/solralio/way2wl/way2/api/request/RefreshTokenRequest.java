package com.solralio.way2wl.way2.api.request;

import android.net.Uri;

import com.android.volley.Response;
import com.solralio.way2wl.way2.Session;
import com.solralio.way2wl.way2.api.response.LoginResponse;

import java.nio.charset.StandardCharsets;

/**
 * Trades the session's refresh token for a new token, posted as an OAuth 2 form:
 * grant_type=refresh_token&refresh_token=...
 */
public class RefreshTokenRequest extends RestRequest<LoginResponse> {
    private final String refreshToken;

    public RefreshTokenRequest(String baseUrl, Session.Token token, Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener, String tag) {
        super(Method.POST, baseUrl, null, LoginResponse.class, listener, errorListener, tag);

        // Only the refresh token string is kept, not the token object.
        this.refreshToken = token.refreshToken;
    }

    /**
     * The refresh token in the form is the credential; the expired access token is not sent.
     */
    @Override
    protected String getAuthorizationHeader() {
        // Null leaves out the Authorization header.
        return null;
    }

    @Override
    public String getBodyContentType() {
        // Matches the form that getBody builds.
        return "application/x-www-form-urlencoded";
    }

    /**
     * Not logged, to keep the refresh token out of the log.
     */
    @Override
    public byte[] getBody() {
        // Uri.encode percent-encodes '+', '/' and '=', which form decoding would otherwise change,
        // e.g. '+' into a space.
        return ("grant_type=refresh_token&refresh_token=" + Uri.encode(refreshToken)).getBytes(StandardCharsets.UTF_8);
    }
}
