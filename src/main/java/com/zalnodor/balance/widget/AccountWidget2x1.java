package com.zalnodor.balance.widget;

/**
 * The 2x1 account widget (layout type 1).
 */
public class AccountWidget2x1 extends AccountWidget {
}
