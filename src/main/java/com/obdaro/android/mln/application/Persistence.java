/*
 * Puts every key the app stores in its shared preferences behind static getters and setters, each
 * taking the preferences to use, so callers pass in MobileLocalNews.getSharedPreferences. Writes
 * use apply, which updates the in-memory values at once and saves to disk in the background. A
 * missing key falls back to a fixed default chosen by each getter. Some getters return null
 * instead, so callers can tell an unset debug override from a stored value. Unread push titles are
 * kept per PushType as one joined string, and the analytic tracking id is generated on first read.
 */
package com.obdaro.android.mln.application;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.content.data.PushType;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import org.threeten.bp.Instant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Typed access to the values the app keeps in its shared preferences.
 */
public final class Persistence {
    /** Legacy opt-in status, migrated and removed by PushModule. */
    public static final String USER_PUSH_OPTED_IN = "USER_PUSH_OPTED_IN";
    /** Opt-in status written by PushUtils.optIn / optOut; it outlives the legacy key. */
    private static final String USER_PUSH_STATUS = "USER_PUSH_STATUS";
    private static final String HAS_ONBOARDED_PUSH = "HAS_ONBOARDED_PUSH";
    private static final String TOPIC_LIST = "TOPIC_LIST";
    private static final String SHOW_HOME_SCREEN_SCROLLER = "SHOW_HOME_SCREEN_SCROLLER";
    private static final String SHOW_HIDDEN_CONTENT = "SHOW_HIDDEN_CONTENT";
    private static final String DEBUG_WEATHER_BANNER = "DEBUG_WEATHER_BANNER";
    private static final String DEBUG_TINT = "DEBUG_TINT";
    private static final String DEBUG_COLOR = "DEBUG_COLOR";
    private static final String LAST_LAUNCH_CODE = "LAST_LAUNCH_CODE";
    /**
     * Prefix only: the PushType name is appended, so each push type has its own key.
     */
    private static final String UNREAD_PUSH_TITLES = "UNREAD_PUSH_TITLES_";
    private static final String LAST_PUSH_OPENED = "LAST_PUSH_OPENED";
    private static final String AUTO_PLAY = "AUTO_PLAY";
    private static final String HAS_SHOWN_CCPA = "HAS_SHOWN_CCPA";
    private static final String APP_OPEN_COUNT = "APP_OPEN_COUNT";
    private static final String ARTICLE_FONT_SIZE = "ARTICLE_FONT_SIZE";
    private static final String UNREGISTER_OLD_GCM_TOKEN = "UNREGISTER_OLD_GCM_TOKEN";
    private static final String DEFERRED_UNREGISTER = "DEFERRED_UNREGISTER";
    private static final String LAST_PUSH_SOUND = "LAST_PUSH_SOUND";
    private static final String LAST_HANDLED_PUSH_UUID = "LAST_HANDLED_PUSH_UUID";
    private static final String ANALYTIC_TRACKING_UUID = "ANALYTIC_TRACKING_UUID";
    /** Titles are joined with a character no push title contains. */
    private static final char SEPARATOR = '\u001F';

    private Persistence() {
    }

    public static int getUserOptInStatus(SharedPreferences p) {
        // The legacy key wins while it exists. Only when it is absent is the newer status read,
        // and 0 is returned when neither is stored.
        return p.getInt(USER_PUSH_OPTED_IN, p.getInt(USER_PUSH_STATUS, 0));
    }

    public static void setUserOptInStatus(SharedPreferences p, int status) {
        p.edit().putInt(USER_PUSH_STATUS, status).apply();
    }

    public static void clearHasOnboardedPush(SharedPreferences p) {
        p.edit().remove(HAS_ONBOARDED_PUSH).apply();
    }

    public static void setUserHasOnboarded(SharedPreferences p, boolean onboarded) {
        p.edit().putBoolean(HAS_ONBOARDED_PUSH, onboarded).apply();
    }

