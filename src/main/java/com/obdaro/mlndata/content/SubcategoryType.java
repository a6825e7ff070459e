package com.obdaro.mlndata.content;

import androidx.annotation.Nullable;

/** How a subcategory is shown. */
public enum SubcategoryType {
    ARTICLE_LIST,
    ARTICLE_STREAM,
    PUSH,
    SLIDESHOW,
    VIDEO,
    LIVE_VIDEO_STREAM,
    AUDIO_STREAM,
    RADAR,
    TRAFFIC,
    WEATHER,
    WEB_VIEW,
    UGC;

    /** The type named {@code name} (any case); a plain article list for a missing or unknown name. */
    public static SubcategoryType fromString(@Nullable String name) {
        if (name != null) {
            for (SubcategoryType type : values()) {
                // Trimmed and case-insensitive, so " radar " gives RADAR; MlnUris, by contrast,
                // needs the exact name.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return ARTICLE_LIST;
    }
}
