/*
 * Models one ride reservation: passenger details, pickup and drop-off addresses, requested time,
 * status, cab and driver info, and the cab types a rider can pick. It is built either around a
 * reservation id, taking company and account ids from string resources, or from a database row.
 * Several setters raise mUpdated only when the value actually changes, and callers read it with
 * isUpdated and clear it with resetUpdate. Cab types are copied from the application-wide list,
 * and an integer mask chooses which of them are selected.
 */
package com.solralio.way2wl.way2.model;

import android.database.Cursor;
import android.location.Address;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.way2.api.response.CabTypesResponse;
import com.solralio.way2wl.way2.util.EqualsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Easy use class for reservation
 */
public class Reservation {
    public static final String RESERVATION_STATUS_CANCELED = "CANCELED";
    public static final String RESERVATION_STATUS_ACCEPTED = "ACCEPTED";
    public static final String RESERVATION_STATUS_IN_QUEUE = "IN_QUEUE";
    public static final String RESERVATION_STATUS_COMPLETED = "COMPLETED";
    public static final String RESERVATION_STATUS_ASSIGNED = "ASSIGNED";
    public static final String RESERVATION_STATUS_ARRIVED = "ARRIVED";
    public static final String RESERVATION_STATUS_NEW = "NEW";
    public static final String RESERVATION_STATUS_PICKED_UP = "PICKED_UP";
    /**
     * Maps each status code to a display string resource; getStatusCodeResId falls back to the NEW
     * label for any code not in this map.
     */
    private static Map<String, Integer> stateDisplayName = new HashMap<>();

    static {
        stateDisplayName.put(RESERVATION_STATUS_NEW, R.string.reservation_status_new);
        stateDisplayName.put(RESERVATION_STATUS_IN_QUEUE, R.string.reservation_status_in_queue);
        stateDisplayName.put(RESERVATION_STATUS_ASSIGNED, R.string.reservation_status_assigned);
        stateDisplayName.put(RESERVATION_STATUS_CANCELED, R.string.reservation_status_canceled);
        stateDisplayName.put(RESERVATION_STATUS_PICKED_UP, R.string.reservation_status_picked_up);
        stateDisplayName.put(RESERVATION_STATUS_ARRIVED, R.string.reservation_status_arrived);
        stateDisplayName.put(RESERVATION_STATUS_COMPLETED, R.string.reservation_status_completed);
        stateDisplayName.put(RESERVATION_STATUS_ACCEPTED, R.string.reservation_status_accepted);
    }

    /**
     * Within this class it is assigned only by the cursor constructor.
     */
    protected String mSpecialInstructions;
    private String mPassengerPhoneNumber;
    private String mPassengerEmail;
    private String mPassengerName;
    private String mNotifyMode = "SMS";
    private String mStatusCode = RESERVATION_STATUS_NEW;    //Status code
    private Address mPickupAddress;
    private Address mDropOffAddress;
    private int mDbId = 0;      //Database id
    /**
     * Zero means the reservation has no id yet, which is what isConfirmed tests.
     */
    private int mReservationId = 0; // Reservation id
    private int mPassengers = 1;   //Number of passengers
    /**
     * These starting values are overwritten by the resource values in the id constructor and by
     * row values in the cursor constructor.
     */
    private int mCompanyId = 29;      //Company id
    private int mAccountId = 18;
    /**
     * Null until set. Joda treats a null argument to isEqual as the current instant, so the first
     * setRequestedDate raises the flag unless the given time is now.
     */
    private DateTime mRequestedDate;
    private boolean mUpdated = false;  //Flag set on change of data
    /**
     * Created up front so the cursor constructor can fill it in place.
     */
    private cabInfo cabInfo = new cabInfo();
    private List<CabTypesResponse.CabType> cabTypes;

    /**
     * Construct Reservation object with the given reservation id
     *
     * @param reservationId Reservation id as integer
     */
    public Reservation(int reservationId) {
        // Integer.parseInt throws NumberFormatException if either resource string is not a plain
        // integer.
        mCompanyId = Integer.parseInt(WLApplication.getInstance().getContext().getString(R.string.company_id));
        mAccountId = Integer.parseInt(WLApplication.getInstance().getContext().getString(R.string.account_id));
        mReservationId = reservationId;
        // Leaves only the type with id 0 selected until the caller picks another.
        initCabTypes();

    }

