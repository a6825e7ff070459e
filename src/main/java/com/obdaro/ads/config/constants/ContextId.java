package com.obdaro.ads.config.constants;

/** Where in the app an ad is shown; the ad configuration names one placement per context. */
public enum ContextId {
    /**
     * Constant names are matched against the JSON placement keys. Renaming one drops that
     * context's placement.
     */
    FRONT_PAGE,
    FRONT_PAGE_NATIVE,
    CATEGORY,
    VIDEO
}
