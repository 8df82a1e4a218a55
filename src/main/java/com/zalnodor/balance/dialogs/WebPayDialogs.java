/*
 * Stand-in for the web payment of a provider's bill: no payment service can be had here, so no
 * provider offers it (providerNames stays empty unless a test's own call adds one) and the
 * dialog only says that the payment is not available.
 */
package com.zalnodor.balance.dialogs;

import android.support.v4.app.DialogFragment;

import com.zalnodor.balancepro.R;

import java.util.HashMap;
import java.util.Map;

public final class WebPayDialogs {

    /**
     * Provider type to the name its web payment goes by.
     */
    public static final Map<String, String> providerNames = new HashMap<>();

    /**
     * All four arguments are ignored: every call returns the same MessageDialogFactory dialog,
     * titled with the app name.
     */
    public static DialogFragment create(String iconId, String login, String name, String providerType) {
        return MessageDialogFactory.createDialog(R.string.app_name, R.string.web_pay_unavailable);
    }
}
