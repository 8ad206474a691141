/*
 * Holds the assigned cab and driver for a trip as Gson maps it from JSON, with the position kept
 * in a nested Location object. Callers read the position as a new LatLng built on each call, and
 * write it one coordinate at a time through setLatitude and setLongitude. equals compares id,
 * driver name, phone, licence and location field by field, and eta takes no part in it.
 */
package com.solralio.way2wl.way2.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solralio.way2wl.way2.util.EqualsUtil;

public class cabInfo {
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("driverName")
    @Expose
    private String driverName;

    @SerializedName("driverPhone")
    @Expose
    private String driverPhone;

    /**
     * Read from and written to the JSON key driverLicenseNumber, which does not match the field
     * name.
     */
    @SerializedName("driverLicenseNumber")
    @Expose
    private String driverLicence;

    /**
     * Created up front so the coordinate setters can write into it before any JSON has filled it,
     * and both coordinates then start at 0.
     */
    @SerializedName("location")
    @Expose
    private Location location   = new Location();

    @SerializedName("eta")
    @Expose
    private long eta;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverLicence(String driverLicence) {
        this.driverLicence = driverLicence;
    }

    public void setEta(long eta) {
        this.eta = eta;
    }

    public long getEta() {
        return eta;
    }

    public String getDriverLicence() {
        return driverLicence;
    }

    /**
     * Each call copies the current coordinates into a fresh LatLng, so later setter calls do not
     * change a value already returned.
     */
    public LatLng getLocation() {
        return new LatLng(location.latitude, location.longitude);
    }

    public void setLatitude(double latitude) {
        this.location.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.location.longitude = longitude;
    }

    @Override
    public boolean equals( Object aThat ) {
        if ( this == aThat ) return true;
        if ( !(aThat instanceof cabInfo) ) return false;
        cabInfo that = (cabInfo)aThat;
        return  EqualsUtil.areEqual(this.id, that.id ) &&
                EqualsUtil.areEqual(this.driverName, that.driverName ) &&
                EqualsUtil.areEqual(this.driverPhone, that.driverPhone ) &&
                EqualsUtil.areEqual(this.driverLicence, that.driverLicence ) &&
                EqualsUtil.areEqual(this.location, that.location );
    }

    /* Nested JSON location object */
    public class Location {
        /**
         * Public, and cabInfo reads and writes it directly; Location is a non-static inner class,
         * so each instance is tied to an enclosing cabInfo.
         */
        @SerializedName("latitude")
        @Expose
        public double latitude;
        @SerializedName("longitude")
        @Expose
        public double longitude;

        @Override
        public boolean equals( Object aThat ) {
            if ( this == aThat ) return true;
            if ( !(aThat instanceof Location) ) return false;
            Location that = (Location)aThat;
            // Two locations are equal only when both latitude and longitude match under
            // EqualsUtil.areEqual.
            return  EqualsUtil.areEqual(this.latitude, that.latitude ) &&
                    EqualsUtil.areEqual(this.longitude, that.longitude );
        }
    }
}
