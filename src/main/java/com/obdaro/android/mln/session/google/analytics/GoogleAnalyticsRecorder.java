// Stand-in for the Google Analytics SDK (not available here): logs the hits it would send via Timber.
package com.obdaro.android.mln.session.google.analytics;

import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.firebase.FirebaseEvents;

import timber.log.Timber;

/**
 * Logs each event through Timber with the tracker label and client id. An event implementing
 * FirebaseEvents.Screen is logged as a screen hit under its screen name; any other event is logged
 * as a generic event using its toString.
 */
public class GoogleAnalyticsRecorder extends BaseEventRecorder {
    private final String tracker;
    private final String clientId;

    public GoogleAnalyticsRecorder(String gaId, String adminCookie, boolean isAdmin) {
        // The label joins the role and the id, so isAdmin with id ABC gives "admin ABC".
        tracker = (isAdmin ? "admin " : "partner ") + gaId;
        clientId = adminCookie;
    }

    @Override
    public void onEvent(Event event) {
        if (event instanceof FirebaseEvents.Screen) {
            Timber.d("GA[%s, cid %s]: screen %s", tracker, clientId, ((FirebaseEvents.Screen) event).getScreenName());
        } else {
            Timber.d("GA[%s, cid %s]: event %s", tracker, clientId, event);
        }
    }
}
