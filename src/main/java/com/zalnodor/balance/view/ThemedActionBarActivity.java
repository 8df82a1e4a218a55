/*
 * Base activity that applies the saved theme and language before the framework creates the
 * activity, then adjusts the window and action bar. setTheme and the locale update must come
 * before super.onCreate to affect the activity's views. onStart and onStop keep an
 * application-wide count of started activities. attachBaseContext wraps the context with
 * Calligraphy when the material theme is on.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.StyleRes;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.zalnodor.balancepro.R;
import com.zalnodor.balance.labels.AppUtils;
import com.zalnodor.balance.BalanceApplication;
import com.zalnodor.balance.core.BaseActivity;
import com.zalnodor.balance.core.util.ReportDirs;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.labels.VersionUtils;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class ThemedActionBarActivity extends BaseActivity {

	/**
	 * Subclasses return true to get the dark variant of the chosen theme.
	 */
	protected boolean shouldUseDarkTheme() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Context app = this.getApplicationContext();

		int savedVersionCode = VersionUtils.getSavedVersionCode(this);

		// Stays 0 if the package lookup fails. Such a value can never equal 209, so the forced
		// theme below is skipped.
		int currentVersionCode = 0;
		try {
			currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// after an upgrade to version 209 the theme "1" is forced
		if (savedVersionCode != 0 && savedVersionCode < currentVersionCode && currentVersionCode == 209) {
			super.setTheme(ReportDirs.getThemeResId("1", shouldUseDarkTheme()));
		} else {
			super.setTheme(ReportDirs.getThemeResId(AppSettings.getInstance(app).getThemeName(), shouldUseDarkTheme()));
		}

		/**
		 * apply current language
		 */
		String language = AppSettings.getInstance(this.getApplicationContext()).getLanguage();
		// The locale is set both process-wide through Locale.setDefault and on the application
		// context's resources, so later resource lookups use the chosen language.
		if (!"default".equals(language)) {
			Context context = this.getApplicationContext();
			Locale locale;
			if ("default".equals(language)) {
				locale = Locale.getDefault();
			} else {
				locale = new Locale(language);
			}
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}


		super.onCreate(savedInstanceState);

		// Only the full version lets the window draw the system bar backgrounds.
		if (AppUtils.isFullVersion()) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		ActionBar ab = getSupportActionBar();
		// In the material theme the action bar elevation is set to 0.
		if (ab != null && ReportDirs.isMaterialThemeEnabled(app)) {
			ab.setElevation(0);
		}


	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with the decrement in onStop, so the count rises and falls with each started and
		// stopped activity of this base class.
		BalanceApplication.incrementActivityCount();
	}

	@Override
	protected void onStop() {
		super.onStop();

		BalanceApplication.decrementActivityCount();
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, @StyleRes int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		TypedValue typedValue = new TypedValue();
		theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The choice is made each time a context is attached. Only the material theme gets
		// Calligraphy's wrapper.
		if (ReportDirs.isMaterialThemeEnabled(newBase)) {
			super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
		} else {
			super.attachBaseContext(newBase);
		}
	}
}
