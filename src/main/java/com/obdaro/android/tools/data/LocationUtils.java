/*
 * Rounds a location's latitude and longitude to a number of decimal places on a copy, leaving the
 * original and its other fields unchanged.
 */
package com.obdaro.android.tools.data;

import android.location.Location;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class LocationUtils {
    private LocationUtils() {
    }

    /** A copy of {@code location} with latitude and longitude rounded to {@code decimals} places. */
    public static Location fuzLocationToPrecision(Location location, int decimals) {
        Location fuzzed = new Location(location);
        fuzzed.setLatitude(round(location.getLatitude(), decimals));
        fuzzed.setLongitude(round(location.getLongitude(), decimals));
        return fuzzed;
    }

    private static double round(double value, int decimals) {
        // BigDecimal.valueOf works from the double's decimal text, and HALF_UP rounds ties away
        // from zero. For example -73.9855 at 3 places becomes -73.986.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
