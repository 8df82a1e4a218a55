/*
 * Runs balance account updates as a started service. Static helpers build intents that
 * onHandleIntent, on the IntentService worker, turns into account status changes in the database,
 * a stored external command, or provider downloads, and then it posts a message to UpdateHandler.
 * The handler runs one account per message: either the pending command's account or the next
 * account from the database. It checks network and due time, then runs the provider with this
 * service as listener. The listener callbacks save the account, refresh widgets, apply the
 * notification rules that the handler loaded, and broadcast an update event. After each attempt,
 * scheduleNextUpdate either posts another message at once or sets a wake-up alarm.
 */
package com.zalnodor.balance;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Notification;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.exceptions.ProviderException;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.UpdateStatusClause;
import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.content.accounts.FileCache;
import com.zalnodor.balance.core.content.accounts.RepositoryDao;
import com.zalnodor.balance.core.content.accounts.NotificationDao;
import com.zalnodor.balance.core.content.accounts.BalanceDao;
import com.zalnodor.balance.core.account.AccountProvider;
import com.zalnodor.balance.core.account.AccountListener;
import com.zalnodor.balance.core.util.Logger;
import com.zalnodor.balance.core.analytics.Analytics;
import com.zalnodor.balance.io.CursorUtils;
import com.zalnodor.balance.core.util.SerialValidator;
import com.zalnodor.balance.core.repository.RepositoryManager;
import com.zalnodor.balance.notify.NotificationHelper;
import com.zalnodor.balance.receiver.AlarmReceiver;
import com.zalnodor.balance.view.MessageDisplay;
import com.zalnodor.balance.widget.WidgetUpdater;
import com.zalnodor.balancepro.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Two threads do the work here: IntentService runs onHandleIntent on its own worker, and updates
 * run one account per message on the separate HandlerThread that onCreate starts once for all
 * the service's lifetimes. The updating flag keeps the handler from starting a second update
 * while one is running.
 */
public class AccountsService extends IntentService implements AccountListener {

	/**
	 * Used only by the debug log line in scheduleAlarm.
	 */
	private static final String TAG = AccountsService.class.getSimpleName();

    /**
     * Static so that it outlives each service instance. onDestroy does not stop it, so every later
     * instance builds its handler on this same looper.
     */
    private static HandlerThread updateThread;
    /**
     * Volatile because onCreate writes it on the main thread while requestUpdate and
     * onHandleIntent read it from the main thread and the IntentService worker.
     */
    private volatile  UpdateHandler updateHandler;
	private volatile Looper updateLooper;
	
	/**
	 * One intent object is reused for every local update event that sendUpdateEvent sends.
	 */
	private Intent updateEventIntent = new Intent("com.zalnodor.balancepro.service.UpdateEvent");
	/**
	 * Returned by onBind; LocalBinder declares no members, so a bound client gets no service
	 * methods through it.
	 */
	private final Binder binder = new LocalBinder();

	/**
	 * True only while the handler runs a provider update. requestUpdate, handleMessage,
	 * scheduleNextUpdate and the widget branch of onHandleIntent read it through the synchronized
	 * accessors.
	 */
	private volatile Boolean updating = false;

	/**
	 * Holds at most one external command. The worker thread sets it, and the update thread takes
	 * it. A second command that arrives before the handler runs replaces the first.
	 */
	private final AtomicReference<PendingCommand> pendingCommand = new AtomicReference<>();
	
	/**
	 * Loaded by the handler for the account being updated and its active child accounts.
	 * applyRules, called from the listener callbacks, uses whatever list was loaded last.
	 */
	private List<Notification> rules = null;
	
	public final class LocalBinder extends Binder {
	}
	
    /**
     * Sends an intent with no action or data, so onHandleIntent passes every check and ends at
     * requestUpdate.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, AccountsService.class));
    }

    /**
     * onHandleIntent answers this action only with the local update event and returns, although
     * onStart has already called requestUpdate for the same start.
     */
    public static void requestUiBroadcast(Context context) {
        Intent service = new Intent(context, AccountsService.class);
        service.setAction("com.example.balancepro.SERVICE.SEND_UI_BROADCAST");
        context.startService(service);
    }

