/*
 * Gives the device location as an Observable that emits one fix and completes. It first scans the
 * enabled providers' last known fixes and emits the newest one at once. With none, it asks the
 * network provider for a single update and emits that. A timeout bounds the whole wait, and
 * unsubscribing removes the pending listener.
 */
package com.obdaro.android.mln.application.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Cancellable;

/**
 * The device location: the freshest last known fix, else the next network fix. The caller holds
 * the location permissions.
 */
public class ObservableLocationService {
    /**
     * Taken from the application context, so this service holds no reference to an activity.
     */
    private final LocationManager locationManager;

    public ObservableLocationService(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The permission lint check is suppressed here, so the caller must hold the location
     * permissions before subscribing.
     */
    @SuppressLint("MissingPermission")
    public Observable<Location> getLocation(long timeout, TimeUnit unit) {
        return Observable.create(new Action1<Emitter<Location>>() {
            @Override
            public void call(final Emitter<Location> emitter) {
                Location best = null;
                // Only enabled providers are asked; a disabled provider's cached fix is never
                // considered.
                for (String provider : locationManager.getProviders(true)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    // The strictly newest fix by getTime wins; on equal times the provider listed
                    // first is kept.
                    if (last != null && (best == null || last.getTime() > best.getTime())) {
                        best = last;
                    }
                }
                if (best != null) {
                    emitter.onNext(best);
                    emitter.onCompleted();
                    // Returning here skips the listener, so nothing is registered and no
                    // cancellation is needed.
                    return;
                }
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        emitter.onNext(location);
                        emitter.onCompleted();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                // Only the network provider is asked, and its callback runs on the main looper
                // whatever thread subscribed.
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
                // The timeout unsubscribes on expiry, so this also removes the listener when no
                // fix arrives in time.
                emitter.setCancellation(new Cancellable() {
                    @Override
                    public void cancel() {
                        locationManager.removeUpdates(listener);
                    }
                });
            }
        }, Emitter.BackpressureMode.LATEST).timeout(timeout, unit);
    }
}
