package com.obdaro.paywall.auth;

import androidx.annotation.Nullable;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.google.common.base.Strings;

import java.util.concurrent.Callable;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Observable;
import rx.functions.Action1;

/**
 * Checks a user name and password with the paywall's endpoint: POST with an HTTP Basic
 * Authorization header. Without an endpoint (the debug paywall) any non-empty pair is accepted.
 */
public class BasicAuthenticationService implements AuthenticationService {
    /**
     * Null when url is null, and only used when url is set.
     */
    private final OkHttpClient client;
    @Nullable
    private final String url;
    private final Action1<PaywallAuthorization> onAuthorization;

    public BasicAuthenticationService(OkHttpClient client, @Nullable String url,
                                      Action1<PaywallAuthorization> onAuthorization) {
        this.client = client;
        this.url = url;
        this.onAuthorization = onAuthorization;
    }

    @Override
    public ProcessType getType() {
        return ProcessType.BASIC;
    }

    /** Emits the server's answer (on the subscribing thread); an I/O failure is an error. */
    public Observable<PaywallAuthorization> authorize(final String username, final String password) {
        // Nothing runs until subscription, and each subscription sends a new request. execute()
        // blocks, so subscribing on the main thread would do network I/O there.
        return Observable.fromCallable(new Callable<PaywallAuthorization>() {
            @Override
            public PaywallAuthorization call() throws Exception {
                if (url == null) {
                    // null or "" fails, but whitespace-only values pass.
                    final boolean ok = !Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password);
                    return new PaywallAuthorization(ok ? PaywallAuthorization.Status.AUTHORIZED
                            : PaywallAuthorization.Status.UNAUTHORIZED, "debug paywall");
                }
                // Credentials.basic Base64-encodes "username:password" into the header.
                final Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", Credentials.basic(username, password))
                        .post(RequestBody.create(null, new byte[0]))
                        .build();
                // A non-2xx answer arrives as an ERROR value. Only I/O failures end the Observable
                // with an error.
                return PaywallAuthorization.fromResponse(client.newCall(request).execute());
            }
        }).doOnNext(onAuthorization);
    }
}
