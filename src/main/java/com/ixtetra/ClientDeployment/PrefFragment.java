/*
 * Builds the settings screen from R.xml.preferences and ties three entries to the default shared
 * preferences that Main also reads. host_pref is editable only in developer mode; saving a host
 * stores it and calls Main's exit notice. Ten taps on the version entry turn developer mode off,
 * and ten taps on the connector number entry turn it on. Each switch rewrites "host" and also ends
 * with the exit notice, so changes take effect on the next start.
 */
package com.ixtetra.ClientDeployment;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class PrefFragment extends PreferenceFragment {
    public static final String TAG = "PrefFragment";

    /**
     * One editor serves every listener, and each change is written synchronously with commit().
     */
    private SharedPreferences m_prefs;
    private SharedPreferences.Editor m_shared_preferences_editor;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        m_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        m_shared_preferences_editor = m_prefs.edit();

        String default_host = null;

        // In developer mode, the host entry shows the last developer host, falling back to the
        // acceptance hostname.
        if (m_prefs.getBoolean("developper_option", false) == true) {
            default_host = m_prefs.getString("host_dev", getString(R.string.acceptance_pt_hostname));

            findPreference("host_pref").setEnabled(true);
            findPreference("host_pref").setSummary(default_host);
        } else {
            // In normal mode, the host is fixed to production, the entry is disabled, and its
            // summary shows the app name instead of a host.
            default_host = getString(R.string.production_pt_hostname);

            findPreference("host_pref").setEnabled(false);
            findPreference("host_pref").setSummary(getString(R.string.app_name));
        }

        // A default value only applies when nothing is stored under the preference's key.
        findPreference("host_pref").setDefaultValue(default_host);
        findPreference("host_pref").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                String host = o.toString();

                // An empty entry falls back to the acceptance hostname.
                if (host.isEmpty()) {
                    host = getString(R.string.acceptance_pt_hostname);
                }

                findPreference("host_pref").setDefaultValue(host);
                // host_dev keeps the developer choice across mode switches; host holds the active
                // value.
                m_shared_preferences_editor.putString("host_dev", host);
                m_shared_preferences_editor.putString("host", host);
                m_shared_preferences_editor.commit();

                findPreference("host_pref").setSummary(host);
                findPreference("host_pref").setDefaultValue(host);

                // Returning true also lets the preference store the new value under its own key.
                shutdownOk();

                return true;
            }
        });

        String version = "";

        try {
            final PackageManager packageManager = getActivity().getPackageManager();
            final PackageInfo pInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);

            // For example, versionName 2.0 and versionCode 7 give "2.0 (7)"; a failed lookup
            // leaves the summary empty.
            version = pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (Exception e) {

        }

        findPreference("version").setSummary(version);
        findPreference("version").setEnabled(true);
        findPreference("version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Lives in this listener, so the count restarts whenever the fragment is recreated.
            int click_counter_version = 1;

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Starting from 1, taps 1–4 only count. Taps 5–9 raise the counter to 6–10 and
                // show 5 down to 1 steps remaining. The 10th tap finds the counter at 10 and
                // switches mode.
                if (click_counter_version < 5) {
                    click_counter_version++;
                } else if (click_counter_version >= 5 && click_counter_version < 10) {
                    click_counter_version++;

                    final Toast toast = Toast.makeText(getActivity(), (11 - click_counter_version) + " step(s) away from normal mode", Toast.LENGTH_SHORT);
                    toast.show();

                    // Cancels each toast after half a second so that rapid taps show fresh counts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toast.cancel();
                        }
                    }, 500);

                } else {
                    // Normal mode turns developer mode off and points host back to production.
                    m_shared_preferences_editor.putBoolean("developper_option", false);
                    m_shared_preferences_editor.putString("host", getString(R.string.production_pt_hostname));
                    m_shared_preferences_editor.commit();

                    Toast.makeText(getActivity(), R.string.normal_mode_string, Toast.LENGTH_SHORT).show();
                    shutdownOk();
                }

                return true;
            }
        });

        // Shows "unknown" until a value is stored under pref_serialnumber.
        String serial_number = m_prefs.getString("pref_serialnumber", "unknown");
        findPreference("connector_number").setSummary(serial_number);
        findPreference("connector_number").setEnabled(true);
        findPreference("connector_number").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                final String serial_number = m_prefs.getString("pref_serialnumber", "unknown");

                findPreference("connector_number").setSummary(serial_number);

                // Returning false rejects any edit, so the stored serial stays unchanged; only the
                // summary is refreshed.
                return false;
            }
        });

        findPreference("connector_number").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            int click_counter_connector_number = 1;

            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (click_counter_connector_number < 5) {
                    click_counter_connector_number++;
                } else if (click_counter_connector_number >= 5 && click_counter_connector_number < 10) {
                    click_counter_connector_number++;

                    final Toast toast = Toast.makeText(getActivity(), (11 - click_counter_connector_number) + " step(s) away from developer mode", Toast.LENGTH_SHORT);
                    toast.show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toast.cancel();
                        }
                    }, 500);

                } else {
                    m_shared_preferences_editor.putBoolean("developper_option", true);

                    // Entering developer mode restores the last developer host, or the acceptance
                    // hostname if none is stored.
                    final String host_dev = m_prefs.getString("host_dev", getString(R.string.acceptance_pt_hostname));
                    m_shared_preferences_editor.putString("host", host_dev);
                    m_shared_preferences_editor.commit();

                    Toast.makeText(getActivity(), R.string.development_mode_string, Toast.LENGTH_SHORT).show();
                    shutdownOk();
                }

                return true;
            }
        });
    }

    /**
     * Assumes the hosting activity is Main; the cast throws for any other activity.
     */
    private void shutdownOk() {
        ((Main) getActivity()).shutdownOk();
    }
}
