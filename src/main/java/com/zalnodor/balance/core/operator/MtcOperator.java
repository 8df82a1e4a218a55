/*
 * Matches numbers with country code 380 whose prefix is in a fixed set of four; supported, with -1
 * in place of a warning resource id.
 */
package com.zalnodor.balance.core.operator;

import com.zalnodor.balance.core.operator.Operator;
import com.zalnodor.balance.core.operator.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;

public final class MtcOperator implements Operator {

    /**
     * Filled once statically; contains needs the exact string, so "50" matches, while "050" or a
     * null prefix returns false.
     */
    private static final Collection<String> prefixes = new ArrayList<>();

    static {
        prefixes.add("50");
        prefixes.add("66");
        prefixes.add("95");
        prefixes.add("99");
    }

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
        return 2002;
    }

    @Override
    public String getName() {
        return "MTC";
    }

    @Override
    public boolean matches(PhoneNumber phone) {
        return phone.getCountryCode().equals("380") &&
                prefixes.contains(phone.getPrefix());
    }
}
