package com.solralio.way2wl.way2.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.api.WLEnvironment;
import com.solralio.way2wl.way2.api.response.TripListResponse;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;

/**
 * GET request for one page of trips; the response body must be a top-level JSON array, which is
 * parsed into a TripListResponse.
 */
public class TripListRequest extends RestRequest<TripListResponse> {
    private static final String TAG = "TripListRequest";


    /**
     * Creates a new GET request for a page of trips.
     *
     * @param url           URL for the request to go to
     * @param start         index of the first trip to fetch
     * @param count         maximum number of trips to fetch
     * @param listener      Listener to receive the TripListResponse response
     * @param errorListener Error listener, or null to ignore errors
     * @param tag           request identifier
     */
    public TripListRequest(String url, int start, int count, Response.Listener<TripListResponse> listener,
                           Response.ErrorListener errorListener, String tag) {
        // Paging goes in the query string, not a body. start and count are appended as given, so
        // url must not already carry a query string: a url with "?x=1" would become
        // "?x=1?start=..". With start 20 and count 10 the URL ends "?start=20&limit=10".
        super(Method.GET, url + "?start=" + start + "&limit=" + count, null,  null, listener, errorListener, tag);
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Header values are added onto whatever the parent returns, and an existing Accept or
        // Content-Type entry is replaced.
        Map<String, String> headers = super.getHeaders();
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("Connection", "keep-alive");
        headers.put("Content-Type", "application/json");
        headers.put("Pragma", "no-cache");

        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    protected Response<TripListResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // Body bytes are decoded with the charset named in the response headers, so a
            // non-UTF-8 reply is still read correctly.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            if (WLEnvironment.isDebug()) {
                VLog.debug(TAG, "<<< " + response.statusCode + " " + (response.notModified ? "NOT_MODIFIED" : "") + super.getUrl());
                VLog.debug(TAG, "<<< HEADERS: " + response.headers);
                VLog.debug(TAG, "<<< BODY: " + jsonString);
            }

            // The constructor throws JSONException unless the body is a JSON array; that case and
            // the encoding error both go to the error listener as a ParseError.
            TripListResponse tripListResponse = new TripListResponse(jsonString);
            return Response.success(tripListResponse, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
