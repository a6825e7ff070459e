/*
 * Gives the push server's preferred topic order. Impl reads a URL from the settings once, when it
 * is created. Each getTopicOrder call returns a request for that URL whose body is parsed as a
 * JSON array of topic ids.
 */
package com.obdaro.mlndata.channels.topics;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * The order in which the push server wants the topics listed.
 */
public interface TopicOrderingService {
    /** Topic ids in display order; topics not listed follow in content order. */
    Observable<List<String>> getTopicOrder();

    class Impl implements TopicOrderingService {
        static final String ORDER_URL_SETTING = "PUSH_TOPIC_ORDER_URL";
        private static final Type LIST_TYPE = new TypeToken<List<String>>() {
        }.getType();

        private final OkNetwork network;
        @Nullable
        private final String url;

        private Impl(OkNetwork network, @Nullable String url) {
            this.network = network;
            this.url = url;
        }

        /** Without the PUSH_TOPIC_ORDER_URL setting the content order is kept. */
        public static TopicOrderingService from(OkNetwork network, SettingRetriever settings) {
            // The setting is read only here, so a changed setting takes effect only for a new
            // Impl.
            return new Impl(network, settings.getSettingForKey(ORDER_URL_SETTING).orNull());
        }

        @Override
        public Observable<List<String>> getTopicOrder() {
            if (url == null) {
                // An empty order ranks no topic, so TopicManagerBuilder keeps the content order
                // for all of them.
                return Observable.just(Collections.<String>emptyList());
            }
            return network.getUrl(url)
                    .compose(OkNetwork.AS_STRING)
                    .map(new Func1<String, List<String>>() {
                        @Override
                        public List<String> call(String json) {
                            // A JSON null body parses to null and becomes an empty order.
                            // Malformed JSON throws, so the observable fails and
                            // TopicManagerBuilder falls back to the stored order.
                            List<String> order = OkUtil.gson().fromJson(json, LIST_TYPE);
                            return order == null ? Collections.<String>emptyList() : order;
                        }
                    });
        }
    }
}
