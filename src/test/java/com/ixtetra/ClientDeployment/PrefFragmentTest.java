/*
 * Exercises the settings screen through its preference listeners. The stored preferences decide
 * the mode: developper_option switches between normal and developer behaviour, while host and
 * host_dev hold the server hosts. Switching mode rewrites the host and shows a dialog.
 */
package com.ixtetra.ClientDeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefFragmentTest {
    private final SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<Main> controller;
    private Main main;
    private PrefFragment settings;

    private void open() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        main.showPrefs();
        ShadowLooper.idleMainLooper();
        settings = (PrefFragment) main.getSupportFragmentManager().findFragmentById(R.id.top_content);
    }

    @After
    public void stop() {
        controller.destroy();
    }

    /**
     * Invokes the click listener directly, so taps are counted without any view being touched.
     */
    private void tap(String key, int times) {
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < times; i++) {
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        }
    }

    /**
     * The version summary is name and code, "1.0 (1)". The connector number shows the stored
     * serial and refuses edits. The host entry is disabled and shows the app name.
     */
    @Test
    public void normalModeShowsVersionAndSerialAndLocksHost() {
        stored.edit().putString("pref_serialnumber", "CN0042").commit();
        open();

        assertEquals("1.0 (1)", settings.findPreference("version").getSummary());
        Preference number = settings.findPreference("connector_number");
        assertEquals("CN0042", number.getSummary());
        assertFalse(number.getOnPreferenceChangeListener().onPreferenceChange(number, "CN9999"));
        assertEquals("CN0042", stored.getString("pref_serialnumber", null));
        Preference host = settings.findPreference("host_pref");
        assertFalse(host.isEnabled());
        assertEquals(main.getString(R.string.app_name), host.getSummary());
    }

    /**
     * Nine taps only toast the remaining count; the tenth turns developer mode on, sets the host
     * to the acceptance host and shows a dialog.
     */
    @Test
    public void tenthTapOnConnectorNumberSwitchesToDeveloperModeAndAsksToExit() {
        open();
        tap("connector_number", 9);
        assertFalse(stored.getBoolean("developper_option", false));
        assertEquals("1 step(s) away from developer mode", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tap("connector_number", 1);
        assertTrue(stored.getBoolean("developper_option", false));
        assertEquals(main.getString(R.string.acceptance_pt_hostname), stored.getString("host", null));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Ten taps on the version return to normal mode and set the host back to the production host.
     */
    @Test
    public void tenthTapOnVersionSwitchesToNormalMode() {
        stored.edit().putBoolean("developper_option", true).putString("host", "tunnel.test").commit();
        open();
        tap("version", 10);

        assertFalse(stored.getBoolean("developper_option", true));
        assertEquals(main.getString(R.string.production_pt_hostname), stored.getString("host", null));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * In developer mode the host is editable, and an empty value stands for the acceptance host,
     * which is written to both host and host_dev and shown as the summary.
     */
    @Test
    public void developerModeHostIsEditableAndEmptyMeansAcceptanceHost() {
        stored.edit().putBoolean("developper_option", true).putString("host_dev", "tunnel.test").commit();
        open();
        Preference host = settings.findPreference("host_pref");
        assertTrue(host.isEnabled());
        assertEquals("tunnel.test", host.getSummary());

        assertTrue(host.getOnPreferenceChangeListener().onPreferenceChange(host, ""));
        String acceptance = main.getString(R.string.acceptance_pt_hostname);
        assertEquals(acceptance, stored.getString("host", null));
        assertEquals(acceptance, stored.getString("host_dev", null));
        assertEquals(acceptance, host.getSummary());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
