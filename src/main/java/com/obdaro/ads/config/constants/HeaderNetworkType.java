package com.obdaro.ads.config.constants;

/** Header bidders asked for bid keywords before a placement's network is called. */
public enum HeaderNetworkType {
    /**
     * Gson maps the JSON header name to this constant. Renaming it makes that header read as null.
     */
    A9
}
