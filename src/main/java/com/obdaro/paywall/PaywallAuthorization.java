package com.obdaro.paywall;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The answer of an authentication endpoint. The endpoints answer 200 with this class's JSON,
 * {"status":"AUTHORIZED"|"UNAUTHORIZED"|"ERROR","message":"..."}; anything else is an ERROR.
 */
public class PaywallAuthorization {
    public enum Status {
        AUTHORIZED,
        UNAUTHORIZED,
        ERROR
    }

    /**
     * Gson reads and writes the fields directly, so the field names "status" and "message" are the
     * JSON keys.
     */
    private static final Gson GSON = new Gson();

    private final Status status;
    @Nullable
    private final String message;

    public PaywallAuthorization(Status status, @Nullable String message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    /**
     * Null, empty or malformed JSON, or a status Gson doesn't know (which it reads as null), all
     * become ERROR. They never throw.
     */
    static PaywallAuthorization fromJson(@Nullable String json) {
        try {
            final PaywallAuthorization parsed = GSON.fromJson(json, PaywallAuthorization.class);
            if (parsed != null && parsed.status != null) {
                return parsed;
            }
        } catch (JsonParseException ignored) {
        }
        return new PaywallAuthorization(Status.ERROR, "Unreadable authorization: " + json);
    }

    String toJson() {
        return GSON.toJson(this);
    }

    public static PaywallAuthorization fromResponse(Response response) throws IOException {
        // The body is closed on every path, including non-2xx answers.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                // Any non-2xx becomes an ERROR value, for example "HTTP 503 Service Unavailable".
                // Only an IOException from reading the body propagates.
                return new PaywallAuthorization(Status.ERROR, "HTTP " + response.code() + " " + response.message());
            }
            return fromJson(body.string());
        }
    }
}
