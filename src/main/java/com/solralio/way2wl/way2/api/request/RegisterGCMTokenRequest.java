/*
 * Builds a POST whose body is a one-entry map handed to RestRequest; the response is parsed as a
 * plain Object and reported under the caller's tag.
 */
package com.solralio.way2wl.way2.api.request;

import com.android.volley.Response;

import java.util.Collections;

/**
 * Registers the device's push token with the account. Body: {"deviceToken": "..."}
 */
public class RegisterGCMTokenRequest extends RestRequest<Object> {

    public RegisterGCMTokenRequest(String baseUrl, String token, Response.Listener<Object> listener,
                                   Response.ErrorListener errorListener, String tag) {
        // Collections.singletonMap gives an immutable one-key map.
        super(Method.POST, baseUrl, Collections.singletonMap("deviceToken", token), Object.class, listener, errorListener, tag);
    }
}
