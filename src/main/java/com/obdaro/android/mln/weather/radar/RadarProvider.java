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
 * Radar map tiles: the RADAR_TILE_URL setting is a template with {z}, {x} and {y}. Without it
 * there is no radar.
 */
public class RadarProvider {
    @Nullable
    private final String tileUrlTemplate;

    public RadarProvider(@Nullable String tileUrlTemplate) {
        this.tileUrlTemplate = tileUrlTemplate;
    }

    public boolean isAvailable() {
        return tileUrlTemplate != null;
    }

    @Nullable
    public String getTileUrl(int zoom, int x, int y) {
        if (tileUrlTemplate == null) {
            return null;
        }
        return tileUrlTemplate.replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
    }

    public static class Loader {
        public static Observable<LoadingResult> loadProvider(OkNetwork network, SettingRetriever settings,
                                                             WeatherModule module) {
            long start = AppLoadingActivity.getElapsedMs();
            RadarProvider provider = new RadarProvider(settings.getSettingForKey("RADAR_TILE_URL").orNull());
            return Observable.just(new LoadingResult(String.format(Locale.US, "%s (available=%b)",
                    RadarProvider.class.getSimpleName(), provider.isAvailable()), start,
                    new WeatherModule.RadarProviderApplier(module, provider)));
        }
    }
}
