/*
 * Measures event times from a start instant. The constructor sets it, and startSession and attach
 * reset it to the clock's current instant, so each event line shows the milliseconds since the
 * latest of those. Session end logs the duration that the session info computes. Activity creation
 * and destruction are logged at verbose level under the activity's simple class name.
 */
package com.obdaro.android.mln.session.doapp.analytics;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import timber.log.Timber;

/**
 * Logs the session and its events with their offset from the session start. The lines show
 * where a DebugTree is planted (debug mode) and become Sentry breadcrumbs once Sentry is set up.
 */
public class DebugEventRecorder extends BaseEventRecorder {
    private final Clock clock;
    /**
     * The field is not final because each start or attach resets it.
     */
    private Instant start;

    public DebugEventRecorder(Clock clock) {
        this.clock = clock;
        start = clock.instant();
    }

    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        start = clock.instant();
        Timber.d("Session %s started for %s %s", info == null ? null : info.getSessionId(), appName, appVersion);
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
        start = clock.instant();
        Timber.d("Session attached for %s %s", appName, appVersion);
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo info) {
        if (info != null) {
            Timber.d("Session %s ended after %s", info.getSessionId(), info.getDuration());
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        Timber.v("%s created", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Timber.v("%s destroyed", activity.getClass().getSimpleName());
    }

    @Override
    public void onEvent(Event event) {
        // If the events were stamped by the same clock, an event made 1.5 s after attach logs as
        // +1500 ms. An event older than the start logs a negative offset.
        Timber.d("Event +%d ms: %s", Duration.between(start, event.getTime()).toMillis(), event);
    }
}
