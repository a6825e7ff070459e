/*
 * Combines the topic and weather managers into one PushManager once both builds succeed; if either
 * build fails, the returned Single fails and no PushManager is made.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.PushService;

import rx.Single;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public final class PushManagerBuilder {
    private PushManagerBuilder() {
    }

    /** Builds both channel managers (reading repos and asking the servers) off the main thread. */
    public static Single<PushManager> create(final JsonRepo<PushManager.State> stateRepo, final PushService pushService,
                                             TopicManagerBuilder.Config topicConfig,
                                             ChannelManagerBuilder.Config channelConfig) {
        // zip subscribes to both builds. The PushManager constructor then hooks its listeners onto
        // both managers, so changes start syncing only after this point.
        return Single.zip(
                TopicManagerBuilder.build(topicConfig),
                ChannelManagerBuilder.build(channelConfig),
                new Func2<ChannelManager<TopicChannel>, ChannelManager<WeatherContentChannel>, PushManager>() {
                    @Override
                    public PushManager call(ChannelManager<TopicChannel> topics, ChannelManager<WeatherContentChannel> weather) {
                        // The state repo and push service are passed straight through; the
                        // constructor reads no state itself.
                        return new PushManager(stateRepo, pushService, topics, weather);
                    }
                }).subscribeOn(Schedulers.io());
    }
}
