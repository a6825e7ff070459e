/*
 * Holds the CCPA configuration read from settings, together with whether the notice was already
 * shown, and decides from both whether to show it now. Loader builds the module synchronously and
 * wraps it in a single LoadingResult with a ModuleApplier. That result is timed from the loading
 * screen's clock.
 */
package com.obdaro.android.mln.app.injection;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.application.loading.LoadingResult;
import com.obdaro.android.mln.application.loading.ModuleApplier;
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration;
import com.obdaro.mlndata.content.SettingRetriever;

import rx.Observable;

/**
 * Privacy compliance (CCPA) configuration from the app settings.
 */
public class ComplianceModule {
    private final CcpaConfiguration ccpaConfig;
    private final boolean hasShownCcpa;

    public ComplianceModule(CcpaConfiguration ccpaConfig, boolean hasShownCcpa) {
        this.ccpaConfig = ccpaConfig;
        this.hasShownCcpa = hasShownCcpa;
    }

    public CcpaConfiguration getCcpaConfig() {
        return ccpaConfig;
    }

    /** The CCPA notice is shown once, and only while CCPA is live. */
    public boolean shouldShowCcpaNotice() {
        // For example, live and not yet shown gives true, while a configuration that is not live
        // gives false whether or not the notice was shown.
        return ccpaConfig.isLive() && !hasShownCcpa;
    }

    public static class Loader {
        public static Observable<LoadingResult> load(SettingRetriever settings, boolean hasShownCcpa) {
            // The start time is taken before the settings are read, so the timed span includes
            // that read.
            long start = AppLoadingActivity.getElapsedMs();
            ComplianceModule module = new ComplianceModule(CcpaConfiguration.fromSettings(settings), hasShownCcpa);
            return Observable.just(new LoadingResult(ComplianceModule.class.getSimpleName(), start,
                    new ModuleApplier(module)));
        }
    }
}
