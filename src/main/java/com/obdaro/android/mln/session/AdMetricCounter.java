package com.obdaro.android.mln.session;

/**
 * Ads shown during a session.
 */
public interface AdMetricCounter {
    /**
     * The number of banner ad rotations in the session so far.
     */
    int getBannerAdRotations();
}
