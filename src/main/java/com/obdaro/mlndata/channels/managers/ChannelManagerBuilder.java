/*
 * Reads the stored user channels, asks the lookup for each one in turn, and pairs each result with
 * the stored choice. It then builds a ChannelManager over the same repo, so later changes are
 * written back to that list. The whole pipeline is one Single, and nothing is read or fetched
 * until it is subscribed.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ChannelManager.UserSubscription;
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.functions.Func1;
import timber.log.Timber;

/**
 * Builds the weather channel manager from the user's stored channels, refreshing each channel's
 * details through the lookup (the stored name is kept when the lookup fails).
 */
public final class ChannelManagerBuilder {
    private ChannelManagerBuilder() {
    }

    public static Single<ChannelManager<WeatherContentChannel>> build(final Config config) {
        // defer reads the repo at subscription time, not when build is called; a missing list
        // yields no channels and so an empty manager.
        return Observable.defer(new rx.functions.Func0<Observable<UserChannel>>() {
            @Override
            public Observable<UserChannel> call() {
                List<UserChannel> stored = config.repo.get();
                return Observable.from(stored == null ? Collections.<UserChannel>emptyList() : stored);
            }
        }).concatMap(new Func1<UserChannel, Observable<UserSubscription<WeatherContentChannel>>>() {
            @Override
            public Observable<UserSubscription<WeatherContentChannel>> call(final UserChannel stored) {
                // concatMap keeps the stored order, which the manager uses as its display order.
                // take(1) uses only the first channel a lookup emits. A lookup that completes
                // without emitting and without failing drops that channel from the manager,
                // because the fallback below only handles errors.
                return config.lookup.lookupChannelById(stored.getChannelId())
                        .take(1)
                        .onErrorResumeNext(new Func1<Throwable, Observable<WeatherContentChannel>>() {
                            @Override
                            public Observable<WeatherContentChannel> call(Throwable e) {
                                Timber.w(e, "Weather channel %s not refreshed", stored.getChannelId());
                                // A failed lookup falls back to a channel made from the stored id
                                // and name, so one unreachable channel does not fail the whole
                                // build.
                                return Observable.just(new WeatherContentChannel(stored.getChannelId(), stored.getName(), true));
                            }
                        })
                        .map(new Func1<WeatherContentChannel, UserSubscription<WeatherContentChannel>>() {
                            @Override
                            public UserSubscription<WeatherContentChannel> call(WeatherContentChannel channel) {
                                // The user's choice always comes from the stored entry, never from
                                // the lookup result.
                                return new UserSubscription<>(channel, stored.isUserSubscribed());
                            }
                        });
            }
        }).toList().map(new Func1<List<UserSubscription<WeatherContentChannel>>, ChannelManager<WeatherContentChannel>>() {
            @Override
            public ChannelManager<WeatherContentChannel> call(List<UserSubscription<WeatherContentChannel>> subs) {
                // Uses the same repo it read from, so every later change in the manager overwrites
                // this stored list.
                return new ChannelManager<>(config.repo, subs);
            }
        }).toSingle();
    }

    public static class Config {
        final JsonRepo<List<UserChannel>> repo;
        final ChannelIdLookup<WeatherContentChannel> lookup;

        public Config(JsonRepo<List<UserChannel>> repo, ChannelIdLookup<WeatherContentChannel> lookup) {
            this.repo = repo;
            this.lookup = lookup;
        }
    }
}
