package com.solralio.way2wl.way2.api.request;

import com.android.volley.Response;

/**
 * Reads the account's settings, which hold its terms of service status.
 */
public class EulaStatusRequest extends RestRequest<Object> {

    public EulaStatusRequest(String baseUrl, Response.Listener<Object> listener, Response.ErrorListener errorListener, String tag) {
        // No query and no body; the base URL alone names the resource.
        super(Method.GET, baseUrl, null, Object.class, listener, errorListener, tag);
    }
}
