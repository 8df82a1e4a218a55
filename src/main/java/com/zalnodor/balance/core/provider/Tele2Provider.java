/*
 * Decides whether a phone number belongs to operator 1020 and reports its fixed display name,
 * enabled state and warning id -1. It accepts eight operator codes, the widest prefix list among
 * these providers. It then requires the key, made of the operator code plus the first three
 * subscriber digits, to lie within an inclusive row of ranges.
 */
package com.zalnodor.balance.core.provider;

import com.zalnodor.balance.core.phone.Operator;
import com.zalnodor.balance.core.phone.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;

public final class Tele2Provider
    implements Operator {

    private static final Collection<String> prefixes = new ArrayList<String>() {

        {
            add("900");
            add("902");
            add("904");
            add("908");
            add("950");
            add("951");
            add("952");
            add("953");
        }
    };

    private static final int[][] ranges = new int[][]{};

    @Override
    public boolean matches(PhoneNumber phone) {
        if (phone.getCountryCode().equals("7") && prefixes.contains(phone.getOperatorCode())) {
            // подходит код города
            // проверим номер
            int number = Integer.parseInt(phone.getOperatorCode() + phone.getNumber().substring(0, 3));

            for (int[] range : ranges) {
                if (range[0] <= number && number <= range[1]) {
                    // нашли в диапазоне
                    return true;
                }
            }

            return false;
        }

        // Any country code other than "7", or any unlisted operator code, ends here without
        // reading the subscriber digits.
        return false;
    }

    @Override
    public int getId() {
        return 1020;
    }

    @Override
    public String getName() {
        return "Tele2";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getWarningResId() {
        return -1;
    }
}
