/*
 * Builds one deferred Observable on the io scheduler that does its push work only when subscribed.
 * Once that work finishes it always emits a single LoadingResult with nothing to apply, so a push
 * failure never stops loading. The weather channel is tracked first, then registration and the
 * deferred unregisters run in that order. The stored deferred set is cleared only when both
 * complete.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.SettingRetriever;

import java.util.Set;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Push work once the modules are loaded: registers the token with the push server (dropping the
 * old one when it changed), sends the deferred unregisters the message service asked for, and
 * tracks the current weather channel for alerts. Push server failures are logged, not fatal.
 */
public class PushRegistoryLoader {
    public static final String TAG = PushRegistoryLoader.class.getSimpleName();

    /**
     * Shared empty applier: these results only report timing.
     */
    private static final LoadingResult.Applier NOTHING_TO_APPLY = new LoadingResult.Applier() {
        @Override
        public void applyLoadingResult(AppLoadingActivity activity) {
        }
    };

    public static Observable<LoadingResult> create(Context activity, final SharedPreferences prefs, SettingRetriever settings) {
        // Taken when create is called, not at subscription, so the reported time includes any wait
        // before subscribing.
        final long start = AppLoadingActivity.getElapsedMs();
        return Observable.defer(new Func0<Observable<LoadingResult>>() {
            @Override
            public Observable<LoadingResult> call() {
                // The push module must already be set on MobileLocalNews by the time this runs,
                // since it is dereferenced without a null check.
                final PushManager pushManager = MobileLocalNews.getPushModule().getPushManager();
                trackWeatherChannel(pushManager.weatherManager);
                // Read before the requests start. If registration or an unregister fails, the
                // stored set is left in place for the next load.
                final Set<String> deferred = Persistence.getDeferredUnregisters(prefs);
                return pushManager.register()
                        .andThen(pushManager.unregister(deferred))
                        .doOnCompleted(new Action0() {
                            @Override
                            public void call() {
                                Persistence.clearDeferredUnregisters(prefs);
                            }
                        })
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable e) {
                                Timber.w(e, "Push registration failed; retried at the next load");
                            }
                        })
                        .onErrorComplete()
                        .andThen(Observable.just(new LoadingResult(TAG, start, NOTHING_TO_APPLY)));
            }
        }).subscribeOn(Schedulers.io());
    }

    /** The weather channel in use gets alerts unless the user already chose for it. */
    private static void trackWeatherChannel(ChannelManager<WeatherContentChannel> weatherManager) {
        final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        final PushModule pushModule = MobileLocalNews.getPushModule();
        if (weatherModule == null || !weatherModule.isWeatherAlertsEnabled() || !pushModule.doesDeviceSupportPush()) {
            return;
        }
        WeatherContentChannel channel = WeatherUtils.resolveWeatherContentChannel(weatherModule.getState(), weatherManager);
        // Passes the channel's own push-enabled state, so tracking keeps the current choice rather
        // than switching alerts on or off.
        weatherManager.track(channel, channel.isPushEnabled());
    }
}