    /**
     * Construct Reservation object based on database data
     *
     * @param c DB cursor pointing to the data
     */
    public Reservation(Cursor c) {

        mDbId = c.getInt(c.getColumnIndex("_id"));
        mReservationId = c.getInt(c.getColumnIndex("m_ID"));
        mStatusCode = c.getString(c.getColumnIndex("mStatusCode"));
        mPickupAddress = new Address(Locale.getDefault());
        mPickupAddress.setAddressLine(0, c.getString(c.getColumnIndex("mPickupAddress")));
        mPickupAddress.setLocality(c.getString(c.getColumnIndex("mPickupAddressCity")));
        mPickupAddress.setAdminArea(c.getString(c.getColumnIndex("mPickupAddressState")));
        mPickupAddress.setPostalCode(c.getString(c.getColumnIndex("mPickupAddressZip")));
        mPickupAddress.setLatitude(c.getDouble(c.getColumnIndex("mPickupAddressLat")));
        mPickupAddress.setLongitude(c.getDouble(c.getColumnIndex("mPickupAddressLng")));

        mDropOffAddress = new Address(Locale.getDefault());
        mDropOffAddress.setAddressLine(0, c.getString(c.getColumnIndex("mDropOffAddress")));
        mDropOffAddress.setLocality(c.getString(c.getColumnIndex("mDropOffAddressCity")));
        mDropOffAddress.setAdminArea(c.getString(c.getColumnIndex("mDropOffAddressState")));
        mDropOffAddress.setPostalCode(c.getString(c.getColumnIndex("mDropOffAddressZip")));
        mDropOffAddress.setLatitude(c.getDouble(c.getColumnIndex("mDropOffAddressLat")));
        mDropOffAddress.setLongitude(c.getDouble(c.getColumnIndex("mDropOffAddressLng")));

        mSpecialInstructions = c.getString(c.getColumnIndex("mSpecialInstructions"));
        mPassengers = c.getInt(c.getColumnIndex("mPassengers"));
        mCompanyId = c.getInt(c.getColumnIndex("mCompanyId"));
        mAccountId = c.getInt(c.getColumnIndex("mAccountId"));
        // The stored text is parsed by Joda's ISO parser and then moved to the device's default
        // zone, so later formatting shows local time.
        mRequestedDate = DateTime.parse(c.getString(c.getColumnIndex("mRequestedDate"))).toDateTime(DateTimeZone.getDefault());
        mPassengerPhoneNumber = c.getString(c.getColumnIndex("mPassengerPhoneNumber"));
        mPassengerEmail = c.getString(c.getColumnIndex("mPassengerEmail"));
        mPassengerName = c.getString(c.getColumnIndex("mPassengerName"));
        mNotifyMode = c.getString(c.getColumnIndex("mNotifyMode"));

        cabInfo.setId(c.getString(c.getColumnIndex("cab_driver_id")));
        cabInfo.setDriverLicence(c.getString(c.getColumnIndex("cab_driver_licence")));
        cabInfo.setDriverName(c.getString(c.getColumnIndex("cab_driver_name")));
        cabInfo.setDriverPhone(c.getString(c.getColumnIndex("cab_driver_phone")));
        cabInfo.setLatitude(c.getDouble(c.getColumnIndex("cab_location_lat")));
        cabInfo.setLongitude(c.getDouble(c.getColumnIndex("cab_location_lng")));
        cabInfo.setEta(c.getInt(c.getColumnIndex("cab_arriving_eta")));
        // Must run before selectCab, which walks cabTypes. It first selects id 0, and the stored
        // mask then replaces that choice.
        initCabTypes();
        int cabs = c.getInt(c.getColumnIndex("mVehicleType"));
        selectCab(cabs);

    }

