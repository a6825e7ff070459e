package com.obdaro.android.mln.app.injection;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.application.loading.LoadingResult;
import com.obdaro.android.mln.application.loading.ModuleApplier;
import com.obdaro.mlndata.content.SettingRetriever;

import rx.Observable;

/**
 * The home screen's module. The home screen reads its settings itself, so the module carries
 * nothing yet; it is loaded and applied like the others.
 */
public class HomescreenModule {

    public static class Loader {
        public static Observable<LoadingResult> load(SettingRetriever settings) {
            // Timed the same way as the other modules, although there is nothing to build.
            long start = AppLoadingActivity.getElapsedMs();
            // Built when load is called; emits one result and completes.
            return Observable.just(new LoadingResult(HomescreenModule.class.getSimpleName(), start,
                    new ModuleApplier(new HomescreenModule())));
        }
    }
}
