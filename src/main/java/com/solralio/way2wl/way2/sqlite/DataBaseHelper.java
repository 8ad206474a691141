/*
 * Defines the on-device SQLite schema for one signed-in account: a reservation table holding the
 * pickup, drop-off, passenger, status and assigned-cab fields of each trip, and an addresses table
 * of recently used places with a use count and a drop-off flag. ReservationDataSource builds its
 * projections, filters and ContentValues from the public column constants, so renaming a column
 * here changes every query built from it. SQLiteOpenHelper calls onCreate when the file is first
 * opened and onUpgrade when DATABASE_VERSION rises, and the upgrade rebuilds both tables empty.
 */
package com.solralio.way2wl.way2.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.util.VLog;

import java.sql.SQLException;

public class DataBaseHelper extends SQLiteOpenHelper {

    public static final String TAG = "ReservationDatabase";

    public static final String TABLE_NAME_RESERVATIONS ="reservation";
    /**
     * Raising this number makes the next open run onUpgrade, which drops and recreates both
     * tables.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * This is only a suffix: the constructor prefixes it with the account's database name, giving
     * one database file per account.
     */
    private static final String DATABASE_NAME = "_reservation.db";

    /**
     * Both tables use this as their autoincrement row key, and the underscore name is the one
     * Android cursor adapters look for.
     */
    public static final String COLUMN_ID = "_id";
    /**
     * Separate from the local row key COLUMN_ID. The schema declares it not null, and lookups by
     * reservation number filter on it.
     */
    public static final String COLUMN_RESERVATION_ID = "m_ID";
    public static final String COLUMN_PICKUP_ADDRESS_LINE1 = "mPickupAddress";
    public static final String COLUMN_PICKUP_ADDRESS_CITY = "mPickupAddressCity";
    public static final String COLUMN_PICKUP_ADDRESS_STATE = "mPickupAddressState";
    public static final String COLUMN_PICKUP_ADDRESS_ZIP = "mPickupAddressZip";
    public static final String COLUMN_PICKUP_ADDRESS_LAT = "mPickupAddressLat";
    public static final String COLUMN_PICKUP_ADDRESS_LNG = "mPickupAddressLng";
    public static final String COLUMN_DROP_ADDRESS_LINE1 = "mDropOffAddress";
    public static final String COLUMN_DROP_ADDRESS_CITY = "mDropOffAddressCity";
    public static final String COLUMN_DROP_ADDRESS_STATE = "mDropOffAddressState";
    public static final String COLUMN_DROP_ADDRESS_ZIP = "mDropOffAddressZip";
    public static final String COLUMN_DROP_ADDRESS_LAT = "mDropOffAddressLat";
    public static final String COLUMN_DROP_ADDRESS_LNG = "mDropOffAddressLng";
    public static final String COLUMN_SPECIAL_INSTRUCTIONS = "mSpecialInstructions";
    public static final String COLUMN_NUMBER_OF_PASSENGERS = "mPassengers";
    public static final String COLUMN_PHONE_NUMBER = "mPassengerPhoneNumber";
    public static final String COLUMN_EMAIL = "mPassengerEmail";
    public static final String COLUMN_NAME = "mPassengerName";
    public static final String COLUMN_VEHICLE_TYPE = "mVehicleType";
    public static final String COLUMN_NOTIFY_MODE = "mNotifyMode";
    public static final String COLUMN_COMPANY_ID = "mCompanyId";
    public static final String COLUMN_ACCOUNT_ID = "mAccountId";
    /**
     * Holds status names as text, and ReservationDataSource filters on values such as IN_QUEUE,
     * ASSIGNED, CANCELED and COMPLETED.
     */
    public static final String COLUMN_STATUS = "mStatusCode";
    /**
     * Stored as text and declared not null, so every insert must supply it; sorting and range
     * filters on it compare strings, not times.
     */
    public static final String COLUMN_REQUESTED_DATE = "mRequestedDate";
    public static final String COLUMN_CAB_ID = "cab_driver_id";
    public static final String COLUMN_CAB_DRIVER_NAME ="cab_driver_name";
    public static final String COLUMN_CAB_DRIVER_PHONE ="cab_driver_phone";
    public static final String COLUMN_CAB_DRIVER_LICENCE ="cab_driver_licence";
    public static final String COLUMN_CAB_LOCATION_LAT ="cab_location_lat";
    public static final String COLUMN_CAB_LOCATION_LNG ="cab_location_lng";
    public static final String COLUMN_CAB_LOCATION_ETA ="cab_arriving_eta";


