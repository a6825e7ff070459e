package com.obdaro.mlndata.channels;

import androidx.annotation.Nullable;

import com.google.common.collect.ImmutableList;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action0;

/**
 * The channels of one kind the user can subscribe to, in display order, with the user's choice for
 * each. Every change is stored in the user repo at once and reported to the PushManager, which
 * sends it to the push server.
 */
public class ChannelManager<C extends PushChannel> {
    /**
     * The copy handed out is immutable, so callers can iterate it while the manager changes.
     */
    private final JsonRepo<List<UserChannel>> repo;
    /**
     * Keyed by channel id in display order. A repeated id in the constructor's list keeps the
     * first one's place but the later one's channel and choice.
     */
    private final Map<String, UserSubscription<C>> subscriptions = new LinkedHashMap<>();
    @Nullable
    private Action0 onChange;

    public ChannelManager(JsonRepo<List<UserChannel>> repo, List<UserSubscription<C>> subscriptions) {
        this.repo = repo;
        for (UserSubscription<C> sub : subscriptions) {
            this.subscriptions.put(sub.channel.getId(), sub);
        }
    }

    /**
     * Set by the PushManager constructor; at most one listener, and a later call replaces it.
     */
    synchronized void setOnChange(@Nullable Action0 onChange) {
        this.onChange = onChange;
    }

    public synchronized List<UserSubscription<C>> getAllSubscriptions() {
        // A snapshot; later changes don't show in it.
        return ImmutableList.copyOf(subscriptions.values());
    }

    public synchronized boolean isTrackingChannel(String id) {
        return subscriptions.containsKey(id);
    }

    @Nullable
    public synchronized UserSubscription<C> getSubscription(String id) {
        return subscriptions.get(id);
    }

    public synchronized boolean isSubscribed(String id) {
        UserSubscription<C> sub = subscriptions.get(id);
        return sub != null && sub.subscribed;
    }

    /** Changes the user's choice for a tracked channel; false when the channel isn't tracked. */
    public boolean setSubscribed(String id, boolean subscribed) {
        // The listener runs after this lock is released, so the manager's lock is never held while
        // the listener takes the push manager's locks.
        synchronized (this) {
            UserSubscription<C> sub = subscriptions.get(id);
            if (sub == null) {
                return false;
            }
            // An unchanged choice is neither stored nor reported, so it requests no sync.
            if (sub.subscribed == subscribed) {
                return true;
            }
            // UserSubscription is immutable, so it is replaced; putting an existing key keeps the
            // channel's place in the order.
            subscriptions.put(id, new UserSubscription<>(sub.channel, subscribed));
            // Stored under the lock, so repo writes follow the order of the changes.
            store();
        }
        changed();
        return true;
    }

    /** Starts tracking a channel (at the end of the list); a tracked one keeps the user's choice. */
    public void track(C channel, boolean subscribed) {
        synchronized (this) {
            // An already tracked channel keeps its choice and place, and nothing is stored or
            // reported.
            if (subscriptions.containsKey(channel.getId())) {
                return;
            }
            subscriptions.put(channel.getId(), new UserSubscription<>(channel, subscribed));
            store();
        }
        changed();
    }

    /** The user's choice per channel id, as sent to the push server. */
    public synchronized Map<String, Boolean> getSubscriptionMap() {
        // A new map on every call: PushManager.send adds the weather choices into the topic map it
        // gets.
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (UserSubscription<C> sub : subscriptions.values()) {
            map.put(sub.channel.getId(), sub.subscribed);
        }
        return map;
    }

    /**
     * Called with the lock held; writes the whole list in display order, with each channel's
     * current name.
     */
    private void store() {
        List<UserChannel> channels = new ArrayList<>();
        for (UserSubscription<C> sub : subscriptions.values()) {
            channels.add(new UserChannel(sub.channel.getId(), sub.channel.getName(), sub.subscribed));
        }
        repo.put(channels);
    }

    private void changed() {
        Action0 action;
        synchronized (this) {
            // Read under the lock so a listener set from another thread is seen.
            action = onChange;
        }
        if (action != null) {
            action.call();
        }
    }

    public static class UserSubscription<C> {
        public final C channel;
        private final boolean subscribed;

        public UserSubscription(C channel, boolean subscribed) {
            this.channel = channel;
            this.subscribed = subscribed;
        }

        public boolean isSubscribed() {
            return subscribed;
        }
    }
}
