/*
 * Builds the home-screen widget views for one account from a WidgetConfig and an Account.
 * createViews picks a 1x1 or 2x1 layout by layout type and theme and wires two click intents. It
 * then fills in the icon, name, update time, the main balance re-read from BalanceDao, up to four
 * extra balances, the dynamics figures and a status icon. The helpers share two static fields:
 * createViews sets textScale through updateScale and density from the display metrics, and only
 * then does setTextSize use both to turn pixel dimensions into scaled sp.
 */
package com.zalnodor.balance.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.content.accounts.BalanceDao;
import com.zalnodor.balance.core.repository.ProviderIcons;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.view.AmountFormat;
import com.zalnodor.balancepro.R;

/**
 * All members are static, and the only state kept between calls is the last textScale and density.
 */
public final class AccountWidgetRenderer {
    /**
     * Multiplier from the config's text-size setting, 0.8, 0.9 or 1.0. Only updateScale writes it,
     * so a text-size value updateScale does not handle keeps the scale left by the previous
     * render.
     */
    private static float textScale;
    /**
     * Display density of the context from the latest render; setTextSize divides by it, so it must
     * be set before the first setTextSize call of each render.
     */
    private static float density;

    /**
     * Returns filled views for layout type 0 (1x1) or 1 (2x1), and null for any other type, in
     * which case WidgetUpdater.renderWidget sends no update. The account must be non-null, because
     * its provider id, name and balances are read without checks.
     */
    public static RemoteViews createViews(Context context, Account account, WidgetConfig config) {
        switch (config.getLayoutType()) {
            default:
                return null;
            case 0:
                AppSettings settings = AppSettings.getInstance(context);

                // Scale and density are set before anything else because every setTextSize call
                // below reads them.
                updateScale(config);
                density = context.getResources().getDisplayMetrics().density;

                // A tap on the widget runs the action from the widget-click setting, and a tap on
                // the icon runs the action from the icon-click setting; AccountWidget builds both
                // intents from the same config.
                PendingIntent detailsIntent = AccountWidget.createPendingIntent(context, config, settings.getWidgetClickAction());
                PendingIntent iconIntent = AccountWidget.createPendingIntent(context, config, settings.getIconClickAction());

                RemoteViews views;

                // theme 0 is the light theme
                if (config.getTheme() == 0) {
                    int layoutId;
                    // Margin 0, 1 and 2 select the small, normal and big light layouts; any other
                    // value leaves the id at 0.
                    switch (config.getMargin()) {
                        default:
                            layoutId = 0;
                            break;
                        case 0:
                            layoutId = R.layout.widget_1x1_layout_light_margin_small;
                            break;
                        case 1:
                            layoutId = R.layout.widget_1x1_layout_light_margin_normal;
                            break;
                        case 2:
                            layoutId = R.layout.widget_1x1_layout_light_margin_big;
                            break;

                    }
                    views = new RemoteViews(context.getPackageName(), layoutId);
                } else {
                    int layoutId;
                    // Every theme other than 0 uses the dark layouts, with the same margin mapping
                    // as the light branch.
                    switch (config.getMargin()) {
                        default:
                            layoutId = 0;
                            break;
                        case 0:
                            layoutId = R.layout.widget_1x1_layout_dark_margin_small;
                            break;
                        case 1:
                            layoutId = R.layout.widget_1x1_layout_dark_margin_normal;
                            break;
                        case 2:
                            layoutId = R.layout.widget_1x1_layout_dark_margin_big;
                            break;

                    }
                    views = new RemoteViews(context.getPackageName(), layoutId);
                }
                // The background and click handlers can only be set once the layout is chosen,
                // because they target views inside it.
                applyBackground(views, config);
                views.setOnClickPendingIntent(R.id.widget_layout_1x1, detailsIntent);
                // The icon gets its own handler, so a tap on it runs iconIntent while a tap
                // elsewhere on the widget runs detailsIntent.
                views.setOnClickPendingIntent(R.id.widget_1x1_icon, iconIntent);

                Bitmap bitmap = ProviderIcons.loadIconSafe(context, account.getProviderId());

                // With no bitmap, the icon view keeps the image the layout gives it.
                if (bitmap != null) {
                    views.setImageViewBitmap(R.id.widget_1x1_icon, bitmap);
                }

                views.setTextViewText(R.id.widget_1x1_account_name, account.getName());
                // Text sizes come from dimension resources in pixels and are rescaled by
                // setTextSize; the name uses widget_text_1 here but widget_text_4 in the 2x1
                // layout.
                setTextSize(views, R.id.widget_1x1_account_name, context.getResources().getDimension(R.dimen.widget_text_1));
                views.setTextViewText(R.id.widget_1x1_time_update, AmountFormat.formatTime(account.getUpdateTime()));
                setTextSize(views, R.id.widget_1x1_time_update, context.getResources().getDimension(R.dimen.widget_text_0));
                // Without a first balance, or when its stored row is gone, a zero Balance is
                // shown. Otherwise the balance is re-read from BalanceDao by id, so the widget
                // shows stored values and not the copy held by the account.
                Balance balance = account.getBalance(0);

                Balance curBalance;

                if (balance == null) {
                    curBalance = new Balance(0D);
                } else {
                    curBalance = BalanceDao.getBalance(context, balance.getId());
                }
                if (curBalance == null) curBalance = new Balance(0D);

                String text;
                // Currency position 1 puts the units before the amount and 2 puts them after it,
                // each joined by one space; any other value shows the amount alone. For units EUR
                // and a formatted amount 12.50, position 1 gives "EUR 12.50" and position 2 gives
                // "12.50 EUR".
                if ((config.getCurrencyPosition() == 1) || (config.getCurrencyPosition() == 2)) {
                    text = new StringBuilder().append(config.getCurrencyPosition() == 1 ? curBalance.getUnits() + " " : "").append(AmountFormat.formatBalance(curBalance, false)).append(config.getCurrencyPosition() == 2 ? " " + curBalance.getUnits() : "").toString();
                } else {
                    text = AmountFormat.formatBalance(curBalance, false);
                }
                views.setTextViewText(R.id.widget_1x1_account_balance, text);
                // The color is chosen from the re-read balance, combined with the status of the
                // account that was passed in.
                applyTextColor(context, curBalance, account.getStatus(), config, views, R.id.widget_1x1_account_balance);

                setTextSize(views, R.id.widget_1x1_account_balance, context.getResources().getDimension(R.dimen.widget_text_4));
                // Extra slot i (1 to 4) shows only when the account holds balance i and
                // balanceCount is at least i + 1. With balanceCount 3, slots 1 and 2 can show and
                // slots 3 and 4 are hidden. These slots use the account's own Balance objects
                // rather than rows re-read from BalanceDao, and they pass true to formatBalance
                // where the main balance passes false.
                if ((account.getBalance(1) != null) && (config.getBalanceCount() >= 2)) {
                    views.setTextViewText(R.id.widget_1x1_additional_balance1, AmountFormat.formatBalance(account.getBalance(1), true));
                    views.setViewVisibility(R.id.widget_1x1_additional_balance1, View.VISIBLE);
                    applyTextColor(context, account.getBalance(1), account.getStatus(), config, views, R.id.widget_1x1_additional_balance1);
                    setTextSize(views, R.id.widget_1x1_additional_balance1, context.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    views.setViewVisibility(R.id.widget_1x1_additional_balance1, View.GONE);
                }
                if ((account.getBalance(2) != null) && (config.getBalanceCount() >= 3)) {
                    views.setTextViewText(R.id.widget_1x1_additional_balance2, AmountFormat.formatBalance(account.getBalance(2), true));
                    views.setViewVisibility(R.id.widget_1x1_additional_balance2, View.VISIBLE);
                    applyTextColor(context, account.getBalance(2), account.getStatus(), config, views, R.id.widget_1x1_additional_balance2);
                    setTextSize(views, R.id.widget_1x1_additional_balance2, context.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    views.setViewVisibility(R.id.widget_1x1_additional_balance2, View.GONE);
                }
                if ((account.getBalance(3) != null) && (config.getBalanceCount() >= 4)) {
                    views.setTextViewText(R.id.widget_1x1_additional_balance3, AmountFormat.formatBalance(account.getBalance(3), true));
                    views.setViewVisibility(R.id.widget_1x1_additional_balance3, View.VISIBLE);
                    applyTextColor(context, account.getBalance(3), account.getStatus(), config, views, R.id.widget_1x1_additional_balance3);
                    setTextSize(views, R.id.widget_1x1_additional_balance3, context.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    views.setViewVisibility(R.id.widget_1x1_additional_balance3, View.GONE);
                }
                if ((account.getBalance(4) != null) && (config.getBalanceCount() >= 5)) {
                    views.setTextViewText(R.id.widget_1x1_additional_balance4, AmountFormat.formatBalance(account.getBalance(4), true));
                    views.setViewVisibility(R.id.widget_1x1_additional_balance4, View.VISIBLE);
                    applyTextColor(context, account.getBalance(4), account.getStatus(), config, views, R.id.widget_1x1_additional_balance4);
                    setTextSize(views, R.id.widget_1x1_additional_balance4, context.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    views.setViewVisibility(R.id.widget_1x1_additional_balance4, View.GONE);
                }
                int periodIndex;

                // Dynamics period 0 turns the change line off. Period p reads the deltas at index
                // p - 1, so period 1 uses index 0.
                if (config.getDynamicsPeriod() == 0) {
                    views.setViewVisibility(R.id.widget_1x1_account_dinamic_balance, View.GONE);
                } else {
                    views.setViewVisibility(R.id.widget_1x1_account_dinamic_balance, View.VISIBLE);
                    periodIndex = config.getDynamicsPeriod() - 1;
                    double value = 0;
                    // Mode 0 shows the net change, mode 1 only the decrease as a negative number,
                    // mode 2 only the increase, and any other mode shows 0. With deltaPlus 150 and
                    // deltaMinus 40, these give 110, -40 and 150.
                    switch (config.getDynamicsMode()) {
                        default:
                            value = 0;
                            break;
                        case 0:
                            value = curBalance.getDeltaPlus(periodIndex) - curBalance.getDeltaMinus(periodIndex);
                            break;
                        case 1:
                            value = -curBalance.getDeltaMinus(periodIndex);
                            break;
                        case 2:
                            value = curBalance.getDeltaPlus(periodIndex);
                            break;
                    }
                    // The change is formatted with the main balance's own format, not that of an
                    // extra balance.
                    views.setTextViewText(R.id.widget_1x1_account_dinamic_balance, AmountFormat.formatValue(value, curBalance.getFormat()));
                    setTextSize(views, R.id.widget_1x1_account_dinamic_balance, context.getResources().getDimension(R.dimen.widget_text_0));
                }

                // An error outranks any status. Otherwise status 2 or 21 shows the to-update icon,
                // status 3 shows the updating icon, and every other status hides the icon.
                if (account.hasError()) {
                    views.setViewVisibility(R.id.widget_1x1_status, View.VISIBLE);
                    views.setImageViewResource(R.id.widget_1x1_status, R.drawable.status_error);
                } else if ((account.getStatus() == 2) || (account.getStatus() == 21)) {
                    views.setViewVisibility(R.id.widget_1x1_status, View.VISIBLE);
                    views.setImageViewResource(R.id.widget_1x1_status, R.drawable.status_to_update);
                } else if (account.getStatus() == 3) {
                    views.setViewVisibility(R.id.widget_1x1_status, View.VISIBLE);
                    views.setImageViewResource(R.id.widget_1x1_status, R.drawable.status_updating);
                } else {
                    views.setViewVisibility(R.id.widget_1x1_status, View.GONE);
                }

                return views;
            // settings, the intents, views, bitmap, balance, curBalance, text and periodIndex were
            // declared in case 0. A switch body is one scope, so this case reassigns them instead
            // of declaring new ones.
            case 1:
                settings = AppSettings.getInstance(context);

                updateScale(config);
                density = context.getResources().getDisplayMetrics().density;

                detailsIntent = AccountWidget.createPendingIntent(context, config, settings.getWidgetClickAction());
                iconIntent = AccountWidget.createPendingIntent(context, config, settings.getIconClickAction());

                // The 2x1 widget always uses the big-margin layout of its theme; the margin
                // setting is not read here.
                views = config.getTheme() == 0 ? new RemoteViews(context.getPackageName(), R.layout.widget_2x1_layout_light_margin_big) : new RemoteViews(context.getPackageName(), R.layout.widget_2x1_layout_dark_margin_big);

                applyBackground(views, config);
                views.setOnClickPendingIntent(R.id.widget_layout_2x1, detailsIntent);
                views.setOnClickPendingIntent(R.id.widget_2x1_icon, iconIntent);

                bitmap = ProviderIcons.loadIconSafe(context, account.getProviderId());

                if (bitmap != null) {
                    views.setImageViewBitmap(R.id.widget_2x1_icon, bitmap);
                }

                views.setTextViewText(R.id.widget_2x1_account_name, account.getName());
                setTextSize(views, R.id.widget_2x1_account_name, context.getResources().getDimension(R.dimen.widget_text_4));
                views.setTextViewText(R.id.widget_2x1_time_update, AmountFormat.formatTime(account.getUpdateTime()));
                setTextSize(views, R.id.widget_2x1_time_update, context.getResources().getDimension(R.dimen.widget_text_0));
                balance = account.getBalance(0);

                if (balance == null) {
                    curBalance = new Balance(0D);
                } else {
                    curBalance = BalanceDao.getBalance(context, balance.getId());
                }
                // a stored row that is gone shows as a zero Balance, as in the 1x1 widget
                if (curBalance == null) curBalance = new Balance(0D);

                if (((config.getCurrencyPosition() == 1) || (config.getCurrencyPosition() == 2)) && (curBalance != null)) {
                    text = new StringBuilder().append(config.getCurrencyPosition() == 1 ? curBalance.getUnits() + " " : "").append(AmountFormat.formatBalance(curBalance, false)).append(config.getCurrencyPosition() == 2 ? " " + curBalance.getUnits() : "").toString();
                } else {
                    text = AmountFormat.formatBalance(curBalance, false);
                }

                views.setTextViewText(R.id.widget_2x1_account_balance, text);
                applyTextColor(context, curBalance, account.getStatus(), config, views, R.id.widget_2x1_account_balance);

                setTextSize(views, R.id.widget_2x1_account_balance, context.getResources().getDimension(R.dimen.widget_text_4));

                // Same slot rule as the 1x1 widget: slot i needs a balance on the account and a
                // balanceCount of at least i + 1.
                if ((account.getBalance(1) != null) && (config.getBalanceCount() >= 2)) {
                    views.setTextViewText(R.id.widget_2x1_additional_balance1, AmountFormat.formatBalance(account.getBalance(1), true));
                    views.setViewVisibility(R.id.widget_2x1_additional_balance1, View.VISIBLE);
                    applyTextColor(context, account.getBalance(1), account.getStatus(), config, views, R.id.widget_2x1_additional_balance1);
                    setTextSize(views, R.id.widget_2x1_additional_balance1, context.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    views.setViewVisibility(R.id.widget_2x1_additional_balance1, View.GONE);
                }

                if ((account.getBalance(2) != null) && (config.getBalanceCount() >= 3)) {
                    views.setTextViewText(R.id.widget_2x1_additional_balance2, AmountFormat.formatBalance(account.getBalance(2), true));
                    views.setViewVisibility(R.id.widget_2x1_additional_balance2, View.VISIBLE);
                    applyTextColor(context, account.getBalance(2), account.getStatus(), config, views, R.id.widget_2x1_additional_balance2);
                    setTextSize(views, R.id.widget_2x1_additional_balance2, context.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    views.setViewVisibility(R.id.widget_2x1_additional_balance2, View.GONE);
                }

                if ((account.getBalance(3) != null) && (config.getBalanceCount() >= 4)) {
                    views.setTextViewText(R.id.widget_2x1_additional_balance3, AmountFormat.formatBalance(account.getBalance(3), true));
                    views.setViewVisibility(R.id.widget_2x1_additional_balance3, View.VISIBLE);
                    applyTextColor(context, account.getBalance(3), account.getStatus(), config, views, R.id.widget_2x1_additional_balance3);
                    setTextSize(views, R.id.widget_2x1_additional_balance3, context.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    views.setViewVisibility(R.id.widget_2x1_additional_balance3, View.GONE);
                }

                if ((account.getBalance(4) != null) && (config.getBalanceCount() >= 5)) {
                    views.setTextViewText(R.id.widget_2x1_additional_balance4, AmountFormat.formatBalance(account.getBalance(4), true));
                    views.setViewVisibility(R.id.widget_2x1_additional_balance4, View.VISIBLE);
                    applyTextColor(context, account.getBalance(4), account.getStatus(), config, views, R.id.widget_2x1_additional_balance4);
                    setTextSize(views, R.id.widget_2x1_additional_balance4, context.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    views.setViewVisibility(R.id.widget_2x1_additional_balance4, View.GONE);
                }

                // With dynamics off both dynamics lines are hidden together.
                if (config.getDynamicsPeriod() == 0 || (curBalance == null)) {
                    views.setViewVisibility(R.id.widget_2x1_account_dinamic_balance1, View.GONE);
                    views.setViewVisibility(R.id.widget_2x1_account_dinamic_balance2, View.GONE);
                } else {
                    views.setViewVisibility(R.id.widget_2x1_account_dinamic_balance1, View.VISIBLE);
                    // The first change line uses the configured period, as in the 1x1 widget.
                    periodIndex = config.getDynamicsPeriod() - 1;

                    double value = 0;
                    switch (config.getDynamicsMode()) {
                        default:
                            value = 0;
                            break;
                        case 0:
                            value = curBalance.getDeltaPlus(periodIndex) - curBalance.getDeltaMinus(periodIndex);
                            break;
                        case 1:
                            value = -curBalance.getDeltaMinus(periodIndex);
                            break;
                        case 2:
                            value = curBalance.getDeltaPlus(periodIndex);
                            break;
                    }
                    views.setTextViewText(R.id.widget_2x1_account_dinamic_balance1, AmountFormat.formatValue(value, curBalance.getFormat()));
                    setTextSize(views, R.id.widget_2x1_account_dinamic_balance1, context.getResources().getDimension(R.dimen.widget_text_0));
                    // The second line shows whenever dynamics are on and always reads delta index
                    // 3, whatever period is configured, under the same mode rules. With period 4,
                    // both lines read index 3 and show the same value.
                    views.setViewVisibility(R.id.widget_2x1_account_dinamic_balance2, View.VISIBLE);
                    value = 0;

                    switch (config.getDynamicsMode()) {
                        default:
                            value = 0;
                            break;
                        case 0:
                            value = curBalance.getDeltaPlus(3) - curBalance
                                    .getDeltaMinus(3);
                            break;
                        case 1:
                            value = -curBalance.getDeltaMinus(3);
                            break;
                        case 2:
                            value = curBalance.getDeltaPlus(3);
                            break;
                    }

                    views.setTextViewText(R.id.widget_2x1_account_dinamic_balance2, AmountFormat.formatValue(value, curBalance.getFormat()));
                    setTextSize(views, R.id.widget_2x1_account_dinamic_balance2, context.getResources().getDimension(R.dimen.widget_text_0));
                }

                // Same status precedence as the 1x1 widget: error first, then status 2 or 21, then
                // status 3.
                if (account.hasError()) {
                    views.setViewVisibility(R.id.widget_2x1_status, View.VISIBLE);
                    views.setImageViewResource(R.id.widget_2x1_status, R.drawable.status_error);
                } else if ((account.getStatus() == 2) || (account.getStatus() == 21)) {
                    views.setViewVisibility(R.id.widget_2x1_status, View.VISIBLE);
                    views.setImageViewResource(R.id.widget_2x1_status, R.drawable.status_to_update);
                } else if (account.getStatus() == 3) {
                    views.setViewVisibility(R.id.widget_2x1_status, View.VISIBLE);
                    views.setImageViewResource(R.id.widget_2x1_status, R.drawable.status_updating);
                } else {
                    views.setViewVisibility(R.id.widget_2x1_status, View.GONE);
                }

                return views;
        }
    }

    /**
     * Text size 0 gives 0.8 and 1 gives 0.9. Size 2 falls through its empty case to 1.0, and any
     * other value returns early, leaving textScale unchanged.
     */
    private static void updateScale(WidgetConfig config) {
        switch (config.getTextSize()) {
            default:
                return;
            case 0:
                textScale = 0.8F;
                return;
            case 1:
                textScale = 0.9F;
                return;
            case 2:

        }

        // Reached only for text size 2, since every other case returns inside the switch.
        textScale = 1.0F;
    }

    /**
     * The highlight color applies only when the balance has state 2 and accountStatus is 1.
     * Otherwise the theme's normal text color is used, and a null balance always gets the theme
     * color.
     */
    private static void applyTextColor(Context context, Balance balance, int accountStatus, WidgetConfig config, RemoteViews views, int viewId) {
        // Theme 0 takes widget_text_color_light and every other theme takes
        // widget_text_color_dark, matching the layout choice in createViews.
        if ((balance != null) && (balance.getColor() == 2) && (accountStatus == 1)) {
            views.setTextColor(viewId, Color.RED);
        } else if (config.getTheme() == 0)
            views.setTextColor(viewId, context.getResources().getColor(R.color.widget_text_color_light));
        else
            views.setTextColor(viewId, context.getResources().getColor(R.color.widget_text_color_dark));
    }

    /**
     * Converts a pixel dimension to sp: divide by density to get dp, multiply by textScale, then
     * truncate to an int, so sizes only round down. A 24 px dimension at density 2.0 and scale 0.9
     * gives 24 / 2.0 * 0.9 = 10.8, which is set as 10 sp.
     */
    private static void setTextSize(RemoteViews views, int viewId, float sizePx) {
        int size = (int) (sizePx / density * textScale);
        // On older API levels, TextView.setTextSize(float) is called by reflection and also
        // takes sp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, size);
        else
            views.setFloat(viewId, "setTextSize", size);
    }

    /**
     * Opacity 0 selects the transparent drawable, and 1 to 4 select the theme's 20, 40, 60 and 80
     * drawables. Value 5 falls through to the 100 drawables after the switch, and any other value
     * returns without setting a background image.
     */
    private static void applyBackground(RemoteViews views, WidgetConfig config) {
        switch (config.getBackgroundOpacity()) {
            default:
                return;
            case 0:
                views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_transparent);
                return;
            case 1:
                if (config.getTheme() == 0)
                    views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_20);
                else {
                    views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_20);
                }

                return;
            case 2:
                if (config.getTheme() == 0)
                    views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_40);
                else {
                    views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_40);
                }

                return;
            case 3:
                if (config.getTheme() == 0)
                    views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_60);
                else {
                    views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_60);
                }

                return;
            case 4:
                if (config.getTheme() == 0)
                    views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_80);
                else {
                    views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_80);
                }

                return;
            case 5:

        }

        // Reached only from case 5, since every other case returns inside the switch.
        if (config.getTheme() == 0) {
            views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_100);
        } else
            views.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_100);
    }
}
