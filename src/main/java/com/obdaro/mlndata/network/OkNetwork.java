package com.obdaro.mlndata.network;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/** HTTP over OkHttp 3. Requests run on subscription, on the io scheduler. */
public class OkNetwork {
    /** Reads a response body as a string and closes it. */
    public static final Observable.Transformer<Response, String> AS_STRING = new Observable.Transformer<Response, String>() {
        @Override
        public Observable<String> call(Observable<Response> responses) {
            return responses.map(new Func1<Response, String>() {
                @Override
                public String call(Response response) {
                    try {
                        // Reads the whole body into memory.
                        return response.body().string();
                    } catch (IOException e) {
                        throw Exceptions.propagate(e);
                    } finally {
                        // Closed even when reading fails, so the connection is released either
                        // way.
                        response.close();
                    }
                }
            });
        }
    };

    private final OkHttpClient client;

    public OkNetwork(OkHttpClient client) {
        this.client = client;
    }

    /** GETs {@code url}; emits the response (the subscriber closes it), errors on a non-2xx status. */
    public Observable<Response> getUrl(String url) {
        return request(new Request.Builder().url(url).build());
    }

    /** Runs any request (e.g. a POST) the way getUrl runs a GET. */
    public Observable<Response> request(final Request request) {
        // Nothing is sent until subscription, and each subscription runs a new call.
        return Observable.fromCallable(new Callable<Response>() {
            @Override
            public Response call() throws IOException {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    // Closed before throwing, since no subscriber receives this response to close
                    // it.
                    response.close();
                    // E.g. "HTTP 404 for GET " followed by the URL. As an IOException it is
                    // handled like any other network failure.
                    throw new HttpException(response.code(), request.method() + " " + request.url());
                }
                return response;
            }
        }).subscribeOn(Schedulers.io());
    }

    /** A non-2xx answer. */
    public static class HttpException extends IOException {
        public HttpException(int code, String what) {
            super("HTTP " + code + " for " + what);
        }
    }
}
