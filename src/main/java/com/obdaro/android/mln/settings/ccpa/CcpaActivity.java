/*
 * Shows one of two pages chosen by the extras that newIntent writes. The policy page opens in a
 * WebView; the controls page has a summary and a do-not-sell switch whose state is kept in shared
 * preferences under PREFS_CCPA_DO_NOT_SELL. Both pages are built in code. The texts and the
 * fallback policy address come from the compliance module's CCPA configuration. The up arrow
 * appears only when the caller marked the launch as coming from settings, and pressing it closes
 * the activity.
 */
package com.obdaro.android.mln.settings.ccpa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration;

/**
 * CCPA screens: the privacy controls (the do-not-sell choice) or the privacy policy page.
 */
public class CcpaActivity extends CrossSubscribableActivity {
    /**
     * The key is public so other code can read the user's choice; the value is false when it was
     * never set.
     */
    public static final String PREFS_CCPA_DO_NOT_SELL = "CCPA_DO_NOT_SELL";
    private static final String TAG = CcpaActivity.class.getSimpleName();
    /**
     * Extra keys are prefixed with the class's simple name to keep them apart from other extras in
     * the same intent.
     */
    private static final String EXTRA_PAGE = TAG + ".EXTRA_PAGE";
    private static final String EXTRA_FROM_SETTINGS = TAG + ".EXTRA_FROM_SETTINGS";
    private static final String EXTRA_URL = TAG + ".EXTRA_URL";

    public enum CcpaPage {
        CONTROLS,
        POLICY
    }

    /**
     * With no url, the policy page falls back to the configured policy address.
     */
    public static Intent newIntent(final Context context, final CcpaPage page, final boolean fromSettings) {
        return newIntent(context, page, fromSettings, null);
    }

    /** fromSettings: opened from the settings screen, so up returns there. */
    public static Intent newIntent(final Context context, final CcpaPage page, final boolean fromSettings,
                                   @Nullable final String url) {
        return new Intent(context, CcpaActivity.class)
                .putExtra(EXTRA_PAGE, page)
                .putExtra(EXTRA_FROM_SETTINGS, fromSettings)
                .putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_ActionBar);
        super.onCreate(savedInstanceState);
        // Returns before building any view if the activity is finishing or isExpiring returns
        // true.
        if (isFinishing() || isExpiring()) {
            return;
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false));
        }
        // Any page other than POLICY, including a missing extra, shows the controls.
        if (getIntent().getSerializableExtra(EXTRA_PAGE) == CcpaPage.POLICY) {
            showPolicy(getIntent().getStringExtra(EXTRA_URL));
        } else {
            showControls();
        }
    }

    private void showPolicy(@Nullable String url) {
        setTitle(R.string.home_privacy_policy);
        // A null or empty url extra falls back to the configuration. The missing-policy text
        // appears only when the configuration also returns null.
        if (url == null || url.isEmpty()) {
            url = MobileLocalNews.getComplianceModule().getCcpaConfig().getPolicyUrl();
        }
        if (url == null) {
            final TextView missing = new TextView(this);
            missing.setText(R.string.home_privacy_policy_missing);
            setContentView(missing);
            return;
        }
        final WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(url);
    }

    private void showControls() {
        final CcpaConfiguration config = MobileLocalNews.getComplianceModule().getCcpaConfig();
        setTitle(config.getSettingsText().getControlSettingText());
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final TextView summary = new TextView(this);
        summary.setText(config.getSettingsText().getControlSummary());
        layout.addView(summary);

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final SwitchCompat doNotSell = new SwitchCompat(this);
        // The fixed id lets the framework save and restore the switch's state when the activity is
        // recreated.
        doNotSell.setId(R.id.ccpa_do_not_sell);
        doNotSell.setText(R.string.home_ccpa_do_not_sell);
        // The switch starts from the stored value. Each toggle saves at once with apply, which
        // updates the preferences in memory immediately and writes them to disk in the background.
        doNotSell.setChecked(prefs.getBoolean(PREFS_CCPA_DO_NOT_SELL, false));
        doNotSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton button, final boolean checked) {
                prefs.edit().putBoolean(PREFS_CCPA_DO_NOT_SELL, checked).apply();
            }
        });
        layout.addView(doNotSell);
        setContentView(layout);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
