/*
 * Developer settings screen for test builds, plus static readers for two of its values. The
 * fragment edits the app's shared preferences file. shouldDisableAds and getPaywallOverride read
 * the same keys from any SharedPreferences they are given, with a safe default when a value is
 * unset or unreadable.
 */
package com.obdaro.android.mln.tester;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;

/**
 * Test builds: developer settings stored in the app's preferences. They take effect at the next
 * load (the home screen's "reload" item).
 */
public class AdvancedSettingsFragment extends PreferenceFragmentCompat {
    public static final String PREFS_TESTER_DISABLE_ADS = "PREFS_TESTER_DISABLE_ADS";
    public static final String PREFS_TESTER_PAYWALL_OVERRIDE = "PREFS_TESTER_PAYWALL_OVERRIDE";

    public enum PaywallOverride {
        /** The app's own paywall configuration. */
        NONE,
        OFF,
        DEBUG
    }

    public static boolean shouldDisableAds(final SharedPreferences prefs) {
        return prefs.getBoolean(PREFS_TESTER_DISABLE_ADS, false);
    }

    public static PaywallOverride getPaywallOverride(final SharedPreferences prefs) {
        // An unset key falls back to the name of NONE, so an empty preferences file gives NONE.
        final String value = prefs.getString(PREFS_TESTER_PAYWALL_OVERRIDE, PaywallOverride.NONE.name());
        try {
            // valueOf needs the exact constant name. Any other stored text, such as a renamed or
            // lower-case value, throws and ends up as NONE.
            return PaywallOverride.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PaywallOverride.NONE;
        }
    }

    @Override
    public void onCreatePreferences(@Nullable final Bundle savedInstanceState, @Nullable final String rootKey) {
        // The name and the private mode are set before the resource is inflated. Otherwise the
        // screen would read and write the default preferences file instead of the one named by
        // MobileLocalNews.SHARED_PREFS_NAME.
        getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        setPreferencesFromResource(R.xml.advanced_preferences, rootKey);
    }
}
