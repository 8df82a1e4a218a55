/*
 * Holds the settings of one placed widget. The widget id, account and layout come from the
 * constructor, and every drawing setting is a fixed default that its getter returns unchanged. The
 * configuration screen builds one after the user picks an account, then hands it to AppUtils and
 * the widget updater, which read the values back through the getters.
 */
package com.zalnodor.balance.widget;

/**
 * The settings of one placed widget: the account it shows, its layout (0 the 1x1 widget, 1 the
 * 2x1 widget) and how it is drawn. AppUtils keeps one per widget id.
 */
public final class WidgetConfig {
    private final int widgetId;
    private final int accountId;
    /**
     * Set by the configuration screen to 1 only when the widget id is listed under the 2x1 widget
     * class, otherwise 0.
     */
    private final int layoutType;
    // no screen changes these: every widget takes the defaults
    private final int theme = 0;
    private final int margin = 1;
    private final int textSize = 2;
    /**
     * 5 is the top of the 0 to 5 scale, so the background is fully opaque.
     */
    private final int backgroundOpacity = 5;
    /**
     * 1 shows only the main balance and none of the four extra ones.
     */
    private final int balanceCount = 1;
    private final int currencyPosition = 2;
    /**
     * With the period at 0 no dynamics line is drawn, so the mode value below has no visible
     * effect by default.
     */
    private final int dynamicsPeriod = 0;
    private final int dynamicsMode = 0;

    public WidgetConfig(int widgetId, int accountId, int layoutType) {
        this.widgetId = widgetId;
        this.accountId = accountId;
        this.layoutType = layoutType;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public int getAccountId() {
        return accountId;
    }

    public int getLayoutType() {
        return layoutType;
    }

    /**
     * 0 light, 1 dark.
     */
    public int getTheme() {
        return theme;
    }

    /**
     * 0 small, 1 normal, 2 big.
     */
    public int getMargin() {
        return margin;
    }

    /**
     * 0 small, 1 medium, 2 normal.
     */
    public int getTextSize() {
        return textSize;
    }

    /**
     * 0 transparent, 1 to 5 for 20 to 100 percent.
     */
    public int getBackgroundOpacity() {
        return backgroundOpacity;
    }

    /**
     * How many balances show: the main one and up to four more.
     */
    public int getBalanceCount() {
        return balanceCount;
    }

    /**
     * 0 no currency, 1 before the amount, 2 after it.
     */
    public int getCurrencyPosition() {
        return currencyPosition;
    }

    /**
     * 0 no dynamics line, 1 to 4 the day, week, month or year change.
     */
    public int getDynamicsPeriod() {
        return dynamicsPeriod;
    }

    /**
     * 0 the net change, 1 the decrease, 2 the increase.
     */
    public int getDynamicsMode() {
        return dynamicsMode;
    }
}
