package com.obdaro.android.mln.content.data;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * The kind of a push. Each kind posts under its own notification id (below the NotificationIds
 * ranges) and group. The icons are platform ones until the app has its own art.
 */
public enum PushType {
    /**
     * Keys are lower case, because fromKey lower-cases its input before comparing.
     */
    WEATHER(1, "weather", android.R.drawable.stat_sys_warning),
    NEWS(2, "news", android.R.drawable.stat_notify_chat),
    OTHER(3, "other", android.R.drawable.stat_notify_chat);

    private final int notificationId;
    private final String key;
    @DrawableRes
    private final int icon;

    PushType(int notificationId, String key, @DrawableRes int icon) {
        this.notificationId = notificationId;
        this.key = key;
        this.icon = icon;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /** The type as it is named in a push's attributes. */
    public String getKey() {
        return key;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    /** The small icon of a group summary. */
    @DrawableRes
    public int getStackIcon() {
        // The same icon for every type.
        return android.R.drawable.stat_notify_more;
    }

    /** OTHER for a missing or unknown key. */
    public static PushType fromKey(@Nullable String key) {
        for (PushType type : values()) {
            // A null key is compared as null and matches no type, so it ends at OTHER.
            if (type.key.equals(key == null ? null : key.toLowerCase(Locale.US))) {
                return type;
            }
        }
        return OTHER;
    }
}
