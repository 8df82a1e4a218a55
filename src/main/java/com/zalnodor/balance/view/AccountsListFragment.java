/*
 * Lists the accounts of one group from the accounts content provider and lets the user act on each
 * of them. A cursor loader runs the query, and AccountsAdapter binds each row through
 * AccountRowBinder. Row clicks, the per-account context menu and the options menu all lead to
 * handleMenuItem or to the small action methods. The shared selectedAccount field records which
 * account those actions, the dialogs and the storage-permission retries apply to. The adapter and
 * loader are created in onActivityCreated, and the update receiver lives from onViewCreated to
 * onDestroyView. Loaded cursors also drive a provider-usage report at most once per calendar day,
 * plus a one-shot tracking event for a newly added first account.
 */
package com.zalnodor.balance.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zalnodor.balance.NewAccountActivity;
import com.zalnodor.balance.StatisticsActivity;
import com.zalnodor.balance.analytics.AppInitializer.Tracker;
import com.zalnodor.balance.dialogs.BalanceDialog;
import com.zalnodor.balance.dialogs.MoveToGroupDialog;
import com.zalnodor.balance.dialogs.SortDialog;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.core.account.AccountProvider;
import com.zalnodor.balance.core.exceptions.ProviderException;
import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.content.accounts.FileCache;
import com.zalnodor.balance.core.content.accounts.GroupDao;
import com.zalnodor.balance.core.content.accounts.RepositoryDao;
import com.zalnodor.balance.core.util.ReportDirs;
import com.zalnodor.balance.core.repository.RepositoryManager;
import com.zalnodor.balance.core.repository.XmlRepository;
import com.zalnodor.balance.io.CursorUtils;
import com.zalnodor.balance.labels.AccountOrder;
import com.zalnodor.balance.labels.ActivityUtils;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.labels.AppUtils;
import com.zalnodor.balance.labels.FeedbackMailer;
import com.zalnodor.balance.labels.LinkOpener;
import com.zalnodor.balance.labels.PermissionUtils;
import com.zalnodor.balance.labels.ProblemReportDialog;
import com.zalnodor.balance.labels.ProviderFilter;
import com.zalnodor.balance.labels.ReportInfo;
import com.zalnodor.balance.AccountsService;
import com.zalnodor.balancepro.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Shows the accounts of one group through a cursor loader (id 0), and reloads when a local
 * "com.zalnodor.balancepro.service.UpdateEvent" broadcast arrives. Several instances can coexist,
 * one per group, so context-menu items carry groupId as their menu group.
 */
