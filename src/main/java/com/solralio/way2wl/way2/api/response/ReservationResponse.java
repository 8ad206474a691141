/*
 * Holds one reservation reply as read by Gson, whose annotations map each JSON key to a private
 * field. Callers read it only through the getters. An absent integer key leaves its field at 0,
 * and an absent status code or cab info leaves that field null.
 */
package com.solralio.way2wl.way2.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solralio.way2wl.way2.model.cabInfo;

public class ReservationResponse {
    @Expose @SerializedName("reservationId") private int reservationId;
    @Expose @SerializedName("cancelReasonId") private int cancelReason;
    @Expose @SerializedName("companyId") private int companyId;
    @Expose @SerializedName("statusCode") private String statusCode;
    @Expose @SerializedName("eta") private int eta;

    /**
     * These three initial values stay when the JSON lacks the key, because Gson builds the object
     * through its no-argument constructor and then writes only the keys it finds.
     */
    @Expose @SerializedName("driverName") private String driverName = "U";
    @Expose @SerializedName("driverPhone") private String driverPhone = "0000";
    @Expose @SerializedName("driverLicenseNumber") private String driverLicenseNumber = "AAAA";
    @Expose @SerializedName("cabInfo") private cabInfo cab_Info;

    /**
     * ID allocated for this reservation
     */

    public int getReservationId() {
        return reservationId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public cabInfo getCabInfo() {
        return cab_Info;
    }

    /**
     * Driver name, "U" when not supplied
     */
    public String getDriverName() {
        return driverName;
    }

    /**
     * Driver phone, "0000" when not supplied
     */
    public String getDriverPhone() {
        return driverPhone;
    }

    /**
     * Driver license number, "AAAA" when not supplied
     */
    public String getDriverLicenseNumber() {
        return driverLicenseNumber;
    }


    public int getEta() { return eta;}

}
