/*
 * Starts AccountsService on every outgoing-call broadcast, without reading the dialed number or
 * anything else in the intent.
 */
package com.zalnodor.balance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnodor.balance.AccountsService;

/**
 * An outgoing call: starts AccountsService, which marks the accounts with periodic updates for an
 * update.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AccountsService.class);
        // This true extra is the only mark of a call-triggered start; AlarmReceiver's start
        // carries no extra at all.
        service.putExtra("OutgoingCallReceiverExtra", true);
        context.startService(service);
    }
}
