/*
 * Marks an account as special when its provider id is in a fixed list of ids.
 */
package com.zalnodor.balance.labels;

import com.zalnodor.balance.core.model.Account;

import java.util.ArrayList;
import java.util.List;

public final class ProviderFilter {

    /**
     * Filled once by the static block; matching is an exact, case-sensitive string comparison
     * through contains.
     */
    private static final List<String> PROVIDER_IDS = new ArrayList<>();

    static {
        PROVIDER_IDS.add("208");
        PROVIDER_IDS.add("5016");
        PROVIDER_IDS.add("5006");
        PROVIDER_IDS.add("201");
        PROVIDER_IDS.add("203");
        PROVIDER_IDS.add("5020");
        PROVIDER_IDS.add("5019");
        PROVIDER_IDS.add("206");
        PROVIDER_IDS.add("5008");
        PROVIDER_IDS.add("fnc_by_mtbank_new");
        PROVIDER_IDS.add("204");
        PROVIDER_IDS.add("205");
        PROVIDER_IDS.add("fnc_by_bgpb");
        PROVIDER_IDS.add("207");
        PROVIDER_IDS.add("5007");
    }

    public static boolean isSpecialProvider(Account account) {
        // A null provider id gives false, because the list holds no null entry.
        return PROVIDER_IDS.contains(account.getProviderId());
    }
}