    /**
     * With no application-wide list, a single "any" type with id 0 stands in. Either way, the
     * closing selectCab(0) leaves only id 0 selected. Calling this later therefore drops the
     * current selection without raising mUpdated.
     */
    public void initCabTypes() {
        if (WLApplication.getInstance().getCabTypes() != null) {
            // Own copies: the selection is kept per reservation
            cabTypes = new ArrayList<>();
            for (CabTypesResponse.CabType type : WLApplication.getInstance().getCabTypes()) {
                cabTypes.add(new CabTypesResponse.CabType(type.getId(), type.getName()));
            }
        } else {
            cabTypes = new ArrayList<>();
            cabTypes.add(new CabTypesResponse.CabType(0, WLApplication.getInstance().getContext().getString(R.string.cab_type_any)));
        }


        selectCab(0);
    }

    public DateTime getRequestedDate() {
        return mRequestedDate;
    }

    /**
     * The argument must be non-null, since isEqual is called on it. An equal instant in another
     * zone is ignored and the old object is kept.
     */
    public void setRequestedDate(DateTime mRequestedDate) {
        if (!mRequestedDate.isEqual(this.mRequestedDate)) {
            this.mUpdated = true;
            this.mRequestedDate = mRequestedDate;
        }
    }

    public String getRequestedDateShort() {
        ISODateTimeFormat.dateTimeNoMillis();
        // Prints an abbreviated month, the day, and 12-hour time with AM/PM in the default zone.
        // The requested date must already be set.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM d h:mm a").withZone(DateTimeZone.getDefault());
        return fmt.print(mRequestedDate);
    }

    public String getRequestedDateISO() {
        // ZZ prints the offset with a colon, such as +02:00. This value is printed in the
        // DateTime's own zone.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");

        String time = mRequestedDate.toString(fmt);
        // Drop the colon from the time zone offset
        int ind = time.lastIndexOf(":");
        // The last colon is always the offset's, because it follows the seconds, so +02:00 becomes
        // +0200.
        return new StringBuffer(time).replace(ind, ind + 1, "").toString();

    }

    public int getReservationId() {
        return mReservationId;
    }

    public void setReservationId(int mReservationId) {
        // Setting a non-zero id makes isConfirmed return true.
        if (this.mReservationId != mReservationId) {
            this.mUpdated = true;
            this.mReservationId = mReservationId;
        }
    }

    public String getSpecialInstructions() {
        return mSpecialInstructions;
    }

    public String getPassengerPhoneNumber() {
        return mPassengerPhoneNumber;
    }

    public void setPassengerPhoneNumber(String mPassengerPhoneNumber) {
        this.mPassengerPhoneNumber = mPassengerPhoneNumber;
    }

    public String getPassengerEmail() {
        return mPassengerEmail;
    }

    public void setPassengerEmail(String mPassengerEmail) {
        this.mPassengerEmail = mPassengerEmail;
    }

    public Address getPickupAddress() {
        return mPickupAddress;
    }

    public void setPickupAddress(Address pickup) {
        // A null pickup is stored without raising the flag. An equal one is still stored,
        // replacing the old reference.
        if (pickup != null && !pickup.equals(mPickupAddress)) {
            this.mUpdated = true;
        }
        this.mPickupAddress = pickup;
    }

    public String getPickupAddressShort() {
        return mPickupAddress != null ? mPickupAddress.getAddressLine(0) : null;
    }

    public String getPickupAddressFull() {
        // Unset parts appear as the text "null" between the commas.
        return mPickupAddress != null ? mPickupAddress.getAddressLine(0) + ", " +
                mPickupAddress.getLocality() + ", " + mPickupAddress.getAdminArea() +
                ", " + mPickupAddress.getPostalCode() : null;
    }

    public Address getDropOffAddress() {
        return mDropOffAddress;
    }

    public void setDropOffAddress(Address dropOffAddress) {
        // The argument must be non-null, because equals is called on it.
        if (!dropOffAddress.equals(this.mDropOffAddress)) {
            this.mUpdated = true;
        }
        this.mDropOffAddress = dropOffAddress;
    }

    public String getDropOffAddressShort() {
        return mDropOffAddress != null ? mDropOffAddress.getAddressLine(0) : null;
    }

