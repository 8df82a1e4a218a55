/*
 * Checks the home-screen widgets against stored accounts. Each test saves an account with one
 * updated balance, creates a widget slot through Robolectric's widget manager, and opens the
 * configure activity to bind the widget to that account. It then reads the widget's shown views
 * for the rendered text, the click intents and the size fit. Other tests use WidgetUpdater and
 * AccountWidgetRenderer to check that later account changes and balance deletions redraw, or do
 * not redraw, the bound widget.
 */
package com.zalnodor.balance.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.labels.AppUtils;
import com.zalnodor.balancepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AccountWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's widget manager keeps the views last applied to each widget id, which text()
     * and fitsAt() read.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private int saveAccount(String name, double amount) {
        Account account = new Account();
        account.setId(-1);
        account.setProviderId("site");
        account.setName(name);
        int id = AccountsDbController.saveAccount(app, account);
        // The account is read back so the update goes to the stored row, which has its id and an
        // empty balance list.
        account = AccountsDbController.getAccount(app, id);
        Balance balance = new Balance(amount);
        balance.setUnits("BYN");
        account.getBalances().add(balance);
        account.setStatus(1);
        // Gives the account one BYN balance, so widgets have a main balance to show, e.g. 250 as
        // "250.00 BYN".
        AccountsDbController.saveAccountUpdate(app, account, true);
        return id;
    }

    /**
     * Places a widget as the launcher does and picks the account on the configure screen.
     */
    private Activity placeWidget(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigActivity activity = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
        // Each test saves exactly one account, so item 0 is the account to bind.
        shadowOf(activity.getListView()).performItemClick(0);
        return activity;
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /**
     * Whether the widget's text shows whole when the widget is laid out at the size in dp.
     */
    private boolean fitsAt(int widgetId, int viewId, int widthDp, int heightDp) {
        View widget = widgets.getViewFor(widgetId);
        float density = app.getResources().getDisplayMetrics().density;
        // Sizes are turned into pixels by the display density; with a density of 2, 140 by 70 dp
        // measures at 280 by 140 px.
        widget.measure(View.MeasureSpec.makeMeasureSpec((int) (widthDp * density), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (heightDp * density), View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        TextView text = widget.findViewById(viewId);
        int bottom = text.getHeight();
        // getTop() is relative to the parent, so summing it up to the widget root gives the text's
        // bottom in widget coordinates.
        for (View view = text; view != widget; view = (View) view.getParent()) {
            bottom += view.getTop();
        }
        // The text must be at least one line tall and end inside the widget, so a clipped or
        // zero-height line fails.
        return text.getHeight() >= text.getLineHeight() && bottom <= widget.getHeight();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void configuredWidgetsShowNameAndMainBalance() {
        saveAccount("Home phone", 250);
        int small = widgets.createWidget(AccountWidget1x1.class, R.layout.widget_1x1_layout_light_margin_normal);
        int wide = widgets.createWidget(AccountWidget2x1.class, R.layout.widget_2x1_layout_light_margin_big);

        Activity activity = placeWidget(small);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Home phone", text(small, R.id.widget_1x1_account_name));
        assertEquals("250.00 BYN", text(small, R.id.widget_1x1_account_balance));

        placeWidget(wide);
        // Placing a 2x1 widget stores layout type 1 in its saved config.
        assertEquals(1, AppUtils.loadWidgetConfig(app, wide).getLayoutType());
        assertEquals("Home phone", text(wide, R.id.widget_2x1_account_name));
        assertEquals("250.00 BYN", text(wide, R.id.widget_2x1_account_balance));
        // a widget two cells wide and one high (70 dp) still shows the balance
        assertTrue(fitsAt(wide, R.id.widget_2x1_account_balance, 140, 70));
    }

    @Test
    public void clickIntentsCarryTheAccount() {
        int accountId = saveAccount("Card", 10);
        int widgetId = widgets.createWidget(AccountWidget1x1.class, R.layout.widget_1x1_layout_light_margin_normal);
        placeWidget(widgetId);
        View view = widgets.getViewFor(widgetId);

        // the icon updates the account through the update service
        view.findViewById(R.id.widget_1x1_icon).performClick();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("com.zalnodor.balance.AccountsService", update.getComponent().getClassName());
        // The account id travels as the last path segment of the intent's data URI.
        assertEquals(String.valueOf(accountId), update.getData().getLastPathSegment());

        // the rest of the widget opens the account list
        view.performClick();
        assertEquals("com.zalnodor.balance.AccountsActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountChangeRedrawsItsWidgetsAfterRestart() {
        int accountId = saveAccount("Old name", 1);
        int widgetId = widgets.createWidget(AccountWidget1x1.class, R.layout.widget_1x1_layout_light_margin_normal);
        placeWidget(widgetId);

        // the index is rebuilt from the system's widgets, as the application does at start
        WidgetUpdater.reloadFromSystem(app);
        Account account = AccountsDbController.getAccount(app, accountId);
        account.setName("New name");
        AccountsDbController.saveAccount(app, account);
        WidgetUpdater.updateAccountWidgets(app, accountId);
        assertEquals("New name", text(widgetId, R.id.widget_1x1_account_name));

        // a removed widget is no longer redrawn
        new AccountWidget1x1().onDeleted(app, new int[]{widgetId});
        account.setName("Third name");
        AccountsDbController.saveAccount(app, account);
        WidgetUpdater.updateAccountWidgets(app, accountId);
        assertEquals("New name", text(widgetId, R.id.widget_1x1_account_name));
    }

    @Test
    public void aBalanceRowGoneBeforeTheRedrawShowsZero() {
        int accountId = saveAccount("Card", 10);
        int widgetId = widgets.createWidget(AccountWidget1x1.class, R.layout.widget_1x1_layout_light_margin_normal);
        placeWidget(widgetId);
        // the account is read, then its balances are removed before the widget is drawn
        Account account = AccountsDbController.getAccount(app, accountId);
        // A null selection deletes every balance row. The renderer still gets the account read
        // before the deletion, with its balance list intact.
        app.getContentResolver().delete(BalanceContract.Balances.contentUri, null, null);
        AppWidgetManager.getInstance(app).updateAppWidget(widgetId,
                AccountWidgetRenderer.createViews(app, account, AppUtils.loadWidgetConfig(app, widgetId)));
        // Only the "0.00" prefix is checked, so the units are left open.
        assertTrue(text(widgetId, R.id.widget_1x1_account_balance).startsWith("0.00"));
    }
}
