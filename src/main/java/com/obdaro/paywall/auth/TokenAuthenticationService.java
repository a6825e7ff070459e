package com.obdaro.paywall.auth;

import androidx.annotation.Nullable;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Observable;
import rx.functions.Action1;

/**
 * Checks a subscriber code with the paywall's endpoint: POST {"token":"..."}. Without an
 * endpoint (the debug paywall) any non-empty code is accepted.
 */
public class TokenAuthenticationService implements AuthenticationService {
    /**
     * The charset in the media type makes OkHttp encode the body string as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Null when url is null, and only used when url is set.
     */
    private final OkHttpClient client;
    @Nullable
    private final String url;
    private final Action1<PaywallAuthorization> onAuthorization;

    public TokenAuthenticationService(OkHttpClient client, @Nullable String url,
                                      Action1<PaywallAuthorization> onAuthorization) {
        this.client = client;
        this.url = url;
        this.onAuthorization = onAuthorization;
    }

    @Override
    public ProcessType getType() {
        return ProcessType.TOKEN;
    }

    /** Emits the server's answer (on the subscribing thread); an I/O failure is an error. */
    public Observable<PaywallAuthorization> authorize(final String token) {
        // Deferred until subscription and run on the subscribing thread. doOnNext passes every
        // answer, not only AUTHORIZED, to onAuthorization before subscribers see it.
        return Observable.fromCallable(new Callable<PaywallAuthorization>() {
            @Override
            public PaywallAuthorization call() throws Exception {
                if (url == null) {
                    // A null or "" token is refused, but whitespace is accepted.
                    return new PaywallAuthorization(Strings.isNullOrEmpty(token)
                            ? PaywallAuthorization.Status.UNAUTHORIZED
                            : PaywallAuthorization.Status.AUTHORIZED, "debug paywall");
                }
                // JsonObject escapes the token, so a"b is sent as {"token":"a\"b"}.
                final JsonObject body = new JsonObject();
                body.addProperty("token", token);
                final Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(JSON, body.toString()))
                        .build();
                // A non-2xx answer arrives as an ERROR value. Only I/O failures end the Observable
                // with an error.
                return PaywallAuthorization.fromResponse(client.newCall(request).execute());
            }
        }).doOnNext(onAuthorization);
    }
}
