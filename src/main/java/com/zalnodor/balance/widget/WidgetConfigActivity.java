/*
 * Lets the user pick which active account a newly placed widget shows, then stores the widget's
 * config, registers it for updates and draws it once. onCreate reads the widget id and lists the
 * account names in the same order as the accounts field, so a clicked position indexes straight
 * into that list. onListItemClick works out the layout from which widget class owns the id and
 * reports success to the launcher.
 */
package com.zalnodor.balance.widget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.labels.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened by the launcher when a widget is placed: the user picks the account the widget shows;
 * the other widget settings take their defaults.
 */
public class WidgetConfigActivity extends ListActivity {

    private int widgetId;
    /**
     * Filled in onCreate so list positions map back to accounts. It stays unset when onCreate
     * finishes early on an invalid id, but then no list is shown to click.
     */
    private List<Account> accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // leaving without a choice removes the widget again
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Without a valid id there is nothing to configure, and the launcher receives the canceled
        // result that was already set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        accounts = AccountsDbController.getActiveAccounts(this);
        List<String> names = new ArrayList<>();
        for (Account account : accounts) {
            names.add(account.getName());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int accountId = accounts.get(position).getId();
        int layoutType = 0;
        // The id counts as 2x1 only if the 2x1 widget class lists it. Any other id keeps layout 0,
        // the 1x1 widget.
        for (int id2x1 : AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, AccountWidget2x1.class))) {
            if (id2x1 == widgetId) {
                layoutType = 1;
            }
        }

        WidgetConfig config = new WidgetConfig(widgetId, accountId, layoutType);
        AppUtils.saveWidgetConfig(this, config);
        WidgetUpdater.registerWidget(config, accountId);
        // Draws the widget right away instead of waiting for the account's next update.
        WidgetUpdater.updateWidgetForAccount(this, widgetId, accountId);

        // Replaces the canceled result, so the launcher keeps the widget.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }
}
