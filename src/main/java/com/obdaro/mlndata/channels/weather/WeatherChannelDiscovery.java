/*
 * Builds a URL for each kind of lookup, fetches it through OkNetwork as text, and parses the body
 * into one WeatherContentChannel. All three lookups share fetch and PARSE, so they fail the same
 * way on a bad response.
 */
package com.obdaro.mlndata.channels.weather;

import androidx.annotation.Nullable;

import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import java.util.Locale;

import okhttp3.HttpUrl;
import rx.Observable;
import rx.functions.Func1;

/**
 * Finds weather channels on the weather server: the nearest one to a point, the one of a postal
 * code (both under discoverHost), or one by id (under idLookupHost).
 */
public class WeatherChannelDiscovery implements ChannelIdLookup<WeatherContentChannel> {
    private static final Func1<String, WeatherContentChannel> PARSE = new Func1<String, WeatherContentChannel>() {
        @Override
        public WeatherContentChannel call(String json) {
            WeatherContentChannel channel = OkUtil.gson().fromJson(json, WeatherContentChannel.class);
            // A body without an id counts as no channel, so the observable fails instead of
            // emitting a channel that cannot be keyed.
            if (channel == null || channel.getId() == null) {
                throw new IllegalStateException("No weather channel in response");
            }
            return channel;
        }
    };

    private final OkNetwork network;
    private final String discoverHost;
    private final String idLookupHost;

    public WeatherChannelDiscovery(OkNetwork network, String discoverHost, String idLookupHost) {
        this.network = network;
        this.discoverHost = discoverHost;
        this.idLookupHost = idLookupHost;
    }

    public Observable<WeatherContentChannel> lookupChannelByGeo(double lat, double lon) {
        // HttpUrl.get throws IllegalArgumentException for a malformed host when this method is
        // called, not inside the returned observable.
        return fetch(HttpUrl.get(discoverHost).newBuilder()
                .addQueryParameter("lat", String.format(Locale.US, "%.5f", lat))
                .addQueryParameter("lon", String.format(Locale.US, "%.5f", lon))
                .build());
    }

    public Observable<WeatherContentChannel> lookupChannelByName(@Nullable String postalCode) {
        // A blank code fails before any request is made. The code is trimmed before it is sent,
        // e.g. " 1011 " goes out as "1011".
        if (postalCode == null || postalCode.trim().isEmpty()) {
            return Observable.error(new IllegalArgumentException("No postal code to look up"));
        }
        return fetch(HttpUrl.get(discoverHost).newBuilder()
                .addQueryParameter("postalCode", postalCode.trim())
                .build());
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelById(String id) {
        // addPathSegment percent-encodes the id as a single segment, so a slash in the id cannot
        // add a path level.
        return fetch(HttpUrl.get(idLookupHost).newBuilder().addPathSegment(id).build());
    }

    private Observable<WeatherContentChannel> fetch(HttpUrl url) {
        return network.getUrl(url.toString()).compose(OkNetwork.AS_STRING).map(PARSE);
    }
}
