/*
 * Runs when subscribed, not when create is called: it parses CHANNEL_CONFIG, takes its "wx" entry,
 * and builds the channel discovery and weather service from that entry's hosts. It then looks up
 * the default channel at the settings' coordinates and seeds a StoredWeatherState from the
 * preferences with that channel. Next it creates the WeatherModule, and only then tries the
 * detected location. Each step is nested in the previous one's flatMap, so a failure before
 * resolveChannel fails the whole result. A failed location lookup does not.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.weather.data.StoredWeatherState;
import com.obdaro.mlndata.channels.data.ChannelConfigData;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.collect.FluentIterable;

import java.util.Map;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import timber.log.Timber;

/**
 * Builds the weather module: the default channel nearest to the settings' default location, the
 * channel resolved from the detected location, and the alerts flag of CHANNEL_CONFIG's "wx" entry
 * (the entry PushModule reads too).
 */
public class WeatherModuleLoader {

    public static Observable<LoadingResult> create(final Context activity, final SharedPreferences prefs,
                                                   final SettingRetriever settings, final Location location) {
        // Deferring means the settings, the network service and the content retriever are read at
        // subscription, so they must be ready by then rather than when create is called.
        return Observable.defer(new Func0<Observable<LoadingResult>>() {
            @Override
            public Observable<LoadingResult> call() {
                // The start time is taken at subscription, so the LoadingResult measures from when
                // this loader actually begins.
                final long start = AppLoadingActivity.getElapsedMs();
                // With the setting absent, orNull passes null to Gson, which returns null for null
                // JSON; the check below covers that case as well as a config without "wx".
                Map<String, ChannelConfigData> config = OkUtil.gson().fromJson(
                        settings.getSettingForKey("CHANNEL_CONFIG").orNull(), ChannelConfigData.MAP_TYPE);
                final ChannelConfigData wx = config == null ? null : config.get("wx");
                // No module can be built without the discovery and lookup hosts, so the loader
                // fails with an IllegalStateException.
                if (wx == null) {
                    return Observable.error(new IllegalStateException("CHANNEL_CONFIG has no wx entry"));
                }
                OkNetwork network = MobileLocalNews.getNetworkService();
                final WeatherChannelDiscovery discovery =
                        new WeatherChannelDiscovery(network, wx.getDiscoverHost(), wx.getIdLookupHost());
                final WeatherService service = new WeatherService.Impl(network, wx.getIdLookupHost());
                // True if any subcategory of any category passes the WEATHER type filter; with no
                // categories at all it is false.
                final boolean contentPresent = FluentIterable.from(MobileLocalNews.getContentRetriever().getCategories())
                        .transformAndConcat(Categories.TO_SUBCATS)
                        .anyMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.WEATHER)));
                // Each coordinate falls back to the BuildConfig default on its own, so one stored
                // value and one default can be mixed.
                double lat = settings.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE).or(BuildConfig.DEFAULT_LATITUDE);
                double lng = settings.getSettingForKey("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE).or(BuildConfig.DEFAULT_LONGITUDE);
                // first() keeps only the first channel found, and it errors if the lookup
                // completes empty, so a missing default channel fails the loader.
                return discovery.lookupChannelByGeo(lat, lng).first()
                        .flatMap(new Func1<WeatherContentChannel, Observable<LoadingResult>>() {
                            @Override
                            public Observable<LoadingResult> call(WeatherContentChannel defaultChannel) {
                                final StoredWeatherState state = new StoredWeatherState(prefs, defaultChannel);
                                // A null flag counts as disabled, as in PushModule.
                                return WeatherModule.create(discovery, service, state,
                                        Boolean.TRUE.equals(wx.isPushEnabled()), contentPresent)
                                        .flatMap(new Func1<WeatherModule, Observable<LoadingResult>>() {
                                            @Override
                                            public Observable<LoadingResult> call(WeatherModule module) {
                                                return resolveChannel(module, state, activity, location, start);
                                            }
                                        });
                            }
                        });
            }
        });
    }

    /**
     * Tries to find the channel for the detected location. Any failure, including an empty search
     * that makes first() error, becomes a null channel. Loading therefore still succeeds, and the
     * state keeps only the default channel.
     */
    private static Observable<LoadingResult> resolveChannel(final WeatherModule module, final StoredWeatherState state,
                                                            Context context, Location location, final long start) {
        return module.searchByGeo(location, context).first()
                .onErrorReturn(new Func1<Throwable, WeatherContentChannel>() {
                    @Override
                    public WeatherContentChannel call(Throwable throwable) {
                        Timber.w(throwable, "No weather channel for the location, the default one stays current");
                        return null;
                    }
                })
                .map(new Func1<WeatherContentChannel, LoadingResult>() {
                    @Override
                    public LoadingResult call(WeatherContentChannel resolved) {
                        // Stores null when the search failed; the state then has no location
                        // channel.
                        state.setResolvedLocationChannel(resolved);
                        // The result applies the module through ModuleApplier; it is the same for
                        // a resolved and an unresolved channel.
                        return new LoadingResult(WeatherModuleLoader.class.getSimpleName(), start, new ModuleApplier(module));
                    }
                });
    }
}
