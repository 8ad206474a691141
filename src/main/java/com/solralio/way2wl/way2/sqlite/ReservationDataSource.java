/*
 * Reads and writes the account's reservations and recent addresses through the database opened by
 * DataBaseHelper. open must run before any other method, because each one uses the database field
 * that open sets and close clears back to null. Reservations go in through getValuesReservations,
 * which flattens the pickup and drop-off Address objects and the cab details into columns, and
 * saving a new reservation also records both of its addresses in the recent list. Methods that
 * return a cursor leave it open for the caller to close, and they filter on status strings and
 * sort on the requested-date text, descending.
 */
package com.solralio.way2wl.way2.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;

import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.model.RecentAddress;
import com.solralio.way2wl.way2.model.Reservation;
import com.solralio.way2wl.way2.model.cabInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ReservationDataSource {

    /**
     * Null until open and again after close, and every query dereferences it.
     */
    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;

    /**
     * The full projection used when a whole reservation is read back; it carries every column of
     * the reservation table.
     */
    private String[] allReservationsColumns = { DataBaseHelper.COLUMN_ID,DataBaseHelper.COLUMN_RESERVATION_ID,
        DataBaseHelper.COLUMN_PICKUP_ADDRESS_LINE1 , DataBaseHelper.COLUMN_PICKUP_ADDRESS_CITY,
        DataBaseHelper.COLUMN_PICKUP_ADDRESS_STATE , DataBaseHelper.COLUMN_PICKUP_ADDRESS_ZIP,
        DataBaseHelper.COLUMN_PICKUP_ADDRESS_LAT , DataBaseHelper.COLUMN_PICKUP_ADDRESS_LNG,
        DataBaseHelper.COLUMN_DROP_ADDRESS_LINE1 , DataBaseHelper.COLUMN_DROP_ADDRESS_CITY,
        DataBaseHelper.COLUMN_DROP_ADDRESS_STATE , DataBaseHelper.COLUMN_DROP_ADDRESS_ZIP,
        DataBaseHelper.COLUMN_DROP_ADDRESS_LAT , DataBaseHelper.COLUMN_DROP_ADDRESS_LNG,
        DataBaseHelper.COLUMN_SPECIAL_INSTRUCTIONS , DataBaseHelper.COLUMN_NUMBER_OF_PASSENGERS,
        DataBaseHelper.COLUMN_PHONE_NUMBER , DataBaseHelper.COLUMN_EMAIL, DataBaseHelper.COLUMN_VEHICLE_TYPE,
        DataBaseHelper.COLUMN_NOTIFY_MODE, DataBaseHelper.COLUMN_COMPANY_ID,
        DataBaseHelper.COLUMN_ACCOUNT_ID , DataBaseHelper.COLUMN_STATUS , DataBaseHelper.COLUMN_REQUESTED_DATE, DataBaseHelper.COLUMN_NAME ,
        DataBaseHelper.COLUMN_CAB_ID , DataBaseHelper.COLUMN_CAB_DRIVER_LICENCE , DataBaseHelper.COLUMN_CAB_DRIVER_NAME ,
        DataBaseHelper.COLUMN_CAB_DRIVER_PHONE , DataBaseHelper.COLUMN_CAB_LOCATION_LAT , DataBaseHelper.COLUMN_CAB_LOCATION_LNG ,
        DataBaseHelper.COLUMN_CAB_LOCATION_ETA };

    /**
     * A lighter projection for list screens: row key, reservation number, requested date and the
     * drop-off address only.
     */
    private String[] requiredColumnsForReservationList = { DataBaseHelper.COLUMN_ID,DataBaseHelper.COLUMN_RESERVATION_ID,
        DataBaseHelper.COLUMN_REQUESTED_DATE, DataBaseHelper.COLUMN_DROP_ADDRESS_LINE1 , DataBaseHelper.COLUMN_DROP_ADDRESS_CITY,
        DataBaseHelper.COLUMN_DROP_ADDRESS_STATE , DataBaseHelper.COLUMN_DROP_ADDRESS_ZIP,
        DataBaseHelper.COLUMN_DROP_ADDRESS_LAT , DataBaseHelper.COLUMN_DROP_ADDRESS_LNG};


    public ReservationDataSource(Context context){
        dbHelper = new DataBaseHelper(context);
    }


    /**
     * getWritableDatabase creates the file through DataBaseHelper.onCreate on the first call for
     * an account.
     */
    public synchronized void open() throws SQLException{
        database = dbHelper.getWritableDatabase();
    }

    /**
     * After this the data source cannot be used until open is called again, since every method
     * reads the nulled field.
     */
    public void close(){
        database.close();
        database = null;
    }

    /**
     * Flattens a reservation into one ContentValues keyed by the reservation-table column names;
     * insert and update share it, so both write the same columns.
     */
    private ContentValues getValuesReservations(Reservation reservation) {
        ContentValues values = new ContentValues();
        values.put(DataBaseHelper.COLUMN_RESERVATION_ID, reservation.getReservationId());
        values.put(DataBaseHelper.COLUMN_STATUS, reservation.getStatusCode());
        Address address = reservation.getPickupAddress();
        // getAddressLine(0) gives null when the address has no lines, and that is stored as SQL
        // NULL.
        values.put(DataBaseHelper.COLUMN_PICKUP_ADDRESS_LINE1, address.getAddressLine(0));
        values.put(DataBaseHelper.COLUMN_PICKUP_ADDRESS_CITY, address.getLocality());
        values.put(DataBaseHelper.COLUMN_PICKUP_ADDRESS_STATE, address.getAdminArea());
        values.put(DataBaseHelper.COLUMN_PICKUP_ADDRESS_ZIP, address.getPostalCode());
        // Pickup coordinates are read with no hasLatitude check, and Address.getLatitude throws
        // IllegalStateException when none is set, so the pickup address must carry both
        // coordinates.
        values.put(DataBaseHelper.COLUMN_PICKUP_ADDRESS_LAT, reservation.getPickupAddress().getLatitude());
        values.put(DataBaseHelper.COLUMN_PICKUP_ADDRESS_LNG, reservation.getPickupAddress().getLongitude());
        address = reservation.getDropOffAddress();
        values.put(DataBaseHelper.COLUMN_DROP_ADDRESS_LINE1, address.getAddressLine(0));
        values.put(DataBaseHelper.COLUMN_DROP_ADDRESS_CITY, address.getLocality());
        values.put(DataBaseHelper.COLUMN_DROP_ADDRESS_STATE, address.getAdminArea());
        values.put(DataBaseHelper.COLUMN_DROP_ADDRESS_ZIP, address.getPostalCode());
        // A trip booked without a drop-off has no drop-off position
        values.put(DataBaseHelper.COLUMN_DROP_ADDRESS_LAT, address.hasLatitude() ? address.getLatitude() : null);
        values.put(DataBaseHelper.COLUMN_DROP_ADDRESS_LNG, address.hasLongitude() ? address.getLongitude() : null);
        values.put(DataBaseHelper.COLUMN_SPECIAL_INSTRUCTIONS, reservation.getSpecialInstructions());

        values.put(DataBaseHelper.COLUMN_NUMBER_OF_PASSENGERS, reservation.getPassengers());
        values.put(DataBaseHelper.COLUMN_PHONE_NUMBER, reservation.getPassengerPhoneNumber());
        values.put(DataBaseHelper.COLUMN_EMAIL, reservation.getPassengerEmail());
        values.put(DataBaseHelper.COLUMN_NAME, reservation.getPassengerName());
        values.put(DataBaseHelper.COLUMN_VEHICLE_TYPE, reservation.getSelectedVehicleTypes());
        values.put(DataBaseHelper.COLUMN_NOTIFY_MODE, reservation.getNotifyMode());
        values.put(DataBaseHelper.COLUMN_COMPANY_ID, reservation.getCompanyId());
        values.put(DataBaseHelper.COLUMN_ACCOUNT_ID, reservation.getAccountId());

        // The requested date is stored as the text that getRequestedDateISO returns, and ordering
        // and date filters elsewhere compare this text.
        values.put(DataBaseHelper.COLUMN_REQUESTED_DATE, reservation.getRequestedDateISO());

        cabInfo cab = reservation.getCabInfo();
        // With no cab yet, an empty cabInfo is attached to the reservation itself, so the caller's
        // object is changed; its text fields are stored as NULL, its location as 0, 0 and its eta
        // as 0.
        if( cab == null ) {
            cab = new cabInfo();
            reservation.setCabInfo(cab);
        }
        values.put(DataBaseHelper.COLUMN_CAB_ID, cab.getId());
        values.put(DataBaseHelper.COLUMN_CAB_DRIVER_LICENCE, cab.getDriverLicence());
        values.put(DataBaseHelper.COLUMN_CAB_DRIVER_NAME, cab.getDriverName());
        values.put(DataBaseHelper.COLUMN_CAB_DRIVER_PHONE, cab.getDriverPhone());
        // getLocation builds a LatLng from the nested Location, whose coordinates default to 0
        // when never set.
        values.put(DataBaseHelper.COLUMN_CAB_LOCATION_LAT, cab.getLocation().latitude);
        values.put(DataBaseHelper.COLUMN_CAB_LOCATION_LNG, cab.getLocation().longitude);
        values.put(DataBaseHelper.COLUMN_CAB_LOCATION_ETA, cab.getEta());
        return values;
    }

    /**
     * Returns a cursor already positioned on the new row. It also records both addresses in the
     * recent list, drop-off first (when there is one), each counted as a hit if it already exists.
     */
    public synchronized Cursor addReservation(Reservation reservation) {

        ContentValues values = getValuesReservations(reservation);
        // insert returns the new _id, or -1 when the insert fails; in that case the query below
        // finds no row and moveToFirst leaves the cursor empty.
        long insertId = database.insert(DataBaseHelper.TABLE_NAME_RESERVATIONS, null,
                values);

        // A null projection returns every column of the new row, and the caller owns this cursor
        // and must close it.
        Cursor cursor = database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS,
                null, DataBaseHelper.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        VLog.warn(DataBaseHelper.TAG,"Reservation added " + insertId );

        reservation.resetUpdate();
        addAddress(new RecentAddress(reservation.getDropOffAddress(), true));
        addAddress(new RecentAddress(reservation.getPickupAddress(), false));
        return cursor;
    }

    public synchronized void updateReservation(int dbId, Reservation reservation) {
        ContentValues values = getValuesReservations(reservation);

        // Rewrites every column of the row whose local _id is dbId, cab fields included, from the
        // reservation's current state; unlike addReservation, it does not touch recent addresses.
        database.update(DataBaseHelper.TABLE_NAME_RESERVATIONS, values,
                DataBaseHelper.COLUMN_ID + " = " + dbId, null);

        reservation.resetUpdate();
    }

    public synchronized Cursor getAllReservations() {
        // Sorted by date text, highest first. The cursor is moved to its first row, and the caller
        // must close it.
        Cursor cursor = database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS,
                allReservationsColumns, null, null, null, null, DataBaseHelper.COLUMN_REQUESTED_DATE + " DESC");
        cursor.moveToFirst();
        return cursor;
    }

    public synchronized Reservation getReservationDetailsByID(int dbId) {
        Reservation reservation = null;
        // Looks up by the local row key, not the reservation number, and returns null when no row
        // has that key.
        Cursor cursor = database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS, allReservationsColumns, DataBaseHelper.COLUMN_ID + "=?", new String[] { String.valueOf(dbId) }, null, null, DataBaseHelper.COLUMN_REQUESTED_DATE + " DESC");

        if (cursor != null){
            cursor.moveToFirst();
        }

        if(cursor.getCount() != 0){
            // Reservation builds itself from the cursor's current row, which moveToFirst has set.
            reservation = new Reservation(cursor);
        }
        cursor.close();

        return reservation;
    }

    public synchronized Reservation getReservationDetailsByReservationID(int reservationID) {
        Reservation reservation = null;
        // Filters on the reservation number column. If several rows share it, the method returns
        // the one whose requested date sorts highest, as that row comes first in descending order.
        Cursor cursor = database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS, allReservationsColumns, DataBaseHelper.COLUMN_RESERVATION_ID + "=?", new String[] { String.valueOf(reservationID) }, null, null, DataBaseHelper.COLUMN_REQUESTED_DATE + " DESC");

        if (cursor != null){
            cursor.moveToFirst();
            if (cursor.getCount() != 0) {
                reservation = new Reservation(cursor);
            }
            cursor.close();
        }


        return reservation;
    }

    public synchronized Cursor getReservationListByConfirmedStatus() {

        // Confirmed means any of five active statuses. Unlike getAllReservations, this cursor is
        // returned before its first row, so the caller must move it.
        return database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS, requiredColumnsForReservationList, DataBaseHelper.COLUMN_STATUS + "=? OR " + DataBaseHelper.COLUMN_STATUS + "=? OR " + DataBaseHelper.COLUMN_STATUS + "=? OR " + DataBaseHelper.COLUMN_STATUS + "=? OR " + DataBaseHelper.COLUMN_STATUS + "=?" , new String[] { "IN_QUEUE", "ASSIGNED", "PICKED_UP", "ARRIVED", "ACCEPTED" }, null, null, DataBaseHelper.COLUMN_REQUESTED_DATE + " DESC");
    }

    public synchronized Cursor getReservationListByAcceptedStatus() {

        // The same as the confirmed list without IN_QUEUE, so a trip still waiting in the queue is
        // left out.
        return database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS, requiredColumnsForReservationList, DataBaseHelper.COLUMN_STATUS + "=? OR " + DataBaseHelper.COLUMN_STATUS + "=? OR " + DataBaseHelper.COLUMN_STATUS + "=? OR " + DataBaseHelper.COLUMN_STATUS + "=?" , new String[] { "ASSIGNED", "PICKED_UP", "ARRIVED", "ACCEPTED" }, null, null, DataBaseHelper.COLUMN_REQUESTED_DATE + " DESC");
    }

    public synchronized Cursor getReservationListByCancelledStatus() {

        // Matches both CANCELED and COMPLETED rows, so finished trips are listed with cancelled
        // ones.
        return database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS, requiredColumnsForReservationList, DataBaseHelper.COLUMN_STATUS + "=? OR " + DataBaseHelper.COLUMN_STATUS + "=?" , new String[] { "CANCELED", "COMPLETED" }, null, null, DataBaseHelper.COLUMN_REQUESTED_DATE + " DESC");
    }

    private String getDateISO(DateTime dateTime ){
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
        String time = dateTime.toString(fmt);
        // ZZ prints the offset with a colon, such as +05:30, and that is the last colon in the
        // string, so removing it leaves +0530 while the colons in the time stay.
        int ind = time.lastIndexOf( ":" );
        return new StringBuffer(time).replace(ind, ind+1, "" ).toString();
    }

    public synchronized Cursor getReservationListByConfirmedStatusDate(DateTime start, DateTime end) {

        String sStart = getDateISO(start);
        String sEnd = getDateISO(end);
        // Arguments bind in order: sEnd fills the > placeholder and sStart the < placeholder, so a
        // row matches only when its requested date sorts after end and before start, with both
        // bounds exclusive. The comparison is on text, so it follows time only when the stored
        // dates share getDateISO's layout and offset.
        return database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS, requiredColumnsForReservationList,
                                        "( " +
                                        DataBaseHelper.COLUMN_STATUS + "=? OR " +
                                        DataBaseHelper.COLUMN_STATUS + "=? OR " +
                                        DataBaseHelper.COLUMN_STATUS + "=? OR " +
                                        DataBaseHelper.COLUMN_STATUS + "=? OR " +
                                        DataBaseHelper.COLUMN_STATUS + "=?) AND (" +
                                        DataBaseHelper.COLUMN_REQUESTED_DATE + ">? AND " +
                                        DataBaseHelper.COLUMN_REQUESTED_DATE + "<?" +
                                        ")"
                , new String[] { "IN_QUEUE", "ASSIGNED", "PICKED_UP", "ARRIVED", "ACCEPTED" , sEnd, sStart}
                , null, null
                , DataBaseHelper.COLUMN_REQUESTED_DATE + " DESC");
    }

    public synchronized Cursor getReservationListByDate(DateTime start, DateTime end) {

        String sStart = getDateISO(start);
        String sEnd = getDateISO(end);
        // Uses the same date binding as the confirmed-by-date query, with end bound to > and start
        // to <, but over CANCELED and COMPLETED rows; this cursor is moved to its first row.
        Cursor cursor = database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS, requiredColumnsForReservationList,
                    "( " + DataBaseHelper.COLUMN_STATUS + "=? OR " + DataBaseHelper.COLUMN_STATUS + "=?) AND (" +
                            DataBaseHelper.COLUMN_REQUESTED_DATE + ">? AND " +
                            DataBaseHelper.COLUMN_REQUESTED_DATE + "<?)"
                    , new String[] { "CANCELED", "COMPLETED", sEnd, sStart}
                    , null, null
                    , DataBaseHelper.COLUMN_REQUESTED_DATE + " DESC");
        if(cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public DateTime getLastReservationDate() {
        // Stays null when the table has no rows.
        DateTime last = null;
        String[] allCs = { DataBaseHelper.COLUMN_ID, DataBaseHelper.COLUMN_REQUESTED_DATE  };
        Cursor cursor = database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS, allCs, null,null, null, null, DataBaseHelper.COLUMN_REQUESTED_DATE + " DESC");
        if(cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // The query sorts descending, so moving to the last row picks the smallest
                // requested date, the one that sorts earliest.
                cursor.moveToLast();
                // The stored text is parsed with its own offset and then shifted into the device's
                // default time zone.
                last = DateTime.parse(cursor.getString(cursor.getColumnIndex(DataBaseHelper.COLUMN_REQUESTED_DATE))).toDateTime(DateTimeZone.getDefault());
            }
            cursor.close();
        }
        return last;
    }

    public DateTime getFirstReservationDate() {
        DateTime last = null;
        String[] allCs = { DataBaseHelper.COLUMN_ID, DataBaseHelper.COLUMN_REQUESTED_DATE  };
        Cursor cursor = database.query(DataBaseHelper.TABLE_NAME_RESERVATIONS, allCs, null, null, null, null, DataBaseHelper.COLUMN_REQUESTED_DATE + " DESC");
        if(cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // This is the first row of the descending order, so the result is the largest
                // requested date, or null when the table is empty.
                last = DateTime.parse(cursor.getString(cursor.getColumnIndex(DataBaseHelper.COLUMN_REQUESTED_DATE))).toDateTime(DateTimeZone.getDefault());
            }
            cursor.close();
        }
        return last;
    }

    /**
     * Counts the rows without reading them.
     */
    public int getReservationCount() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(database, DataBaseHelper.TABLE_NAME_RESERVATIONS);
    }

    //
    // Addresses
    //

    private String[] allAddressColumns = { DataBaseHelper.COLUMN_ID, DataBaseHelper.COLUMN_ADDRESS_LINE1,
            DataBaseHelper.COLUMN_ADDRESS_CITY , DataBaseHelper.COLUMN_ADDRESS_STATE , DataBaseHelper.COLUMN_ADDRESS_ZIP,
            DataBaseHelper.COLUMN_ADDRESS_LAT, DataBaseHelper.COLUMN_ADDRESS_LNG, DataBaseHelper.COLUMN_HITS, DataBaseHelper.COLUMN_DROPOFF };

    /**
     * Flattens a recent address for insert or update. The drop-off flag goes in as a Boolean
     * stored as 1 or 0, and the hit count is taken as the RecentAddress holds it.
     */
    private ContentValues getValuesAddress(RecentAddress recent) {
        ContentValues values = new ContentValues();
        Address address = recent.getAddress();
        values.put(DataBaseHelper.COLUMN_ADDRESS_LINE1, address.getAddressLine(0));
        values.put(DataBaseHelper.COLUMN_ADDRESS_CITY, address.getLocality());
        values.put(DataBaseHelper.COLUMN_ADDRESS_STATE, address.getAdminArea());
        values.put(DataBaseHelper.COLUMN_ADDRESS_ZIP, address.getPostalCode());
        // There is no hasLatitude check here, so the address must carry coordinates or
        // Address.getLatitude throws IllegalStateException.
        values.put(DataBaseHelper.COLUMN_ADDRESS_LAT, address.getLatitude());
        values.put(DataBaseHelper.COLUMN_ADDRESS_LNG, address.getLongitude());
        values.put(DataBaseHelper.COLUMN_DROPOFF, recent.isDropoff());
        values.put(DataBaseHelper.COLUMN_HITS, recent.getHits());
        return values;
    }

    /**
     * Addresses are deduplicated by line 1 only. Two different places with the same first line
     * share one row: the later one overwrites its fields and counts one hit more. An address
     * without a first line is not recorded.
     */
    public synchronized void addAddress(RecentAddress recent) {
        if (recent.getAddress().getAddressLine(0) == null) return;

        Cursor cursor = database.query(DataBaseHelper.TABLE_NAME_RECENT, allAddressColumns, DataBaseHelper.COLUMN_ADDRESS_LINE1 + "=?", new String[] { recent.getAddress().getAddressLine(0)}, null, null, null);
        if( cursor.getCount()>0 ){
            cursor.moveToFirst();
            // already stored: one hit more than the stored row, and update that row.
            recent.setHits(cursor.getInt(cursor.getColumnIndex(DataBaseHelper.COLUMN_HITS)));
            recent.addHit();
            // For example, a row stored with 3 hits as a pickup and reached again as a drop-off is
            // rewritten with 4 hits and its drop-off flag set to 1, since every field comes from
            // the new RecentAddress.
            int index = cursor.getInt(cursor.getColumnIndex(DataBaseHelper.COLUMN_ID));
            updateAddress( index, recent );

        }else {
            ContentValues values = getValuesAddress(recent);
            // A new address keeps whatever hit count the RecentAddress already holds.
            long insertId = database.insert(DataBaseHelper.TABLE_NAME_RECENT, null, values);
            VLog.warn(DataBaseHelper.TAG,"Address added " + insertId );
        }
        cursor.close();
    }

    public synchronized void updateAddress(int addressId, RecentAddress recent) {
        ContentValues values = getValuesAddress(recent);

        // Overwrites every address column of the row with the given local _id, and no row changes
        // when the id matches none.
        database.update(DataBaseHelper.TABLE_NAME_RECENT, values,
                DataBaseHelper.COLUMN_ID + " = " + addressId, null);
    }

    public synchronized Cursor getAllAddress() {

        // Most-used addresses come first. The cursor is positioned on the first row, and the
        // caller closes it.
        Cursor cursor = database.query(DataBaseHelper.TABLE_NAME_RECENT,
                allAddressColumns, null, null, null, null, DataBaseHelper.COLUMN_HITS + " DESC");
        cursor.moveToFirst();
        return cursor;
    }

    public synchronized Cursor filterAddresses(String query) {
        // query must not be null. After trimming, a query of only spaces becomes empty, and the
        // pattern %% then matches every row.
        query = query.trim();
        Cursor cursor = database.query(DataBaseHelper.TABLE_NAME_RECENT, allAddressColumns, DataBaseHelper.COLUMN_ADDRESS_LINE1 + " LIKE ?", new String[] { "%" + query + "%" }, null, null, DataBaseHelper.COLUMN_HITS + " DESC");
        cursor.moveToFirst();
        return cursor;
    }

}
