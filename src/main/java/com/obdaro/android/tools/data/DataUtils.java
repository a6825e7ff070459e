/*
 * Static helpers for a shared Gson setup and for version comparison. GSON registers null-safe
 * adapters that write threetenbp ZonedDateTime, Instant and Duration as their toString text and
 * read them back with each type's parse. compareToCurrentAppVersion compares against the version
 * stored by init, using compareVersions, which splits on dots and compares each part's leading
 * digits as a long.
 */
package com.obdaro.android.tools.data;

import com.google.common.base.Function;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZonedDateTime;

import java.io.IOException;

public final class DataUtils {
    /**
     * Written by init and read by compareToCurrentAppVersion, so init must run before any
     * comparison.
     */
    private static String currentAppVersion = "";

    /**
     * Built once and shared. Gson instances are thread-safe, so callers can reuse this one.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ZonedDateTime.class, isoAdapter(new Function<String, ZonedDateTime>() {
                @Override
                public ZonedDateTime apply(String s) {
                    return ZonedDateTime.parse(s);
                }
            }))
            .registerTypeAdapter(Instant.class, isoAdapter(new Function<String, Instant>() {
                @Override
                public Instant apply(String s) {
                    return Instant.parse(s);
                }
            }))
            .registerTypeAdapter(Duration.class, isoAdapter(new Function<String, Duration>() {
                @Override
                public Duration apply(String s) {
                    return Duration.parse(s);
                }
            }))
            .create();

    private DataUtils() {
    }

    /** Called once by the application with its version name, e.g. "v4.35.4.5". */
    public static void init(String appVersion) {
        currentAppVersion = appVersion;
    }

    /** Gson that also (de)serialises threetenbp ZonedDateTime, Instant and Duration as ISO-8601 text. */
    public static Gson gson() {
        return GSON;
    }

    /** > 0 when {@code version} is newer than the running app, < 0 when older, 0 when equal. */
    public static int compareToCurrentAppVersion(String version) {
        return compareVersions(version, currentAppVersion);
    }

    /**
     * Compares dotted versions part by part as numbers, ignoring a leading "v"; missing parts count
     * as 0 ("5.2" equals "5.2.0") and a part's non-digit tail is ignored.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = strip(a).split("\\.");
        String[] pb = strip(b).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int cmp = Long.compare(part(pa, i), part(pb, i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static String strip(String version) {
        String v = version.trim();
        // Only one leading "v" or "V" is removed, after surrounding whitespace is trimmed.
        return v.startsWith("v") || v.startsWith("V") ? v.substring(1) : v;
    }

    private static long part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String p = parts[i];
        int end = 0;
        // Only leading digits count, and at most 18 of them, which always fits in a long. For
        // example "10rc2" gives 10 and "beta" gives 0.
        while (end < p.length() && end < 18 && Character.isDigit(p.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(p.substring(0, end));
    }

    private static <T> TypeAdapter<T> isoAdapter(final Function<String, T> parse) {
        // nullSafe writes JSON null for a null value and returns null when reading JSON null, so
        // write and read never see null.
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                // toString of these types is ISO-8601 text that their own parse methods accept,
                // for example "PT1H30M" for a Duration.
                out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return parse.apply(in.nextString());
            }
        }.nullSafe();
    }
}
