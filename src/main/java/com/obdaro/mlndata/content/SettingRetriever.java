package com.obdaro.mlndata.content;

import com.google.common.base.Function;
import com.google.common.base.Optional;

/** The app's settings: string values by key, as served. */
public interface SettingRetriever {
    /**
     * Absent when the key is missing; the value is the raw string, untrimmed.
     */
    Optional<String> getSettingForKey(String key);

    /** Absent when the key is missing, or when {@code transform} throws or returns null. */
    <T> Optional<T> getSettingForKey(String key, Function<String, T> transform);
}
