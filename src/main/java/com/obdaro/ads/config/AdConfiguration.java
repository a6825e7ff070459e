package com.obdaro.ads.config;

import androidx.annotation.Nullable;

import com.google.common.base.Enums;
import com.google.gson.Gson;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.HeaderNetworkType;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.mlndata.network.OkNetwork;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import rx.Single;
import timber.log.Timber;

/**
 * An app's ad setup as served from AD_CONFIG_HOST: for each ContextId the network that fills it,
 * an optional header bidder, and the network's ad unit / VAST tag template / house ad.
 */
public class AdConfiguration {
    /**
     * Never null. It is empty for the error config, and otherwise holds only known ContextIds.
     */
    private final Map<ContextId, Placement> placements;

    private AdConfiguration(Map<ContextId, Placement> placements) {
        this.placements = placements;
    }

    /**
     * Downloads {host}{appId}/config. A failed download or unreadable JSON gives the error config,
     * so app loading goes on without ads.
     */
    public static Single<AdConfiguration> create(OkNetwork network, String host, String appId) {
        // The slash is added only when missing: host "ads" and host "ads/" both give
        // "ads/app1/config".
        String url = (host.endsWith("/") ? host : host + "/") + appId + "/config";
        // Failures in the download, the string conversion and the parse all reach onErrorReturn,
        // so this Single never fails.
        return network.getUrl(url)
                .compose(OkNetwork.AS_STRING)
                .map(AdConfiguration::parse)
                .toSingle()
                .onErrorReturn(AdConfiguration::createErrorConfig);
    }

    /** A config that places nothing, so every ad request answers no fill. */
    public static AdConfiguration createErrorConfig(Throwable error) {
        Timber.w(error, "Using the empty ad configuration");
        return new AdConfiguration(Collections.<ContextId, Placement>emptyMap());
    }

    /** Placements named after an unknown ContextId are skipped. */
    public static AdConfiguration parse(String json) {
        // Gson returns null for empty input. That case and a missing placements field both give an
        // empty config, not an error.
        Json parsed = new Gson().fromJson(json, Json.class);
        Map<ContextId, Placement> placements = new EnumMap<>(ContextId.class);
        if (parsed != null && parsed.placements != null) {
            for (Map.Entry<String, Placement> entry : parsed.placements.entrySet()) {
                // Names must match a ContextId constant exactly, case included. A JSON null
                // placement is skipped as well.
                ContextId id = Enums.getIfPresent(ContextId.class, entry.getKey()).orNull();
                if (id == null || entry.getValue() == null) {
                    Timber.w("Ignoring ad placement %s", entry.getKey());
                } else {
                    // Gson rejects duplicate keys in a map, which create turns into the error
                    // config.
                    placements.put(id, entry.getValue());
                }
            }
        }
        return new AdConfiguration(placements);
    }

    @Nullable
    public Placement getPlacement(ContextId contextId) {
        return placements.get(contextId);
    }

    /**
     * Gson fills the fields by reflection, so field names are the JSON keys.
     */
    private static class Json {
        Map<String, Placement> placements;
    }

    /** One context's setup. An unknown network or header name reads as null. */
    public static class Placement {
        /**
         * Set only by Gson; the class has no setters, so a parsed placement does not change.
         */
        private NetworkType network;
        private HeaderNetworkType header;
        private String adUnit;
        private String vastTag;
        private HouseAd house;

        @Nullable
        public NetworkType getNetwork() {
            return network;
        }

        @Nullable
        public HeaderNetworkType getHeader() {
            return header;
        }

        @Nullable
        public String getAdUnit() {
            return adUnit;
        }

        /** A VAST tag URL with AdTag macros such as [AD_IDFA] and [CATEGORY]. */
        @Nullable
        public String getVastTag() {
            return vastTag;
        }

        /** What the app's own (MLN) network shows. */
        @Nullable
        public HouseAd getHouse() {
            return house;
        }
    }

    /**
     * Any field missing from the JSON reads as null.
     */
    public static class HouseAd {
        private String text;
        private String imageUrl;
        private String clickUrl;

        @Nullable
        public String getText() {
            return text;
        }

        @Nullable
        public String getImageUrl() {
            return imageUrl;
        }

        @Nullable
        public String getClickUrl() {
            return clickUrl;
        }
    }
}
