/*
 * Hosts framework preferences inside a support-library fragment. It builds a PreferenceManager
 * through the hidden constructor and inflates screens through the hidden inflateFromResource, both
 * found by reflection. Calls must come in order: onCreate creates the manager, then
 * addPreferencesFromResource fills preferenceScreen. Only after that can findPreference and
 * onCreateView use the screen.
 */
package com.ixtetra.ClientDeployment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support Fragment that shows framework preferences as a list, since the framework's
 * PreferenceFragment needs a framework fragment host. The PreferenceManager members it needs are
 * hidden, so they are reached by reflection.
 */
public class PreferenceFragment extends Fragment {
    /**
     * Passed as the second argument of the hidden PreferenceManager constructor.
     */
    private static final int REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            final Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            // Any reflection failure ends creation with IllegalStateException, since nothing else
            // here works without the manager.
            preferenceManager = constructor.newInstance(getActivity(), REQUEST_CODE);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager not available", e);
        }
    }

    public void addPreferencesFromResource(final int preferencesResId) {
        try {
            final Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            // The current screen, null on the first call, goes in as the root argument, and the
            // returned screen replaces it.
            preferenceScreen = (PreferenceScreen) inflate.invoke(preferenceManager, getActivity(), preferencesResId, preferenceScreen);
        } catch (Exception e) {
            throw new IllegalStateException("Preferences not inflated", e);
        }
    }

    public Preference findPreference(final CharSequence key) {
        return preferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ListView list = new ListView(getActivity());

        // Opaque, as the list is shown over the page.
        list.setBackgroundColor(Color.WHITE);
        preferenceScreen.bind(list);

        return list;
    }
}
