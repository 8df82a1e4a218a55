/*
 * Caches the child views of one account row. They are found by id once, when the holder is built
 * from the row, so binding needs no repeated lookups. AccountRowBinder reaches them through the
 * getters, with the balances addressed by slot number from 0 to 10.
 */
package com.zalnodor.balance.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnodor.balancepro.R;

public final class AccountRowHolder {	
	private final TextView label;
	private final ImageView icon;
	private final ImageView statusIcon;
	private final TextView info1;
	private final TextView infoError;
	/**
	 * balance0 to balance10 have no separate getters. They are reached only through
	 * getBalanceView.
	 */
	private final TextView balance0;
	private final TextView balance1;
	private final TextView balance2;
	private final TextView balance3;
	private final TextView balance4;
	private final TextView balance5;
	private final TextView balance6;
	private final TextView balance7;
	private final TextView balance8;
	private final TextView balance9;
	private final TextView balance10;
	private final TextView timeUpdate;
	private final View webPayButton;
	final private View sendMessageIcon;
	
	/**
	 * A field is null when the row layout lacks that id. The binder checks only the web pay button
	 * and the report icon for null.
	 */
	AccountRowHolder(View row) {
		label = row.findViewById(R.id.row_label);	
		icon = row.findViewById(R.id.row_icon);
		statusIcon = row.findViewById(R.id.row_status);
		info1 = row.findViewById(R.id.row_info1);	
		infoError = row.findViewById(R.id.row_info_error);
		balance0 = row.findViewById(R.id.row_balance0);
		balance1 = row.findViewById(R.id.row_balance1);
		balance2 = row.findViewById(R.id.row_balance2);
		balance3 = row.findViewById(R.id.row_balance3);
		balance4 = row.findViewById(R.id.row_balance4);
		balance5 = row.findViewById(R.id.row_balance5);
		balance6 = row.findViewById(R.id.row_balance6);
		balance7 = row.findViewById(R.id.row_balance7);
		balance8 = row.findViewById(R.id.row_balance8);
		balance9 = row.findViewById(R.id.row_balance9);
		balance10 = row.findViewById(R.id.row_balance10);
		timeUpdate = row.findViewById(R.id.time_update);
		webPayButton = row.findViewById(R.id.web_pay_btn);
		sendMessageIcon = row.findViewById(R.id.icon_send_message);
	}
	
	public TextView getLabel() {
		return label;
	}

	public ImageView getIcon() {
		return icon;
	}

	public ImageView getStatusIcon() {
		return statusIcon;
	}

	public TextView getInfo1() {
		return info1;
	}

	public TextView getInfoError() {
		return infoError;
	}
	
	/**
	 * Slot 0 is the main balance and slots 1 to 10 are the extra balances. Any other index returns
	 * null; for example getBalanceView(11) is null, so callers must stay within 0 to 10.
	 */
	public TextView getBalanceView(int index) {
		TextView resultView = null;
		switch (index) {
			case 0:
				resultView = balance0;
				break;
			case 1:
				resultView = balance1;
				break;
			case 2:
				resultView = balance2;
				break;
			case 3:
				resultView = balance3;
				break;
			case 4:
				resultView = balance4;
				break;
			case 5:
				resultView = balance5;
				break;
			case 6:
				resultView = balance6;
				break;
			case 7:
				resultView = balance7;
				break;
			case 8:
				resultView = balance8;
				break;
			case 9:
				resultView = balance9;
				break;
			case 10:
				resultView = balance10;
				break;
		}
		return resultView;
	}
	
	public View getWebPayButton() {
		return webPayButton;
	}

	public TextView getTimeUpdate() {
		return timeUpdate;
	}

	public View getSendMessageIcon() {
		return sendMessageIcon;
	}
}
