// Stand-in for eu.inmite.android.lib.dialogs.Formatter: a small working replacement written from
// the app's callers (PhoneNumberTextWatcher, FormActivity, SignupActivity,
// PhoneEditTextPreference).
package eu.inmite.android.lib.dialogs;

/**
 * US phone numbers: ten digits shown as "(919) 555-0123".
 */
public class Formatter {

    public static String getOnlyDigits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    public static int getNumberOfDigits(String text) {
        return getOnlyDigits(text).length();
    }

    /**
     * Formats the digits of the text as far as they go: "9" gives "(9", "9195" gives "(919) 5",
     * "9195550" gives "(919) 555-0"; digits past the tenth follow the last group.
     */
    public static String formatPhoneNumber(String text) {
        String digits = getOnlyDigits(text);
        int count = digits.length();
        StringBuilder sb = new StringBuilder();
        if (count > 0) {
            sb.append('(').append(digits, 0, Math.min(count, 3));
        }
        if (count > 3) {
            sb.append(") ").append(digits, 3, Math.min(count, 6));
        }
        if (count > 6) {
            sb.append('-').append(digits, 6, count);
        }
        return sb.toString();
    }
}
