/*
 * Matches every phone number with country code "7", whatever its operator code or digits, and
 * reports it as disabled with id -1, an empty name and the warning_unimplemented_phone string
 * resource.
 */
package com.zalnodor.balance.core.provider;

import com.zalnodor.balance.core.phone.Operator;
import com.zalnodor.balance.core.phone.PhoneNumber;
import com.zalnodor.balancepro.R;

public final class UnimplementedPhoneProvider
    implements Operator {

    @Override
    public boolean matches(PhoneNumber phone) {
        return phone.getCountryCode().equals("7");
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getWarningResId() {
        return R.string.warning_unimplemented_phone;
    }
}
