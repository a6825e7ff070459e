package com.obdaro.android.mln.application.loading;

import java.util.Locale;

/**
 * The outcome of one loader: its name, when it started, and what to apply to the app once it is
 * done. Results are applied on the main thread by AppLoadingActivity.
 */
public class LoadingResult {
    private final String name;
    private final long startMs;
    private final Applier applier;

    /**
     * startMs must come from AppLoadingActivity.getElapsedMs, the same clock as the nowMs passed
     * later.
     */
    public LoadingResult(String name, long startMs, Applier applier) {
        this.name = name;
        this.startMs = startMs;
        this.applier = applier;
    }

    public String getCompletionMessage(long nowMs) {
        // For example name "X", start 100 and now 350 give "X done in 250 ms".
        return String.format(Locale.US, "%s done in %d ms", name, nowMs - startMs);
    }

    public void applyResult(AppLoadingActivity activity) {
        applier.applyLoadingResult(activity);
    }

    public interface Applier {
        void applyLoadingResult(AppLoadingActivity activity);
    }
}
