/*
 * A preference whose dialog, when confirmed, starts AppUpdaterActivity with
 * APP_UPDATER_COMMAND_EXTRA set to 3, and whose summary shows the last backup file. A local
 * "ACTION_BACKUP_DONE" broadcast carrying the backup path reaches BackupDoneReceiver. The receiver
 * refreshes the summary, enables or disables "backupRestoreItem" by BackupManager.isAvailable, and
 * saves the path as "LAST_SAVED_FILE" for the next onCreateView.
 */
package com.zalnodor.balance.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zalnodor.balance.AppUpdaterActivity;
import com.zalnodor.balance.core.storage.BackupManager;
import com.zalnodor.balance.core.storage.ReportDirs;

import java.io.File;

public class BackupStoreDialogPreference extends DialogPreference {

    /**
     * Holds the view from the latest onCreateView. The receiver rebinds it and ignores broadcasts
     * while it is still null.
     */
    private View view;
    private final BackupDoneReceiver receiver = new BackupDoneReceiver();

    public BackupStoreDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BackupStoreDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The saved name is restored before the view is created. An empty name, or a file that no
        // longer exists, leaves the summary unchanged.
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            String fileName = sp.getString("LAST_SAVED_FILE", "");
            updateSummary(fileName);
        }
        view = super.onCreateView(parent);
        // The receiver is registered while the view is attached, so a closed screen releases it
        // and a recreated view doesn't add a second registration.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("ACTION_BACKUP_DONE"));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            }
        });
        return view;
    }

    private void updateSummary(String fileName) {
        if (!(TextUtils.isEmpty(fileName))) {
            // Names are resolved against ReportDirs.getDirectory(), and the summary shows the
            // resulting full path.
            File fileWithPath = new File(ReportDirs.getDirectory(), fileName);
            if (fileWithPath.exists()) setSummary(fileWithPath.toString());
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            Intent intent = new Intent(getContext(), AppUpdaterActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from the preference's Context even
            // when that Context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("APP_UPDATER_COMMAND_EXTRA", 3);
            getContext().startActivity(intent);
            // Runs right after startActivity returns, before the started activity has done its
            // work: the receiver checks again when the backup is done.
            findPreferenceInHierarchy("backupRestoreItem").setEnabled(BackupManager.isAvailable());
        }
    }

    @Override
    public void onActivityDestroy() {
        try {
            // Any exception is logged so the rest of the activity teardown still runs. The detach
            // listener may already have unregistered the receiver.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e("BackupStoreDialog", "onActivityDestroy: ", e);
        }
        super.onActivityDestroy();
    }

    /**
     * It is an inner class so it can read view and call the preference's own methods.
     */
    private final class BackupDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String path = intent.getStringExtra("BACKUP_PATH_EXTRA");
                // Broadcasts without a path, or ones that arrive before any view exists, are
                // dropped.
                if (!TextUtils.isEmpty(path) && view != null) {
                    updateSummary(path);
                    // Rebinding the existing view applies the new summary without recreating it.
                    onBindView(view);
                    findPreferenceInHierarchy("backupRestoreItem").setEnabled(BackupManager.isAvailable());
                    SharedPreferences sp = getSharedPreferences();
                    if (sp != null) {
                        // The stored path is what the next onCreateView reads back. apply writes
                        // it asynchronously.
                        sp.edit().putString("LAST_SAVED_FILE", path).apply();
                    }
                }
            }
        }
    }
}
