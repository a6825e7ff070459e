package com.obdaro.mlndata.push;

import androidx.annotation.Nullable;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.push.data.v2.AppVpd;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import rx.Completable;

/**
 * The push server's registration API: which device (token) gets which channels' pushes.
 */
public interface PushService {
    /** The push token this service registers, or null when there is none. */
    @Nullable
    String getToken();

    /** Registers the device; a non-null oldToken is dropped by the server. */
    Completable register(@Nullable String oldToken);

    /** Sets push on/off and each listed channel's subscription (false removes it). */
    Completable updateSubscriptions(boolean enabled, Map<String, Boolean> channels);

    /** Used without a push token or for another app's content: nothing to register. */
    PushService NO_OP = new PushService() {
        @Override
        public String getToken() {
            // Null token and immediate completion: nothing is ever sent.
            return null;
        }

        @Override
        public Completable register(@Nullable String oldToken) {
            return Completable.complete();
        }

        @Override
        public Completable updateSubscriptions(boolean enabled, Map<String, Boolean> channels) {
            return Completable.complete();
        }
    };

    /**
     * Talks to the push server at the PUSH_DOMAIN url: POST {domain}register and
     * POST {domain}subscriptions, JSON in both directions.
     */
    class Impl implements PushService {
        private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

        private final OkNetwork network;
        private final String domain;
        private final String appId;
        private final String token;
        private final String uuid;
        private final AppVpd vpd;

        public Impl(OkNetwork network, String domain, @Nullable String appId, String token, String uuid, AppVpd vpd) {
            this.network = network;
            // Appends a missing trailing slash so paths concatenate: a domain ending in "/push"
            // posts to "/push/register".
            this.domain = domain.endsWith("/") ? domain : domain + "/";
            this.appId = appId;
            this.token = token;
            this.uuid = uuid;
            this.vpd = vpd;
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public Completable register(@Nullable String oldToken) {
            // device() builds a new map on each call, so these extra keys never leak into another
            // request.
            Map<String, Object> body = device();
            body.put("oldToken", oldToken);
            // Gson writes AppVpd's fields as a nested object.
            body.put("vpd", vpd);
            return post("register", body);
        }

        @Override
        public Completable updateSubscriptions(boolean enabled, Map<String, Boolean> channels) {
            Map<String, Object> body = device();
            body.put("enabled", enabled);
            body.put("channels", channels);
            return post("subscriptions", body);
        }

        private Map<String, Object> device() {
            // Insertion order keeps appId, uuid and token first in the JSON.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("appId", appId);
            body.put("uuid", uuid);
            body.put("token", token);
            return body;
        }

        // The server answers with the stored registration; only success matters here.
        private Completable post(String path, Map<String, Object> body) {
            Request request = new Request.Builder()
                    .url(domain + path)
                    .post(RequestBody.create(JSON, OkUtil.gson().toJson(body)))
                    .build();
            // AS_STRING reads and closes the body, and the text is then dropped. Nothing is posted
            // until the Completable is subscribed.
            return network.request(request).compose(OkNetwork.AS_STRING).toCompletable();
        }
    }
}
