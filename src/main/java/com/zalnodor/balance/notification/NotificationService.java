/*
 * Posts and clears the app's status-bar notifications on a background worker. Static starters put
 * text, title, message and flags into an intent, and onHandleIntent reads the action. It then
 * either builds a notification from NotificationHelper's builder or cancels notifications already
 * shown. The notification ids link the branches: repository updates use 1500, which
 * clearRepositoryUpdate cancels, generic messages use 1501, and each account gets an id derived
 * from its account id. onCreate sets notificationManager and settings before any intent is
 * handled.
 */
package com.zalnodor.balance.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.labels.AppUtils;
import com.zalnodor.balance.labels.HelpLoader;
import com.zalnodor.balance.notify.NotificationHelper;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.repository.ProviderIcons;
import com.zalnodor.balancepro.R;

public class NotificationService extends IntentService {

	/**
	 * These action strings select the branch in onHandleIntent; a sender must match one exactly,
	 * because any other action is ignored.
	 */
	private static final String ACTION_ACCOUNT_UPDATE      	= "com.zalnodor.balancepro.NOTIFICATION.ACCOUNT_UPDATE";
	private static final String ACTION_NOTIFY              	= "com.zalnodor.balancepro.NOTIFICATION.NOTIFY";
	private static final String ACTION_REPOSITORY_UPDATE   	= "com.zalnodor.balancepro.NOTIFICATION.REPOSITORY_UPDATE";
	private static final String ACTION_CLEAR_REPO_UPDATE   	= "com.zalnodor.balancepro.NOTIFICATION.CLEAR_REPO_UPDATE";
	private static final String ACTION_CLEAR_ALL           	= "com.zalnodor.balancepro.NOTIFICATION.CLEAR_ALL";

	private static final String EXTRA_TEXT                 	= "EXTRA_TEXT";
	private static final String EXTRA_TITLE                	= "EXTRA_TITLE";
	private static final String EXTRA_MESSAGE              	= "EXTRA_MESSAGE";
	private static final String EXTRA_ACCOUNT_ID           	= "EXTRA_ACCOUNT_ID";
	private static final String EXTRA_PROVIDER_TYPE        	= "EXTRA_PROVIDER_TYPE";
	private static final String EXTRA_SHOW_HISTORY         	= "SHOW_HISTORY";

	private NotificationManager notificationManager;
	private AppSettings settings;

