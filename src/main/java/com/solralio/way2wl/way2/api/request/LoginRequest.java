/*
 * Sends login credentials with a POST to the base URL. It replaces RestRequest's session-token
 * Authorization with HTTP Basic credentials, which are built once in the constructor.
 */
package com.solralio.way2wl.way2.api.request;

import android.util.Base64;

import com.android.volley.Response;
import com.solralio.way2wl.way2.api.response.LoginResponse;

public class LoginRequest extends RestRequest<LoginResponse> {
	private String secret;

	public LoginRequest(String baseUrl, String username, String password, Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener, String tag) {
		super(
            Method.POST,
            baseUrl,
            null,
            LoginResponse.class,
            listener,
            errorListener,
            tag
        );

        this.secret = encodeCredentials(username, password);
	}

	@Override protected String getAuthorizationHeader() {
        return "Basic " + secret;
	}

	/**
	 * Joins name and password with a colon and Base64-encodes the bytes: "a" and "b" give "a:b",
	 * then "YTpi", which is sent as "Basic YTpi".
	 */
	private static String encodeCredentials(String username, String password) {
		String cred = username + ":" + password;
		// NO_WRAP keeps the encoded text on one line, since a header value may not hold a line break.
		return new String(Base64.encode(cred.getBytes(), Base64.NO_WRAP));
	}
}
