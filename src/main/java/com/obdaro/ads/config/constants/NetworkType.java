package com.obdaro.ads.config.constants;

/** Ad networks a placement can name; each has a factory registered in AdManager's config. */
public enum NetworkType {
    /**
     * Names are matched against a placement's JSON network value. Renaming one makes that network
     * null, which means no fill.
     */
    MLN,
    DFP,
    FACEBOOK,
    NATIVO,
    VAST,
    TABOOLA
}
