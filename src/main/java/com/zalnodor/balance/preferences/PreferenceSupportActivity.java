/*
 * A base activity that fills its content area with SettingsFragment and passes the subclass's
 * getPreferenceResourceId through the "PREF_RESOURCE_ID" argument, which the fragment reads in its
 * own onCreate. The public lookups find that fragment by the content id and return null when it is
 * absent, including before the fragment transaction has run.
 */
package com.zalnodor.balance.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalnodor.balance.view.ThemedActionBarActivity;

public abstract class PreferenceSupportActivity extends ThemedActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment is created on every onCreate. After a configuration change, replace swaps
        // out the restored fragment for it.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("PREF_RESOURCE_ID", getPreferenceResourceId());
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    public final PreferenceManager getPreferenceManager() {
        SettingsFragment fragment = findPreferenceFragment();
        return fragment == null ? null : fragment.a();
    }

    public final PreferenceScreen getPreferenceScreen() {
        SettingsFragment fragment = findPreferenceFragment();
        return fragment == null ? null : fragment.b();
    }

    public final Preference findPreference(CharSequence key) {
        SettingsFragment fragment = findPreferenceFragment();
        return fragment == null ? null : fragment.a(key);
    }

    /**
     * The type check means any other fragment in the content area also yields null.
     */
    private SettingsFragment findPreferenceFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager == null) return null;
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        return (fragment instanceof SettingsFragment) ? (SettingsFragment) fragment : null;
    }

    /**
     * Subclasses return the resource id that is handed to the fragment.
     */
    public abstract int getPreferenceResourceId();

    public static final class SettingsFragment extends com.a.a.a.a_2 {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getInt gives 0 if "PREF_RESOURCE_ID" is missing. Fragments created by this activity
            // always have it.
            a(getArguments().getInt("PREF_RESOURCE_ID"));
        }
    }
}
