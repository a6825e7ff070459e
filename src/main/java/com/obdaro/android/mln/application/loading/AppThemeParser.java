package com.obdaro.android.mln.application.loading;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.obdaro.mlndata.content.SettingRetriever;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

import timber.log.Timber;

/**
 * Builds the app's theme from the APP_TINT_COLOR setting ("#RRGGBB"). A debug colour override
 * wins over the setting, and a non-null debug tint override is the stored inversion choice.
 */
public class AppThemeParser {

    public static AppThemeTinter fromSettings(SettingRetriever settings, @ColorInt int defaultColor,
                                              @Nullable String colorOverride, boolean isTintInverted,
                                              @Nullable Boolean isTintEnabled) {
        // Override first, then the setting, then the default. An unparsable override falls back to
        // the setting, for example "nope" over "#102030" gives opaque 0x102030.
        int color = parse(colorOverride, parse(settings.getSettingForKey("APP_TINT_COLOR").orNull(), defaultColor));
        // A stored debug choice beats the build's inversion flag.
        boolean inverted = isTintEnabled != null ? isTintEnabled : isTintInverted;
        return new AppThemeTinter(color, inverted);
    }

    private static int parse(@Nullable String color, int fallback) {
        if (color == null) {
            return fallback;
        }
        try {
            // parseColor also takes "#AARRGGBB" and colour names, and throws
            // IllegalArgumentException for any other text.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Timber.w("Ignoring unparsable tint color %s", color);
            return fallback;
        }
    }
}
