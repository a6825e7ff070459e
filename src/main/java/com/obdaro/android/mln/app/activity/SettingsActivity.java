/*
 * Hosts one settings fragment, chosen by the launch extra, and builds the SettingsPresenter that
 * the fragment requests through SettingsFragment.Callbacks. onCreate sets the title from the type
 * and adds the fragment only on a fresh start. The presenter is made on the first
 * getSettingsPresenter call and then reused for the life of this activity instance.
 * openNotificationSettings sends the user to the system page for this app's notifications, or to
 * its app details page on Android versions before 8.0.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.SettingsFragment;
import com.obdaro.android.mln.app.presenter.SettingsPresenter;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;

/**
 * The settings screen (SettingsFragment), or in test builds the developer settings
 * (AdvancedSettingsFragment).
 */
public class SettingsActivity extends CrossSubscribableActivity implements SettingsFragment.Callbacks {
    /**
     * The key is prefixed with the class's simple name, which keeps it apart from extras that
     * other activities use.
     */
    private static final String EXTRA_SETTING_TYPE = SettingsActivity.class.getSimpleName() + ".EXTRA_SETTING_TYPE";

    public enum SettingType {
        NORMAL,
        TEST_APP
    }

    private SettingsPresenter presenter;

    public static Intent getLaunchIntent(final Context context) {
        // Plain launches always request the normal settings.
        return settingsIntent(context, SettingType.NORMAL);
    }

    public static Intent settingsIntent(final Context context, final SettingType type) {
        return new Intent(context, SettingsActivity.class).putExtra(EXTRA_SETTING_TYPE, type);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the action bar and the views created
        // there pick it up.
        setTheme(R.style.AppTheme_ActionBar);
        super.onCreate(savedInstanceState);
        if (isFinishing() || isExpiring()) {
            return;
        }
        // A missing extra casts to null, which the next line treats the same as NORMAL.
        final SettingType type = (SettingType) getIntent().getSerializableExtra(EXTRA_SETTING_TYPE);
        final boolean testApp = type == SettingType.TEST_APP;
        setTitle(testApp ? R.string.home_developer_settings : R.string.home_settings);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A restored activity keeps the fragment the fragment manager restored.
        if (savedInstanceState == null) {
            final Fragment fragment = testApp ? new AdvancedSettingsFragment() : SettingsFragment.newInstance();
            // The fragment replaces whatever is in android.R.id.content, the activity's root, so
            // no layout file is inflated.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @NonNull
    @Override
    public SettingsPresenter getSettingsPresenter() {
        // The presenter is built on the first request only. The session's debug flag is read at
        // that moment, so the presenter keeps the debug mode as it was then.
        if (presenter == null) {
            presenter = new SettingsPresenter(
                    MobileLocalNews.getSettingRetriever(),
                    MobileLocalNews.getPushModule(),
                    MobileLocalNews.getWeatherModule(),
                    MobileLocalNews.getComplianceModule(),
                    MLNSession.getExistingInstance(this).inDebugMode());
        }
        return presenter;
    }

    @Override
    public void openNotificationSettings() {
        final Intent intent;
        // Android 8.0 (API 26) added the per-app notification settings screen. Earlier versions
        // get the app details page instead, addressed by a package: uri built from this app's
        // package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        }
        startActivity(intent);
    }
}
