package com.solralio.way2wl.way2.api.request;

import android.net.Uri;

import com.android.volley.Response;

/**
 * Records that the account accepted the terms of service of an app; a POST with no body.
 */
public class EulaAcceptRequest extends RestRequest<Object> {

    public EulaAcceptRequest(String baseUrl, String app, Response.Listener<Object> listener, Response.ErrorListener errorListener, String tag) {
        // Uri.encode keeps the app id from breaking the query: "a b&c" becomes "a%20b%26c".
        super(Method.POST, baseUrl + "?app=" + Uri.encode(app), null, Object.class, listener, errorListener, tag);
    }
}
