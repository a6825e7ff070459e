package com.obdaro.mlndata.channels;

import androidx.annotation.Nullable;

import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.PushService;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Completable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The user's push state: push on or off, and the topic and weather subscriptions. Changes are
 * kept as pending in the state repo until the push server has them, so a message arriving
 * meanwhile is judged by what the user chose (see the static helpers the message service reads).
 */
public class PushManager {
    /**
     * The audience id checked by isMainTopic.
     */
    public static final String MAIN_TOPIC = "main-topic";

    public final ChannelManager<TopicChannel> topicManager;
    public final ChannelManager<WeatherContentChannel> weatherManager;
    private final JsonRepo<State> stateRepo;
    private final PushService pushService;
    // Counts requested syncs; a sync only clears the pending state if none was requested after it.
    private final AtomicInteger syncs = new AtomicInteger();
    /**
     * Every server update, full or removal only, is made under this lock, so no two overlap.
     */
    private final Object sendLock = new Object();

    public PushManager(JsonRepo<State> stateRepo, PushService pushService,
                       ChannelManager<TopicChannel> topicManager,
                       ChannelManager<WeatherContentChannel> weatherManager) {
        this.stateRepo = stateRepo;
        this.pushService = pushService;
        this.topicManager = topicManager;
        this.weatherManager = weatherManager;
        // Each manager's listener refreshes only its own pending map.
        topicManager.setOnChange(new Action0() {
            @Override
            public void call() {
                onChannelsChanged(true);
            }
        });
        weatherManager.setOnChange(new Action0() {
            @Override
            public void call() {
                onChannelsChanged(false);
            }
        });
    }

    public boolean isPushEnabled() {
        return isPushEnabled(stateRepo);
    }

    public void setPushEnabled(boolean enabled) {
        synchronized (this) {
            State state = state(stateRepo);
            if (state.enabled == enabled) {
                return;
            }
            state.enabled = enabled;
            stateRepo.put(state);
        }
        // Turning push on or off sends the whole state again.
        sync();
    }

    /** Sends the whole push state to the push server again. */
    public void forceUpdate() {
        sync();
    }

    /**
     * Registers this device's token (telling the server which old token it replaces) with the
     * push server. Completes at once without a token.
     */
    public Completable register() {
        return Completable.fromAction(new Action0() {
            @Override
            public void call() {
                String token = pushService.getToken();
                // Without a token nothing is registered, and the stored token stays.
                if (token == null) {
                    return;
                }
                String registered = state(stateRepo).registeredToken;
                // The old token is passed only when it differs from the current one; it is null
                // when they match or none is stored. await blocks, and the token is stored only
                // after the server accepted it.
                pushService.register(token.equals(registered) ? null : registered).await();
                synchronized (PushManager.this) {
                    // Read again under the lock so pending maps written during the request are not
                    // lost.
                    State state = state(stateRepo);
                    state.registeredToken = token;
                    stateRepo.put(state);
                }
            }
        });
    }

    /**
     * Tells the push server to stop sending the given channels, except those the user is
     * subscribed to (a push refused only because push is off must not lose the subscription).
     */
    public Completable unregister(final Collection<String> channelIds) {
        return Completable.fromAction(new Action0() {
            @Override
            public void call() {
                Map<String, Boolean> removals = new LinkedHashMap<>();
                for (String id : channelIds) {
                    // An id subscribed in either manager is left at the server.
                    if (!topicManager.isSubscribed(id) && !weatherManager.isSubscribed(id)) {
                        removals.put(id, false);
                    }
                }
                if (!removals.isEmpty()) {
                    synchronized (sendLock) {
                        pushService.updateSubscriptions(isPushEnabled(), removals).await();
                    }
                }
            }
        });
    }

    private void onChannelsChanged(boolean topics) {
        synchronized (this) {
            State state = state(stateRepo);
            if (topics) {
                // A pending map holds all the user's choices of its kind, not only the changed
                // ones.
                state.pendingTopics = topicManager.getSubscriptionMap();
            } else {
                state.pendingWeather = weatherManager.getSubscriptionMap();
            }
            stateRepo.put(state);
        }
        sync();
    }

    private void sync() {
        // Each sync gets a number. With syncs 1, 2 and 3 requested quickly, 1 and 2 return without
        // sending if 3 exists when they get the lock, and only 3 sends.
        final int requested = syncs.incrementAndGet();
        // Runs on the io scheduler; a failure is only logged, and the pending maps stay.
        Completable.fromAction(new Action0() {
            @Override
            public void call() {
                send(requested);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action0() {
            @Override
            public void call() {
                Timber.d("Push state synced");
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                Timber.w(e, "Push state not synced; changes stay pending");
            }
        });
    }

    // Sends one at a time, always the current state, so the server never ends on an older one.
    private void send(int requested) {
        synchronized (sendLock) {
            if (requested != syncs.get()) {
                return; // a later sync will send the newer state
            }
            Map<String, Boolean> channels = topicManager.getSubscriptionMap();
            // Topic and weather ids share one map; a weather id equal to a topic id replaces that
            // entry.
            channels.putAll(weatherManager.getSubscriptionMap());
            // A failing update throws here, so the pending maps are not cleared.
            pushService.updateSubscriptions(isPushEnabled(), channels).await();
            // Locks are taken as sendLock, then this.
            synchronized (this) {
                // A sync requested during the send may carry newer choices, so the pending maps
                // are left for it.
                if (requested == syncs.get()) {
                    State state = state(stateRepo);
                    state.pendingTopics = null;
                    state.pendingWeather = null;
                    stateRepo.put(state);
                }
            }
        }
    }

    private static State state(JsonRepo<State> stateRepo) {
        // A missing or unreadable file gives the defaults: push on, nothing pending, no token.
        State state = stateRepo.get();
        return state == null ? new State() : state;
    }

    /**
     * These static helpers read only the repo, so another repo over the same file gives the same
     * answer.
     */
    public static boolean isPushEnabled(JsonRepo<State> stateRepo) {
        return state(stateRepo).enabled;
    }

    public static boolean hasPending(JsonRepo<State> stateRepo) {
        State state = state(stateRepo);
        return state.pendingTopics != null || state.pendingWeather != null;
    }

    /** The user's weather choices not yet at the server, or null. */
    @Nullable
    public static Map<String, Boolean> getPendingWeather(JsonRepo<State> stateRepo) {
        return state(stateRepo).pendingWeather;
    }

    /** The user's topic choices not yet at the server, or null. */
    @Nullable
    public static Map<String, Boolean> getPendingTopics(JsonRepo<State> stateRepo) {
        return state(stateRepo).pendingTopics;
    }

    /** Everyone with push on gets the main topic. */
    public static boolean isMainTopic(String audienceId) {
        return MAIN_TOPIC.equals(audienceId);
    }

    /** What the state repo stores. */
    public static class State {
        /**
         * Push is on until the user turns it off.
         */
        boolean enabled = true;
        @Nullable
        Map<String, Boolean> pendingTopics;
        @Nullable
        Map<String, Boolean> pendingWeather;
        @Nullable
        String registeredToken;
    }
}
