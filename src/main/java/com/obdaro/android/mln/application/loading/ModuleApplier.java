/*
 * Routes a module, kept as a plain Object, to the AppLoadingActivity method for its type when the
 * loading result is applied. The type is checked only then, not at construction.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.ComplianceModule;
import com.obdaro.android.mln.app.injection.HomescreenModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;

/**
 * Hands a loaded module to the matching AppLoadingActivity.apply*Module method.
 */
public class ModuleApplier implements LoadingResult.Applier {
    private final Object module;

    public ModuleApplier(Object module) {
        this.module = module;
    }

    @Override
    public void applyLoadingResult(AppLoadingActivity activity) {
        // The first matching type wins, so a module that is an instance of several of these types
        // goes only to the earliest branch.
        if (module instanceof WeatherModule) {
            activity.applyWeatherModule((WeatherModule) module);
        } else if (module instanceof PushModule) {
            activity.applyPushModule((PushModule) module);
        } else if (module instanceof AdModule) {
            activity.applyAdModule((AdModule) module);
        } else if (module instanceof HomescreenModule) {
            activity.applyHomescreenModule((HomescreenModule) module);
        } else if (module instanceof ComplianceModule) {
            activity.applyComplianceModule((ComplianceModule) module);
        } else {
            // Any other object fails here at apply time, and so does null, since instanceof is
            // false for null.
            throw new IllegalArgumentException("No applier for module " + module);
        }
    }
}
