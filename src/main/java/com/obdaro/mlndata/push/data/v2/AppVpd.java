package com.obdaro.mlndata.push.data.v2;

/**
 * The app version and device platform sent with a push registration.
 */
public class AppVpd {
    /**
     * No getters: Gson writes these fields by name as the JSON keys of "vpd".
     */
    private final String appVersion;
    private final String device;
    private final String osApi;
    private final String osRelease;

    public AppVpd(String appVersion, String device, String osApi, String osRelease) {
        this.appVersion = appVersion;
        this.device = device;
        this.osApi = osApi;
        this.osRelease = osRelease;
    }
}
