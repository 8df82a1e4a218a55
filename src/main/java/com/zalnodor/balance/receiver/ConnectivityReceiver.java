/*
 * Handles a connectivity broadcast by checking the active network and, only when one is connected,
 * starting AccountsService with a network-type extra.
 */
package com.zalnodor.balance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnodor.balance.AccountsService;

/**
 * A network came up: starts AccountsService with its type (1 mobile, 2 Wi-Fi or Ethernet, as the
 * service's network check groups them), which marks the accounts due on that network. Registered
 * at run time by BalanceApplication: from Android 7 a receiver declared in the manifest does not
 * get this broadcast.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast also comes when a network drops. Asking for the active network, instead of
        // reading the intent, decides whether any connection is left; with none, nothing is
        // started.
        NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (active != null && active.isConnected()) {
            Intent service = new Intent(context, AccountsService.class);
            // Example: Ethernet counts as 2, like Wi-Fi, while mobile and every other type
            // (Bluetooth, VPN and so on) count as 1.
            service.putExtra("ConnectivityReceiverExtra", active.getType() == ConnectivityManager.TYPE_WIFI
                    || active.getType() == ConnectivityManager.TYPE_ETHERNET ? 2 : 1);
            context.startService(service);
        }
    }
}