    public String getDropOffAddressFull() {
        // Unlike the pickup form, the postal code follows the state after a space, not a comma.
        return mDropOffAddress != null ? mDropOffAddress.getAddressLine(0) + ", " +
                mDropOffAddress.getLocality() + ", " + mDropOffAddress.getAdminArea() +
                " " + mDropOffAddress.getPostalCode() : null;
    }

    public ArrayList<Integer> getVehicleType() {
        // Builds a new list holding the ids of the selected types, in list order.
        ArrayList<Integer> vehicleType = new ArrayList<>();

        for (CabTypesResponse.CabType cab : cabTypes) {
            if (cab.isSelected()) {
                vehicleType.add(cab.getId());
            }
        }
        return vehicleType;
    }

    public void setVehicleType(int vehicleType) {
        // Compares the new mask with the sum of the selected ids before reselecting. For example,
        // with ids 0, 1, 2 and 4 and types 2 and 4 selected, setVehicleType(6) leaves the flag as
        // it is.
        if (vehicleType != getSelectedVehicleTypes()) {
            this.mUpdated = true;
        }
        selectCab(vehicleType);
    }

    private CabTypesResponse.CabType getCabType(int type) {
        for (CabTypesResponse.CabType cab : cabTypes
                ) {
            // Returns the first type with that id, or null if none matches.
            if (cab.getId() == type) return cab;
        }
        return null;
    }

    // vehicleType is a bit mask of cab type ids; 0 selects the "any" type
    private void selectCab(int vehicleType) {
        // A non-zero mask selects every type whose id shares a bit with it, and never the id 0
        // type. For example, mask 5 over ids 0, 1, 2 and 4 selects 1 and 4. A mask of 0 selects
        // only id 0.
        for (CabTypesResponse.CabType cab : cabTypes) {


            if ((cab.getId() & vehicleType) != 0) {
                cab.setSelected(true);
            } else if (vehicleType == 0 && cab.getId() == 0) {
                cab.setSelected(true);
            } else {
                cab.setSelected(false);
            }
        }
    }

    public String getVehicleTypeName() {
        String result = "";
        // Every selected name is followed by a space, so two picks give "Sedan Van " and no picks
        // give an empty string.
        for (CabTypesResponse.CabType cab : cabTypes) {
            if (cab.isSelected()) {
                result += (cab.getName() + " ");
            }
        }
        return result;
    }

    public int getSelectedVehicleTypes() {
        int vehicleType = 0;
        // Adds up the selected ids. When ids are distinct single bits, this equals the mask
        // selectCab accepts: ids 1 and 4 give 5. The cursor constructor reads that same kind of
        // number back from mVehicleType.
        for (CabTypesResponse.CabType cab : cabTypes) {
            if (cab.isSelected()) {
                vehicleType += cab.getId();
            }

        }
        return vehicleType;
    }


    public List<CabTypesResponse.CabType> getCabTypes() {
        // Returns the internal list, so selection changes made through it affect this reservation
        // without raising mUpdated.
        return cabTypes;
    }

    public int getPassengers() {
        return mPassengers;
    }

    public void setPassengers(int passengers) {
        this.mPassengers = passengers;
    }

    public String getNotifyMode() {
        return mNotifyMode;
    }

    public void setNotifyMode(String notifyMode) {
        this.mNotifyMode = notifyMode;
    }

    public int getCompanyId() {
        return mCompanyId;
    }

    public void setCompanyId(int companyId) {
        if (companyId != this.mCompanyId) {
            this.mUpdated = true;
            this.mCompanyId = companyId;
        }
    }

    public int getAccountId() {
        return mAccountId;
    }

    /**
     * Unlike the company id, a change here does not raise mUpdated; the same holds for the
     * passenger contact fields, notify mode and passenger count.
     */
    public void setAccountId(int accountId) {
        this.mAccountId = accountId;
    }

    public String getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(String statusCode) {
        // The argument must be non-null, since equals is called on it.
        if (!statusCode.equals(this.mStatusCode)) {
            this.mUpdated = true;
            this.mStatusCode = statusCode;
        }
    }

