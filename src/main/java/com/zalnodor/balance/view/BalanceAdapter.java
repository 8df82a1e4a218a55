/*
 * Array adapter that shows each Balance as its formatted amount followed by its name in brackets,
 * in both the closed view and the drop-down list. ArrayAdapter creates or reuses the view, and
 * this class then overwrites its text and strike-through flag.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalnodor.balance.core.model.Balance;

public final class BalanceAdapter extends ArrayAdapter<Balance> {

	public BalanceAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public final View getView(int pos, View convertView, ViewGroup parent) {
		View result = super.getView(pos, convertView, parent);		
		// The cast requires the resource passed to the constructor to be a plain TextView layout.
		TextView textView = (TextView) result;
		setItemText(textView,  pos);
		return result;
	}

	@Override
	public final View getDropDownView(int pos, View convertView, ViewGroup parent) {		
		View result = super.getDropDownView(pos, convertView, parent);		
		TextView textView = (TextView) result;
		setItemText(textView,  pos);
		return result;
	}

	private void setItemText(TextView textView, int pos) {
		Balance balance = getItem(pos);
		String text = formatItemText(balance);
		textView.setText(text);
		// balances of type 2 are shown struck through
		if (balance.getType() == 2) {
			textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			// The flag is cleared explicitly because the view may be reused from a type 2 item.
			textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		}

	}

	/**
	 * A name such as Bonus turns the amount into "amount (Bonus)". An empty or null name adds
	 * nothing.
	 */
	private static String formatItemText(Balance balance) {
		String amount = AmountFormat.formatBalance(balance);
        if (!TextUtils.isEmpty(balance.getName())) {
            amount = amount + " (" + balance.getName() + ")";
        }
		return amount;
	}

}
