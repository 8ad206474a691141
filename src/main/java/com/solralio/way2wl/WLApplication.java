package com.solralio.way2wl;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.Session;
import com.solralio.way2wl.way2.api.WLEnvironment;
import com.solralio.way2wl.way2.api.Way2Api;
import com.solralio.way2wl.way2.api.impl.Way2ApiImpl;
import com.solralio.way2wl.way2.api.response.CabTypesResponse;
import com.solralio.way2wl.way2.model.Account;
import com.solralio.way2wl.way2.model.Reservation;
import com.solralio.way2wl.way2.sqlite.DataBaseHelper;
import com.solralio.way2wl.way2.sqlite.ReservationDataSource;

import java.util.List;

/**
 * The application: holds the session, the Way2 API, the cab types, the reservation being booked
 * and the current account's reservation database.
 */
public class WLApplication extends Application {

    /**
     * The only state; setCurrentState stores it and nothing in this class reads it back.
     */
    public enum State {
        AUTHORIZED
    }

    private static WLApplication sInstance;

    private Context mContext;
    private Session mSession;
    private Way2Api mWay2Api;
    private State mCurrentState;
    private List<CabTypesResponse.CabType> mCabTypes;
    private Reservation mReservation;
    /**
     * -1 means not looked up yet or none found; getActiveReservation queries the database again
     * while it stays -1.
     */
    private int mActiveReservation = -1;
    private ReservationDataSource mDataSource;
    // The account database the data source has open, so another account gets its own
    private String mDataSourceName;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity starts; every static accessor below reads through it.
        sInstance = this;
    }

    public static WLApplication getInstance() {
        return sInstance;
    }

    /**
     * Sets up the logger, the session and the API on the first call; later calls do nothing.
     */
    public void loadInstance(Context context) {
        // The session marks that set-up is done, so the context from the first call is the one
        // kept.
        if (mSession != null)
            return;
        mContext = context;
        VLog.VLog(context);
        mSession = new Session(context);
        mWay2Api = new Way2ApiImpl(context, WLEnvironment.getWay2UrlBase(), WLEnvironment.getWay2HailUrlBase(), mSession);
    }

    public Context getContext() {
        return mContext;
    }

    public Session getSession() {
        return mSession;
    }

    public Way2Api getWay2Api() {
        return mWay2Api;
    }

    public static Way2Api way2Api() {
        return sInstance.mWay2Api;
    }

    public static Account getAccount() {
        return sInstance.mSession.getAccount();
    }

    /**
     * Ends the session and drops the account's database and the reservation being booked.
     */
    public static void logout() {
        // Needs loadInstance to have run; until then mWay2Api is null.
        WLApplication app = sInstance;
        app.mWay2Api.logout();
        if (app.mDataSource != null) {
            app.mDataSource.close();
            app.mDataSource = null;
        }
        app.mReservation = null;
        // Reset so the next account's active ride is looked up again in its own database.
        app.mActiveReservation = -1;
    }

    /**
     * The open reservation database of the current account; needs an account in the session.
     */
    public static ReservationDataSource dataSource() {
        WLApplication app = sInstance;
        String name = getAccount().getUserDBName();
        // A new account name closes the open data source before another opens, so this class never
        // holds two at once.
        if (app.mDataSource == null || !name.equals(app.mDataSourceName)) {
            if (app.mDataSource != null)
                app.mDataSource.close();
            app.mDataSource = new ReservationDataSource(app.mContext);
            app.mDataSource.open();
            app.mDataSourceName = name;
        }
        return app.mDataSource;
    }

    /**
     * The crash log's place, in VLog's log directory; the support mail attaches it when it exists.
     */
    public static String getCrashLogPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/way2wl/way2wl_crash.log";
    }

    public void setCurrentState(State state) {
        mCurrentState = state;
    }

    public List<CabTypesResponse.CabType> getCabTypes() {
        return mCabTypes;
    }

    public void setCabTypes(List<CabTypesResponse.CabType> cabTypes) {
        mCabTypes = cabTypes;
    }

    /**
     * The reservation being booked or edited; a new one when there is none.
     */
    public Reservation getReservation() {
        // Later calls return the same object until setReservation or clearReservation, so every
        // booking screen edits one reservation.
        if (mReservation == null)
            mReservation = new Reservation(0);
        return mReservation;
    }

    public void setReservation(Reservation reservation) {
        mReservation = reservation;
    }

    public void clearReservation() {
        mReservation = null;
    }

    /**
     * The reservation id of the ride in progress, or -1: the newest stored reservation with an
     * accepted status, kept until clearActiveReservation.
     */
    public int getActiveReservation() {
        if (mActiveReservation == -1) {
            // The first row is taken as the newest; with no rows the id stays -1 and the next call
            // queries again.
            Cursor cursor = dataSource().getReservationListByAcceptedStatus();
            if (cursor.moveToFirst())
                mActiveReservation = cursor.getInt(cursor.getColumnIndex(DataBaseHelper.COLUMN_RESERVATION_ID));
            // Closed on both paths, including when the cursor is empty.
            cursor.close();
        }
        return mActiveReservation;
    }

    public boolean hasActiveReservation() {
        return getActiveReservation() != -1;
    }

    public void clearActiveReservation() {
        mActiveReservation = -1;
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so "" is only a fallback.
            return "";
        }
    }

    /**
     * The device's line number; empty when unknown or not permitted.
     */
    public String getDevicePhoneNumber() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String number = manager.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }
}
