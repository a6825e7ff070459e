/*
 * Holds one channel family's settings as Gson fills them from the CHANNEL_CONFIG map; MAP_TYPE is
 * the type to parse the whole map with, and the getters return the fields as parsed.
 */
package com.obdaro.mlndata.channels.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * One entry of the CHANNEL_CONFIG setting, a JSON map keyed by channel family ("wx" for weather):
 * {"wx":{"pushEnabled":true,"discoverHost":"...","idLookupHost":"..."}}.
 */
public class ChannelConfigData {
    public static final Type MAP_TYPE = new TypeToken<Map<String, ChannelConfigData>>() {
    }.getType();

    /**
     * Boxed so that a missing "pushEnabled" key reads as null, which is distinct from false.
     */
    @Nullable
    @SerializedName("pushEnabled")
    private Boolean pushEnabled;
    @SerializedName("discoverHost")
    private String discoverHost;
    @SerializedName("idLookupHost")
    private String idLookupHost;

    @Nullable
    public Boolean isPushEnabled() {
        return pushEnabled;
    }

    public String getDiscoverHost() {
        return discoverHost;
    }

    public String getIdLookupHost() {
        return idLookupHost;
    }
}
