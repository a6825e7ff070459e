/*
 * Maps a loaded PushModule to a LoadingResult named after PushModuleLoader, timed from the start
 * given to the constructor, whose applier passes the module to applyPushModule.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.mln.app.injection.PushModule;

import rx.functions.Func1;

public class PushModuleMapper implements Func1<PushModule, LoadingResult> {
    private final long startMs;

    public PushModuleMapper(long startMs) {
        this.startMs = startMs;
    }

    @Override
    public LoadingResult call(PushModule pushModule) {
        return new LoadingResult(PushModuleLoader.TAG, startMs, new ModuleApplier(pushModule));
    }
}
