/*
 * Decides whether a phone number belongs to operator 1019 and reports its fixed id, an empty name,
 * enabled state and warning id -1. Only numbers with country code "7" and operator code 902 or 951
 * reach the range test.
 */
package com.zalnodor.balance.core.provider;

import com.zalnodor.balance.core.phone.Operator;
import com.zalnodor.balance.core.phone.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;

public final class Operator1019Provider
    implements Operator {

    private static final Collection<String> prefixes = new ArrayList<String>() {

        {
            add("902");
            add("951");
        }
    };

    /**
     * Inclusive {low, high} bounds on the six-digit key: operator code "902" with number "2251234"
     * gives "902"+"225" = 902225, which is inside the first row, so matches returns true;
     * "2351234" gives 902235, which is outside every row, so it returns false.
     */
    private static final int[][] ranges = { {902220, 902229},
                                            {902330, 902334},
                                            {951280, 951289},};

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

        return false;
    }

    @Override
    public int getId() {
        return 1019;
    }

    @Override
    public String getName() {
        return "";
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
