/*
 * Reports whether Google Play services can be used, treating any result other than SUCCESS, or a
 * runtime failure of the check, as not available.
 */
package com.obdaro.android.tools.data;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import timber.log.Timber;

public final class PlayServicesUtils {
    private PlayServicesUtils() {
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            // e.g. the manifest lacks the com.google.android.gms.version meta-data
            Timber.w(e, "Unable to check Google Play services");
            return false;
        }
    }
}
