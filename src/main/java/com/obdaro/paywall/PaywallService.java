package com.obdaro.paywall;

import androidx.annotation.Nullable;

import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.auth.TokenAuthenticationService;
import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.threeten.bp.YearMonth;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import rx.functions.Action1;

import timber.log.Timber;

/**
 * The paywall configured by the PAYWALL_CONFIG_OBJECT setting:
 * {"enabled":true,"meterLimit":3,"authType":"BASIC"|"TOKEN","authUrl":"https://..."}.
 * The meter (distinct article ids read this calendar month) and a granted authorization are kept
 * as JSON files in the given directory, so an authorized user stays authorized.
 */
public class PaywallService implements Paywall {
    /**
     * Both are relative to filesDir. The debug service's files lie in its "debug" subdirectory.
     */
    static final String METER_FILE = "meter.json";
    static final String AUTHORIZATION_FILE = "authorization.json";
    private static final int DEBUG_METER_LIMIT = 3;
    private static final Gson GSON = new Gson();

    private final Config config;
    private final File filesDir;
    private final AuthenticationService authenticationService;

    /**
     * A missing (null or blank) config is a disabled paywall; a config that can't be read or
     * lacks what an enabled paywall needs throws IllegalArgumentException.
     */
    public PaywallService(@Nullable String configJson, File filesDir, OkHttpClient client) {
        this(parse(configJson), filesDir, client);
    }

    /**
     * client is null only with a null authUrl, and the auth services never touch the client when
     * the url is null.
     */
    private PaywallService(Config config, File filesDir, @Nullable OkHttpClient client) {
        this.config = config;
        this.filesDir = filesDir;
        // Every answer an auth service emits passes through here, but storeAuthorization writes
        // only AUTHORIZED ones.
        final Action1<PaywallAuthorization> store = new Action1<PaywallAuthorization>() {
            @Override
            public void call(PaywallAuthorization authorization) {
                storeAuthorization(authorization);
            }
        };
        // authType is never null here: parse rejects it for enabled configs and sets BASIC for
        // disabled ones, and Config's constructor sets BASIC.
        authenticationService = config.authType == AuthenticationService.ProcessType.TOKEN
                ? new TokenAuthenticationService(client, config.authUrl, store)
                : new BasicAuthenticationService(client, config.authUrl, store);
    }

    public static Paywall createDisabledService(File filesDir) {
        return new PaywallService(new Config(false, 0), filesDir, null);
    }

    /** Enabled, a short meter and no endpoint: any non-empty credentials log in. */
    public static Paywall createDebugService(File filesDir) {
        // Its own files, so a debug login never authorizes the real paywall
        return new PaywallService(new Config(true, DEBUG_METER_LIMIT), new File(filesDir, "debug"), null);
    }

