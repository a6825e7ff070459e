package com.obdaro.mlndata.content.util;

import androidx.annotation.Nullable;

public final class StringUtils {
    private StringUtils() {
    }

    /** True for a non-zero integer ("1", "2", "-1"); false for "0", null or anything not an integer. */
    public static boolean testIntegerTruth(@Nullable String value) {
        if (value == null) {
            return false;
        }
        try {
            // Surrounding whitespace is ignored; "1.0" or a value beyond int range throws and
            // gives false.
            return Integer.parseInt(value.trim()) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
