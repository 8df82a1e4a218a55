/*
 * Turns a login into a normalized phone number: parse strips every non-digit, rewrites the three
 * known national prefixes into international form and then looks the result up in the country
 * table by prefix and total length. Only a match makes an instance, so the getters never see a
 * half-parsed number.
 */
package com.zalnodor.balance.core.phone;

/**
 * A phone number taken from an account login: its country code and the number without it.
 * Belarusian numbers also split into the operator code and the subscriber number.
 */
public final class PhoneNumber {

    // country code, country, digits of the national number
    private static final String[][] COUNTRIES = {
            {"375", "BY", "9"}, {"380", "UA", "9"}, {"7", "RU", "10"},
            {"373", "MD", "8"}, {"374", "AM", "8"}, {"994", "AZ", "9"}, {"995", "GE", "9"},
            {"996", "KG", "9"}, {"998", "UZ", "9"}, {"370", "LT", "8"}, {"371", "LV", "8"},
            {"372", "EE", "8"}, {"48", "PL", "9"}};

    private final String code;
    private final String country;
    private final String number;

    private PhoneNumber(String code, String country, String number) {
        this.code = code;
        this.country = country;
        this.number = number;
    }

    /**
     * Reads "+375 29 123-45-67", "375291234567", or a national form: "80291234567" (BY),
     * "0501234567" (UA), "89161234567" (RU). Null when the login is no phone number of a known
     * country.
     */
    public static PhoneNumber parse(String login) {
        if (login == null) {
            return null;
        }
        // Keeps digits only, e.g. "+375 29 123-45-67" becomes "375291234567".
        String digits = login.replaceAll("[^0-9]", "");
        // Order matters: "80" is checked before the wider "8", so "80291234567" becomes
        // "375291234567" while "89161234567" becomes "79161234567"; "0501234567" becomes
        // "380501234567".
        if (digits.length() == 11 && digits.startsWith("80")) {
            digits = "375" + digits.substring(2);
        } else if (digits.length() == 11 && digits.startsWith("8")) {
            digits = "7" + digits.substring(1);
        } else if (digits.length() == 10 && digits.startsWith("0")) {
            digits = "38" + digits;
        }
        for (String[] country : COUNTRIES) {
            // Prefix and length must both fit; "375291234567" is 3 + 9 digits and matches BY,
            // while a 13-digit string starting with 375 matches no row and yields null.
            if (digits.startsWith(country[0]) && digits.length() == country[0].length() + Integer.parseInt(country[2])) {
                return new PhoneNumber(country[0], country[1], digits.substring(country[0].length()));
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getNumber() {
        return number;
    }

    public String getCountry() {
        return country;
    }

    /**
     * The two-digit operator code of a Belarusian number, e.g. "29"; null for other countries.
     */
    public String getCodeBy() {
        // For number "291234567" this gives "29"; the BY row guarantees nine digits, so both cuts
        // stay in range.
        return "BY".equals(country) ? number.substring(0, 2) : null;
    }

    /**
     * The seven-digit subscriber number of a Belarusian number; null for other countries.
     */
    public String getNumberBy() {
        return "BY".equals(country) ? number.substring(2) : null;
    }
}
