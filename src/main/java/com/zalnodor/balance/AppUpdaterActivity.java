/*
 * Fills the version history as HTML and the donate text, then stores the installed version code as
 * the one last seen. The saved code is read before it is overwritten, so readVersionHistory gets
 * the earlier value, not the running one.
 */
package com.zalnodor.balance;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.zalnodor.balance.labels.TextResources;
import com.zalnodor.balance.labels.VersionUtils;
import com.zalnodor.balance.view.ThemedActionBarActivity;
import com.zalnodor.balancepro.R;

/**
 * Shown once the app was updated: the version history, then the donate text. It saves the running
 * version code as the one last seen.
 */
public class AppUpdaterActivity extends ThemedActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_updater);

        int savedVersionCode = VersionUtils.getSavedVersionCode(this);
        ((TextView) findViewById(R.id.historyText)).setText(
                Html.fromHtml(TextResources.readVersionHistory(this, 0, savedVersionCode)));
        ((TextView) findViewById(R.id.donateText)).setText(TextResources.readDonateText(this, 0));

        try {
            // The app asks for its own package; if that were not found, the saved code stays as it
            // was and only the stack trace is printed.
            VersionUtils.setSavedVersionCode(this, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
