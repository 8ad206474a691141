/*
 * Holds a phone number with its confirmation state, which defaults to CREATED unless the
 * two-argument constructor supplies another. Only the number and the state carry @Expose, so a
 * Gson instance built to require that annotation reads and writes just these two fields.
 */
package com.solralio.way2wl.way2.model;

import com.google.gson.annotations.Expose;

/**
 * This class is used to map phone in the confirmation/validation process
 * <p/>
 * Getters and Setters are present to use this class with Gson
 */
public class Phone extends BaseEntity {
    @Expose
    private String phoneNumber;
    @Expose
    private PhoneState state;

    private String countryCode;
    private Integer operator;

    public Phone(String phoneNumber, PhoneState state) {
        this.phoneNumber = phoneNumber;
        this.state = state;
    }

    public Phone(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.state = PhoneState.CREATED;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public PhoneState getState() {
        return state;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getOperator() {
        return operator;
    }

    public void setOperator(Integer operator) {
        this.operator = operator;
    }

    /**
     * Only the constructors assign a state, and no setter exists for it.
     */
    public enum PhoneState {
        CREATED, SENT_CC, SEND_CC_FAILED, CONFIRMED
    }
}