public final class AccountsListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AbsListView.OnScrollListener,
        AccountsListListener {

    /**
     * Set through setListener. Every onScroll call passes the current atTop value to it, even when
     * that value has not changed; while it is null, nobody is told.
     */
    protected AccountsListListener.ListenerCallback listener;
    /**
     * Starts true so that isAtTop reports the top position before the list has produced any scroll
     * callback.
     */
    protected boolean atTop = true;

    /**
     * Null until onActivityCreated runs. The receiver and reloadAccounts check for null so that
     * updates arriving earlier do not restart the loader.
     */
    private AccountsAdapter adapter;
    /**
     * Read from the arguments in onCreate. It limits the loader query and is used as the menu
     * group for context items. The new-account, update-all, sort and move actions also use it.
     */
    private int groupId;
    /**
     * The account for the latest row click, context-menu opening or context item with menu info.
     * Later actions read it, including the permission-result retries and the problem-report
     * callback.
     */
    private Account selectedAccount;

    /**
     * Holds the problem text while storage-permission request 100 is pending.
     * onRequestPermissionsResult passes it back to shareAccount once the permission is granted.
     */
    private String pendingShareText;

    /**
     * BroadcastReceiver для обработки широковещательных сообщений.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the intent and its extras for every update broadcast, including those ignored
            // because the UI is not built yet.
            Log.d("AccountsListFragment", "onReceive() called with: " + "intent = [" + intent + "] extra: " + intent.getExtras());

            // A newer first-account bundle overwrites one that bindView has not consumed yet.
            // bindView later matches the stored name against the account_name column of each bound
            // row.
            if (intent.hasExtra("BROADCAST_ACTION_FIRST_ACCOUNT_ADDED")) {
                firstAccountBundle = intent.getBundleExtra("BROADCAST_ACTION_FIRST_ACCOUNT_ADDED");
                firstAccountName = firstAccountBundle.getString("ACCOUNT_NAME");
            }

            // игнорируем обновления, если UI ещё не создан
            if (null != adapter) {
                // The restarted loader delivers a new cursor to onLoadFinished. The rows are then
                // rebound, and that is when the stored first-account bundle gets checked.
                reloadAccounts();
            }
        }
    };
    /**
     * Set by the receiver and cleared by bindView once a row with the same name reaches status
     * 100, 101 or 1. Both it and firstAccountName must be non-null for bindView to check anything.
     */
    private Bundle firstAccountBundle;
    private String firstAccountName;

    /**
     * Create a new instance of the fragment.
     *
     * @param groupId the group ID
     * @return the fragment
     */
    public static AccountsListFragment newInstance(int groupId) {
        // The same arguments bundle later also receives ARG_FIRST_VISIBLE_POSITION in onPause. The
        // saved scroll position therefore lives exactly as long as these arguments.
        Bundle args = new Bundle();
        args.putInt("groupId", groupId);
        AccountsListFragment fragment = new AccountsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instances made through newInstance always carry this key. Bundle.getInt gives 0 if the
        // key is absent, so a fragment built any other way would list group 0.
        groupId = getArguments().getInt("groupId");
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would never be called
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        @LayoutRes int layoutId = ReportDirs.isLightTheme(activity) ? R.layout.account_row_layout_light : R.layout.account_row_layout;
        // The adapter starts with no cursor. Rows appear only after onLoadFinished hands it the
        // loaded cursor through swapCursor.
        adapter = new AccountsAdapter(activity, layoutId, null);
        setListAdapter(adapter);
        getListView().setDivider(null);
        // initLoader reuses a loader that already exists under id 0, for example after a
        // configuration change. onCreateLoader accepts no other id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scroll callbacks keep atTop and the listener current.
        getListView().setOnScrollListener(this);

        // Registered here and unregistered in onDestroyView, so updates are only received while
        // the view exists. LocalBroadcastManager only delivers intents sent inside this process
        // through the same manager.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(updateReceiver, new IntentFilter("com.zalnodor.balancepro.service.UpdateEvent"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // enable context menu
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();
        // Restores the position that onPause stored. setSelection makes that item the first
        // visible one; the first resume has no saved key and leaves the list at the top.
        if (args != null && args.containsKey("ARG_FIRST_VISIBLE_POSITION")) {
            int pos = args.getInt("ARG_FIRST_VISIBLE_POSITION");
            getListView().setSelection(pos);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Bundle args = getArguments();
        if (args != null) {
            // сохраняем текущую позицию в аргументах фрагмента
            args.putInt("ARG_FIRST_VISIBLE_POSITION", getListView().getFirstVisiblePosition());
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared before the view is torn down, so onScroll cannot run against a
        // destroyed list.
        getListView().setOnScrollListener(null);
        FragmentActivity activity = getActivity();
        // If the fragment is already detached there is no context to unregister with, and the
        // receiver is left registered.
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity)
                    .unregisterReceiver(updateReceiver);
        }
        super.onDestroyView();
        // Detaches the loader's cursor from the adapter. swapCursor returns the old cursor rather
        // than closing it, so the loader keeps ownership of it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean isAtTop() {
        return atTop;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Estimates the scroll offset by treating every row as being as tall as the first visible
        // child. For example, first visible position 2, child top -30 and height 100 give 30 + 200
        // = 230. The result is 0 only at position 0 with an unshifted first row.
        View firstChild = view.getChildAt(0);
        int scrollY = 0;
        if (firstChild != null) {
            scrollY = -firstChild.getTop() + view.getFirstVisiblePosition()
                    * firstChild.getHeight();
        }

        atTop = (scrollY == 0);
        if (listener != null) {
            listener.onAtTopChanged(atTop);
        }
    }

    @Override
    public void setListener(ListenerCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.accounts_list_fragment, container, false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes 100 and 101 are the ones used by shareAccount and sendAccountFile. A grant
        // retries with the stored selectedAccount (and pendingShareText for 100). A denial, or an
        // empty result from a cancelled request, does nothing.
        if (requestCode == 100 &&
                grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareAccount(selectedAccount, pendingShareText);
            }
        } else if (requestCode == 101 &&
                grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendAccountFile(selectedAccount);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every context item uses groupId as its menu group, which onContextItemSelected checks.
        // handleMenuItem recognises the item ids 201 to 212, 301 and up, and 401.
        menu.add(groupId, 201, Menu.NONE, R.string.update_menu_label);
        menu.add(groupId, 202, Menu.NONE, R.string.statistics_menu_label);

        // The cast holds because the only view registered for context menus is this fragment's
        // list view, whose menu info is an AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Stored so that actions chosen later, including dialogs and permission retries, apply to
        // the pressed row.
        selectedAccount = getAccountAt(info.position);

        // Only accounts with a negative parent id get the external command items, the edit item, the
        // provider-site item and the report items. Other accounts get the rename item instead.
        if (selectedAccount.getParentAccountId() < 0) {
            addExternalCommandMenus(menu, selectedAccount);
        }

        // Item 401 is shown only for accounts that ProviderFilter treats as special.
        if (ProviderFilter.isSpecialProvider(selectedAccount)) {
            menu.add(groupId, 401, Menu.NONE,
                    R.string.search_credits_account_menu_label);
        }

        menu.add(groupId, 203, Menu.NONE, R.string.config_balances_menu_label);
        if (selectedAccount.getParentAccountId() < 0) {
            menu.add(groupId, 204, Menu.NONE, R.string.edit_account_menu_label);
        } else {
            menu.add(groupId, 206, Menu.NONE, R.string.rename_virtual_account_menu_label);
        }

        menu.add(groupId, 207, Menu.NONE, R.string.sort_menu_label);
        menu.add(groupId, 208, Menu.NONE, R.string.move_to_group_menu_label);
        menu.add(groupId, 209, Menu.NONE, R.string.delete_account_menu_label);

        if (selectedAccount.getParentAccountId() < 0) {
            // go to provider web site menu
            menu.add(groupId, 210, Menu.NONE, R.string.go_to_provider_menu_label);

            // Item 211 needs reports to be enabled. Item 212 additionally needs the paid version
            // or an active trial.
            if (AppSettings.getInstance(getActivity()).isReportEnabled()) {
                menu.add(groupId, 211, Menu.NONE, R.string.send_report_menu_label);
                if (AppSettings.getInstance(getActivity()).isPaidVersion() ||
                        AppSettings.getInstance(getActivity()).isTrialActive()) {
                    menu.add(groupId, 212, Menu.NONE, R.string.view_report_menu_label);
                }
            }
        }
    }

    /**
     * Adds one item per external command of the script, with ids counting up from 301.
     * handleMenuItem maps id - 301 back to getExternalCommands(), so it only handles ids 301 to
     * 325, which covers the first 25 commands. Any failure is only logged, so the rest of the
     * menu is still built.
     */
    private void addExternalCommandMenus(ContextMenu menu, Account selectedAccount) {
        try {
            // Only an XmlRepository supplies external commands. Each label is "* " followed by the
            // value the repository returns for that command name.
            AccountProvider repository = RepositoryManager.getRepository(getActivity(), selectedAccount.getProviderId());
            if (repository instanceof XmlRepository) {
                XmlRepository xmlRepository = (XmlRepository) repository;
                String[] commands = xmlRepository.getExternalCommands();
                if (commands != null && commands.length > 0) {
                    int i = 0;
                    for (String command : commands) {
                        menu.add(groupId,
                                301 + i++,
                                Menu.NONE,
                                "* " + xmlRepository.getValue(command));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every fragment receives the callback for the selected item. Returning false for other
        // groups lets the fragment whose groupId created the item handle it.
        if (item.getGroupId() == groupId) {
            return handleMenuItem(item) || super.onContextItemSelected(item);
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.accounts_options_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The update-all item is visible only when the menu mode setting equals 1.
        menu.findItem(R.id.updateAllMenuItem).setVisible(AppSettings.getInstance(getActivity()).getMenuMode() == 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options items have no menu info, so handleMenuItem leaves selectedAccount unchanged for
        // them.
        return handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectedAccount = getAccountAt(position);
        // Click action 0 opens statistics, 1 refreshes, 2 shows the balance dialog and 3 edits the
        // account. Any other value makes a click do nothing.
        int clickAction = AppSettings.getInstance(getActivity()).getClickAction();
        switch (clickAction) {
            case 0:
                openStatistics(selectedAccount);
                break;

            case 1:
                // Without the paid version or a trial, only rows at positions 0 to 4 can be
                // refreshed by clicking. Position 5 or later shows the free-version message
                // formatted with 5.
                if (!AppSettings.isPaidVersion() && !AppSettings.isTrialActive() && position >= 5) {
                    String message = getString(R.string.free_version_limit, 5);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    refreshAccount(selectedAccount);
                }
                break;

            case 2:
                showBalanceDialog(selectedAccount);
                break;

            case 3:
                editAccount(selectedAccount);
                break;
        }
    }

    public void reloadAccounts() {
        if (adapter != null) {
            // restartLoader drops the current loader and runs onCreateLoader again. The new cursor
            // then arrives in onLoadFinished.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public int getGroupId() {
        return groupId;
    }

    private Account getAccountAt(int position) {
        // The adapter moves its cursor to that position and returns it, and readAccount reads the
        // current row. The account must therefore be read before anything else moves the cursor.
        Cursor cursor = ((Cursor) getListView().getItemAtPosition(position));
        return AccountsDbController.readAccount(getActivity(), cursor);
    }

    private void editAccount(Account account) {
        // The account is stored before NewAccountActivity starts for editing, with its id and
        // group.
        AppUtils.storeSelectedAccount(getActivity(), account);
        NewAccountActivity.startForEdit(getActivity(), account.getId(), account.getGroup());
    }

    private void openStatistics(Account account) {
        StatisticsActivity.start(getActivity(), account.getId());
    }

    private void showBalanceDialog(Account account) {
        // The balance dialog is refused until the account's first update has finished, and a
        // message is shown instead. The dialog gets this fragment, the account name and the
        // account id.
        if (account.isFirstUpdatePending()) {
            String message = getString(R.string.config_wait_first_update_message);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        } else {
            DialogFragment balanceDialog = BalanceDialog.newInstance(this, account.getName(), account.getId());
            balanceDialog.show(getFragmentManager(), BalanceDialog.TAG);
        }
    }

    private void refreshAccount(Account account) {
        FragmentActivity activity = getActivity();
        // virtual accounts are updated through their parent account
        Account accountToUpdate = account;
        // The parent is loaded from the database by its id. An account whose parent id is 0 or
        // negative is updated itself.
        if (account.getParentAccountId() > 0) {
            accountToUpdate = AccountsDbController.getAccount(activity.getApplicationContext(), account.getParentAccountId());
        }
        AccountsService.updateAccount(activity, accountToUpdate.getId());
    }

    public void shareAccount(Account account, String problemText) {
        FragmentActivity activity = getActivity();
        if (activity == null || account == null) return;

        // The retry in onRequestPermissionsResult uses selectedAccount, not this method's account
        // argument. A deferred share therefore targets whatever account is selected when the grant
        // arrives.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
            pendingShareText = problemText;
            return;
        }

        // The cache holds the account's last stored content. An empty or missing cache means no
        // update has been stored yet, so a wait message is shown instead of a report.
        String xml = FileCache.readCache(activity, account.getId());

        if (!TextUtils.isEmpty(xml)) {
            String appInfo = ReportInfo.getAppInfo();
            appInfo += "\n" + ReportInfo.getDeviceInfo();

            // The body is newline-joined: app info, device info, the user's problem text, then the
            // cached content.
            String reportText = appInfo + "\n" + problemText + "\n" + xml;

            // The title is the fixed prefix, the provider name, ":", the app version, "+" for paid
            // or trial, ":", the sub-account id and ":" when present, then a space. With provider
            // name P, version 2.1, a trial and sub-account 7, the part after the prefix is
            // "P:2.1+:7: ".
            StringBuilder reportTitle = new StringBuilder("BalanceBY:");
            reportTitle.append(RepositoryManager.getProviderName(activity, account.getProviderId()));
            Provider provider = RepositoryDao.findById(activity, account.getProviderId());
            reportTitle.append(":");

            // If the package info cannot be read, the version, the "+" and the colon that follows
            // them are left out of the title.
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                reportTitle.append(packageInfo.versionName);
                if (AppSettings.getInstance(activity).isPaidVersion() ||
                        AppSettings.getInstance(activity).isTrialActive()) {
                    reportTitle.append("+");
                }
                reportTitle.append(":");
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }

            if (account.hasSubAccount()) {
                reportTitle.append(account.getSubAccountId());
                reportTitle.append(":");
            }
            FeedbackMailer.sendProviderReport(activity, provider, account, reportTitle.append(" ").toString(), reportText);
        } else {
            String message = getString(R.string.config_wait_first_update_message);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    private void sendAccountFile(Account account) {
        FragmentActivity activity = getActivity();
        // This uses request code 101. The retry reads selectedAccount, so the account must still
        // be selected when permission is granted.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
            return;
        }

        String xml = FileCache.readCache(activity.getApplicationContext(), account.getId());
        // The same empty-cache rule as shareAccount applies: without stored content, only the wait
        // message is shown.
        if (!TextUtils.isEmpty(xml)) {
            Provider provider = RepositoryDao.findById(activity, account.getProviderId());
            FeedbackMailer.openProviderReport(activity, provider, xml);
        } else {
            String message = getString(R.string.config_wait_first_update_message);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    public void moveToGroup(int accountId, int targetGroupId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ContentValues values = new ContentValues();
            // Both columns change in one update. The order index is one past the target group's
            // current maximum so the account sorts last there; a maximum of 4 gives 5.
            values.put("account_group", targetGroupId);

            int orderIndex = AccountsDbController.getMaxOrderIndex(activity, targetGroupId) + 1;
            values.put("account_order_index", orderIndex);
            ContentResolver resolver = activity.getContentResolver();
            resolver.update(BalanceContract.Accounts.contentUri,
                    values,
                    "_id = ?",
                    new String[]{String.valueOf(accountId)});

            // Groups that GroupDao judges unused are pruned after the move, and the activity is
            // refreshed so the change is shown.
            GroupDao.deleteUnusedGroups(activity.getApplicationContext());
            ActivityUtils.refresh(activity);
        }
    }

    public void showCreateGroupDialog(final int accountId) {
        final EditText input = new EditText(getActivity());

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_new_group)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing -1 as the id makes saveGroup return the id of the newly stored
                        // group. The account is then moved into that group with the entered name.
                        int newGroupId = GroupDao.saveGroup(getActivity(), -1,
                                input.getText().toString());
                        moveToGroup(accountId, newGroupId);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setView(input)
                .create();
        // getWindow is valid here because create() has already run. This asks for the soft
        // keyboard to open with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }

    public void sortAccount(int accountId, int action) {
        AccountOrder accountOrder = new AccountOrder();
        // AccountOrder moves the account within this fragment's group as the action says. The list
        // is then reloaded to show the new order.
        accountOrder.moveAccount(getActivity().getApplicationContext(), accountId, action, groupId);
        reloadAccounts();
    }

    private boolean handleMenuItem(MenuItem item) {
        // Context items carry the pressed row's position, so selectedAccount is re-read from it.
        // Options items carry no menu info and keep the previous selection.
        if (item.getMenuInfo() != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            selectedAccount = getAccountAt(info.position);
        }

        FragmentActivity activity = getActivity();

        // Options items are matched by resource id and context items by the numeric ids assigned
        // in onCreateContextMenu. Returning false lets the caller fall back to the superclass.
        if (item.getItemId() == R.id.newAccountMenuItem) {
            NewAccountActivity.launchForGroup(activity, groupId);
            return true;
        } else if (item.getItemId() == R.id.updateAllMenuItem) {
            updateAllAccounts();
            return true;
        } else if (item.getItemId() == 204) {
            editAccount(selectedAccount);
            return true;
        } else if (item.getItemId() == 202) {
            openStatistics(selectedAccount);
            return true;
        } else if (item.getItemId() == 401) {
            if (activity != null) {
                PackageManager packageManager = activity.getPackageManager();
                try {
                    // A null launch intent means the package is not installed. It is routed into
                    // the same catch as a lookup failure, so in both cases LinkOpener is given the
                    // package name instead.
                    Intent intent = packageManager.getLaunchIntentForPackage("by.mobilebank.credit");

                    if (null == intent) {
                        throw new PackageManager.NameNotFoundException();
                    }

                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The launched app receives this app's package name under the CallingPackage
                    // key.
                    intent.putExtra("CallingPackage", activity.getPackageName());
                    activity.startActivity(intent);
                } catch (PackageManager.NameNotFoundException ex) {
                    LinkOpener.openLink(activity, "by.mobilebank.credit");
                }
            }
            return true;
        } else if (item.getItemId() == 203) {
            showBalanceDialog(selectedAccount);
            return true;
        } else if (item.getItemId() == 209) {
            // The account is captured now, so the confirmation deletes the account chosen when the
            // dialog opened even if selectedAccount changes first.
            final Account account = selectedAccount;
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.account_delete_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Provider info is tracked before the account row is deleted. Unused
                            // groups are then pruned and the activity refreshed.
                            Tracker.trackProvider(RepositoryManager.getProviderInfo(activity, account));

                            AccountsDbController.deleteAccount(activity.getApplicationContext(), account.getId());
                            GroupDao.deleteUnusedGroups(activity);
                            ActivityUtils.refresh(activity);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // ignore
                        }
                    }).show();
            return true;
        } else if (item.getItemId() == 206) {
            // The account is captured when the dialog opens. On OK, only its name changes before
            // the whole account is saved; any text, including an empty one, is stored as entered.
            final Account account = selectedAccount;
            final EditText text = new EditText(activity);
            text.setText(account.getName());
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.rename_virtual_account_menu_label)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            account.setName(text.getText().toString());
                            AccountsDbController.saveAccount(activity, account);

                            String message = getString(R.string.account_stored_message);
                            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();

                            reloadAccounts();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // ignore
                        }
                    })
                    .setView(text).create();

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();

            return true;
        } else if (item.getItemId() == 210) {
            final Account account = selectedAccount;
            // With no URL for the provider nothing opens, but the item still counts as handled.
            String url = RepositoryManager.getProviderUrl(getActivity(), account.getProviderId());
            if (!TextUtils.isEmpty(url)) {
                Intent openWebBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(openWebBrowserIntent);
            }
            return true;
        } else if (item.getItemId() == 211) {
            // The callback reads selectedAccount when the text is entered, not when the dialog
            // opened.
            ProblemReportDialog.showProblemDialog(getContext(), R.string.describe_your_problem, new ProblemReportDialog.ProblemListener() {
                @Override
                public void onProblemEntered(String text) {
                    shareAccount(selectedAccount, text);
                }
            });

            return true;
        } else if (item.getItemId() == 212) {
            sendAccountFile(selectedAccount);
            return true;
        } else if (item.getItemId() == 201) {
            refreshAccount(selectedAccount);
            return true;
        } else if (item.getItemId() == 208) {
            // The move and sort dialogs each receive the account id and this fragment's group id.
            // The item is consumed as soon as the dialog is shown.
            MoveToGroupDialog md = MoveToGroupDialog.newInstance(null, getString(R.string.move_to_group_menu_label),
                    selectedAccount.getId(), groupId);
            md.show(getFragmentManager(), MoveToGroupDialog.TAG);
            return true;
        } else if (item.getItemId() == 207) {
            SortDialog sd = SortDialog.newInstance(null, getString(R.string.sort_menu_label),
                    selectedAccount.getId(), groupId);
            sd.show(getFragmentManager(), SortDialog.TAG);
            return true;
        } else if (item.getItemId() >= 301 &&
                item.getItemId() < 326) {
            try {
                // The command index is the item id minus 301, so item 303 runs the third command,
                // index 2. A ProviderException is only logged and the method returns false.
                int position = item.getItemId() - 301;
                XmlRepository repository = (XmlRepository) RepositoryManager.getRepository(activity,
                        selectedAccount.getProviderId());

                // The command is dispatched only when the repository has commands, and only then
                // does the method report the item as handled.
                if (repository != null && repository.getExternalCommands().length > 0) {
                    AccountsService.executeExternalCommand(activity, selectedAccount.getId(), repository.getExternalCommands()[position]);
                    return true;
                }
            } catch (ProviderException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void updateAllAccounts() {
        Context context = getActivity();
        // Only accounts in this fragment's group are updated.
        AccountsService.updateAccounts(context, groupId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // Rows with status 102 and rows outside this group are excluded, and the rest are
            // sorted by account_order_index. groupId is an int, so concatenating it into the
            // selection keeps the query well-formed.
            return new CursorLoader(getActivity(),
                    BalanceContract.Accounts.accountsWithBalancesUri,
                    null,
                    "account_status<>102 AND account_group=" + groupId,
                    null,
                    "account_order_index");
        }
        // Only loader id 0 exists, so any other id is an error.
        throw new RuntimeException();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The tracking pass runs on at most one loaded cursor per stored day. It reads the cursor
        // before the adapter receives it.
        if (isSyncNeeded()) {
            trackProviderUsage(cursor);
        }
        // trackProviderUsage leaves the cursor after its last row. The adapter moves the cursor to
        // each position itself, so binding is not affected.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter gives up the cursor that the loader is about to release.
        adapter.swapCursor(null);
    }

    private synchronized boolean isSyncNeeded() {
        // Compared by exact value with the stored date, so it only matches a value written by
        // trackProviderUsage.
        long today = getTodayMillis();
        return AppUtils.getLastSyncDate(getActivity()) != today;
    }

    private synchronized void trackProviderUsage(Cursor cursor) {
        long today = getTodayMillis();

        // The date is stored before the loop runs. A failure partway through still counts the day
        // as done, so no second pass happens that day.
        AppUtils.setLastSyncDate(getActivity(), today);

        // The loop starts from the cursor's current position. A cursor fresh from the loader sits
        // before its first row, so every account is visited once.
        while (cursor.moveToNext()) {
            Account account = AccountsDbController.readAccount(getActivity(), cursor);

            Provider provider = RepositoryDao.findById(getActivity(), account.getProviderId());
            if (provider != null) {
                // send provider usage data
                Tracker.trackProvider(provider.getId());
            }

        }
    }

    private synchronized long getTodayMillis() {
        // Returns local midnight in the default time zone for the current day; 14:35:20.123
        // becomes 00:00:00.000 of the same date. The value must match between isSyncNeeded and
        // trackProviderUsage.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTimeInMillis();
    }

    public int getFragmentGroupId() {
        return groupId;
    }

    final class AccountsAdapter extends ResourceCursorAdapter {

        AccountsAdapter(Context context, int layout, Cursor cursor) {
            // The cursor argument is ignored and auto-requery is off. Data arrives only through
            // swapCursor, and the loader delivers changes.
            super(context, layout, null, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);
            // Each new row view gets one holder, stored as its tag. bindView fetches the holder
            // again when the view is recycled instead of looking up its child views.
            AccountRowHolder holder = new AccountRowHolder(view);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(final View view, final Context context, Cursor cursor) {
            AccountRowHolder holder = (AccountRowHolder) view.getTag();

            // The binder receives the child fragment manager and this fragment along with the
            // row's cursor.
            AccountRowBinder.bindAccount(context, holder, cursor, getChildFragmentManager(), AccountsListFragment.this);

            Bundle eventBundle = firstAccountBundle;
            String firstAccountName = AccountsListFragment.this.firstAccountName;
            // The rest of bindView runs only while a first-account bundle from the receiver is
            // still pending.
            if (eventBundle == null || firstAccountName == null) return;

            String accountName = CursorUtils.getString(cursor, "account_name");
            int status = CursorUtils.getInt(cursor, "account_status");

            // Clearing both fields on the first matching row means the event is sent once. Status
            // 100 or 101 sends the bundle's string values plus any error message, and status 1
            // sends an event without parameters.
            if (firstAccountName.equals(accountName) &&
                    (status == 100
                            || status == 101
                            || status == 1)) {
                AccountsListFragment.this.firstAccountBundle = null;
                AccountsListFragment.this.firstAccountName = null;
                if (status == 100
                        || status == 101) {

                    Map<String, String> params = new HashMap<>();
                    Set<String> keys = eventBundle.keySet();
                    for (String key : keys) {
                        // Bundle.getString returns null for values that are not strings, so only
                        // string entries with non-null keys reach the parameter map.
                        String parameter = eventBundle.getString(key);
                        if (parameter != null && key != null) {
                            params.put(key, parameter);
                        }
                    }

                    String errorMessage = CursorUtils.getString(cursor,
                            "account_error_message");
                    if (null != errorMessage) {
                        params.put("errorMessage", errorMessage);
                    }

                    Tracker.trackEvent(params);
                } else {
                    Tracker.trackEvent();
                }
            }
        }
    }
}
