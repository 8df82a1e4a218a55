/*
 * Holds the views of one notification row: active checkbox, label, icon, info and balance. They
 * are found by id once, when the holder is built.
 */
package com.zalnodor.balance.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnodor.balancepro.R;

public final class NotificationRowHolder {	
	private final CheckBox checkBox;
	private final TextView label;
	private final ImageView icon;
	private final TextView info;
	/**
	 * Unlike the other fields it is not private or final and has no getter, so it is reached as a
	 * package-private field.
	 */
	TextView balance;
	
	NotificationRowHolder(View row) {
		checkBox = row.findViewById(R.id.notification_active);
		label = row.findViewById(R.id.notification_label);	
		icon = row.findViewById(R.id.notification_icon);
		info = row.findViewById(R.id.notification_info);
		balance = row.findViewById(R.id.notification_balance);
	}
	
	public CheckBox getCheckBox() {
		return checkBox;
	}

	public TextView getLabel() {
		return label;
	}
	
	public ImageView getIcon() {
		return icon;
	}
	
	public TextView getInfo() {
		return info;
	}
}