    public static Set<String> getOldTopicList(SharedPreferences p) {
        // Copied into a new set because the set returned by getStringSet must not be modified;
        // callers may change the copy freely.
        return new HashSet<>(p.getStringSet(TOPIC_LIST, Collections.<String>emptySet()));
    }

    public static void setTopicList(SharedPreferences p, Set<String> topics) {
        // Stores a copy, so later changes to the caller's set do not reach the stored value.
        p.edit().putStringSet(TOPIC_LIST, new HashSet<>(topics)).apply();
    }

    public static void setShouldShowHomeScreenScroller(SharedPreferences p, boolean show) {
        p.edit().putBoolean(SHOW_HOME_SCREEN_SCROLLER, show).apply();
    }

    public static boolean shouldShowHiddenContent(SharedPreferences p) {
        return p.getBoolean(SHOW_HIDDEN_CONTENT, false);
    }

    public static void setShowHiddenContent(SharedPreferences p, boolean show) {
        p.edit().putBoolean(SHOW_HIDDEN_CONTENT, show).apply();
    }

    @Nullable
    public static Boolean getDebugWeatherBannerOverride(SharedPreferences p) {
        // Returns null when the key was never written, so callers can tell 'no override' from an
        // override of false. The default of true is never used because the key is known to exist.
        return p.contains(DEBUG_WEATHER_BANNER) ? p.getBoolean(DEBUG_WEATHER_BANNER, true) : null;
    }

    public static void setDebugTintOverride(SharedPreferences p, boolean inverted) {
        p.edit().putBoolean(DEBUG_TINT, inverted).apply();
    }

    @Nullable
    public static Boolean getDebugTintOverride(SharedPreferences p) {
        return p.contains(DEBUG_TINT) ? p.getBoolean(DEBUG_TINT, false) : null;
    }

    public static void setDebugColorOverride(SharedPreferences p, String color) {
        p.edit().putString(DEBUG_COLOR, color).apply();
    }

    @Nullable
    public static String getDebugColorOverride(SharedPreferences p) {
        return p.getString(DEBUG_COLOR, null);
    }

    public static String getLastLaunchCode(SharedPreferences p) {
        // Returns an empty string when no code is stored. Writing null through setLastLaunchCode
        // removes the key, since SharedPreferences treats a null string as a removal, so the
        // getter then returns the empty string again.
        return p.getString(LAST_LAUNCH_CODE, "");
    }

    public static void setLastLaunchCode(SharedPreferences p, @Nullable String code) {
        p.edit().putString(LAST_LAUNCH_CODE, code).apply();
    }

    public static void addUnreadPushTitle(SharedPreferences p, PushType type, String title) {
        List<String> titles = getUnreadPushTitles(p, type);
        // Duplicates are kept, so the same title added twice appears twice.
        titles.add(title);
        putUnreadPushTitles(p, type, titles);
    }

    public static void removeUnreadPushTitle(SharedPreferences p, PushType type, String title) {
        List<String> titles = getUnreadPushTitles(p, type);
        // List.remove(Object) drops only the first equal title, so one of two duplicates stays.
        titles.remove(title);
        putUnreadPushTitles(p, type, titles);
    }

    /** A null type clears the titles of every type. */
    public static void clearUnreadPushTitles(SharedPreferences p, @Nullable PushType type) {
        SharedPreferences.Editor editor = p.edit();
        // All removals go into one editor and are applied together; a given type matches one key,
        // and null matches every key.
        for (PushType t : PushType.values()) {
            if (type == null || type == t) {
                editor.remove(UNREAD_PUSH_TITLES + t.name());
            }
        }
        editor.apply();
    }

    public static List<String> getUnreadPushTitles(SharedPreferences p, PushType type) {
        String joined = p.getString(UNREAD_PUSH_TITLES + type.name(), "");
        List<String> titles = new ArrayList<>();
        // An empty stored string means no titles, so it yields an empty list rather than a list
        // with one empty title. Otherwise 'A' + SEPARATOR + 'B' splits into ['A', 'B'].
        if (!joined.isEmpty()) {
            titles.addAll(Splitter.on(SEPARATOR).splitToList(joined));
        }
        return titles;
    }