    public int getStatusCodeResId() {
        return stateDisplayName.containsKey((mStatusCode)) ? stateDisplayName.get(mStatusCode) : stateDisplayName.get(RESERVATION_STATUS_NEW);
    }

    public boolean isConfirmed() {
        // Depends only on the id, not on the status code.
        return mReservationId != 0;
    }

    public boolean isCompleted() {
        // A canceled reservation also counts as completed.
        return mStatusCode.equals(RESERVATION_STATUS_COMPLETED) || mStatusCode.equals(RESERVATION_STATUS_CANCELED);
    }

    public boolean canUpdate() {
        // NEW is not updatable. ACCEPTED counts both as updatable and as in progress.
        return mStatusCode.equals(RESERVATION_STATUS_IN_QUEUE) || mStatusCode.equals(RESERVATION_STATUS_ASSIGNED) || mStatusCode.equals(RESERVATION_STATUS_ACCEPTED);
    }

    public boolean isInProgress() {
        return mStatusCode.equals(RESERVATION_STATUS_ACCEPTED) || mStatusCode.equals(RESERVATION_STATUS_ARRIVED) || mStatusCode.equals(RESERVATION_STATUS_PICKED_UP);
    }

    public boolean isUpdated() {
        return mUpdated;
    }

    public void resetUpdate() {
        // The only place in this class that clears the flag.
        this.mUpdated = false;
    }

    public cabInfo getCabInfo() {
        return cabInfo;
    }

    public void setCabInfo(cabInfo cabInfo) {
        // Raises the flag on every call, even when the same object is passed again.
        this.mUpdated = true;
        this.cabInfo = cabInfo;
    }

    public String getPassengerName() {
        return mPassengerName;
    }

    public void setPassengerName(String passengerName) {
        this.mPassengerName = passengerName;
    }

    /**
     * @return DB ID
     */
    public int getDbId() {
        return mDbId;
    }

    public String getETAString() {
        // Adds the ETA seconds to the current time and prints 12-hour time in the default zone, so
        // an ETA of 600 at 2:55 PM gives "3:05 PM".
        DateTime dateTime = new DateTime();
        dateTime = dateTime.plusSeconds((int) getCabInfo().getEta());
        DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
        return fmt.print(dateTime);
    }

    @Override
    public boolean equals(Object aThat) {
        // Compares content rather than storage, so rows with different database ids can be equal.
        // The change flag and the cab type selection are not compared.
        boolean ret = this == aThat;
        if (!ret) {
            if (!(aThat instanceof Reservation)) {
                return false;
            }
            Reservation that = (Reservation) aThat;
            boolean boolPickup = EqualsUtil.areEqual(this.mPickupAddress, that.mPickupAddress);
            boolean boolDropOff = EqualsUtil.areEqual(this.mDropOffAddress, that.mDropOffAddress);
            ret = EqualsUtil.areEqual(this.mReservationId, that.mReservationId) &&
                    boolPickup &&
                    boolDropOff &&
                    EqualsUtil.areEqual(this.mSpecialInstructions, that.mSpecialInstructions) &&
                    EqualsUtil.areEqual(this.mPassengers, that.mPassengers) &&
                    EqualsUtil.areEqual(this.mPassengerPhoneNumber, that.mPassengerPhoneNumber) &&
                    EqualsUtil.areEqual(this.mPassengerEmail, that.mPassengerEmail) &&
                    EqualsUtil.areEqual(this.mPassengerName, that.mPassengerName) &&
                    EqualsUtil.areEqual(this.mNotifyMode, that.mNotifyMode) &&
                    EqualsUtil.areEqual(this.mCompanyId, that.mCompanyId) &&
                    EqualsUtil.areEqual(this.mAccountId, that.mAccountId) &&
                    EqualsUtil.areEqual(this.mRequestedDate, that.mRequestedDate) &&
                    EqualsUtil.areEqual(this.mStatusCode, that.mStatusCode) &&
                    EqualsUtil.areEqual(this.cabInfo, that.cabInfo);
        }
        return ret;
    }

}
