/*
 * Drives the accounts screen end to end under Robolectric. Before each test it starts the stub
 * servers, points the app's repository at them and launches the activity. It then stores two
 * accounts and runs one group update through AccountsService by hand, which gives the list three
 * rows to work on: Home, Broken and the sub-account Home*. The helpers all follow one pattern:
 * open a row's context menu, dialog or tap, then call idle() so services, loaders and layout
 * settle before the test asserts on rows, toasts, or the activities and services that were
 * started.
 */
package com.zalnodor.balance.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.AccountsService;
import com.zalnodor.balance.NewAccountActivity;
import com.zalnodor.balance.StatisticsActivity;
import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.dialogs.BalanceDialog;
import com.zalnodor.balance.labels.ActivityUtils;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.labels.AppUtils;
import com.zalnodor.balance.stubs.StubServer;
import com.zalnodor.balance.tasks.TaskRunner;
import com.zalnodor.balancepro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The main screen as its user meets it: the app starts against the stub servers, accounts are
 * updated by the service, and each job of the list's menus and taps is run from the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AccountsListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String base;
    private AccountsActivity activity;
    private int home;
    private int broken;
    private Intent startedAtLaunch;

    @Before
    public void setUp() throws Exception {
        // StubServer.start() returns the base URL that the repository URL and the provider-site
        // assertions are built on.
        base = StubServer.start();
        AppSettings.getInstance(app).setRepoUrl(base + "repo/");
        activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // Waits for an empty task on the shared executor, so work the launch queued before it has
        // had its turn before the started service is read.
        TaskRunner.executor.submit(() -> { }).get();
        // Peeks rather than takes, so the launch intent stays queued; runService() later drains
        // the queue past it and keeps only the update intent.
        startedAtLaunch = shadowOf(app).peekNextStartedService();
        home = addAccount("Home", "secret");
        // Only the password differs from Home; the stub site rejects it, which gives the
        // authorization-error row the tests expect.
        broken = addAccount("Broken", "wrong");
        // This only sends a start intent; nothing is updated until runService() runs the service
        // for it.
        AccountsService.updateAccounts(app, 1);
        runService();
    }

    /**
     * Every account logs in as "demo"; the provider defaults to "demo" unless the three-argument
     * form names another.
     */
    private int addAccount(String name, String password) {
        return addAccount(name, password, "demo");
    }

    private int addAccount(String name, String password, String provider) {
        Account account = new Account();
        account.setId(-1);
        account.setProviderId(provider);
        account.setLogin("demo");
        account.setPassword(password);
        account.setName(name);
        // The returned id is what the tests later compare against ACCOUNT_ID extras and pass to
        // getAccount.
        int id = AccountsDbController.saveAccount(app, account);
        ActivityUtils.refresh(app);
        return id;
    }

    /**
     * Runs the service for the last intent a static starter sent, as Android would.
     */
    private void runService() throws Exception {
        // Builds the service around the newest queued intent, so each call handles only the last
        // request sent since the previous drain.
        ServiceController<AccountsService> service = Robolectric.buildService(AccountsService.class, lastService()).create();
        service.startCommand(0, 1);
        // Neither looper is exposed, so both are read by reflection. Idling each one runs what the
        // start command posted there before the screen itself is idled.
        for (String looperField : new String[]{"mServiceLooper", "updateLooper"}) {
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), looperField)).idle();
        }
        idle();
    }

    private Intent lastService() {
        Intent last = null;
        // Takes every queued start, so it returns null when nothing was started since the last
        // call, and later calls see only newer starts.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    /**
     * Lets the lists' loaders deliver and the screen lay out.
     */
    private void idle() throws Exception {
        // Each round moves the main looper's clock 20 ms and stops once no list fragment has a
        // loader still running. The real 10 ms sleep gives the loaders' background threads time to
        // finish. The loop gives up after 500 rounds, which is 10 s of looper time.
        TaskRunner.executor.submit(() -> { }).get();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean loading = false;
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                loading |= fragment instanceof AccountsListFragment && fragment.getLoaderManager().hasRunningLoaders();
            }
            if (!loading) {
                break;
            }
            Thread.sleep(10);
        }
        // The extra 100 ms lets the rows delivered in the last round lay out before tests read
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private AccountsListFragment list() {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Asks the adapter for the current page's item; the cast assumes every page is an accounts
        // list.
        return (AccountsListFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private View row(int position) {
        // Child views match adapter positions only while the list is unscrolled and every row
        // fits, which the tall qualifier ensures.
        return list().getListView().getChildAt(position);
    }

    private String text(int position, int viewId) {
        TextView view = row(position).findViewById(viewId);
        // A hidden view gives null, so assertNull in the tests means "not shown", not "empty
        // text".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private List<Integer> contextMenu(int position) {
        ListView listView = list().getListView();
        listView.showContextMenuForChild(row(position));
        // Robolectric shows a context menu as a list dialog, so the items are read from the latest
        // dialog. Their ids are collected in display order so that select() can turn an id into
        // the index to click.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            ids.add(((MenuItem) items.getItem(i)).getItemId());
        }
        return ids;
    }

    private void select(int position, int itemId) throws Exception {
        int index = contextMenu(position).indexOf(itemId);
        // Fails with the missing id instead of clicking index -1.
        assertTrue("menu item " + itemId, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }

    private void clickRow(int position) throws Exception {
        ListView listView = list().getListView();
        // Passes the adapter's own row id, as a real tap would, so listeners that look the account
        // up by id get the right one.
        listView.performItemClick(row(position), position, listView.getItemIdAtPosition(position));
        idle();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void ok(Dialog dialog) throws Exception {
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /**
     * Searches depth-first and returns the first match in pre-order, or null when the tree has
     * none. The loop checks instanceof each time, so a leaf that is not the type ends at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void enter(String text) throws Exception {
        // Fills the dialog's first text field, so it only suits dialogs with one input.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        ok(dialog());
    }

    private void pick(int index) throws Exception {
        // Clicks the item at this index in the first list found in the latest dialog.
        shadowOf(find(dialog().getWindow().getDecorView(), ListView.class)).performItemClick(index);
        idle();
    }

    private Intent nextActivity() {
        // Takes the start from the queue, so each call sees the next activity, or null when none
        // was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The attachment as the mail app reads it.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The \A delimiter makes the whole stream one token. An empty attachment would make
            // next() throw NoSuchElementException rather than return "".
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void startDownloadsTheRepositoryPostsItsNoticeAndStartsTheService() {
        // The launch intent was kept by the peek in setUp.
        assertEquals(AccountsService.class.getName(), startedAtLaunch.getComponent().getClassName());
        assertEquals("demo", AppUtils.getAddedProviders(app)[0]);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is looked up by its notification id and checked by its title alone.
        assertEquals(app.getString(R.string.repository_updated_title), shadowOf(manager).getNotification(1500)
                .extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void rowsShowNameMainBalanceStatusAndError() {
        assertEquals("Home", text(0, R.id.row_label));
        // Home's main balance is shown with two decimals and its units; its second balance carries
        // its name only as the content description.
        assertEquals("123.45 BYN", text(0, R.id.row_balance0));
        assertNull(text(0, R.id.row_info_error));
        assertEquals(View.GONE, row(0).findViewById(R.id.row_status).getVisibility());
        assertEquals("Start 100", text(0, R.id.row_info1));
        assertEquals("Bonus", row(0).findViewById(R.id.row_balance1).getContentDescription());

        assertEquals("Broken", text(1, R.id.row_label));
        assertEquals(app.getString(R.string.authorization_error), text(1, R.id.row_info_error));
        ImageView status = row(1).findViewById(R.id.row_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(R.drawable.status_error, shadowOf(status.getDrawable()).getCreatedFromResId());
        // the report icon takes the main balance's place
        assertNull(text(1, R.id.row_balance0));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.icon_send_message).getVisibility());
        // with a tooltip over it, the first time only
        TextView tooltip = ShadowDialog.getLatestDialog().findViewById(R.id.tooltip_text);
        assertEquals(app.getString(R.string.send_report_menu_label), tooltip.getText().toString());
        assertTrue(AppSettings.getInstance(app).isReportShown());

        // Home* is the sub-account row, third only because the two stored accounts come first.
        assertEquals("Home*", text(2, R.id.row_label));
        assertEquals("5.50 BYN", text(2, R.id.row_balance0));
    }

    @Test
    public void subAccountIsUpdatedThroughItsParentAndRenamedInPlace() throws Exception {
        List<Integer> menu = contextMenu(2);
        // The sub-account's menu offers rename but not the edit, site or report items its parent
        // has.
        assertTrue(menu.contains(206));
        assertFalse(menu.contains(204) || menu.contains(210) || menu.contains(211));
        select(2, 201);
        Intent update = lastService();
        assertEquals("com.example.balancepro.SERVICE.UPDATE_ACCOUNT", update.getAction());
        // Updating a sub-account sends its parent's id, since the update itself runs for the
        // parent account.
        assertEquals(home, update.getIntExtra("ACCOUNT_ID", 0));

        select(2, 206);
        enter("Line");
        assertEquals(app.getString(R.string.account_stored_message), ShadowToast.getTextOfLatestToast());
        assertEquals("Line", text(2, R.id.row_label));
    }

    @Test
    public void statisticsEditAndProviderSiteOpenTheirScreens() throws Exception {
        select(0, 202);
        Intent statistics = nextActivity();
        assertEquals(StatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        assertEquals(home, statistics.getIntExtra("ACCOUNT_ID", 0));

        select(0, 204);
        Intent edit = nextActivity();
        assertEquals(NewAccountActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(home, edit.getIntExtra("ACCOUNT_ID", 0));

        select(0, 210);
        Intent site = nextActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(base + "site/account", site.getDataString());
    }

    @Test
    public void cardBalancesAreChosenOnceTheAccountWasUpdated() throws Exception {
        addAccount("New", "secret");
        // The third account gets no update, so its row shows the not-yet-updated case.
        idle();
        select(3, 203);
        assertEquals(app.getString(R.string.config_wait_first_update_message), ShadowToast.getTextOfLatestToast());

        select(0, 203);
        ListView balances = find(dialog().getWindow().getDecorView(), ListView.class);
        // Home has two balances, and both start checked. Unchecking the first leaves "17.00 pts"
        // as the only chosen balance, so it moves into the main slot and the second slot is
        // hidden.
        assertEquals(2, balances.getCount());
        assertTrue(balances.isItemChecked(0) && balances.isItemChecked(1));
        balances.setItemChecked(0, false);
        ok(dialog());
        assertEquals("17.00 pts", text(0, R.id.row_balance0));
        assertNull(text(0, R.id.row_balance1));
    }

    @Test
    public void sortMovesTheAccountToTheTop() throws Exception {
        select(1, 207);
        // Index 0 in the sort dialog is the top place, so Broken moves ahead of Home.
        pick(0);
        assertEquals("Broken", text(0, R.id.row_label));
        assertEquals("Home", text(1, R.id.row_label));
    }

    @Test
    public void moveToANewGroupAddsItsPage() throws Exception {
        select(1, 208);
        // The dialog lists the existing groups followed by a "new group" entry.
        pick(1); // after the one group: a new one
        enter("Work");
        int group = AccountsDbController.getAccount(app, broken).getGroup();
        // 1 is the one existing group, so any other id means a group was created.
        assertTrue(group != 1);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Work", pager.getAdapter().getPageTitle(1));
        // The pager still shows the first page, which keeps Home and its sub-account Home*.
        assertEquals(2, list().getListView().getCount());
    }

    @Test
    public void deleteRemovesTheAccountAfterAskingAndItsEmptyPage() throws Exception {
        select(1, 208);
        pick(1);
        enter("Work");
        ViewPager pager = activity.findViewById(R.id.pager);
        // The Work page holds only Broken, so row 0 there is the account being deleted.
        pager.setCurrentItem(1);
        idle();
        select(0, 209);
        // Deletion waits on the confirmation dialog's positive button.
        ok(dialog());
        assertNull(AccountsDbController.getAccount(app, broken));
        assertEquals(1, pager.getAdapter().getCount());
        // Once the empty Work page is removed, the pager shows the first page again, where Home*
        // is the second row.
        assertEquals("Home*", text(1, R.id.row_label));
    }

    /**
     * FileProvider keeps its roots in a static cache, which would hold an earlier test's storage.
     */
    private void allowStorage() {
        // The report is written to storage and shared through FileProvider, so the storage
        // permission comes first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void reportIsMailedWithItsAttachment() throws Exception {
        allowStorage();
        // not before the account's first update
        addAccount("New", "secret");
        idle();
        // The new, never-updated account still asks for the report text before refusing.
        select(3, 211);
        enter("no balance shown");
        assertEquals(app.getString(R.string.config_wait_first_update_message), ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());

        select(0, 211);
        enter("no balance shown");
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail goes through a chooser. The subject starts with the app and provider name, and
        // its single attachment is a content URI under the app's own FileProvider authority.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("BalanceBY:Demo ISP:"));
        List<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attachments.size());
        assertEquals("com.zalnodor.balancepro.provider", attachments.get(0).getAuthority());
        String report = read(attachments.get(0));
        assertTrue(report.contains("no balance shown"));
        // The report holds both the user's text and the provider's update log line.
        assertTrue(report.contains("UPDATE: Demo ISP(demo)"));
    }

    @Test
    public void reportViewIsRefusedWhileUnpaid() throws Exception {
        allowStorage();
        // Without the paid flag the view-report item is left out of the menu entirely.
        assertFalse(contextMenu(0).contains(212));

        AppSettings.getInstance(app).setPaidVersion(true);
        select(0, 212);
        Intent view = nextActivity();
        assertEquals("text/plain", view.getType());
        // The viewer can read the content URI only through this grant.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(read(view.getData()).contains("UPDATE: Demo ISP(demo)"));
    }

    @Test
    public void searchCreditsOpensTheBankAppsStorePage() throws Exception {
        addAccount("Bank", "secret", "208");
        idle();
        // The bank-credit item appears only for accounts whose provider is "208", which row 0's
        // "demo" provider is not.
        assertFalse(contextMenu(0).contains(401));
        select(3, 401);
        assertEquals("market://details?id=by.mobilebank.credit", nextActivity().getDataString());
    }

    @Test
    public void categoryCommandRunsThroughTheService() throws Exception {
        // The category command shows with a leading "*" in the menu and runs through the service,
        // carrying its name and the account id.
        int index = contextMenu(0).indexOf(301);
        ListAdapter items = ((AlertDialog) dialog()).getListView().getAdapter();
        assertEquals("* Reset the counter", ((MenuItem) items.getItem(index)).getTitle().toString());
        select(0, 301);
        Intent command = lastService();
        assertEquals("reset", command.getStringExtra("EXECUTE_EXTERNAL_COMMAND_EXTRA"));
        assertEquals(home, command.getIntExtra("UPDATE_ACCOUNT_ID_EXTRA", 0));
    }

    @Test
    public void optionsMenuAddsAnAccountToTheGroupAndUpdatesIt() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.newAccountMenuItem);
        Intent add = nextActivity();
        assertEquals(NewAccountActivity.class.getName(), add.getComponent().getClassName());
        // New accounts go into the shown page's group, which is 1 here.
        assertEquals(1, add.getIntExtra("GROUP_ID", 0));

        shadowOf(activity).clickMenuItem(R.id.updateAllMenuItem);
        Intent update = lastService();
        assertEquals("com.example.balancepro.SERVICE.UPDATE_ACCOUNTS", update.getAction());
        assertEquals(1, update.getIntExtra("GROUP_ID", 0));
    }

    private void setClickAction(String action) {
        // commit() writes at once, so the preference is in place before the tap that reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("click_action", action).commit();
    }

    @Test
    public void aTapRunsTheChosenClickAction() throws Exception {
        // "0" opens statistics, "1" updates the account, "2" shows the balance dialog and "3"
        // opens the edit screen.
        setClickAction("0");
        clickRow(0);
        assertEquals(StatisticsActivity.class.getName(), nextActivity().getComponent().getClassName());

        setClickAction("1");
        clickRow(0);
        assertEquals(home, lastService().getIntExtra("ACCOUNT_ID", 0));

        setClickAction("2");
        clickRow(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(BalanceDialog.TAG) != null);

        setClickAction("3");
        clickRow(0);
        Intent edit = nextActivity();
        assertEquals(NewAccountActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(home, edit.getIntExtra("ACCOUNT_ID", 0));
    }

    @Test
    public void theFreeVersionUpdatesOnlyTheFirstFiveRowsByATap() throws Exception {
        for (int i = 0; i < 3; i++) {
            addAccount("Extra " + i, "secret");
        }
        idle();
        // With three extra accounts the list has six rows, positions 0 to 5. Position 5 is the
        // sixth row, beyond the free limit of five, so it gets the limit toast and no service
        // start.
        clickRow(5);
        assertEquals(app.getString(R.string.free_version_limit, 5), ShadowToast.getTextOfLatestToast());
        assertNull(lastService());

        clickRow(4);
        // Position 4, the fifth row, is still allowed; its id is read from the adapter's cursor
        // instead of being assumed.
        assertEquals(AccountsDbController.readAccount(app, (Cursor) list().getListView().getItemAtPosition(4)).getId(),
                lastService().getIntExtra("ACCOUNT_ID", 0));
    }
}