    /**
     * No action is set, so onHandleIntent reaches the external-command check at its end. A missing
     * account id is read as 0 there.
     */
    public static void executeExternalCommand(Context context,int accountId, String command) {
        Intent service = new Intent(context, AccountsService.class);
        service.putExtra("ACCOUNT_SERVICE_COMMAND_EXTRA", "COMMAND_EXECUTE_EXTERNAL_COMMAND");
        service.putExtra("UPDATE_ACCOUNT_ID_EXTRA", accountId);
        service.putExtra("EXECUTE_EXTERNAL_COMMAND_EXTRA", command);
        context.startService(service);
    }

    /**
     * The provider id travels as a string extra and is passed unchanged to
     * RepositoryManager.createRepository.
     */
    public static void downloadProvider(Context context, String id) {
        Intent service= new Intent(context, AccountsService.class);
        service.setAction("com.example.balancepro.SERVICE.DOWNLOAD_PROVIDER");
        service.putExtra("PROVIDER_ID", id);
        context.startService(service);
    }

    /**
     * onHandleIntent ignores a negative ACCOUNT_ID; any other id is marked for update and picked
     * up by the handler.
     */
    public static void updateAccount(Context context, int accountId) {
		Intent service = new Intent(context, AccountsService.class);
		service.setAction("com.example.balancepro.SERVICE.UPDATE_ACCOUNT");
		service.putExtra("ACCOUNT_ID", accountId);
		context.startService(service);
	}

    /**
     * onHandleIntent reads GROUP_ID with a default of 1 and marks the group's accounts according
     * to the update policy.
     */
    public static void updateAccounts(Context context, int groupId) {
		Intent service = new Intent(context, AccountsService.class);
		service.setAction("com.example.balancepro.SERVICE.UPDATE_ACCOUNTS");
		service.putExtra("GROUP_ID", groupId);
		context.startService(service);
	}
	
	public AccountsService() {
		// The name given to super names the IntentService worker thread that runs onHandleIntent.
		super("Balance BY Service");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

        // The API flag is on only when the running package name equals this exact string.
        AppSettings.getInstance(getApplicationContext()).setApiEnabled("com.example.balancepro".equals(getPackageName()));
        // Spaces and tabs are stripped and the key is upper-cased before validation. The paid flag
        // is set only when the validator returns exactly 1.
        boolean isPro = SerialValidator.validate(getApplicationContext(), AppSettings.getInstance(getApplicationContext()).getSerialKey().replaceAll("\\ |\\t", "").toUpperCase()) == 1;
        AppSettings.getInstance(getApplicationContext()).setPaidVersion(isPro);
        // One update thread serves every lifetime of the service, so a new start doesn't leave
        // the previous thread running.
        synchronized (AccountsService.class) {
            if (updateThread == null) {
                updateThread = new HandlerThread("AccountsService[updateHandlerLooper]");
                updateThread.start();
            }
        }
        // getLooper waits until the started thread has prepared its looper. A new handler is
        // created per instance but shares that looper.
        updateLooper = updateThread.getLooper();
        updateHandler = new UpdateHandler(updateLooper);

    }

