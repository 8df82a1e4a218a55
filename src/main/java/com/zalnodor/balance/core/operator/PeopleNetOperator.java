/*
 * Matches numbers with country code 380 and the single stored prefix; it reports itself supported
 * and returns -1 rather than a warning resource id.
 */
package com.zalnodor.balance.core.operator;

import com.zalnodor.balance.core.operator.Operator;
import com.zalnodor.balance.core.operator.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;

public final class PeopleNetOperator implements Operator {

    /**
     * Filled once statically; comparison is exact, so "92" matches, but "092" or a null prefix
     * does not.
     */
    private static final Collection<String> prefixes = new ArrayList<>();

    static {
        prefixes.add("92");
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
        return 2007;
    }

    @Override
    public String getName() {
        return "PeopleNet";
    }

    @Override
    public boolean matches(PhoneNumber phone) {
        return phone.getCountryCode().equals("380") &&
                prefixes.contains(phone.getPrefix());
    }
}
