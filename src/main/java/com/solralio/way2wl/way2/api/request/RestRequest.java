/*
 * Base class for the app's Volley JSON requests. It serialises an optional request object into the
 * body, sets a retry policy and a tag, and builds User-Agent and Authorization headers that
 * subclasses extend through super.getHeaders. Replies are parsed into classOfT according to their
 * Content-Type. Subclasses change behaviour through getAuthorizationHeader, getBody or
 * parseNetworkResponse. Debug builds log requests and replies with any Authorization value masked.
 */
package com.solralio.way2wl.way2.api.request;

import android.os.Build;
import android.text.Html;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonSyntaxException;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.Session;
import com.solralio.way2wl.way2.api.WLEnvironment;
import com.solralio.way2wl.way2.util.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class RestRequest<T> extends JsonRequest<T> {

	private static final String TAG = RestRequest.class.getSimpleName();

	/**
	 * Target type for JSON parsing; when it is null, each successful reply is delivered with a
	 * null value.
	 */
	private Class<T> 	classOfT;

	private DefaultRetryPolicy retryPolicy;

    public RestRequest(
        int method,
        String url,
        T request,
        Class<T> classOfT,
        Response.Listener<T> listener,
        Response.ErrorListener errorListener,
        String tag
    ) {
        // A non-null request object is turned into the JSON body string by JsonUtils; null leaves
        // the request without a body string.
        super(
            method,
            url,
            (request == null) ? null : JsonUtils.toJson(request),
            listener,
            errorListener
        );

        this.classOfT = classOfT;

        // The second argument sets Volley's retry count to zero, so a timed-out or failed request
        // is not resent by the retry policy.
        retryPolicy = new DefaultRetryPolicy(10 * 1000 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        setRetryPolicy(retryPolicy);

        setTag(tag);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
    	Response<T> result;

    	try {
            markDelivered();

    		String jsonString =
    			new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // log info
            if (WLEnvironment.isDebug()) {
                VLog.debug(TAG, "<<< " + response.statusCode + " "
                    + ((response.notModified) ? "NOT_MODIFIED" : "") + super.getUrl());
                VLog.debug(TAG, "<<< HEADERS: " + response.headers);
                VLog.debug(TAG, "<<< BODY: " + jsonString);
            }


            // Only the media type is matched: "application/json; charset=utf-8" is JSON too.
            String contentType = response.headers.get("Content-Type");
            if (contentType != null) contentType = contentType.split(";")[0].trim();
            // An absent Content-Type header leaves contentType null, and the reply falls to the
            // plain-string branch at the end.
            if (contentType != null && contentType.equals("application/octet-stream")) {
              // Binary-typed bodies are read as HTML and the result, a Spanned, is cast to T, so T
              // must be compatible with Spanned.
              result =
                      Response.success(
                              (classOfT == null) ? null :
                                      (T) Html.fromHtml(jsonString),
                              HttpHeaderParser.parseCacheHeaders(response));
            } else {
              if (contentType != null && contentType.equals("application/json")) {
                  // Gson is used here through JsonUtils.fromJson; malformed JSON raises
                  // JsonSyntaxException, which is caught below as a ParseError.
                  result =
                      Response.success(
                              (classOfT == null) ? null :
                                  JsonUtils.fromJson(jsonString, classOfT),
                              HttpHeaderParser.parseCacheHeaders(response));
              } else {
                  // Any other type delivers the decoded string itself, so T must be String or a
                  // supertype of it for the listener to receive it.
                  result =
                      Response.success(
                              (classOfT == null) ? null :
                                      (T) jsonString,
                              HttpHeaderParser.parseCacheHeaders(response));
              }
            }

        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            result = Response.error(new ParseError(e));
        }

        return result;
    }

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		// Failed replies are marked delivered too, then only logged; the listener gets whatever
		// Volley's default error parsing returns.
		markDelivered();

        // log info
        if (WLEnvironment.isDebug()) {
            NetworkResponse response = volleyError.networkResponse;

            if (response != null) {
                String bodyContent;
                try {
                    bodyContent = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    // If the charset named in the headers is unsupported, the body is decoded with
                    // the platform default so it can still be logged.
                    bodyContent = new String(response.data);
                }

                VLog.debug(TAG, "<<< " + response.statusCode + " " + ((response.notModified) ? "NOT_MODIFIED" : "") + super.getUrl());
                VLog.debug(TAG, "<<< HEADERS: " + response.headers);
                VLog.debug(TAG, "<<< BODY: " + bodyContent);
            }
        }

        return super.parseNetworkError(volleyError);
	}

	/**
	 * Keeps the listeners, which Volley drops when a request finishes, so a request sent again
	 * after a token refresh still reports its answer.
	 */
	@Override
	protected void onFinish() {
	}

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>(0);

        String useragentHeader = getUserAgentHeader();
        if (useragentHeader != null) {
            headers.put("User-Agent", useragentHeader);
        }

        // Null means no Authorization header is added, as when the session holds no token.
        String authorizationHeader = getAuthorizationHeader();
        if (authorizationHeader != null) {
            headers.put("Authorization", authorizationHeader);
        }

        // log info
        if (WLEnvironment.isDebug()) {
            String method = "GET";
            // Turns Volley's method constant into a name for the log; a method not listed, such as
            // HEAD, is logged as GET.
            switch (getMethod()) {
                case Method.GET: method = "GET"; break;
                case Method.POST: method = "POST"; break;
                case Method.PUT: method = "PUT"; break;
                case Method.DELETE: method = "DELETE"; break;
                case Method.DEPRECATED_GET_OR_POST: method = "GET/POST"; break;
            }

            // keep credentials out of the log
            Map<String, String> loggedHeaders = new HashMap<String, String>(headers);
            if (loggedHeaders.containsKey("Authorization")) {
                loggedHeaders.put("Authorization", "***");
            }

            VLog.debug(TAG, ">>> " + method + ": " + getUrl());
            VLog.debug(TAG, ">>> HEADERS: " + loggedHeaders);
        }

        return headers;
    }

    @Override
    public byte[] getBody() {
        byte[] body;

        // log info
        if (WLEnvironment.isDebug()) {
            // Both branches read the same body, and only debug builds log it. Volley's JsonRequest
            // returns null when no body string was given.
            body = super.getBody();

            logOutBody((body == null) ? "" : new String(body));
        } else {
            body = super.getBody();
        }

        return body;
    }

    /**
     * Logs request body
     */
    protected void logOutBody(String subject) {
        VLog.debug(TAG, ">>> BODY: " + ((subject == null) ? "" : subject));
    }

    /**
     * @return User-Agent header value
     */
    protected String getUserAgentHeader() {
        // Combines the Android release, such as "13", with the app's version name after a fixed
        // product token and slash.
        return "Android " + android.os.Build.VERSION.RELEASE + " Way2ride/" +
            WLApplication.getInstance().getVersionName();
    }

	/**
	 * @return Authorization header value
	 */
	protected String getAuthorizationHeader() {
        // Joins the session token's type and access token with a space, so "Bearer" and "abc" give
        // "Bearer abc". LoginRequest overrides this with Basic credentials.
        Session.Token sessionToken = WLApplication.getInstance().getSession().getToken();

        return (sessionToken == null) ? null : sessionToken.type + " " + sessionToken.accessToken;
	}
}
