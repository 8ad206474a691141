/*
 * Way2ApiImpl turns each Way2 call into a request that the parent class queues. Each request
 * carries a path-like tag, and that tag is what listeners receive in onSuccess and onError.
 * Account, registration, EULA and token calls go to baseWay2Url. Reservations, cab types and trips
 * go to baseWay2HailUrl. A 401 on a non-token call, while a token exists, starts a token refresh
 * instead of telling listeners. When a login or refresh succeeds, the new token is stored in the
 * session, the tracked requests that already got a response are sent again, and then success is
 * reported.
 */
package com.solralio.way2wl.way2.api.impl;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.way2.Session;
import com.solralio.way2wl.way2.api.RestError;
import com.solralio.way2wl.way2.api.Way2Api;
import com.solralio.way2wl.way2.api.request.CabTypesRequest;
import com.solralio.way2wl.way2.api.request.EulaAcceptRequest;
import com.solralio.way2wl.way2.api.request.EulaStatusRequest;
import com.solralio.way2wl.way2.api.request.EulaTextRequest;
import com.solralio.way2wl.way2.api.request.FoursquareNearByRequest;
import com.solralio.way2wl.way2.api.request.LoginRequest;
import com.solralio.way2wl.way2.api.request.RefreshTokenRequest;
import com.solralio.way2wl.way2.api.request.RegisterGCMTokenRequest;
import com.solralio.way2wl.way2.api.request.RegisterPhoneRequest;
import com.solralio.way2wl.way2.api.request.ReservationCancelRequest;
import com.solralio.way2wl.way2.api.request.ReservationRequest;
import com.solralio.way2wl.way2.api.request.ReservationStatusRequest;
import com.solralio.way2wl.way2.api.request.ReservationUpdateRequest;
import com.solralio.way2wl.way2.api.request.RestRequest;
import com.solralio.way2wl.way2.api.request.TripListRequest;
import com.solralio.way2wl.way2.api.request.UpdateAccountPasswordRequest;
import com.solralio.way2wl.way2.api.request.UpdateAccountRequest;
import com.solralio.way2wl.way2.api.response.CabTypesResponse;
import com.solralio.way2wl.way2.api.response.LoginResponse;
import com.solralio.way2wl.way2.api.response.PasswordUpdateResponse;
import com.solralio.way2wl.way2.api.response.ReservationResponse;
import com.solralio.way2wl.way2.api.response.TripListResponse;
import com.solralio.way2wl.way2.model.Account;
import com.solralio.way2wl.way2.model.RecentAddress;
import com.solralio.way2wl.way2.model.Reservation;

import java.util.ArrayList;
import java.util.List;

/**
 * Route requests to the Way2 servers
 */
public class Way2ApiImpl extends RestApiImpl implements Way2Api {
    /**
     * Base for auth, account, registration and EULA calls; each path is appended to it, e.g.
     * baseWay2Url + "/account".
     */
    private final String baseWay2Url;
    /**
     * Base for the hailing calls: reservations, cab types and trips.
     */
    private final String baseWay2HailUrl;
    /**
     * The token is read by refreshAccessToken and onError and written by the login listener and
     * logout; the account is written in onSuccess.
     */
    private final Session session;
    private final Context context;

    /**
     * Use this as your way to talk to the web services on the server.
     *
     * @param context        the application's context.
     * @param baseWay2Url    the URL for the web surface up to and excluding the query including the trailing and preceding "/".
     * @param baseWay2HailUrl    the URL for the hailing surface up to and excluding the query including the trailing and preceding "/".
     * @param session        the current session.
     */
    public Way2ApiImpl(Context context, String baseWay2Url,String baseWay2HailUrl, Session session) {
        // The parent constructor creates and starts the Volley queue, so requests can be added as
        // soon as the constructor returns.
        super(context);
        this.baseWay2Url = baseWay2Url;
        this.baseWay2HailUrl = baseWay2HailUrl;
        this.session = session;
        this.context = context;
    }

    @Override
    public void login(String username, String password) {
        // The URL suffix, both listener tags and the request tag share one string, which lets
        // onError recognise a failed login and not answer its 401 with another refresh.
        addRequest(new LoginRequest(baseWay2Url + "/oauth/token?grant_type=client_credentials", username, password,
                newOnLoginSuccessResponseListener("/oauth/token?grant_type=client_credentials"),
                newOnErrorResponseListener("/oauth/token?grant_type=client_credentials"),
                "/oauth/token?grant_type=client_credentials"));
    }

    @Override
    public void logout() {
        // Only clears local state; no request is sent and listeners are not told.
        session.setAccount(null);
        session.setToken(null);
    }

    @Override
    public void refreshAccessToken() {
        // Uses the same login success listener as login, so a refresh also replaces the session
        // token and resends the tracked requests; its tag "/oauth/token" is excluded from the
        // refresh-on-401 rule.
        addRequest(new RefreshTokenRequest(
                baseWay2Url + "/oauth/token",
                session.getToken(),
                newOnLoginSuccessResponseListener("/oauth/token"),
                newOnErrorResponseListener("/oauth/token"),
                "/oauth/token"));
    }

