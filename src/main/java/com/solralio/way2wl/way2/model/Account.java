package com.solralio.way2wl.way2.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * The user's account as the server sends and takes it. The password is only set while signing up
 * and is not sent back by the server.
 */
public class Account {
    @Expose @SerializedName("email") private String email;
    /**
     * Sent along with the other fields whenever it is set.
     */
    @Expose @SerializedName("password") private String password;
    @Expose @SerializedName("firstName") private String firstName;
    @Expose @SerializedName("lastName") private String lastName;
    @Expose @SerializedName("phone") private Phone phone;
    /**
     * Stays false when the field is absent from the JSON.
     */
    @Expose @SerializedName("eulaAccepted") private boolean eula;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Phone getPhone() {
        return phone;
    }

    public void setPhone(Phone phone) {
        this.phone = phone;
    }

    /**
     * True when the account has accepted the terms of service.
     */
    public boolean isEULA() {
        return eula;
    }

    public void setEULA(boolean eula) {
        this.eula = eula;
    }

    /**
     * The stem of the account's database file name, made from the e-mail address so that each
     * account keeps its own database: "Jo.Doe@example.com" gives "jo_doe_example_com".
     */
    public String getUserDBName() {
        return email.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "_");
    }
}
