/*
 * Turns balances and amounts into text with java.text formats and styles a balance's TextView.
 * formatBalance picks the balance's own text, a grouped whole-number pattern or the balance's own
 * pattern; all number paths go through formatAmount, which falls back to two decimals. Separators
 * and dates follow the default locale.
 */
package com.zalnodor.balance.view;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalnodor.balance.core.model.Balance;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text of balances, amounts and update times as the list, the widgets and the rules show them.
 */
public final class AmountFormat {

    /**
     * Background of a balance per colour code set by a rule (0 plain, 1 green, 2 red, 3 yellow,
     * 4 blue).
     */
    private static final int[] STYLE_COLORS = {Color.TRANSPARENT, 0x6633AA33, 0x66DD2222, 0x66DDAA00, 0x663366DD};

    public static String formatBalance(Balance balance) {
        // This form always adds the units.
        return formatBalance(balance, true);
    }

    /**
     * A text balance (type 1) gives its text; a number is formatted by the balance's format, and
     * the units go after it, or before it with units orientation 1.
     */
    public static String formatBalance(Balance balance, boolean withUnits) {
        String value;
        // Example: a type 1 balance with a null text gives an empty value, not "null".
        if (balance.getType() == 1) {
            value = balance.getValueString() != null ? balance.getValueString() : "";
        } else if (TextUtils.isEmpty(balance.getFormat()) && !balance.isFractional()) {
            value = formatAmount(balance.getValue(), "#,##0");
        } else {
            // A fractional balance without a format reaches formatAmount with an empty format and
            // so gets two decimals.
            value = formatAmount(balance.getValue(), balance.getFormat());
        }
        if (!withUnits || TextUtils.isEmpty(balance.getUnits())) {
            return value;
        }
        // Example: units "p." with value "5.00" give "p. 5.00" for orientation 1 and "5.00 p." for
        // any other orientation.
        return balance.getUnitsOrientation() == 1 ? balance.getUnits() + " " + value : value + " " + balance.getUnits();
    }

    /**
     * The amount by the DecimalFormat pattern given, or with two decimals when there is none or
     * it is not a pattern.
     */
    public static String formatAmount(double amount, String format) {
        if (!TextUtils.isEmpty(format)) {
            try {
                // DecimalFormat throws IllegalArgumentException for a malformed pattern, and that
                // falls through to the two-decimal default, so a bad pattern on a balance never
                // throws out of here.
                return new DecimalFormat(format).format(amount);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new DecimalFormat("#,##0.00").format(amount);
    }

    /**
     * A change of a balance: formatted like an amount, with "+" before a rise.
     */
    public static String formatValue(double value, String format) {
        // Zero and negative values get no "+"; a negative keeps the minus the pattern writes.
        // Example: 0.5 with no format gives "+0.50".
        return (value > 0 ? "+" : "") + formatAmount(value, format);
    }

    /**
     * "dd.MM HH:mm" of the time, or an empty text for a time never set.
     */
    public static String formatTime(long time) {
        // A new SimpleDateFormat on each call shares no state between threads; it uses the default
        // time zone and locale. Example: 0 or a negative time gives an empty text.
        return time <= 0 ? "" : new SimpleDateFormat("dd.MM HH:mm").format(new Date(time));
    }

    /**
     * Marks the view with the balance's colour code and strikes type 2 balances through.
     */
    public static void applyBalanceStyle(TextView view, Balance balance) {
        int code = balance.getColor();
        // Codes outside the table, negatives included, fall back to transparent instead of
        // throwing.
        view.setBackgroundColor(code >= 0 && code < STYLE_COLORS.length ? STYLE_COLORS[code] : Color.TRANSPARENT);
        if (balance.getType() == 2) {
            // The flag is cleared for every other type, because when the same view is reused for
            // another balance the strike-through would otherwise stay.
            view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
}