	@Override
	public void onStart(Intent intent, int startId) {
		// super.onStart hands the intent to the IntentService worker. The widget refresh and
		// requestUpdate below then run on the main thread, so every start posts an update message
		// even before onHandleIntent runs.
		super.onStart(intent, startId);
		WidgetUpdater.reloadFromSystem(getApplicationContext());
        WidgetUpdater.refreshAll(getApplicationContext());
		requestUpdate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY can restart the service with a null intent. onHandleIntent treats that like
		// an intent without data and ends at requestUpdate.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
    
    @Override
    public void onDestroy() {
    	// Only the superclass cleanup runs. The shared update thread and any pending command stay
    	// as they are.
    	super.onDestroy();
    }
         
	private final class UpdateHandler extends android.os.Handler {

		public UpdateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
            // Messages carry no payload; each message simply asks for one round of account
            // selection.
            Context ctx = getApplicationContext();
			// No update runs while the accounts table has no rows.
			if (CursorUtils.queryInt(ctx, BalanceContract.Accounts.contentUri, "count(*)", null) == 0)
				return;
			
			if (isUpdating())
				return;

			Account account;
        	String command;
        	// A pending external command takes precedence over the update queue. It is cleared in
        	// the finally block whether the update succeeds or fails, unless a new command came in
        	// meanwhile: that one stays for the next run.
        	PendingCommand taken = pendingCommand.get();
        	if (taken != null) {
        		account = taken.getAccount();
        		command = taken.getCommand();
        	} else{
        		// nextAccount may also mark accounts whose provider is missing as it searches,
        		// before returning null or an account with a known provider.
        		account = nextAccount();
        		command = null;
        	}
        	
        	if (account != null) {		
        		AppSettings prefs = AppSettings.getInstance(getApplicationContext());
				// Mobile covers mobile, WiMAX and Bluetooth types, and Wi-Fi covers Wi-Fi and
				// Ethernet. For example, with only mobile updates enabled and an active Wi-Fi
				// network, dueOnAllowedNetwork is false even when the account is overdue.
				boolean mobileUpdate = (prefs.isMobileUpdateEnabled());
				boolean wifiUpdate = (prefs.isWifiUpdateEnabled());
        		NetworkInfo active = ((ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				
				boolean dueOnAllowedNetwork = ((active != null) && active.isAvailable() && active.isConnected() && (mobileUpdate && (active.getType() == ConnectivityManager.TYPE_MOBILE || active.getType() == ConnectivityManager.TYPE_WIMAX || active.getType() == ConnectivityManager.TYPE_BLUETOOTH) ||
		                wifiUpdate && (active.getType() == ConnectivityManager.TYPE_WIFI || active.getType() == ConnectivityManager.TYPE_ETHERNET)))
		                &&  (System.currentTimeMillis() >= account.getNextUpdateTime());
				
				// never updated, requested by the user, or due and on an allowed network
		        if (account.getUpdateTime()==0L || ((account.getStatus() == 21) || dueOnAllowedNetwork)) {
		
		        	// Runs before the provider starts, so the account's widgets are redrawn while
		        	// the update is still in progress.
		        	WidgetUpdater.updateAccountWidgets(AccountsService.this, account.getId());
        			
		        	// The rules must be loaded before provider.update, because the listener
		        	// callbacks that apply them may run during that call.
		        	rules = NotificationDao.getNotificationsForAccounts(
		        								getApplicationContext(),
		        								AccountsDbController.queryActiveAccountAndChildIds(getApplicationContext(), account.getId()));
        			

		        try {
		        	// Set inside the try so that the finally block always clears it, whichever
		        	// branch below throws.
		        	setUpdating(true);
		        	 // On API 23 and above, an account with a SIM slot other than -1 sends a
		        	 // permission-request broadcast. The update does not wait for the answer.
		        	 if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				        	if(account.getSimSlot() != -1)
				        	{
				        		Intent intent = new Intent("REQUEST_NEW_PERMISSION_INTENT");
				        		intent.putExtra("PERMISSION_EXTRA", Manifest.permission.READ_PHONE_STATE);				        		
				        		sendBroadcast(intent);
				        	}
		            AccountProvider provider;
		            // The provider runs only when its repository record exists and
		            // createRepository returns an instance. Otherwise nothing is updated, but the
		            // finally block still schedules the next round.
		            if (RepositoryDao.findById(AccountsService.this, account.getProviderId()) != null) {
		            	if ((provider = RepositoryManager.createRepository(AccountsService.this, account.getProviderId(), true)) != null) {
		            		provider.setAccount(account);
		            		provider.setExternalCommand(command);
                            provider.setListener(AccountsService.this);
		            		provider.update();
		            	}
		            }
                } catch (ProviderException e) {
                    // A provider failure sets status 100, stores the exception source with a
                    // localized error text, and sets a next update time computed from the account
                    // with 0L.
                    AccountsDbController.updateAccountStatusAndError(getApplicationContext(), account.getId(), 100, e.getSource()+": "+getString(R.string.xml_error), AccountsDbController.computeNextUpdateTime(account, 0L));
                } catch (Exception e) {
                    // For other exceptions the stored error is getMessage(), which may be null.
                    AccountsDbController.updateAccountStatusAndError(getApplicationContext(), account.getId(), 100, e.getMessage(), AccountsDbController.computeNextUpdateTime(account, 0L));
                } finally {
                    pendingCommand.compareAndSet(taken, null);
                    // The flag must be cleared first, because scheduleNextUpdate returns at once
                    // while updating is true.
                    setUpdating(false);
                    scheduleNextUpdate();
                }
				}
			}
        	
		}
	}
	
	/**
	 * Synchronized on the service instance, and the field is also volatile, so the main thread,
	 * the worker and the update thread all see the latest value.
	 */
	private synchronized boolean isUpdating() {
		return this.updating;
	}	
	
	private synchronized void setUpdating(boolean isUpdating) {		
		this.updating = isUpdating;
	}
	
	public final void sendUpdateEvent() {
		// A local broadcast reaches only receivers registered in this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(updateEventIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with data go to the widget branch at the end. Intents without data, including a
		// null restart intent, go through the action and extra checks.
		Uri data = intent != null ? intent.getData() : null;
        if (data == null) {
        	if (intent != null) {
                String action = intent.getAction();
                if ("com.example.balancepro.SERVICE.DOWNLOAD_PROVIDER".equals(action)) {
                    Analytics.logEvent(this, "SERVICE_DOWNLOAD_PROVIDER");
                    String id = intent.getStringExtra("PROVIDER_ID");
                    try {
                        // The broadcast goes out only when createRepository returns an instance. A
                        // ProviderException is only printed, and no update is requested from here.
                        if (RepositoryManager.createRepository(this, id, true) != null) {
                            sendBroadcast(new Intent("com.example.balancepro.service.PROVIDER_DOWNLOADED"));
                        }
                    } catch (ProviderException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if ("com.example.balancepro.SERVICE.SEND_UI_BROADCAST".equals(action)) {
                    sendUpdateEvent();
                    return;
                }
				if ("com.example.balancepro.SERVICE.UPDATE_ACCOUNT".equals(action)) {
                    Analytics.logEvent(this, "SERVICE_UPDATE_ACCOUNT");
					if ((intent.getExtras() != null) && intent.getExtras().containsKey("ACCOUNT_ID")) {
						// Example: ACCOUNT_ID 5 sets account 5 to status 21 and posts a handler
						// message. An explicit -1 is ignored, and a missing key only shows a
						// message.
						int updAccountId = intent.getExtras().getInt("ACCOUNT_ID", -1);
						if (updAccountId >= 0) {
							markForUpdate(updAccountId);
            				requestUpdate();
						}
                        return;
					}
					else {				
						MessageDisplay.show(this, "Extra ACCOUNT_ID is lost!");
                        return;
					}
				}
				else if ("com.example.balancepro.SERVICE.UPDATE_ACCOUNTS".equals(action)) {
                    Analytics.logEvent(this, "SERVICE_UPDATE_ACCOUNTS");
					int updGroupId = 1;
					if (intent.getExtras() != null)
						updGroupId = intent.getExtras().getInt("GROUP_ID", 1);
					// Policy 0 marks stale accounts as of now with status 21, and policies 1 and 2
					// differ only in the boolean passed. Values from 3 to 10, and negative values,
					// mark nothing but still request an update. Example: policy 3600 gives a
					// threshold of now minus 3,600,000 ms.
					int updatePolicy = AppSettings.getInstance(this).getUpdatePolicy();
					if (updatePolicy == 0)
						AccountsDbController.markStaleAccounts(	getApplicationContext(),
											System.currentTimeMillis(), true, 21, updGroupId);
					else if (updatePolicy == 1)
						AccountsDbController.markAccountsForRefresh(	getApplicationContext(),
											true, 2, updGroupId);
					else if (updatePolicy == 2)
						AccountsDbController.markAccountsForRefresh(	getApplicationContext(),
											false, 2, updGroupId);
					else if (updatePolicy > 10){
						// custom policy: the value is the minimal age in seconds
						 AccountsDbController.markStaleAccounts(	getApplicationContext(),
												System.currentTimeMillis() - (updatePolicy*1000), false, 2, updGroupId);
					}

    				requestUpdate();
					// Widgets are refreshed after the update request is posted, while the handler
					// works on the other thread.
					WidgetUpdater.refreshAll(getApplicationContext());
					return;
                }
                else if (intent.getIntExtra("ConnectivityReceiverExtra", 0) > 0) {
                    // Type 1 is handled together with the mobile setting and type 2 with the Wi-Fi
                    // setting. Any other positive value changes nothing, and the code then falls
                    // through to requestUpdate.
                    int conType = intent.getIntExtra("ConnectivityReceiverExtra", 0);
                    AppSettings prefs = AppSettings.getInstance(getApplicationContext());
                    if ((conType == 1 && prefs.isMobileUpdateEnabled()) || (conType == 2 && prefs.isWifiUpdateEnabled())) {
                        Context ctx = getApplicationContext();
                        // Matching accounts go back to status 2 with no error message, so the
                        // handler's next pass can select them.
                        ContentValues cv = new ContentValues();
                        cv.put("account_status", 2);
                        cv.putNull("account_error_message");
                        // The current time is written into the SQL as a literal. Rows qualify only
                        // when their next update time has passed, their status is not 104 or 102,
                        // and refresh interval 1 is not -1.
                        String where = "account_update_network_status" +
                                " IN " + UpdateStatusClause.build(3, conType) +
                                " AND account_status NOT IN (104,102) " +
                                " AND " + System.currentTimeMillis() +
                                " > account_next_update_time AND "
                                + "account_refresh_interval_1 != -1";

                        ctx.getContentResolver().update(BalanceContract.Accounts.contentUri,
                                cv, where, null);
                    }
                }
                else if (intent.getBooleanExtra("OutgoingCallReceiverExtra", false)) {
        				// Outgoing calls mark active accounts with the same status 21 that
        				// markForUpdate uses.
        				AccountsDbController.markActiveForUpdate(getApplicationContext(), 21);
				}

                // Both extras must be present, and the command extra must hold the expected
                // marker. executeExternalCommand sets both.
                if (intent.getStringExtra("EXECUTE_EXTERNAL_COMMAND_EXTRA") != null &&
                    ("COMMAND_EXECUTE_EXTERNAL_COMMAND".equals(intent.getStringExtra("ACCOUNT_SERVICE_COMMAND_EXTRA"))))
                {
                    Analytics.logEvent(this, "SERVICE_EXTERNAL_COMMAND");
                    int id = intent.getIntExtra("UPDATE_ACCOUNT_ID_EXTRA", 0);

                    Account account = AccountsDbController.getAccount(getApplicationContext(), id);
                    if (account != null) {

                        // Commands are stored only when the API flag or the paid flag is set.
                        // Otherwise a toast is shown and the account stays unmarked.
                        if (AppSettings.getInstance().isApiEnabled() || AppSettings.isPaidVersion()) {

                            // The account object read here travels inside the command, so the
                            // handler uses this copy instead of reading the account again.
                            pendingCommand.set(new PendingCommand(account, intent.getStringExtra("EXECUTE_EXTERNAL_COMMAND_EXTRA")));
                            // Status 21 lets the handler run this account even when it is not due
                            // or not on an allowed network.
                            markForUpdate(account.getId());
                        } else {
                            android.widget.Toast.makeText(getApplicationContext(), 
          					              getText(R.string.available_in_pro_version), 
          					              Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
            // Reached by every intent without data that did not return early, including the
            // connectivity, outgoing-call and command cases.
            requestUpdate();
            return;
		}
 		if ("balanceby".equals(data.getScheme())) {
            Analytics.logEvent(this, "SERVICE_UPDATE_WIDGET");
			// A last path segment of 7 marks account 7. A non-numeric segment makes parseInt throw
			// NumberFormatException, which this method does not catch.
			int updAccountId = Integer.parseInt(data.getLastPathSegment());
			if (updAccountId >= 0) {
				markForUpdate(updAccountId);
				// Unlike requestUpdate, this posts without the local update event. While an update
				// runs, only this account's widgets are redrawn, and the status-21 mark waits for
				// a later round.
				if (!isUpdating()) {
					Message msg = updateHandler.obtainMessage();
			        updateHandler.sendMessage(msg);
				}
				else WidgetUpdater.updateAccountWidgets(this, updAccountId);
			}
            return;
		}
    }

	public final void requestUpdate() {
		sendUpdateEvent();
        // The check and the post are not atomic, so the handler checks isUpdating again itself.
        if (!isUpdating()) {
            Message msg = updateHandler.obtainMessage();
            updateHandler.sendMessage(msg);
        }
	}
	
	@Override
	public final void onAccountUpdated(AccountProvider provider) {
		Account account = provider.getAccount();
		// The update time is filled in only if the provider left none, so a time set by the
		// provider is kept.
		if (!account.hasUpdateTime()) account.setUpdateTime(System.currentTimeMillis());
        // The id returned by the save, not the id in the account object, is what the widgets, the
        // cache and the rules use.
        int accountId = AccountsDbController.saveAccountUpdate(getApplicationContext(), account, true);
        WidgetUpdater.updateAccountWidgets(this, accountId);
		// With history enabled, the current Logger text is stored in the file cache under this
		// account id.
		if (AppSettings.getInstance(getApplicationContext()).isHistoryEnabled())
			FileCache.writeCache(
								getApplicationContext(), 
								accountId, 
								Logger.getText());
		
		// Rules run before the event here, while onAccountChanged sends the event first and writes
		// no history cache.
		applyRules(accountId);
		sendUpdateEvent();
		
	}
	
	@Override
	public final void onAccountChanged(Account account) {
		if (!account.hasUpdateTime()) account.setUpdateTime(System.currentTimeMillis());
        int accountId = AccountsDbController.saveAccountUpdate(getApplicationContext(), account, true);
        WidgetUpdater.updateAccountWidgets(this, accountId);
		sendUpdateEvent();
		applyRules(accountId);
		
	}
	
	/**
	 * Uses the rules loaded by the handler for the account being updated. Each rule is checked
	 * against the balance with the same id. Action 1 shows a notification on a match.
	 * Action 2 sets the match state on a match, or the mismatch state on a mismatch, but only when
	 * that state is non-negative.
	 */
	private void applyRules(int accountId) {
		// The account is read back from the database so the rules see the balances just saved, not
		// the provider's in-memory copy.
		Account account = AccountsDbController.getAccount(getApplicationContext(), accountId);
		List<Balance> balances = account.getBalances();
		
		if ((balances != null) && (balances.size() > 0) && (rules != null) && (rules.size() > 0)) {
			Balance balance;
			for (Notification rule : rules) {
				
				if ((balances.size() > 0) && (rule.getLastBalance() != null)) {
					balance = null;
					for (Balance candidate: balances) {
						// Balances are matched by the id of the rule's last balance; rules without
						// a last balance are skipped.
						if (candidate.getId() == rule.getLastBalance().getId()) {
							balance = candidate;
							break;
						}
					}
					
					if (balance != null) {
						
		        		if (rule.matches(balance)) {
		        			if (rule.getAction() == 1) {
		        				String title = getString(R.string.app_name);
		        		        String message = rule.describe(getApplicationContext(), account, balance);
		        		        // The combined "app name: message" string goes first, followed by
		        		        // the title and the message separately.
		        		        NotificationHelper.showAccountNotification(getApplicationContext(), account, title + ": " + message, title, message);
		        			}
		        			else
                                if (rule.getAction() == 2) {
                                    try {
                                        // On a match, the parsed state is applied even when it is
                                        // negative; only the mismatch branch checks for that.
                                        BalanceDao.setBalanceColor(getApplicationContext(), balance.getId(),
                                                Integer.parseInt(rule.getActionData1()));
                                    } catch (NumberFormatException e) {
                                        // a non-numeric state is ignored
                                    }
                                }
		        		}
		        		else
		        			if (rule.getAction() == 2) {
                                try {
                                    // Example: action data 2 of "-1" leaves the balance unchanged
                                    // on a mismatch, "3" sets state 3, and "x" is skipped by the
                                    // empty catch.
                                    int mismatchColor = Integer.parseInt(rule.getActionData2());
                                    if (mismatchColor >= 0) {
                                        BalanceDao.setBalanceColor(getApplicationContext(), balance.getId(),
                                                mismatchColor);
                                    }
                                } catch (NumberFormatException e) { }
                            }
					}
				}
			}
		}
	}
	
	private void markForUpdate(int accountId) {
		// Only the status changes here; callers must still post a handler message, directly or
		// through requestUpdate.
		AccountsDbController.updateAccountStatus(getApplicationContext(), accountId, 21);
	}

    private Account nextAccount() {
        boolean accountOk = false;
        Account account;
        do {
            // Accounts whose provider id has no repository record get status 103, and the loop
            // asks again. It stops at the first account with a known provider, or at null.
            account = AccountsDbController.nextAccountToUpdate(getApplicationContext());
            if (account != null) {
                accountOk = RepositoryDao.findById(getApplicationContext(), account.getProviderId()) != null;
                if (!accountOk)
                    AccountsDbController.updateAccountStatus(getApplicationContext(), account.getId(), 103);
            }
        } while ((account != null) && !accountOk);

        return accountOk ? account : null;
	}
	
	private void scheduleNextUpdate() {

		// Returns while an update is running, so the finally block in the handler must clear the
		// flag before calling this.
		if (isUpdating()) return;
        Account account = nextAccount();
        long nextUpdate;
        // With no ready account, the earliest next update time stored in the database sets the
        // alarm; a value of 0 or less sets none. A ready account leads to an immediate request
        // through scheduleAlarm(0).
        if (account == null) {
            nextUpdate = AccountsDbController.getNextUpdateTime(getApplicationContext());
            if (nextUpdate <= 0L)
                return;
            scheduleAlarm(nextUpdate);
        } else {
            scheduleAlarm(0L);
        }
	}
	
	private void scheduleAlarm(long nextUpdateTime) {
		// Long.MAX_VALUE or more schedules nothing at all.
		if (nextUpdateTime < Long.MAX_VALUE) {
			// Only 0 (an account is ready now) calls requestUpdate directly. Any other time, even
			// now + 3000, sets a one-shot RTC_WAKEUP alarm to AlarmReceiver: the handler picks only
			// accounts already due, so waking it early would update nothing and leave no alarm.
			if (nextUpdateTime == 0) {
				requestUpdate();
			}
				 else {
					
					PendingIntent pending = PendingIntent.getBroadcast(
							this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_ONE_SHOT);

					AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					
						alarm.set(AlarmManager.RTC_WAKEUP, nextUpdateTime, pending);
						// The delta is the wait in milliseconds from now; for example, a time
						// 60,000 ms ahead logs delta=60000.
						Log.d(TAG, "nextUpdateTime=" + nextUpdateTime + "; delta="+(nextUpdateTime-System.currentTimeMillis()));
				}
				return;
		}		
	}
	
	/**
	 * Pairs the account read when the command arrived with the command text. The handler passes
	 * both to the provider through setAccount and setExternalCommand.
	 */
	private final class PendingCommand {
		
		private Account account;
        private String command;

		PendingCommand(Account account, String command) {
        	this.account = account;
        	this.command = command;
        }
        
        public final Account getAccount() {
        	return account;
        }

        public final String getCommand() {
        	return command;
        }
	}
}
