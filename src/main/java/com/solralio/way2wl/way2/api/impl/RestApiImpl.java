package com.solralio.way2wl.way2.api.impl;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonSyntaxException;
import com.solralio.way2wl.way2.api.RestApi;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.request.RestRequest;
import com.solralio.way2wl.way2.util.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class implementation for REST calls
 * Users of this class may want to create specific implementations, such that in the case it would make sense
 * to create a specific implementation method.
 */
public class RestApiImpl implements RestApi {
    /**
     * Listeners are guarded by their own monitor as well as by this object's monitor, because
     * onError holds only the listeners lock.
     */
    private final List<Listener> listeners = new LinkedList<Listener>();
    /**
     * Only requests passed through addRequest(RestRequest) are tracked here; requests built by the
     * generic addRequest are queued but never enter this list.
     */
    private final ArrayList<RestRequest> requests = new ArrayList<RestRequest>();
    private final RequestQueue requestQueue;

    /**
     * default constructor for the base class, Way2ApiImpl uses this.
     *
     * @param context    the application's context.
     */
    public RestApiImpl(Context context) {
        // Volley builds a queue that is already started, so the explicit start() call below just
        // repeats it; one queue serves every request made through this instance.
        requestQueue = Volley.newRequestQueue(context);
        requestQueue.start();
    }

    @Override
    public synchronized void addListener(Listener queueListener) {
        synchronized (listeners) {
            listeners.add(queueListener);
        }
    }

    @Override
    public synchronized void removeListener(Listener queueListener) {
        synchronized (listeners) {
            listeners.remove(queueListener);
        }
    }

    /**
     * Removes only tracked requests with the given tag that have already had a response delivered;
     * tracked requests still in flight stay in the list. getTag() must not return null for any
     * tracked request, or equals throws.
     */
    protected synchronized void removeRequests(Object requestTag) {
        List<RestRequest> processedList = new LinkedList<RestRequest>();
        for (RestRequest request : requests) {
            if (request.getTag().equals(requestTag) && request.hasHadResponseDelivered()) {
                processedList.add(request);
            }
        }

        // Matches are collected first and removed afterwards, since removing inside the for-each
        // loop would throw ConcurrentModificationException.
        requests.removeAll(processedList);
    }

    @Override
    public synchronized void onSuccess(String requestTag, Object response) {
        synchronized (listeners) {
            // Tracked requests for this tag are dropped before the listeners are told, so a
            // listener that checks for failed requests no longer sees them.
            removeRequests(requestTag);
            if (listeners.size() > 0) {
                // A copy, so a listener may remove itself while it is told
                for (Listener listener : new ArrayList<Listener>(listeners)) {
                    listener.onSuccess(requestTag, response);
                }
            }
        }
    }

    /**
     * Any tracked request that has had a response delivered counts as failed, because successful
     * ones were already removed by onSuccess.
     */
    protected synchronized List<RestRequest> getFailedRequests() {
        List<RestRequest> failedRequests = new LinkedList<RestRequest>();
        for (RestRequest request : requests) {
            if (request.hasHadResponseDelivered()) failedRequests.add(request);
        }
        return failedRequests;
    }

    @Override
    public void onError(String requestTag, RestError error) {
        synchronized (listeners) {
            if (listeners.size() > 0) {
                // A copy, so a listener may remove itself while it is told
                for (Listener listener : new ArrayList<Listener>(listeners)) {
                    listener.onError(requestTag, error);
                }
            }
        }
    }

    /**
     * Post a body to server.
     *
     * @param baseUrl    the URL of the server up to and excluding the question mark but including all and any trailing "/".
     * @param tag        a unique identifier.
     * @param body       the object to post.
     * @param <T>        the type to post.
     */
    protected <T> void post(String baseUrl, final String tag, final T body) {
        addRequest(baseUrl, Request.Method.POST, tag, body, null);
    }

    /**
     * Perform a get.
     *
     * @param baseUrl    the URL of the server up to and excluding the question mark but including all and any trailing "/".
     * @param tag        a unique identifier.
     * @param classOfT   the expected return type.
     * @param <T>        the return type to acquire once response has been successfully returned.
     */
    protected <T> void get(String baseUrl, final String tag, final Class<T> classOfT) {
        addRequest(baseUrl, Request.Method.GET, tag, null, classOfT);
    }

    protected <T> void addRequest(RestRequest<T> request) {
        // The request may already be tracked when it is being resent after a token refresh, so the
        // list is kept free of duplicates while the request itself is still queued again.
        if(!requests.contains(request))
            requests.add(request);
        requestQueue.add(request);
    }

    /**
     * Add the request to the queue.
     * @param baseUrl    the URL of the server up to and excluding the question mark but including all and any trailing "/".
     * @param method     the HTTP method to use
     * @param tag        a unique identifier.
     * @param body       the object to post.
     * @param classOfT   the expected return type.
     * @param <T>        the return type.
     */
    protected <T> void addRequest(String baseUrl, int method, final String tag, final T body, final Class<T> classOfT) {

        requestQueue.add(new RestRequest<T>(method, baseUrl + tag, body, classOfT, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // When no return type is given, as with post, listeners receive the object that
                // was sent rather than the parsed response.
                onSuccess(tag, (classOfT == null ? body : response));
            }
        }, newOnErrorResponseListener(tag), tag));
    }

    /**
     * Override to handle the error that comes back with the request.
     * @param tag    the unique identifier passed into the original call.
     * @return    the error listener.
     */
    protected Response.ErrorListener newOnErrorResponseListener(final String tag) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(tag, buildRestError(error));
            }
        };
    }

    /**
     * Override to handle the response that comes back with the request.
     * @param tag    the unique identifier passed into the original call.
     * @param classOfT the type expected from the response.
     * @param <T>      a generic type.
     * @return    the response listener.
     */
    protected <T> Response.Listener<T> newOnSuccessResponseListener(final String tag, final Class<T> classOfT) {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                onSuccess(tag, response);
            }
        };
    }

    /**
     * Extract the REST error details from the error response
     * @param error  the volley error to parse in to a REST error.
     * @return     the REST error.
     */
    protected RestError buildRestError(VolleyError error) {
        NetworkResponse response = error.networkResponse;

        RestError restError = null;
        if (response != null) {
            try {
                // The body is decoded with the platform default charset; a body that is not valid
                // RestError JSON leaves restError null.
                restError = JsonUtils.fromJson(new String(response.data), RestError.class);
            }
            catch (JsonSyntaxException ignored) {
                //body is not a RestError; an empty one is used instead.
            }
        }
        if (restError == null)
            restError = new RestError();
        // The raw response is attached even when it is null, so callers can always read the status
        // code from the error without parsing it again.
        restError.setResponse(response);
        return restError;
    }
}
