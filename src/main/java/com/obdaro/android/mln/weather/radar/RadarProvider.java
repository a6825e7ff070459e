/*
 * Decides from the RADAR_TILE_URL setting whether radar is available. Loader reads the setting
 * during app loading and emits one LoadingResult whose applier hands the provider to the
 * WeatherModule. The provider only records the template; a missing setting leaves it null, which
 * isAvailable reports as false.
 */
package com.obdaro.android.mln.weather.radar;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.application.loading.LoadingResult;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;

import java.util.Locale;

import rx.Observable;

/**
 * Radar map tiles from the RADAR_TILE_URL setting (a template with {z}, {x} and {y}); without it
 * there is no radar.
 */
public class RadarProvider {
    @Nullable
    private final String tileUrlTemplate;

    public RadarProvider(@Nullable String tileUrlTemplate) {
        this.tileUrlTemplate = tileUrlTemplate;
    }

    public boolean isAvailable() {
        // A present template counts as available, whatever its text.
        return tileUrlTemplate != null;
    }

    public static class Loader {
        public static Observable<LoadingResult> loadProvider(OkNetwork network, SettingRetriever settings,
                                                             WeatherModule module) {
            // The start time travels with the result so the loading screen can time this step.
            long start = AppLoadingActivity.getElapsedMs();
            // An absent setting becomes null through orNull, which gives a provider without radar
            // instead of an error.
            RadarProvider provider = new RadarProvider(settings.getSettingForKey("RADAR_TILE_URL").orNull());
            // Observable.just emits the single result at once. Its label reads, for example,
            // "RadarProvider (available=false)".
            return Observable.just(new LoadingResult(String.format(Locale.US, "%s (available=%b)",
                    RadarProvider.class.getSimpleName(), provider.isAvailable()), start,
                    new WeatherModule.RadarProviderApplier(module, provider)));
        }
    }
}
