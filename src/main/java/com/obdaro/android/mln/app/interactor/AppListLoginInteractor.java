/*
 * Fetches the list of apps a tester may open. Impl sends one request to the server's tester/apps
 * path with HTTP Basic credentials, reads the body as text and parses it as a JSON array of
 * TesterApp. Callers get a Single that emits the whole list once, or an error.
 */
package com.obdaro.android.mln.app.interactor;

import android.content.Context;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import java.util.Arrays;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.Request;
import rx.Single;
import rx.functions.Func1;

/**
 * Test builds: logs a tester in to the app list service and lists the apps they may open.
 */
public interface AppListLoginInteractor {
    /** Errors with OkNetwork.HttpException (401) when the credentials are refused. */
    Single<List<TesterApp>> login(Context context, String user, String password);

    final class TesterApp {
        /**
         * Gson fills these from the JSON fields id and name. No constructor sets them, so either
         * one is null when its field is absent.
         */
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** Shown in the app list. */
        @Override
        public String toString() {
            // For example, name Demo and id 42 show as "Demo (42)".
            return name + " (" + id + ")";
        }
    }

    final class Impl implements AppListLoginInteractor {
        private final OkNetwork network;

        public Impl(final OkNetwork network) {
            this.network = network;
        }

        @Override
        public Single<List<TesterApp>> login(final Context context, final String user, final String password) {
            final Request request = new Request.Builder()
                    .url(MobileLocalNews.getServerUrl(context) + "tester/apps")
                    .header("Authorization", Credentials.basic(user, password))
                    .build();
            return network.request(request)
                    .compose(OkNetwork.AS_STRING)
                    .map(new Func1<String, List<TesterApp>>() {
                        @Override
                        public List<TesterApp> call(final String json) {
                            // An empty JSON array gives an empty list. Arrays.asList keeps the
                            // array's fixed size, so elements cannot be added to or removed from
                            // the result.
                            return Arrays.asList(OkUtil.gson().fromJson(json, TesterApp[].class));
                        }
                    })
                    .toSingle();
        }
    }
}
