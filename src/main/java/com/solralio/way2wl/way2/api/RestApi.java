package com.solralio.way2wl.way2.api;

/**
 * A REST surface whose results are reported, by request tag, to the registered listeners.
 */
public interface RestApi {

    /**
     * Told of every result; requestId is the tag the call was made with.
     */
    interface Listener {
        void onSuccess(String requestId, Object result);

        void onError(String requestId, RestError error);
    }

    /**
     * A listener hears every request's result, not only its own, so it must filter by requestId.
     */
    void addListener(Listener listener);

    void removeListener(Listener listener);

    void onSuccess(String requestTag, Object response);

    void onError(String requestTag, RestError error);
}
