package com.obdaro.android.mln.session;

import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;

/**
 * The read side of a session record, as recorders see it.
 */
public interface ReadableSessionInfo {
    String getSessionId();

    ZonedDateTime getStartDate();

    ZonedDateTime getEndDate();

    /**
     * The time from the start date to the end date.
     */
    Duration getDuration();

    /**
     * Where the session started, which may be the build's default location.
     */
    double getLatitude();

    double getLongitude();

    /**
     * The session this one replaced, or null for the first one.
     */
    ReadableSessionInfo getLastSession();

    /**
     * True once the session has been replaced by a newer one.
     */
    boolean isClosed();
}
