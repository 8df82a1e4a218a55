/*
 * Opens the app updater screen on every broadcast this receiver gets, and logs the error rather
 * than crashing if the activity cannot be found.
 */
package com.zalnodor.balance.receiver;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnodor.balance.AppUpdaterActivity;

public class AppUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent updaterIntent = new Intent(context, AppUpdaterActivity.class);
			// Needed because a receiver's context is not an activity.
			updaterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(updaterIntent);
		} catch (ActivityNotFoundException e) {
			Log.e("AppUpdateReceiver", e.getMessage());
		}
	}
}