    @Override
    public void registerAccount(Account account) {
        // Goes through post, so it is queued but not tracked and is not resent after a refresh.
        // Because post passes a null classOfT, listeners get the Account that was sent rather than
        // the server reply, and onSuccess stores that object in the session.
        post(baseWay2Url, "/registration/account", account);
    }

    @Override
    public void confirmPhoneNumber(
            final String phone,
            final String confirmationCode,
            boolean byEmail) {
        // With a null confirmationCode the listeners see the tag "/phones/??resend", otherwise
        // "/account/phones". The request's own tag is always "/account/phones", and that is the
        // tag removeRequests and getFailedRequests match on.
        addRequest(new RegisterPhoneRequest(
                baseWay2Url + "/account/phones",
                phone, confirmationCode, byEmail,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        onSuccess(confirmationCode == null ? "/phones/??resend" : "/account/phones", response);
                    }
                },
                newOnErrorResponseListener(confirmationCode == null ? "/phones/??resend" : "/account/phones"),
                "/account/phones"));
    }

    @Override
    public void registerGcmToken(String token) {
        // The reply is parsed only as a plain Object and handed to listeners unchanged.
        addRequest(new RegisterGCMTokenRequest(baseWay2Url + "/account/device-token", token,
                newOnSuccessResponseListener("/account/device-token", Object.class),
                newOnErrorResponseListener("/account/device-token"),
                "/account/device-token"));
    }

    /**
     * Goes through get, so it is not tracked. The reply is parsed as an Account and, under the tag
     * "/account", stored in the session by onSuccess.
     */
    @Override
    public void loadAccount() {
        get(baseWay2Url, "/account", Account.class);
    }

    @Override
    public void updateAccount(String email, String first, String last) {
        // The tag "/account/???updateReservation" differs from the URL path, so listeners must
        // match on the tag. Since it is not "/account", the result is not stored in the session.
        addRequest(new UpdateAccountRequest(
                baseWay2Url + "/account",
                email, first, last,
                newOnSuccessResponseListener("/account/???updateReservation", Object.class),
                newOnErrorResponseListener("/account/???updateReservation"),
                "/account/???updateReservation"));
    }

    @Override
    public void updatePassword(String oldPassword, String newPassword) {
        // The reply is parsed as a PasswordUpdateResponse and passed to listeners as is.
        addRequest(new UpdateAccountPasswordRequest(
                baseWay2Url + "/account/update-password",
                oldPassword, newPassword,
                newOnSuccessResponseListener("/account/update-password", PasswordUpdateResponse.class),
                newOnErrorResponseListener("/account/update-password"),
                "/account/update-password"));
    }
    @Override
    public void reserveTaxi(Reservation reservation) {
        // The reservation sent is the one held by the application instance.
        addRequest(new ReservationRequest(
                baseWay2HailUrl + "/reservations",
                WLApplication.getInstance().getReservation(),
                newOnSuccessResponseListener("/reservations", ReservationResponse.class),
                newOnErrorResponseListener("/reservations"),
                "/reservations"));
    }

    @Override
    public void reservationStatus(Reservation reservation)
    {
        // Status, cancel and update all share baseWay2HailUrl + "/reservations". Each request
        // class shapes its own call, and the braced tag suffix is what lets listeners tell them
        // apart.
        addRequest(new ReservationStatusRequest(
                baseWay2HailUrl + "/reservations",
                reservation,
                newOnSuccessResponseListener("/reservations/??{status}", ReservationResponse.class),
                newOnErrorResponseListener("/reservations/??{status}"),
                "/reservations/??{status}"));
    }

    @Override
    public void reservationCancel(Reservation reservation)
    {
        addRequest(new ReservationCancelRequest(
                baseWay2HailUrl + "/reservations",
                reservation,
                newOnSuccessResponseListener("/reservations/??{cancel}", ReservationResponse.class),
                newOnErrorResponseListener("/reservations/??{cancel}"),
                "/reservations/??{cancel}"));
    }

    @Override
    public void reservationUpdate(Reservation reservation)
    {
        addRequest(new ReservationUpdateRequest(
                baseWay2HailUrl + "/reservations",
                reservation,
                newOnSuccessResponseListener("/reservations/??{updateReservation}", ReservationResponse.class),
                newOnErrorResponseListener("/reservations/??{updateReservation}"),
                "/reservations/??{updateReservation}"));
    }

    @Override
    public void loadCabTypes(int companyID) {
        // The types are stored on the application before listeners are told, so a listener can
        // already read them there.
        addRequest(new CabTypesRequest(baseWay2HailUrl + "/cabs/car-types", companyID, new Response.Listener<CabTypesResponse>() {
                @Override
                public void onResponse(CabTypesResponse response) {
                    WLApplication.getInstance().setCabTypes(response.getTypes());
                    onSuccess("/cabs/car-types", response);
                }
            },
            newOnErrorResponseListener("/cabs/car-types"),
                "/cabs/car-types"));
    }

    @Override
    public void loadTrips(int start, int count)
    {
        // start and count are handed to TripListRequest unchanged.
        addRequest(new TripListRequest(
                baseWay2HailUrl + "/trips", start, count,
                newOnSuccessResponseListener("/trips", TripListResponse.class),
                newOnErrorResponseListener("/trips"),
                "/trips"));
    }

    @Override
    public void getEULAStatus(String app) {
        // The EULA status is read from the account settings path, and the reply is parsed as a
        // plain Object.
        addRequest(new EulaStatusRequest(
                baseWay2Url + "/account/settings",
                newOnSuccessResponseListener("/account/settings", Object.class),
                newOnErrorResponseListener("/account/settings"),
                "/account/settings"));
    }

    @Override
    public void getEULA(String app) {
        // The EULA text is fetched from the registration path for the given app.
        addRequest(new EulaTextRequest(
                baseWay2Url + "/registration/account/eula",
                app,
                newOnSuccessResponseListener("/registration/account/eula", Object.class),
                newOnErrorResponseListener("/registration/account/eula"),
                "/registration/account/eula"));
    }

    @Override
    public void acceptEULA(String app) {
        // Acceptance is posted for the given app; the reply is forwarded as a plain Object.
        addRequest(new EulaAcceptRequest(
                baseWay2Url + "/account/accept-eula",
                app,
                newOnSuccessResponseListener("/account/accept-eula", Object.class),
                newOnErrorResponseListener("/account/accept-eula"),
                "/account/accept-eula"));
    }

    @Override
    public void getFoursquareNearBy(LatLng location) {
        // No base URL is given; the request is built from the location alone. Its tag "foursquare"
        // is not a path, and listeners receive the list of RecentAddress.
        addRequest(new FoursquareNearByRequest(
                location,
                new Response.Listener<ArrayList<RecentAddress>>() {
                    @Override
                    public void onResponse(ArrayList<RecentAddress> response) {onSuccess("foursquare", response);}
                },
                newOnErrorResponseListener("foursquare"),
                "foursquare"));
    }

    /**
     * Handle a successful call; account results are stored in the session.
     * @param tag    the member requested.
     * @param response    the result of the call.
     */
    @Override
    public void onSuccess(String tag, Object response) {
        // Runs before super, so listeners already see the updated session. For "/account" the
        // response is the parsed Account; for "/registration/account" it is the posted body. The
        // cast fails if either tag ever carries another type.
        if("/account".equals(tag) || "/registration/account".equals(tag)) session.setAccount((Account) response);
        super.onSuccess(tag, response);
    }

    /**
     * Attempt to make good where possible:
     *     if the status code was 401 (access denied) then try a refresh token,
     *     otherwise drop the failed requests.
     */
    @Override
    public void onError(String tag, RestError error) {
        // Volley leaves networkResponse null when no HTTP reply arrived; in that case nothing is
        // dropped or retried and listeners are told directly.
        NetworkResponse response = error.getResponse();
        if(response != null) {
            if(error.getResponse().statusCode == 401) {
                // For example, a 401 on "/trips" with a token stored starts a refresh and returns,
                // so listeners hear nothing yet. A 401 on "/oauth/token", or any 401 with no
                // token, falls through to super.onError. This keeps a failed refresh from starting
                // another refresh.
                if(!("/oauth/token?grant_type=client_credentials".equals(tag)) &&
                   !("/oauth/token".equals(tag)) &&
                   session.getToken() != null) {

                        refreshAccessToken();
                        return;
                }
            }
            else {
                // Any other status drops every tracked request that has had a response delivered,
                // matched by tag, and then listeners are told.
                List<RestRequest> list = getFailedRequests();
                if(list.size() > 0) {
                    for(RestRequest request : list)
                        removeRequests(request.getTag());
                }
            }
        }
        super.onError(tag, error);
    }

    /**
     * When the response to a login request arrives we want to set the session and resend all the failed requests.
     * @param tag    the unique identifier for the authorisation call.
     * @return       the listener.
     */
    private Response.Listener<LoginResponse> newOnLoginSuccessResponseListener(final String tag) {
        return new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
                // The new token is built from the response's type, access token and refresh token.
                session.setToken(new Session.Token(
                        response.getTokenType(),
                        response.getAccessToken(),
                        response.getRefreshToken()));
                // Every tracked request that has received a response, other than the token calls
                // themselves, is sent again. This includes any still in the list from other errors,
                // not only those that got a 401.
                removeRequests("/oauth/token?grant_type=client_credentials");
                // Both token tags are removed before collecting, so the login or refresh request
                // itself is not sent again.
                removeRequests("/oauth/token");
                List<RestRequest> failedRequests = getFailedRequests();
                if (failedRequests.size() > 0) {
                    for (RestRequest request : failedRequests) {
                        // The request is already in the tracked list, so it is not added twice,
                        // but it is put on the Volley queue again.
                        addRequest(request);
                    }
                }
                // Listeners get the token tag with a null response, not the LoginResponse.
                onSuccess(tag, null);
            }
        };
    }
}
