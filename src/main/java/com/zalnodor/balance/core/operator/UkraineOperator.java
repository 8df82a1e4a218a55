/*
 * Acts as a catch-all for country code 380: it matches every number the other 380 matchers in this
 * package accept. It reports itself unsupported, with id -1 and a warning string resource.
 */
package com.zalnodor.balance.core.operator;

import com.zalnodor.balance.core.operator.Operator;
import com.zalnodor.balance.core.operator.PhoneNumber;
import com.zalnodor.balancepro.R;

public final class UkraineOperator implements Operator {
    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public int getWarningId() {
        return R.string.warning_unimplemented_phone;
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public String getName() {
        return "UA";
    }

    @Override
    public boolean matches(PhoneNumber phone) {
        return phone.getCountryCode().equals("380");
    }
}
