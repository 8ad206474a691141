package com.solralio.way2wl.way2.api.request;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

/**
 * Fetches the terms of service of an app as HTML. The server answers with Content-Type
 * application/octet-stream, which RestRequest turns into a Spanned.
 */
public class EulaTextRequest extends RestRequest<Object> {

    public EulaTextRequest(String baseUrl, String app, Response.Listener<Object> listener, Response.ErrorListener errorListener, String tag) {
        super(Method.GET, baseUrl + "?app=" + Uri.encode(app), null, Object.class, listener, errorListener, tag);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Adding to the map from super keeps its other headers; Accept asks for the octet-stream
        // reply.
        Map<String, String> headers = super.getHeaders();
        headers.put("Accept", "application/octet-stream");
        return headers;
    }
}
