/*
 * Fills one account row from the cursor's current row. It reads columns by name through
 * CursorUtils and writes them into views that an AccountRowHolder has already found, so the cursor
 * must sit on the account before the call. Binding runs in a fixed order: icon, name, tariff text,
 * error text, status icon and update time, then the balances. Most views are set to visible or
 * gone in both branches, so a holder bound to an earlier account keeps little of that account's
 * state. The web pay button and report icon get click listeners that capture values read during
 * this call.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.content.accounts.BalanceDao;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Balance;
import com.zalnodor.balance.core.repository.ProviderIcons;
import com.zalnodor.balance.core.util.ReportDirs;
import com.zalnodor.balance.dialogs.MessageDialogFactory;
import com.zalnodor.balance.dialogs.WebPayDialogs;
import com.zalnodor.balance.images.DataMigrator;
import com.zalnodor.balance.io.CursorUtils;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balancepro.R;

import java.io.File;

public final class AccountRowBinder {

	/**
	 * fragmentManager hosts the dialogs opened by the web pay button, and fragment receives the
	 * text of a problem report.
	 */
	public static void bindAccount(
			final Context context,
			AccountRowHolder holder,
			final Cursor cursor,
			final FragmentManager fragmentManager,
			final AccountsListFragment fragment	
		) {		
		// A value of 1 selects the repository's custom icon file. It only matters when the account
		// has no icon id of its own.
		boolean useCustomIcon = CursorUtils.getInt(cursor, "repository_flag") == 1;
        boolean material = ReportDirs.isMaterialThemeEnabled(context);

		final String providerType = CursorUtils.getString(cursor, "account_provider_type");
		String iconId = CursorUtils.getString(cursor, "account_icon_id");
		final String login = CursorUtils.getString(cursor, "account_login");
		// Icon priority is the account's own icon id, then the repository's custom icon file, then
		// the repository's bundled icon path. The chosen value stays in iconId because the web pay
		// listener passes it to its dialog.
		if (!TextUtils.isEmpty(iconId)) {
			DataMigrator.getInstance(context).loadImage(iconId, holder.getIcon());
		} else if (useCustomIcon){
			File iconFile = ProviderIcons.getIconFile(CursorUtils.getString(cursor, "repository_icon"));
			if (iconFile != null) {
				// When getIconFile returns null, iconId stays empty, no image is requested and the
				// icon of the row's last account is cleared.
				iconId = "file:///" + iconFile.getPath();
				// The file path gets a file URI prefix, so it goes through the same loadImage call
				// as an icon id.
				DataMigrator.getInstance(context).loadImage(iconId, holder.getIcon());
			} else {
				holder.getIcon().setImageDrawable(null);
			}
		} else {
            iconId = ProviderIcons.getIconPath(CursorUtils.getString(cursor, "repository_repo_id"), CursorUtils.getString(cursor, "repository_icon"));
            DataMigrator.getInstance(context).loadImage(iconId, holder.getIcon());
		}
		holder.getLabel().setText(CursorUtils.getString(cursor, "account_name"));

		TextView info1 = holder.getInfo1();
		// Visibility is set in both branches, so a view that showed another account's tariff does
		// not keep it.
		if (CursorUtils.isNull(cursor, "account_tarif_plan")) {
			info1.setVisibility(View.GONE);
		} else {
			info1.setVisibility(View.VISIBLE);
			info1.setText(CursorUtils.getString(cursor, "account_tarif_plan"));
		}

		AppSettings settings = AppSettings.getInstance();
		String error = CursorUtils.getString(cursor, "account_error_message");
		TextView infoError = holder.getInfoError();
		
		// The error line needs a non-empty message, loaded settings and the error-visible setting;
		// failing any of them hides it.
		if (!TextUtils.isEmpty(error) && settings != null && settings.isErrorVisible()) {
			infoError.setVisibility(View.VISIBLE);
			infoError.setText(error);
		} else {
			infoError.setVisibility(View.GONE);
		}

		int status = CursorUtils.getInt(cursor, "account_status");		
		ImageView statusIcon = holder.getStatusIcon();
		// Codes 2 and 21 show the to-update icon, 3 the updating icon, 4 the external command
		// icon, and 100 and 101 the error icon. The first two pairs switch drawables with the
		// material theme. Any other code hides the icon.
		switch (status) {
		case 2:
		case 21:
			statusIcon.setImageResource(material ? R.drawable.ic_refresh_in_queue : R.drawable.status_to_update);
			statusIcon.setVisibility(View.VISIBLE);			
			break;	
		case 4:
			statusIcon.setImageResource(R.drawable.status_ext_cmd);
			statusIcon.setVisibility(View.VISIBLE);
			break;
		case 3:
			statusIcon.setImageResource(material ? R.drawable.ic_refresh : R.drawable.status_updating);
			statusIcon.setVisibility(View.VISIBLE);
			break;
		case 100:
		case 101:
			statusIcon.setImageResource(R.drawable.status_error);
			statusIcon.setVisibility(View.VISIBLE);
			break;
		default:
			statusIcon.setVisibility(View.GONE);	
			break;
		}

		long lastUpdateTime = CursorUtils.getLong(cursor, "account_update_time");
		TextView lastUpdate = holder.getTimeUpdate();
		// The update time is shown for every account, whatever the stored value.
		lastUpdate.setVisibility(View.VISIBLE);
		lastUpdate.setText(AmountFormat.formatTime(lastUpdateTime));
		
		View webPayButton = holder.getWebPayButton();
		// The button is first reset to hidden with no listener. It is shown again only when a main
		// balance is drawn and the provider type has a web pay name.
		if (webPayButton != null) {
			webPayButton.setOnClickListener(null);
			webPayButton.setVisibility(View.GONE);
		}
		
		// An exception while reading or drawing balances is logged. Whatever was bound before it
		// stays as set.
		try {
			TextView mainBalance = holder.getBalanceView(0);
			boolean isNull = CursorUtils.isNull(cursor, "account_balance_0");
			if (!isNull) {
				// Slot 0 is the main balance, read with the alias suffix "0".
				Balance balance = BalanceDao.readBalanceAliased(cursor, "0");
                if (balance != null) {
                    mainBalance.setVisibility(View.VISIBLE);
                    mainBalance.setText(AmountFormat.formatBalance(balance));

                    // In the material theme the background comes from the theme attribute
                    // mainBalanceBackground, and only the text color varies: grey for type 2, the
                    // light balance color otherwise. Without the material theme, type 2 or a
                    // balance with its own color gets the custom style; others get the default
                    // background and text appearance.
                    if (material) {
                        TypedValue resValue = new TypedValue();
                        mainBalance.getContext().getTheme().resolveAttribute(R.attr.mainBalanceBackground, resValue, true);
                        mainBalance.setBackgroundResource(resValue.resourceId);
                        if (balance.getType() == 2) {
                            mainBalance.setTextColor(context.getResources().getColor(R.color.grey));
                        } else {
                            mainBalance.setTextColor(context.getResources().getColor(R.color.balance1_color_light));
                        }
                    } else {

                        if (balance.getType() == 2 || balance.getColor() != 0) {
                            AmountFormat.applyBalanceStyle(mainBalance, balance);
                            mainBalance.setTextAppearance(context, R.style.Text_MainBalance);
                        } else {
                            mainBalance.setBackgroundResource(R.drawable.balance_background_main);
                            mainBalance.setTextAppearance(context, R.style.Text_MainBalanceDefault);
                        }
                    }

					final String webPayName = WebPayDialogs.providerNames.get(providerType);
					if (webPayButton != null && !TextUtils.isEmpty(webPayName)) {
						// Copied into a final local because the anonymous listener can capture
						// only final variables, and iconId is reassigned above.
						final String webPayIconId = iconId;
						webPayButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only the paid version opens the payment dialog; otherwise a
								// message dialog is shown. Both use the tag webPay.
								if (AppSettings.isPaidVersion() ) {
                                    WebPayDialogs.create(webPayIconId, login, webPayName, providerType).show(fragmentManager, "webPay");
								} else {
									MessageDialogFactory.createDialog(R.string.app_name, R.string.web_pay_android_version_limitation).show(fragmentManager, "webPay");
								}
							}
						});
						webPayButton.setVisibility(View.VISIBLE);
					}
                }
			} else {	
				mainBalance.setVisibility(View.GONE);
			}
			View sendMessageIcon = holder.getSendMessageIcon();
			if (sendMessageIcon != null) {
				// The report icon follows the raw error message, not the error-visible setting, so
				// it can appear while the error text is hidden.
				if (TextUtils.isEmpty(error)) {
					sendMessageIcon.setVisibility(View.GONE);
					sendMessageIcon.setOnClickListener(null);
				} else {
					sendMessageIcon.setVisibility(View.VISIBLE);
					// The account is read now, while the cursor is on this row, because the
					// listener runs later.
					final Account account = AccountsDbController.readAccount(context, cursor);
					sendMessageIcon.setOnClickListener(new ReportClickListener(context, fragment, account));

					AppSettings appSettings = AppSettings.getInstance();
					// The hint appears once, since the shown flag is stored before display. When
					// the icon has width 0 it is not measured yet, so display waits for the next
					// layout pass through ReportLayoutListener.
					if (!appSettings.isReportShown()) {
						appSettings.markReportShown(context);
						if (sendMessageIcon.getMeasuredWidth() == 0) {
                            sendMessageIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ReportLayoutListener(sendMessageIcon, context));
						} else {
                            new Tooltip(context.getString(R.string.send_report_menu_label)).show(context, sendMessageIcon);
						}
					}

					// A row with an error hides the main balance, even after it was made visible
					// above.
					mainBalance.setVisibility(View.GONE);
				}
			}
			// With none of the three balance features, counter is 5 and slots 1 to 4 are bound. If
			// any feature is on, counter is 11 and slots 1 to 10 are bound. Slots past the counter
			// are not touched.
			int counter = !AppSettings.hasExtendedBalances() && !AppSettings.hasRegionalBalances() && !AppSettings.hasCustomBalances() ? 5 : 11;
			for (int i = 1; i < counter; i++) {
				isNull = CursorUtils.isNull(cursor, "account_balance_" + i);
				if (!isNull) {
					Balance balance = BalanceDao.readBalanceAliased(cursor, "" + i);
                    if (balance != null) {
                        TextView balanceView = holder.getBalanceView(i);
                        balanceView.setVisibility(View.VISIBLE);
                        balanceView.setText(AmountFormat.formatBalance(balance));
                        // Only a HintableTextView takes the balance name as a hint.
                        if (balanceView instanceof HintableTextView) {
                            ((HintableTextView) balanceView).setBalanceHint(balance.getName());
                        }
                        // In the material theme, extra balances get no per-balance style.
                        if (!material) {
                            AmountFormat.applyBalanceStyle(balanceView, balance);
                        }
                    }
				} else {
					holder.getBalanceView(i).setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			Log.e("AccountPresenter", "draw: ", ex);
		}
	}
}
