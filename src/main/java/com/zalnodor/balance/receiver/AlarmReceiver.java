/*
 * Turns the alarm broadcast into a plain start of AccountsService, adding no extras and reading
 * nothing from the intent.
 */
package com.zalnodor.balance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnodor.balance.AccountsService;

/**
 * The alarm AccountsService sets for the next due update: it starts the service again, which
 * updates the accounts that are due.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AccountsService.start(context);
	}
}
