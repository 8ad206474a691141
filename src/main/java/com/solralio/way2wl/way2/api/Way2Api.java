package com.solralio.way2wl.way2.api;

import com.google.android.gms.maps.model.LatLng;
import com.solralio.way2wl.way2.model.Account;
import com.solralio.way2wl.way2.model.Reservation;

/**
 * The calls the app makes to the Way2 web and hailing surfaces; results reach the listeners.
 */
public interface Way2Api extends RestApi {

    /**
     * Nothing is returned; every result reaches the listeners under the call's request tag.
     */
    void login(String username, String password);

    void logout();

    void refreshAccessToken();

    void registerAccount(Account account);

    /**
     * With a null confirmationCode a new code is sent to the phone (by e-mail when byEmail).
     */
    void confirmPhoneNumber(String phone, String confirmationCode, boolean byEmail);

    void registerGcmToken(String token);

    void loadAccount();

    void updateAccount(String email, String first, String last);

    void updatePassword(String oldPassword, String newPassword);

    void reserveTaxi(Reservation reservation);

    void reservationStatus(Reservation reservation);

    void reservationCancel(Reservation reservation);

    void reservationUpdate(Reservation reservation);

    void loadCabTypes(int companyID);

    /**
     * start is how many trips to skip: with start 20 and count 10 the call asks for the 21st to
     * 30th.
     */
    void loadTrips(int start, int count);

    void getEULAStatus(String app);

    void getEULA(String app);

    void acceptEULA(String app);

    /**
     * The result arrives through the listeners like the other calls.
     */
    void getFoursquareNearBy(LatLng location);
}