    /**
     * The cab columns accept null, so a row can be written while its cab fields are still empty.
     * Address coordinates are real, and counts and ids are integer.
     */
    private static final String DATABASE_CREATE_RESERVATIONS =
            "CREATE TABLE IF NOT EXISTS "
                    + TABLE_NAME_RESERVATIONS
                    + "(" + COLUMN_ID
                    + " integer primary key autoincrement, " +
                     COLUMN_RESERVATION_ID + " integer not null, " +
                     COLUMN_REQUESTED_DATE + " text not null, " +
                     COLUMN_PICKUP_ADDRESS_LINE1 + " text, " +
                     COLUMN_PICKUP_ADDRESS_CITY + " text, " +
                     COLUMN_PICKUP_ADDRESS_STATE + " text, " +
                     COLUMN_PICKUP_ADDRESS_ZIP + " text, " +
                     COLUMN_PICKUP_ADDRESS_LAT + " real, " +
                     COLUMN_PICKUP_ADDRESS_LNG + " real, " +
                     COLUMN_DROP_ADDRESS_LINE1 + " text, " +
                     COLUMN_DROP_ADDRESS_CITY + " text, " +
                     COLUMN_DROP_ADDRESS_STATE + " text, " +
                     COLUMN_DROP_ADDRESS_ZIP + " text, " +
                     COLUMN_DROP_ADDRESS_LAT + " real, " +
                     COLUMN_DROP_ADDRESS_LNG + " real, " +
                     COLUMN_SPECIAL_INSTRUCTIONS + " text, " +
                     COLUMN_NUMBER_OF_PASSENGERS + " integer " + "," +
                     COLUMN_PHONE_NUMBER + " text " + "," +
                     COLUMN_EMAIL + " text " + "," +
                     COLUMN_NAME + " text " + "," +
                     COLUMN_VEHICLE_TYPE + " integer " + "," +
                     COLUMN_NOTIFY_MODE + " text " + "," +
                     COLUMN_COMPANY_ID + " integer " + "," +
                     COLUMN_ACCOUNT_ID + " integer " + "," +
                     COLUMN_STATUS + " text, " +
                     COLUMN_CAB_ID + " text, " +
                     COLUMN_CAB_DRIVER_LICENCE + " text, " +
                     COLUMN_CAB_DRIVER_NAME + " text, " +
                     COLUMN_CAB_DRIVER_PHONE + " text, " +
                     COLUMN_CAB_LOCATION_LAT + " real, " +
                     COLUMN_CAB_LOCATION_LNG + " real " + "," +
                     COLUMN_CAB_LOCATION_ETA + " integer " +
                     ");";

    public static final String TABLE_NAME_RECENT ="addresses";
    public static final String COLUMN_ADDRESS_LINE1 = "AddressLine1";
    public static final String COLUMN_ADDRESS_CITY = "AddressCity";
    public static final String COLUMN_ADDRESS_STATE = "AddressState";
    public static final String COLUMN_ADDRESS_ZIP = "AddressZip";
    public static final String COLUMN_ADDRESS_LAT = "AddressLat";
    public static final String COLUMN_ADDRESS_LNG = "AddressLng";
    /**
     * Counts how often an address was used, and the recent list is sorted on it, highest first.
     */
    public static final String COLUMN_HITS = "Used";
    /**
     * A Boolean kept as an integer, 1 for a drop-off address and 0 for a pickup address, as
     * ContentValues writes a Boolean.
     */
    public static final String COLUMN_DROPOFF = "is_dropoff";

    private static final String DATABASE_CREATE_ADDRESSES =
            "CREATE TABLE IF NOT EXISTS "
                    + TABLE_NAME_RECENT
                    + "(" + COLUMN_ID
                    + " integer primary key autoincrement, " +
                    COLUMN_ADDRESS_LINE1 + " text, " +
                    COLUMN_ADDRESS_CITY + " text, " +
                    COLUMN_ADDRESS_STATE + " text, " +
                    COLUMN_ADDRESS_ZIP + " text, " +
                    COLUMN_ADDRESS_LAT + " real, " +
                    COLUMN_ADDRESS_LNG + " real, " +
                    COLUMN_HITS + " integer " + "," +
                    COLUMN_DROPOFF + " integer " +
                    ");";



    /**
     * Reads the current account when built, so WLApplication must already have an account before
     * any helper or data source is created.
     */
    public DataBaseHelper(Context context){
        super(context, WLApplication.getAccount().getUserDBName() + DATABASE_NAME, null,DATABASE_VERSION);
    }

    /**
     * ReservationDataSource calls getWritableDatabase itself instead of open().
     */
    private SQLiteDatabase mDatabase;

    /**
     * Keeps the writable handle in mDatabase; getWritableDatabase creates or upgrades the file on
     * first use.
     */
    public void open() throws SQLException{
        mDatabase = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Both statements use IF NOT EXISTS, so running this again after onUpgrade has dropped the
        // tables simply creates them anew.
        database.execSQL(DATABASE_CREATE_RESERVATIONS);
        database.execSQL(DATABASE_CREATE_ADDRESSES);
        VLog.warn(TAG, "Account Database Created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        VLog.warn(DataBaseHelper.class.getName(),"Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        // Every stored reservation and recent address is lost here, and nothing is carried over
        // from the old schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_RESERVATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_RECENT);
        onCreate(db);
    }
}
