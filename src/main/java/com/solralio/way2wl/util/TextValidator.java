package com.solralio.way2wl.util;

/**
 * Checks of what the user types in the forms.
 */
public class TextValidator {

    /**
     * A US number: 10 digits once spaces, dots, dashes and parentheses are taken out, so both
     * "9195550123" and "(919) 555-0123" pass.
     */
    public static boolean isPhoneValid(String phone) {
        // phone must not be null. Letters and a leading "+1" are not stripped, so "+1 919 555
        // 0123" fails.
        return phone.replaceAll("[\\s.()-]", "").matches("\\d{10}");
    }

    /**
     * The code sent to confirm a phone: 4 digits.
     */
    public static boolean isConfirmationCode(String code) {
        // The whole string must match: "12345" and " 1234" fail.
        return code.matches("\\d{4}");
    }
}
