package com.obdaro.android.mln.session;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.UUID;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;

import timber.log.Timber;

/**
 * One session's record. MLNSession keeps it current and writes it, as JSON, to a single file
 * that the next start reads back to restore the session or to hand it on as the last session.
 */
public class SessionInfo implements ReadableSessionInfo {
    private static final String SESSION_FILE = "session/session_info.json";

    private String sessionId;
    private ZonedDateTime startDate;
    /**
     * Volatile, so an end time written by updateEndTime on one thread is seen by readers on other
     * threads.
     */
    private volatile ZonedDateTime endDate;
    private double latitude;
    private double longitude;
    private boolean closed;
    private SessionInfo lastSession;

    /**
     * Private: instances come only from getNewSessionInfo, closedCopy, or Gson reading the file.
     */
    private SessionInfo() {
    }

    /**
     * The session last written to the file, or null when there is none or it can't be read.
     */
    public static SessionInfo getExistingMostRecentSession(Context context, Gson gson) {
        File file = sessionFile(context);
        // No file means no earlier session, as on the first run.
        if (!file.exists()) {
            return null;
        }
        // The charset is given explicitly so the read does not depend on the device's default. The
        // reader is closed even when parsing throws.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            SessionInfo info = gson.fromJson(reader, SessionInfo.class);
            // An empty or partly written file is treated as no session.
            if (info == null || info.sessionId == null || info.startDate == null || info.endDate == null) {
                return null;
            }
            return info;
        } catch (IOException | JsonParseException e) {
            Timber.w(e, "Could not read the stored session");
            return null;
        }
    }

    /**
     * A fresh session starting now, at the detected location (or the build's default one).
     */
    public static SessionInfo getNewSessionInfo(Context context, Clock clock, SessionInfo lastSession) {
        SessionInfo info = new SessionInfo();
        info.sessionId = UUID.randomUUID().toString();
        info.startDate = ZonedDateTime.now(clock);
        // The end starts equal to the start, so a new session lasts zero until updateEndTime runs.
        info.endDate = info.startDate;
        Location location = MobileLocalNews.getDetectedLocation();
        info.latitude = location == null ? BuildConfig.DEFAULT_LATITUDE : location.getLatitude();
        info.longitude = location == null ? BuildConfig.DEFAULT_LONGITUDE : location.getLongitude();
        if (lastSession != null) {
            // A copy, so later updates to the old object don't change this record.
            info.lastSession = lastSession.closedCopy();
        }
        return info;
    }

    private static File sessionFile(Context context) {
        return new File(context.getFilesDir(), SESSION_FILE);
    }

    /**
     * The replaced session, closed, without its own last session so the chain stays one deep.
     */
    private SessionInfo closedCopy() {
        SessionInfo copy = new SessionInfo();
        copy.sessionId = sessionId;
        copy.startDate = startDate;
        copy.endDate = endDate;
        copy.latitude = latitude;
        copy.longitude = longitude;
        // Only the copy is marked closed; the object it came from stays open.
        copy.closed = true;
        return copy;
    }

    public File getSessionInfoFile(Context context) {
        return sessionFile(context);
    }

    public void updateEndTime(Clock clock) {
        // Call this repeatedly while the session is active. The end date, and so the duration,
        // follows the latest call.
        endDate = ZonedDateTime.now(clock);
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public ZonedDateTime getStartDate() {
        return startDate;
    }

    @Override
    public ZonedDateTime getEndDate() {
        return endDate;
    }

    @Override
    public Duration getDuration() {
        // For example, a start of 10:00:00 and an end of 10:05:30 give PT5M30S.
        return Duration.between(startDate, endDate);
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public SessionInfo getLastSession() {
        return lastSession;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
