package com.zalnodor.balance.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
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
 * Builds the RemoteViews for one account widget. Layout type 0 uses the 1x1 layouts and type 1
 * uses the 2x1 layouts; any other type returns null and nothing is rendered.
 */
public final class AccountWidgetRenderer {
    /**
     * Shared by every setTextSize call. createViews sets both fields at the start of each layout
     * branch, before any text size is applied, so setTextSize always sees values from the current
     * call.
     */
    private static float textScale;
    private static float density;

    public static RemoteViews createViews(Context paramContext, Account paramAccount, WidgetConfig paramWidgetConfig) {
        switch (paramWidgetConfig.getLayoutType()) {
            default:
                return null;
            case 0:
                AppSettings settings = AppSettings.getInstance(paramContext);

                // Must run before the first setTextSize below, because the computed size depends
                // on textScale and density.
                updateScale(paramWidgetConfig);
                density = paramContext.getResources().getDisplayMetrics().density;

                // The whole widget opens the configured widget-click action; the icon gets the
                // separate icon-click action.
                PendingIntent detailsIntent = AccountWidget.createPendingIntent(paramContext, paramWidgetConfig, settings.getWidgetClickAction());
                PendingIntent iconIntent = AccountWidget.createPendingIntent(paramContext, paramWidgetConfig, settings.getIconClickAction());

                RemoteViews rw;

                // theme 0 is the light theme
                if (paramWidgetConfig.getTheme() == 0) {
                    int i;
                    // Margin 0, 1 and 2 pick the small, normal and big light layouts. Any other
                    // value leaves the layout id at 0.
                    switch (paramWidgetConfig.getMargin()) {
                        default:
                            i = 0;
                            break;
                        case 0:
                            i = R.layout.widget_1x1_layout_light_margin_small;
                            break;
                        case 1:
                            i = R.layout.widget_1x1_layout_light_margin_normal;
                            break;
                        case 2:
                            i = R.layout.widget_1x1_layout_light_margin_big;
                            break;

                    }
                    rw = new RemoteViews(paramContext.getPackageName(), i);
                } else {
                    int i;
                    switch (paramWidgetConfig.getMargin()) {
                        default:
                            i = 0;
                            break;
                        case 0:
                            i = R.layout.widget_1x1_layout_dark_margin_small;
                            break;
                        case 1:
                            i = R.layout.widget_1x1_layout_dark_margin_normal;
                            break;
                        case 2:
                            i = R.layout.widget_1x1_layout_dark_margin_big;
                            break;

                    }
                    rw = new RemoteViews(paramContext.getPackageName(), i);
                }
                applyBackground(rw, paramWidgetConfig);
                // The icon has its own click handler, so a tap on the icon fires iconIntent and
                // not the whole-widget intent.
                rw.setOnClickPendingIntent(R.id.widget_layout_1x1, detailsIntent);
                rw.setOnClickPendingIntent(R.id.widget_1x1_icon, iconIntent);

                Bitmap bitmap = ProviderIcons.loadIconSafe(paramContext, paramAccount.getProviderId());

                // With no provider icon, the icon the layout already defines stays in place.
                if (bitmap != null) {
                    rw.setImageViewBitmap(R.id.widget_1x1_icon, bitmap);
                }

                rw.setTextViewText(R.id.widget_1x1_account_name, paramAccount.getName());
                setTextSize(rw, R.id.widget_1x1_account_name, paramContext.getResources().getDimension(R.dimen.widget_text_1));
                rw.setTextViewText(R.id.widget_1x1_time_update, AmountFormat.formatTime(paramAccount.getUpdateTime()));
                setTextSize(rw, R.id.widget_1x1_time_update, paramContext.getResources().getDimension(R.dimen.widget_text_0));
                // Without a first balance, or when its stored row is gone, a zero Balance is
                // shown. Otherwise the balance is re-read from BalanceDao by id, so the widget
                // shows stored values and not the copy held by the account.
                Balance balance = paramAccount.getBalance(0);

                Balance curBalance;

                if (balance == null) {
                    curBalance = new Balance(0D);
                } else {
                    curBalance = BalanceDao.getBalance(paramContext, balance.getId());
                }
                if (curBalance == null) curBalance = new Balance(0D);

                String text;
                // Position 1 puts the currency before the amount and 2 puts it after, each with
                // one space. If formatBalance gives "12.50" and the currency is "EUR", that is
                // "EUR 12.50" or "12.50 EUR". Other positions show the amount alone.
                if ((paramWidgetConfig.getCurrencyPosition() == 1) || (paramWidgetConfig.getCurrencyPosition() == 2)) {
                    text = new StringBuilder().append(paramWidgetConfig.getCurrencyPosition() == 1 ? curBalance.getUnits() + " " : "").append(AmountFormat.formatBalance(curBalance, false)).append(paramWidgetConfig.getCurrencyPosition() == 2 ? " " + curBalance.getUnits() : "").toString();
                } else {
                    text = AmountFormat.formatBalance(curBalance, false);
                }
                rw.setTextViewText(R.id.widget_1x1_account_balance, text);
                // The main amount and each extra balance are colored separately, so a single
                // balance can be highlighted on its own.
                applyTextColor(paramContext, curBalance, paramAccount.getStatus(), paramWidgetConfig, rw, R.id.widget_1x1_account_balance);

                setTextSize(rw, R.id.widget_1x1_account_balance, paramContext.getResources().getDimension(R.dimen.widget_text_4));
                // Extra balance k, for indexes 1 to 4, is shown only when the account has it and
                // balanceCount is at least k + 1. A balanceCount of 3 shows indexes 1 and 2.
                // Hidden rows are set to GONE explicitly so every combination has a defined
                // visibility. These rows use the account's own Balance objects, not a BalanceDao
                // read.
                if ((paramAccount.getBalance(1) != null) && (paramWidgetConfig.getBalanceCount() >= 2)) {
                    rw.setTextViewText(R.id.widget_1x1_additional_balance1, AmountFormat.formatBalance(paramAccount.getBalance(1), true));
                    rw.setViewVisibility(R.id.widget_1x1_additional_balance1, View.VISIBLE);
                    applyTextColor(paramContext, paramAccount.getBalance(1), paramAccount.getStatus(), paramWidgetConfig, rw, R.id.widget_1x1_additional_balance1);
                    setTextSize(rw, R.id.widget_1x1_additional_balance1, paramContext.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    rw.setViewVisibility(R.id.widget_1x1_additional_balance1, View.GONE);
                }
                if ((paramAccount.getBalance(2) != null) && (paramWidgetConfig.getBalanceCount() >= 3)) {
                    rw.setTextViewText(R.id.widget_1x1_additional_balance2, AmountFormat.formatBalance(paramAccount.getBalance(2), true));
                    rw.setViewVisibility(R.id.widget_1x1_additional_balance2, View.VISIBLE);
                    applyTextColor(paramContext, paramAccount.getBalance(2), paramAccount.getStatus(), paramWidgetConfig, rw, R.id.widget_1x1_additional_balance2);
                    setTextSize(rw, R.id.widget_1x1_additional_balance2, paramContext.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    rw.setViewVisibility(R.id.widget_1x1_additional_balance2, View.GONE);
                }
                if ((paramAccount.getBalance(3) != null) && (paramWidgetConfig.getBalanceCount() >= 4)) {
                    rw.setTextViewText(R.id.widget_1x1_additional_balance3, AmountFormat.formatBalance(paramAccount.getBalance(3), true));
                    rw.setViewVisibility(R.id.widget_1x1_additional_balance3, View.VISIBLE);
                    applyTextColor(paramContext, paramAccount.getBalance(3), paramAccount.getStatus(), paramWidgetConfig, rw, R.id.widget_1x1_additional_balance3);
                    setTextSize(rw, R.id.widget_1x1_additional_balance3, paramContext.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    rw.setViewVisibility(R.id.widget_1x1_additional_balance3, View.GONE);
                }
                if ((paramAccount.getBalance(4) != null) && (paramWidgetConfig.getBalanceCount() >= 5)) {
                    rw.setTextViewText(R.id.widget_1x1_additional_balance4, AmountFormat.formatBalance(paramAccount.getBalance(4), true));
                    rw.setViewVisibility(R.id.widget_1x1_additional_balance4, View.VISIBLE);
                    applyTextColor(paramContext, paramAccount.getBalance(4), paramAccount.getStatus(), paramWidgetConfig, rw, R.id.widget_1x1_additional_balance4);
                    setTextSize(rw, R.id.widget_1x1_additional_balance4, paramContext.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    rw.setViewVisibility(R.id.widget_1x1_additional_balance4, View.GONE);
                }
                int poz;

                // Period 0 turns the dynamics line off. Any other period p reads slot p - 1 of the
                // increase and decrease figures.
                if (paramWidgetConfig.getDynamicsPeriod() == 0) {
                    rw.setViewVisibility(R.id.widget_1x1_account_dinamic_balance, View.GONE);
                } else {
                    rw.setViewVisibility(R.id.widget_1x1_account_dinamic_balance, View.VISIBLE);
                    poz = paramWidgetConfig.getDynamicsPeriod() - 1;
                    double value = 0;
                    // Mode 0 shows the net change, mode 1 only the decrease as a negative number,
                    // and mode 2 only the increase. With increase 150 and decrease 40 these give
                    // 110, -40 and 150. Unknown modes show 0.
                    switch (paramWidgetConfig.getDynamicsMode()) {
                        default:
                            value = 0;
                            break;
                        case 0:
                            value = curBalance.getDeltaPlus(poz) - curBalance.getDeltaMinus(poz);
                            break;
                        case 1:
                            value = -curBalance.getDeltaMinus(poz);
                            break;
                        case 2:
                            value = curBalance.getDeltaPlus(poz);
                            break;
                    }
                    rw.setTextViewText(R.id.widget_1x1_account_dinamic_balance, AmountFormat.formatValue(value, curBalance.getFormat()));
                    setTextSize(rw, R.id.widget_1x1_account_dinamic_balance, paramContext.getResources().getDimension(R.dimen.widget_text_0));
                }

                // An error takes priority over the status codes. Status 2 or 21 shows the
                // to-update icon, status 3 the updating icon, and any other status hides the
                // indicator.
                if (paramAccount.hasError()) {
                    rw.setViewVisibility(R.id.widget_1x1_status, View.VISIBLE);
                    rw.setImageViewResource(R.id.widget_1x1_status, R.drawable.status_error);
                } else if ((paramAccount.getStatus() == 2) || (paramAccount.getStatus() == 21)) {
                    rw.setViewVisibility(R.id.widget_1x1_status, View.VISIBLE);
                    rw.setImageViewResource(R.id.widget_1x1_status, R.drawable.status_to_update);
                } else if (paramAccount.getStatus() == 3) {
                    rw.setViewVisibility(R.id.widget_1x1_status, View.VISIBLE);
                    rw.setImageViewResource(R.id.widget_1x1_status, R.drawable.status_updating);
                } else {
                    rw.setViewVisibility(R.id.widget_1x1_status, View.GONE);
                }

                return rw;
            // The 2x1 branch sets up the same scale, density and click intents as the 1x1 branch,
            // in the same order.
            case 1:
                AppSettings settings2 = AppSettings.getInstance(paramContext);

                updateScale(paramWidgetConfig);
                density = paramContext.getResources().getDisplayMetrics().density;

                detailsIntent = AccountWidget.createPendingIntent(paramContext, paramWidgetConfig, settings2.getWidgetClickAction());
                iconIntent = AccountWidget.createPendingIntent(paramContext, paramWidgetConfig, settings2.getIconClickAction());

                // The 2x1 widget always uses the big-margin layout for its theme and ignores the
                // margin setting.
                rw = paramWidgetConfig.getTheme() == 0 ? new RemoteViews(paramContext.getPackageName(), R.layout.widget_2x1_layout_light_margin_big) : new RemoteViews(paramContext.getPackageName(), R.layout.widget_2x1_layout_dark_margin_big);

                applyBackground(rw, paramWidgetConfig);
                rw.setOnClickPendingIntent(R.id.widget_layout_2x1, detailsIntent);
                rw.setOnClickPendingIntent(R.id.widget_2x1_icon, iconIntent);

                bitmap = ProviderIcons.loadIconSafe(paramContext, paramAccount.getProviderId());

                if (bitmap != null) {
                    rw.setImageViewBitmap(R.id.widget_2x1_icon, bitmap);
                }

                rw.setTextViewText(R.id.widget_2x1_account_name, paramAccount.getName());
                setTextSize(rw, R.id.widget_2x1_account_name, paramContext.getResources().getDimension(R.dimen.widget_text_4));
                rw.setTextViewText(R.id.widget_2x1_time_update, AmountFormat.formatTime(paramAccount.getUpdateTime()));
                setTextSize(rw, R.id.widget_2x1_time_update, paramContext.getResources().getDimension(R.dimen.widget_text_0));
                Balance nBalance = paramAccount.getBalance(0);

                if (nBalance == null) {
                    curBalance = new Balance(0D);
                } else {
                    curBalance = BalanceDao.getBalance(paramContext, nBalance.getId());
                }
                // a stored row that is gone shows as a zero Balance, as in the 1x1 widget
                if (curBalance == null) curBalance = new Balance(0D);

                if (((paramWidgetConfig.getCurrencyPosition() == 1) || (paramWidgetConfig.getCurrencyPosition() == 2)) && (curBalance != null)) {
                    text = new StringBuilder().append(paramWidgetConfig.getCurrencyPosition() == 1 ? curBalance.getUnits() + " " : "").append(AmountFormat.formatBalance(curBalance, false)).append(paramWidgetConfig.getCurrencyPosition() == 2 ? " " + curBalance.getUnits() : "").toString();
                } else {
                    text = AmountFormat.formatBalance(curBalance, false);
                }

                rw.setTextViewText(R.id.widget_2x1_account_balance, text);
                applyTextColor(paramContext, curBalance, paramAccount.getStatus(), paramWidgetConfig, rw, R.id.widget_2x1_account_balance);

                setTextSize(rw, R.id.widget_2x1_account_balance, paramContext.getResources().getDimension(R.dimen.widget_text_4));

                if ((paramAccount.getBalance(1) != null) && (paramWidgetConfig.getBalanceCount() >= 2)) {
                    rw.setTextViewText(R.id.widget_2x1_additional_balance1, AmountFormat.formatBalance(paramAccount.getBalance(1), true));
                    rw.setViewVisibility(R.id.widget_2x1_additional_balance1, View.VISIBLE);
                    applyTextColor(paramContext, paramAccount.getBalance(1), paramAccount.getStatus(), paramWidgetConfig, rw, R.id.widget_2x1_additional_balance1);
                    setTextSize(rw, R.id.widget_2x1_additional_balance1, paramContext.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    rw.setViewVisibility(R.id.widget_2x1_additional_balance1, View.GONE);
                }

                if ((paramAccount.getBalance(2) != null) && (paramWidgetConfig.getBalanceCount() >= 3)) {
                    rw.setTextViewText(R.id.widget_2x1_additional_balance2, AmountFormat.formatBalance(paramAccount.getBalance(2), true));
                    rw.setViewVisibility(R.id.widget_2x1_additional_balance2, 0);
                    applyTextColor(paramContext, paramAccount.getBalance(2), paramAccount.getStatus(), paramWidgetConfig, rw, R.id.widget_2x1_additional_balance2);
                    setTextSize(rw, R.id.widget_2x1_additional_balance2, paramContext.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    rw.setViewVisibility(R.id.widget_2x1_additional_balance2, 8);
                }

                if ((paramAccount.getBalance(3) != null) && (paramWidgetConfig.getBalanceCount() >= 4)) {
                    rw.setTextViewText(R.id.widget_2x1_additional_balance3, AmountFormat.formatBalance(paramAccount.getBalance(3), true));
                    rw.setViewVisibility(R.id.widget_2x1_additional_balance3, 0);
                    applyTextColor(paramContext, paramAccount.getBalance(3), paramAccount.getStatus(), paramWidgetConfig, rw, R.id.widget_2x1_additional_balance3);
                    setTextSize(rw, R.id.widget_2x1_additional_balance3, paramContext.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    rw.setViewVisibility(R.id.widget_2x1_additional_balance3, 8);
                }

                if ((paramAccount.getBalance(4) != null) && (paramWidgetConfig.getBalanceCount() >= 5)) {
                    rw.setTextViewText(R.id.widget_2x1_additional_balance4, AmountFormat.formatBalance(paramAccount.getBalance(4), true));
                    rw.setViewVisibility(R.id.widget_2x1_additional_balance4, 0);
                    applyTextColor(paramContext, paramAccount.getBalance(4), paramAccount.getStatus(), paramWidgetConfig, rw, R.id.widget_2x1_additional_balance4);
                    setTextSize(rw, R.id.widget_2x1_additional_balance4, paramContext.getResources().getDimension(R.dimen.widget_text_3));
                } else {
                    rw.setViewVisibility(R.id.widget_2x1_additional_balance4, 8);
                }

                // With dynamics off both dynamics lines are hidden together.
                if (paramWidgetConfig.getDynamicsPeriod() == 0 || (curBalance == null)) {
                    rw.setViewVisibility(R.id.widget_2x1_account_dinamic_balance1, View.GONE);
                    rw.setViewVisibility(R.id.widget_2x1_account_dinamic_balance2, View.GONE);
                } else {
                    rw.setViewVisibility(R.id.widget_2x1_account_dinamic_balance1, View.VISIBLE);
                    poz = paramWidgetConfig.getDynamicsPeriod() - 1;

                    double value = 0;
                    switch (paramWidgetConfig.getDynamicsMode()) {
                        default:
                            value = 0;
                            break;
                        case 0:
                            value = curBalance.getDeltaPlus(poz) - curBalance.getDeltaMinus(poz);
                            break;
                        case 1:
                            value = -curBalance.getDeltaMinus(poz);
                            break;
                        case 2:
                            value = curBalance.getDeltaPlus(poz);
                            break;
                    }
                    rw.setTextViewText(R.id.widget_2x1_account_dinamic_balance1, AmountFormat.formatValue(value, curBalance.getFormat()));
                    setTextSize(rw, R.id.widget_2x1_account_dinamic_balance1, paramContext.getResources().getDimension(R.dimen.widget_text_0));
                    rw.setViewVisibility(R.id.widget_2x1_account_dinamic_balance2, View.VISIBLE);
                    value = 0;

                    // The second dynamics line uses the same mode but always reads slot 3,
                    // whatever period is configured. The first line follows the configured period.
                    switch (paramWidgetConfig.getDynamicsMode()) {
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

                    rw.setTextViewText(R.id.widget_2x1_account_dinamic_balance2, AmountFormat.formatValue(value, curBalance.getFormat()));
                    setTextSize(rw, R.id.widget_2x1_account_dinamic_balance2, paramContext.getResources().getDimension(R.dimen.widget_text_0));
                }

                if (paramAccount.hasError()) {
                    rw.setViewVisibility(R.id.widget_2x1_status, 0);
                    rw.setImageViewResource(R.id.widget_2x1_status, R.drawable.status_error);
                } else if ((paramAccount.getStatus() == 2) || (paramAccount.getStatus() == 21)) {
                    rw.setViewVisibility(R.id.widget_2x1_status, 0);
                    rw.setImageViewResource(R.id.widget_2x1_status, R.drawable.status_to_update);
                } else if (paramAccount.getStatus() == 3) {
                    rw.setViewVisibility(R.id.widget_2x1_status, 0);
                    rw.setImageViewResource(R.id.widget_2x1_status, R.drawable.status_updating);
                } else {
                    rw.setViewVisibility(R.id.widget_2x1_status, 8);
                }

                return rw;
        }
    }

    /**
     * Text size 0 gives a scale of 0.8 and 1 gives 0.9. Size 2 falls through to 1.0. Any other
     * value returns early and keeps the scale left by the previous call.
     */
    private static void updateScale(WidgetConfig paramWidgetConfig) {
        switch (paramWidgetConfig.getTextSize()) {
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

        textScale = 1.0F;
    }

    /**
     * paramInt is the account status. The highlight color applies only when the balance has state
     * 2 and the account status is 1. Otherwise the theme's normal text color is used, and a null
     * balance always gets the theme color.
     */
    private static void applyTextColor(Context paramContext, Balance paramBalance, int paramInt, WidgetConfig paramWidgetConfig, RemoteViews paramRemoteViews, int paramInt1) {
        if ((paramBalance != null) && (paramBalance.getColor() == 2) && (paramInt == 1)) {
            // -65536 is 0xFFFF0000 as an ARGB int, an opaque red.
            paramRemoteViews.setTextColor(paramInt1, -65536);
        } else if (paramWidgetConfig.getTheme() == 0)
            paramRemoteViews.setTextColor(paramInt1, paramContext.getResources().getColor(R.color.widget_text_color_light));
        else
            paramRemoteViews.setTextColor(paramInt1, paramContext.getResources().getColor(R.color.widget_text_color_dark));
    }

    private static void setTextSize(RemoteViews paramRemoteViews, int paramInt, float paramFloat) {
        // Dividing by density turns the pixel dimension back into dp units, then the text scale is
        // applied and the result truncated. At 42 px, density 3.0 and scale 0.9: 42 / 3.0 * 0.9 =
        // 12.6, which gives 12.
        int size = (int) (paramFloat / density * textScale);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP. On older API levels, TextView.setTextSize(float)
        // is called by reflection and also takes sp.
        if (Build.VERSION.SDK_INT >= 16)
            paramRemoteViews.setTextViewTextSize(paramInt, 2, size);
        else
            paramRemoteViews.setFloat(paramInt, "setTextSize", size);
    }

    /**
     * Opacity 0 is transparent, and 1 to 4 pick the 20, 40, 60 and 80 drawables for the theme.
     * Opacity 5 falls through to the 100 drawable. Any other value leaves the layout's own
     * background.
     */
    private static void applyBackground(RemoteViews paramRemoteViews, WidgetConfig paramWidgetConfig) {
        switch (paramWidgetConfig.getBackgroundOpacity()) {
            default:
                return;
            case 0:
                paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_transparent);
                return;
            case 1:
                if (paramWidgetConfig.getTheme() == 0)
                    paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_20);
                else {
                    paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_20);
                }

                return;
            case 2:
                if (paramWidgetConfig.getTheme() == 0)
                    paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_40);
                else {
                    paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_40);
                }

                return;
            case 3:
                if (paramWidgetConfig.getTheme() == 0)
                    paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_60);
                else {
                    paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_60);
                }

                return;
            case 4:
                if (paramWidgetConfig.getTheme() == 0)
                    paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_80);
                else {
                    paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_80);
                }

                return;
            case 5:

        }

        if (paramWidgetConfig.getTheme() == 0) {
            paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_light_100);
        } else
            paramRemoteViews.setImageViewResource(R.id.widget_background_shape, R.drawable.widget_background_dark_100);
    }
}