    /**
     * null or "  " gives disabled. {"enabled":false} gives disabled with BASIC. An enabled config
     * without authType, with a negative limit or with a bad authUrl throws.
     */
    private static Config parse(@Nullable String json) {
        if (json == null || json.trim().isEmpty()) {
            Timber.i("No paywall config, the paywall is disabled");
            return new Config(false, 0);
        }
        final Config config;
        try {
            config = GSON.fromJson(json, Config.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("Unreadable paywall config: " + json, e);
        }
        if (config == null) {
            throw new IllegalArgumentException("Unreadable paywall config: " + json);
        }
        if (config.enabled) {
            // Gson reads an unknown authType as null too
            if (config.authType == null) {
                throw new IllegalArgumentException("Paywall config needs authType BASIC or TOKEN: " + json);
            }
            // 0 is allowed, and it prompts at once because 0 >= 0.
            if (config.meterLimit < 0) {
                throw new IllegalArgumentException("Negative paywall meter limit " + config.meterLimit);
            }
            // HttpUrl.parse returns null for anything but an http or https URL.
            if (config.authUrl == null || HttpUrl.parse(config.authUrl) == null) {
                throw new IllegalArgumentException("Paywall config lacks a valid authUrl: " + json);
            }
        } else if (config.authType == null) {
            // Config has no no-arg constructor, so Gson leaves authType null rather than using the
            // BASIC default.
            config.authType = AuthenticationService.ProcessType.BASIC;
        }
        return config;
    }

    @Override
    public synchronized PaywallStatus getStatus() {
        return new PaywallStatus(config.enabled, isAuthorized(),
                new MeterStatus(readMeter().articles.size(), config.meterLimit));
    }

    @Override
    public AuthenticationService getAuthenticationService() {
        return authenticationService;
    }

    @Override
    public synchronized void recordArticleView(String articleId) {
        // Disabled or authorized readers are not metered, so the meter file isn't touched.
        if (!config.enabled || isAuthorized()) {
            return;
        }
        final Meter meter = readMeter();
        // A repeated id returns false, so rereading an article counts once and skips the write.
        // LinkedHashSet keeps reading order.
        if (meter.articles.add(articleId)) {
            write(METER_FILE, GSON.toJson(meter));
        }
    }

    /**
     * Reread on every call. A missing or unreadable file, or one that isn't AUTHORIZED, means not
     * authorized.
     */
    private boolean isAuthorized() {
        final String json = read(AUTHORIZATION_FILE);
        return json != null
                && PaywallAuthorization.fromJson(json).getStatus() == PaywallAuthorization.Status.AUTHORIZED;
    }

    private synchronized void storeAuthorization(PaywallAuthorization authorization) {
        // Other answers leave an existing authorization file alone, so a failed later login
        // doesn't log the user out.
        if (authorization.getStatus() == PaywallAuthorization.Status.AUTHORIZED) {
            write(AUTHORIZATION_FILE, authorization.toJson());
        }
    }

    /** The meter of this month; a meter from an earlier month starts over. */
    private Meter readMeter() {
        // ISO year-month from the system clock and default time zone.
        final String period = YearMonth.now().toString();
        final String json = read(METER_FILE);
        Meter meter = null;
        if (json != null) {
            try {
                meter = GSON.fromJson(json, Meter.class);
            } catch (JsonParseException e) {
                Timber.w(e, "Resetting unreadable paywall meter");
            }
        }
        // A new month shows a count of 0 at once. The old file is overwritten only on the next
        // recorded view.
        if (meter == null || meter.articles == null || !period.equals(meter.period)) {
            meter = new Meter();
            meter.period = period;
        }
        return meter;
    }

    @Nullable
    private String read(String name) {
        final File file = new File(filesDir, name);
        // A missing file and a failed read both come back as null.
        if (!file.exists()) {
            return null;
        }
        try {
            return Files.asCharSource(file, Charsets.UTF_8).read();
        } catch (IOException e) {
            Timber.w(e, "Could not read paywall file %s", file);
            return null;
        }
    }

    private void write(String name, String json) {
        //noinspection ResultOfMethodCallIgnored
        filesDir.mkdirs();
        final File file = new File(filesDir, name);
        try {
            Files.asCharSink(file, Charsets.UTF_8).write(json);
        } catch (IOException e) {
            // A failed write throws, unlike a read. Under FailSafePaywall that switches to
            // fail-through.
            throw new IllegalStateException("Could not write paywall file " + file, e);
        }
    }

    /**
     * Field names are the keys of the PAYWALL_CONFIG_OBJECT JSON.
     */
    private static class Config {
        boolean enabled;
        int meterLimit;
        AuthenticationService.ProcessType authType;
        String authUrl;

        Config(boolean enabled, int meterLimit) {
            this.enabled = enabled;
            this.meterLimit = meterLimit;
            this.authType = AuthenticationService.ProcessType.BASIC;
        }
    }

    /**
     * period is the year-month string from readMeter(). articles holds distinct article ids.
     */
    private static class Meter {
        String period;
        Set<String> articles = new LinkedHashSet<>();
    }
}
