package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ChannelManager.UserSubscription;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Single;
import rx.functions.Func1;
import timber.log.Timber;

/**
 * Builds the topic manager: the content's topics in the push server's order, plus topics the user
 * still has a stored choice for that left the content. New topics start unsubscribed. The topic
 * repo keeps the last order for runs where the ordering service can't be reached.
 */
public final class TopicManagerBuilder {
    private TopicManagerBuilder() {
    }

    public static Single<ChannelManager<TopicChannel>> build(final Config config) {
        // Only the first emitted order is used.
        return config.ordering.getTopicOrder()
                .take(1)
                .onErrorReturn(new Func1<Throwable, List<String>>() {
                    @Override
                    public List<String> call(Throwable e) {
                        // Offline: keep the order of the last run.
                        Timber.w(e, "Topic order unavailable, using the stored one");
                        List<String> ids = new ArrayList<>();
                        for (TopicChannel topic : orEmpty(config.topicRepo.get())) {
                            ids.add(topic.getId());
                        }
                        return ids;
                    }
                })
                .map(new Func1<List<String>, ChannelManager<TopicChannel>>() {
                    @Override
                    public ChannelManager<TopicChannel> call(List<String> order) {
                        return create(config, order);
                    }
                })
                .toSingle();
    }

    private static ChannelManager<TopicChannel> create(Config config, final List<String> order) {
        // Without stored choices every topic starts unsubscribed.
        List<UserChannel> users = orEmpty(config.userTopicRepo.get());
        Map<String, TopicChannel> channels = new LinkedHashMap<>();
        for (TopicChannel topic : config.topics) {
            channels.put(topic.getId(), topic);
        }
        Map<String, Boolean> choices = new LinkedHashMap<>();
        for (UserChannel user : users) {
            String id = user.getChannelId();
            // For a repeated id the last stored choice wins.
            choices.put(id, user.isUserSubscribed());
            if (!channels.containsKey(id)) {
                // A topic gone from the content has no content uri any more.
                channels.put(id, new TopicChannel(id, user.getName(), null));
            }
        }
        List<TopicChannel> sorted = new ArrayList<>(channels.values());
        Collections.sort(sorted, new Comparator<TopicChannel>() {
            @Override
            public int compare(TopicChannel a, TopicChannel b) {
                // Ranks lie between 0 and Integer.MAX_VALUE / 2, so the difference can't overflow.
                // With order [b, a] and content [a, b, c], the ranks a=1, b=0, c=MAX/2 give b, a,
                // c.
                return rank(order, a) - rank(order, b);
            }
        });
        // Stored with the topics that left the content, so the fallback order covers them too.
        config.topicRepo.put(sorted);

        List<UserSubscription<TopicChannel>> subs = new ArrayList<>();
        for (TopicChannel topic : sorted) {
            Boolean choice = choices.get(topic.getId());
            // A topic without a stored choice starts unsubscribed.
            subs.add(new UserSubscription<>(topic, choice != null && choice));
        }
        // The manager writes only the user repo; the topic repo is written here alone.
        return new ChannelManager<>(config.userTopicRepo, subs);
    }

    // Listed ids first in their order; the sort is stable, so the rest keep content order.
    private static int rank(List<String> order, TopicChannel topic) {
        int index = order.indexOf(topic.getId());
        return index < 0 ? Integer.MAX_VALUE / 2 : index;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }

    public static class Config {
        final JsonRepo<List<TopicChannel>> topicRepo;
        final JsonRepo<List<UserChannel>> userTopicRepo;
        final List<TopicChannel> topics;
        final TopicOrderingService ordering;

        public Config(JsonRepo<List<TopicChannel>> topicRepo, JsonRepo<List<UserChannel>> userTopicRepo,
                      List<TopicChannel> topics, TopicOrderingService ordering) {
            this.topicRepo = topicRepo;
            this.userTopicRepo = userTopicRepo;
            this.topics = topics;
            this.ordering = ordering;
        }
    }
}
