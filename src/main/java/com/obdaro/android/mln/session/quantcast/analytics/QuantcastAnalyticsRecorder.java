// Stand-in for the Quantcast SDK (not available here): logs what it would measure via Timber.
package com.obdaro.android.mln.session.quantcast.analytics;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;

import timber.log.Timber;

/**
 * Logs activity starts and stops by simple class name, session end, and every event's toString
 * through Timber, each tagged with the id. Resumes, pauses and session starts are not overridden,
 * so they do nothing here.
 */
public class QuantcastAnalyticsRecorder extends BaseEventRecorder {
    private final String quantcastId;

    public QuantcastAnalyticsRecorder(String quantcastId) {
        this.quantcastId = quantcastId;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Timber.d("Quantcast[%s]: activity start %s", quantcastId, activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Timber.d("Quantcast[%s]: activity stop %s", quantcastId, activity.getClass().getSimpleName());
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo info) {
        Timber.d("Quantcast[%s]: end session", quantcastId);
    }

    /**
     * Events are not filtered: internal and banner ad events are logged along with screen and
     * share events.
     */
    @Override
    public void onEvent(Event event) {
        Timber.d("Quantcast[%s]: log %s", quantcastId, event);
    }
}
