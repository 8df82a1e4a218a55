/*
 * Matches only numbers with country code 380 and a prefix of exactly "68"; a null prefix gives
 * false. It reports itself supported and returns -1 rather than a warning resource id.
 */
package com.zalnodor.balance.core.operator;

import com.zalnodor.balance.core.operator.Operator;
import com.zalnodor.balance.core.operator.PhoneNumber;

public final class BeelineOperator implements Operator {
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public int getWarningId() {
        return -1;
    }

    @Override
    public int getId() {
        return 2003;
    }

    @Override
    public String getName() {
        return "Билайн";
    }

    @Override
    public boolean matches(PhoneNumber phone) {
        return phone.getCountryCode().equals("380") &&
                "68".equals(phone.getPrefix());
    }
}
