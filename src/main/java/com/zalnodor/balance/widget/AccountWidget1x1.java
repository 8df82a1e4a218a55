package com.zalnodor.balance.widget;

/**
 * The 1x1 account widget (layout type 0).
 */
public class AccountWidget1x1 extends AccountWidget {
}
