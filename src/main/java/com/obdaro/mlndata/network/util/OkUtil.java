/*
 * Shares one Gson instance and wraps its parsing as a Guava function, so settings lookups can
 * parse JSON values into classes such as CcpaConfiguration.
 */
package com.obdaro.mlndata.network.util;

import com.google.common.base.Function;
import com.google.gson.Gson;

public final class OkUtil {
    private static final Gson GSON = new Gson();

    private OkUtil() {
    }

    public static Gson gson() {
        return GSON;
    }

    /** Parses JSON text into {@code cls}; throws on malformed JSON. */
    public static <T> Function<String, T> mapJsonFromString(final Class<T> cls) {
        return new Function<String, T>() {
            @Override
            public T apply(String json) {
                return GSON.fromJson(json, cls);
            }
        };
    }
}
