/*
 * Holds the weather discovery, weather service, observable weather state and feature flags, and
 * turns a device location into a weather content channel. searchByGeo reverse-geocodes the
 * location and looks the channel up by postal code, falling back to a latitude/longitude lookup.
 * create builds the module inside a deferred Observable. radarProvider is set only when a
 * RadarProviderApplier is applied during loading, so reading it earlier throws.
 */
package com.obdaro.android.mln.app.injection

import android.content.Context
import android.location.Geocoder
import android.location.Location

import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.application.loading.LoadingResult
import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.obdaro.android.mln.weather.data.ObservableWeatherState
import com.obdaro.android.mln.weather.radar.RadarProvider
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService

import rx.Observable
import rx.schedulers.Schedulers

import timber.log.Timber

class WeatherModule protected constructor(
    val discovery: WeatherChannelDiscovery,
    val service: WeatherService,
    state: CurrentWeatherState,
    val isWeatherAlertsEnabled: Boolean,
    val isWeatherContentPresent: Boolean
) {
    /**
     * The constructor's state argument is kept only through this wrapper.
     */
    val state: ObservableWeatherState = ObservableWeatherState.wrap(state)
    lateinit var radarProvider: RadarProvider
        private set

    fun searchByGeo(location: Location, context: Context): Observable<WeatherContentChannel> {
        val geocoder = Geocoder(context)

        // Deferring moves geocoding off the caller's thread: it runs on the IO scheduler, once per
        // subscription.
        return Observable.defer {
            val address = try {
                geocoder.getFromLocation(location.latitude, location.longitude, 1).firstOrNull()
            } catch (e: Exception) {
                // Any geocoder failure becomes a null address, which leads to the coordinate
                // lookup below.
                Timber.w("Failed to get location from Geocoder.")
                null
            }

            // A missing address and an address without a postal code both fall back to
            // latitude/longitude.
            if (null == address?.postalCode) {
                discovery.lookupChannelByGeo(location.latitude, location.longitude)
            } else {
                // The publish step only logs each channel found; emissions pass through unchanged.
                discovery.lookupChannelByName(address.postalCode)
                    .publish { channels ->
                        channels.doOnNext { Timber.d("Weather channel found for postal code %s", address.postalCode) }
                    }
            }
        }.subscribeOn(Schedulers.io())
    }

    class RadarProviderApplier(
        private val module: WeatherModule,
        private val provider: RadarProvider
    ) : LoadingResult.Applier {
        override fun applyLoadingResult(activity: AppLoadingActivity) {
            // This is the only place radarProvider can be assigned, because its setter is private.
            module.radarProvider = provider
        }
    }

    companion object {
        @JvmStatic
        fun create(
                discovery: WeatherChannelDiscovery,
                service: WeatherService,
                state: CurrentWeatherState,
                weatherPushEnabled: Boolean,
                isWeatherContentPresent: Boolean
        ): Observable<WeatherModule> {
            // Each subscriber gets a newly constructed module.
            return Observable.defer {
                Observable.just(
                        WeatherModule(
                                discovery,
                                service,
                                state,
                                weatherPushEnabled,
                                isWeatherContentPresent
                        )
                )
            }
        }
    }
}