    private static void putUnreadPushTitles(SharedPreferences p, PushType type, List<String> titles) {
        // Titles must not contain SEPARATOR, or a title would split into two on the next read.
        p.edit().putString(UNREAD_PUSH_TITLES + type.name(), Joiner.on(SEPARATOR).join(titles)).apply();
    }

    public static void setLastPushOpened(SharedPreferences p, Instant instant) {
        p.edit().putLong(LAST_PUSH_OPENED, instant.toEpochMilli()).apply();
    }

    public static boolean autoPlayExists(SharedPreferences p) {
        return p.contains(AUTO_PLAY);
    }

    /**
     * Defaults to true when unset; autoPlayExists tells whether the value was actually stored.
     */
    public static Boolean getAutoPlay(SharedPreferences p) {
        return p.getBoolean(AUTO_PLAY, true);
    }

    public static void removeAutoPlay(SharedPreferences p) {
        p.edit().remove(AUTO_PLAY).apply();
    }

    public static boolean hasShownCcpa(SharedPreferences p) {
        return p.getBoolean(HAS_SHOWN_CCPA, false);
    }

    public static void setHasShownCcpa(SharedPreferences p) {
        p.edit().putBoolean(HAS_SHOWN_CCPA, true).apply();
    }

    public static void incrementAppOpenCount(SharedPreferences p) {
        // An absent count reads as 0 and is written back as 1.
        p.edit().putInt(APP_OPEN_COUNT, p.getInt(APP_OPEN_COUNT, 0) + 1).apply();
    }

    public static int getArticleFontSizeIndex(SharedPreferences p) {
        // Index 1 when the user never picked a size.
        return p.getInt(ARTICLE_FONT_SIZE, 1);
    }

    public static void clearUnregisterOldGCMToken(SharedPreferences p) {
        p.edit().remove(UNREGISTER_OLD_GCM_TOKEN).apply();
    }

    /** Remembers a channel to unsubscribe at the next load (PushRegistoryLoader). */
    public static void requestDeferredUnregister(SharedPreferences p, String channelId) {
        Set<String> ids = getDeferredUnregisters(p);
        ids.add(channelId);
        // Writes the new set rather than changing the stored one, so the preferences register the
        // change. Adding an id that is already present leaves the set as it was.
        p.edit().putStringSet(DEFERRED_UNREGISTER, ids).apply();
    }

    public static Set<String> getDeferredUnregisters(SharedPreferences p) {
        return new HashSet<>(p.getStringSet(DEFERRED_UNREGISTER, Collections.<String>emptySet()));
    }

    public static void clearDeferredUnregisters(SharedPreferences p) {
        p.edit().remove(DEFERRED_UNREGISTER).apply();
    }

    public static Instant getLastPushSound(SharedPreferences p) {
        // Gives 0, the epoch, when never set, so any elapsed-time check treats the last sound as
        // long ago.
        return Instant.ofEpochMilli(p.getLong(LAST_PUSH_SOUND, 0));
    }

    public static void setLastPushSound(SharedPreferences p, Instant instant) {
        p.edit().putLong(LAST_PUSH_SOUND, instant.toEpochMilli()).apply();
    }

    @Nullable
    public static String getLastHandledPushUuid(SharedPreferences p) {
        return p.getString(LAST_HANDLED_PUSH_UUID, null);
    }

    public static void setLastHandledPushUuid(SharedPreferences p, String uuid) {
        p.edit().putString(LAST_HANDLED_PUSH_UUID, uuid).apply();
    }

    public static String getAnalyticTrackingUUID(SharedPreferences p) {
        String uuid = p.getString(ANALYTIC_TRACKING_UUID, null);
        // Generated and stored on first read; an empty stored string is also replaced.
        if (Strings.isNullOrEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            p.edit().putString(ANALYTIC_TRACKING_UUID, uuid).apply();
        }
        return uuid;
    }
}
