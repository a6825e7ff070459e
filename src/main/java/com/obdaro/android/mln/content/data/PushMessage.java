/*
 * Parses a push's two JSON strings with the app's Gson into read-only objects and gives each push
 * a stable uuid. The constructor parses both strings and rejects a part that comes out empty. It
 * takes the payload's uuid when one is present; otherwise it hashes the two strings together into
 * a name-based UUID, so identical input gives an identical id. The nested classes are Gson targets
 * whose getters return the raw fields. The exceptions are getType and getClickAction, which turn
 * raw strings into a PushType and a ClickAction and fall back to OTHER and null.
 */
package com.obdaro.android.mln.content.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.obdaro.mlndata.network.util.OkUtil;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * A push as it arrives: the "message" JSON ({"title","imageUrl"}) and the "attrs" JSON
 * ({"appId","type","channelId","audience":{"id","name"},"crossSubscription":{"id","name"},
 * "clickAction":{"screen","uri"},"url","minVersion","maxVersion","sound","uuid"}). Without a
 * uuid one is derived from the payload, so a resent push counts as the same one.
 */
public class PushMessage {
    private final Content content;
    private final Attributes attributes;
    private final String uuid;

    /** @throws RuntimeException when either part is not a JSON object */
    public PushMessage(String messageJson, String attrsJson) {
        // Gson returns null for an empty string or a JSON null, and the check below turns that
        // into an IllegalArgumentException; malformed JSON already throws from fromJson.
        content = OkUtil.gson().fromJson(messageJson, Content.class);
        attributes = OkUtil.gson().fromJson(attrsJson, Attributes.class);
        if (content == null || attributes == null) {
            throw new IllegalArgumentException("Empty push message");
        }
        // An empty uuid counts as missing. Example: message {"title":"A"} and attrs
        // {"type":"news"} without a uuid hash the bytes of {"title":"A"}{"type":"news"}. Resending
        // those exact strings yields the same uuid, but any change in whitespace or key order
        // yields a different one.
        uuid = attributes.uuid != null && !attributes.uuid.isEmpty() ? attributes.uuid
                : UUID.nameUUIDFromBytes((messageJson + attrsJson).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getUuid() {
        return uuid;
    }

    public Content getContent() {
        return content;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    /**
     * Gson target for the message part; title is whatever the payload held, and null when the key
     * is absent.
     */
    public static class Content {
        private String title;
        @Nullable
        private String imageUrl;

        public String getTitle() {
            return title;
        }

        @Nullable
        public String getImageUrl() {
            return imageUrl;
        }
    }

    public static class Attributes {
        @Nullable
        private String appId;
        @Nullable
        private String type;
        @Nullable
        private String channelId;
        @Nullable
        @SerializedName("audience")
        private AudienceInfo audienceInfo;
        @Nullable
        private CrossSubscription crossSubscription;
        @Nullable
        @SerializedName("clickAction")
        private ClickActionData clickAction;
        @Nullable
        private String url;
        @Nullable
        private String minVersion;
        @Nullable
        private String maxVersion;
        @Nullable
        private String sound;
        @Nullable
        private String uuid;

        @Nullable
        public String getAppId() {
            return appId;
        }

        /**
         * Matches the key case-insensitively; a missing or unknown type gives OTHER, never null.
         */
        public PushType getType() {
            return PushType.fromKey(type);
        }

        @Nullable
        public String getChannelId() {
            return channelId;
        }

        @Nullable
        public AudienceInfo getAudienceInfo() {
            return audienceInfo;
        }

        @Nullable
        public CrossSubscription getCrossSubscription() {
            return crossSubscription;
        }

        /** Null when missing or when its screen or uri is not understood. */
        @Nullable
        public ClickAction getClickAction() {
            // Without a screen there is nothing to open, so the uri is not even parsed.
            if (clickAction == null || clickAction.screen == null) {
                return null;
            }
            // A uri that cannot be parsed becomes null here.
            MlnUri uri = MlnUris.tryParseUri(clickAction.uri).orNull();
            try {
                // Upper-casing in the US locale makes the payload's letter case irrelevant and
                // keeps locale rules out of the match; a name with no matching constant throws and
                // is caught below.
                ClickAction.ScreenType screen = ClickAction.ScreenType.valueOf(clickAction.screen.toUpperCase(Locale.US));
                // A ClickAction is built only when the screen is known and the uri parsed.
                return uri == null ? null : new ClickAction(uri, screen);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Nullable
        public String getUrl() {
            return url;
        }

        @Nullable
        public String getMinVersion() {
            return minVersion;
        }

        @Nullable
        public String getMaxVersion() {
            return maxVersion;
        }

        @Nullable
        public String getSound() {
            return sound;
        }
    }

    /**
     * Gson target of "audience"; its JSON keys id and name map onto these fields.
     */
    public static class AudienceInfo {
        @Nullable
        @SerializedName("id")
        private String audienceId;
        @Nullable
        @SerializedName("name")
        private String audienceName;

        @Nullable
        public String getAudienceId() {
            return audienceId;
        }

        @Nullable
        public String getAudienceName() {
            return audienceName;
        }
    }

    public static class CrossSubscription {
        @Nullable
        @SerializedName("id")
        private String crossSubscribeId;
        @Nullable
        @SerializedName("name")
        private String crossSubscribeName;

        @Nullable
        public String getCrossSubscribeId() {
            return crossSubscribeId;
        }

        @Nullable
        public String getCrossSubscribeName() {
            return crossSubscribeName;
        }
    }

    /**
     * The raw JSON shape of clickAction; callers only see the ClickAction that getClickAction
     * builds from it.
     */
    private static class ClickActionData {
        @Nullable
        private String screen;
        @Nullable
        private String uri;
    }
}