	public NotificationService() {
		super(NotificationService.class.getName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		settings = AppSettings.getInstance(getApplicationContext());
	}

	/**
	 * Runs on the service's worker thread and takes one intent at a time, so the branches never
	 * overlap and are free to block.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_ACCOUNT_UPDATE.equals(action)) {
			
			// A missing account id reads as 0, which still gives a usable notification id.
			final int accountId = intent.getIntExtra(EXTRA_ACCOUNT_ID, 0);
			final String providerType = intent.getStringExtra(EXTRA_PROVIDER_TYPE);
			final String ticker = intent.getStringExtra(EXTRA_TEXT);
			final String title = intent.getStringExtra(EXTRA_TITLE);
			final String message = intent.getStringExtra(EXTRA_MESSAGE);
			
			// The provider type chooses the large icon shown beside the text.
			Bitmap icon = ProviderIcons.loadIcon(getApplicationContext(), providerType);
			Intent accountsIntent = new Intent(getApplicationContext(), AccountsActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every plain AccountsActivity intent
			// here resolve to one shared PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, accountsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Tapping opens the accounts screen and auto-cancel then removes the notification;
			// sound plays only when enabled in settings, and otherwise no defaults apply.
			NotificationCompat.Builder builder =  NotificationHelper.createBuilder(getApplicationContext())
					.setContentTitle(title)
					.setContentText(message)
					.setTicker(ticker)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setLargeIcon(icon)
					.setSmallIcon(R.drawable.notify_by)
					.setDefaults(
							AppSettings.getInstance(getApplicationContext()).isSoundEnabled() ?
									Notification.DEFAULT_SOUND : 0);
			
			Notification notification = builder.build();
			// Each account gets its own id, so updates for different accounts stack while repeated
			// updates for one account replace each other; for example, account id 7 gives 1500 + 7
			// + 1 = 1508.
			notificationManager.notify(1500 + accountId + 1, notification);
		
		} else if (ACTION_NOTIFY.equals(action)) {

			// Works like the account branch but has no large icon and one fixed id, so each new
			// generic message replaces the previous one.
			final String ticker = intent.getStringExtra(EXTRA_TEXT);
			final String title = intent.getStringExtra(EXTRA_TITLE);
			final String message = intent.getStringExtra(EXTRA_MESSAGE);

			Intent accountsIntent = new Intent(getApplicationContext(), AccountsActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, accountsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder =  NotificationHelper.createBuilder(getApplicationContext())
					.setContentTitle(title)
					.setContentText(message)
					.setTicker(ticker)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.notify_by)
					.setDefaults(
							AppSettings.getInstance(getApplicationContext()).isSoundEnabled() ?
									Notification.DEFAULT_SOUND : 0);
			
			Notification notification = builder.build();
			notificationManager.notify(1501, notification);

		} else if (ACTION_REPOSITORY_UPDATE.equals(action)) {

			// Nothing is shown when the user has turned off both added-provider and
			// updated-provider notifications.
			if (!settings.isNotifyAdded() && !settings.isNotifyUpdated()) {
				return;
			}
			
			final boolean showHistory = intent.getBooleanExtra(EXTRA_SHOW_HISTORY, false);
			final String ticker = intent.getStringExtra(EXTRA_TEXT);
			final String title = intent.getStringExtra(EXTRA_TITLE);
			final String message = intent.getStringExtra(EXTRA_MESSAGE);

			Intent accountsIntent = new Intent(getApplicationContext(), AccountsActivity.class);
			// Before Jelly Bean the expanded provider list cannot be shown, so with showHistory
			// the tap intent gets a fixed data URI instead; the different data also makes it a
			// PendingIntent separate from the plain accounts intent.
			if (showHistory && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				accountsIntent.setData(Uri.parse("balanceby://notification/repoUpdated"));
			}
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, accountsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Repository updates are always silent, whatever the sound setting.
			NotificationCompat.Builder builder =  NotificationHelper.createBuilder(getApplicationContext())
					.setContentTitle(title)
					.setContentText(message)
					.setTicker(ticker)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.notify_by)
					.setDefaults(0);

			// From Jelly Bean on, the notification expands to list added and updated providers,
			// and each list is fetched only if its setting is on.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				String[] updatedProviders = null;
				String[] addedProviders = null;

				StringBuilder sb = new StringBuilder();

				if (settings.isNotifyAdded()) {
					addedProviders = AppUtils.getAddedProviders(getApplicationContext());
				}
				if (settings.isNotifyUpdated()) {
					updatedProviders = AppUtils.getUpdatedProviders(getApplicationContext());
				}

				// If both lists are null or empty, no style is set and only the collapsed message
				// shows.
				if (   (addedProviders != null && addedProviders.length > 0)
					|| (updatedProviders != null && updatedProviders.length > 0)) {

					if (addedProviders != null && addedProviders.length > 0) {
						sb.append(HelpLoader.buildProviderList(getApplicationContext(), addedProviders, R.string.repository_updated_providers_added));
					}
					if (updatedProviders != null && updatedProviders.length > 0) {
						// Two HTML line breaks separate the added section from the updated
						// section, and only when both sections exist.
						if (sb.length() > 0) sb.append("<br><br>");
						sb.append(HelpLoader.buildProviderList(getApplicationContext(), updatedProviders, R.string.repository_updated_providers_updated));
					}

					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					// The joined text is HTML, so it is parsed before it goes to the big-text
					// style.
					bigTextStyle.bigText(Html.fromHtml(sb.toString()));
					builder.setStyle(bigTextStyle);
				}
			}
			
			Notification notification = builder.build();
			// Reusing 1500 replaces any earlier repository notification, and it is the id that
			// clearRepositoryUpdate cancels.
			notificationManager.notify(1500, notification);

		} else if (ACTION_CLEAR_REPO_UPDATE.equals(action)) {
			notificationManager.cancel(1500);

		} else if (ACTION_CLEAR_ALL.equals(action)) {
			// Removes every notification this app has posted, including the per-account ones.
			notificationManager.cancelAll();
		}
	}

	/**
	 * Queues a repository-update notification; showHistory changes only the tap intent, and only
	 * before Jelly Bean.
	 */
	public static void startRepositoryUpdate(Context context, String ticker,
			String title, String message, boolean showHistory) {
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction(ACTION_REPOSITORY_UPDATE);
		intent.putExtra(EXTRA_TEXT, ticker);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_SHOW_HISTORY, showHistory);
		context.startService(intent);
	}
	
	/**
	 * account must not be null: its id sets the notification id and its provider type sets the
	 * large icon. ticker is the ticker text; title and message are the visible lines.
	 */
	public static void startAccountUpdate(Context context, Account account, String ticker,
			String title, String message) {
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction(ACTION_ACCOUNT_UPDATE);
		intent.putExtra(EXTRA_ACCOUNT_ID, account.getId());
		intent.putExtra(EXTRA_PROVIDER_TYPE, account.getProviderId());
		intent.putExtra(EXTRA_TEXT, ticker);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.startService(intent);
	}
	
	/**
	 * Goes through the service, so the cancel is handled in order with any pending show requests.
	 */
	public static void clearRepositoryUpdate(Context context) {
		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction(ACTION_CLEAR_REPO_UPDATE);
		context.startService(intent);
	}
}
