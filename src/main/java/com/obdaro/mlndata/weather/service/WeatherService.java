package com.obdaro.mlndata.weather.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import rx.Observable;
import rx.functions.Func1;

/**
 * Current conditions of a weather channel, for the home screen's weather banner.
 */
public interface WeatherService {

    enum Units { IMPERIAL, METRIC }

    /** Emits a one-line description such as "72°F Sunny". */
    Observable<String> getCurrentConditions(String channelId, Units units);

    /** Reads {idLookupHost}/{channelId}/conditions?units=IMPERIAL|METRIC. */
    class Impl implements WeatherService {
        private final OkNetwork network;
        private final String idLookupHost;

        public Impl(OkNetwork network, String idLookupHost) {
            this.network = network;
            this.idLookupHost = idLookupHost.endsWith("/") ? idLookupHost : idLookupHost + "/";
        }

        @Override
        public Observable<String> getCurrentConditions(String channelId, final Units units) {
            // units.name() sends the constant's exact spelling, "IMPERIAL" or "METRIC", as the
            // query value.
            return network.getUrl(idLookupHost + channelId + "/conditions?units=" + units.name())
                    .compose(OkNetwork.AS_STRING)
                    .map(new Func1<String, String>() {
                        @Override
                        public String call(String json) {
                            JsonObject conditions = new JsonParser().parse(json).getAsJsonObject();
                            // Locale.US keeps the digits ASCII, and Math.round returns a long to
                            // fit %d: 71.5 with IMPERIAL and summary "Sunny" gives "72°F Sunny".
                            return String.format(Locale.US, "%d°%s %s",
                                    Math.round(conditions.get("temperature").getAsDouble()),
                                    units == Units.METRIC ? "C" : "F",
                                    conditions.get("summary").getAsString());
                        }
                    });
        }
    }
}
