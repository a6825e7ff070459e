// Stand-in for the Google Analytics Measurement Protocol (no outside host is called here): logs the hits via Timber.
package com.obdaro.android.mln.session.google.measurement;

import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.firebase.FirebaseEvents;

import timber.log.Timber;

public class GoogleMeasurementRecorder extends BaseEventRecorder {
    private final String gaId;
    private final String clientId;
    private final boolean isAdmin;

    public GoogleMeasurementRecorder(String gaId, String adminCookie, boolean isAdmin) {
        this.gaId = gaId;
        this.clientId = adminCookie;
        this.isAdmin = isAdmin;
    }

    @Override
    public void onEvent(Event event) {
        // The hit's payload as the Measurement Protocol would take it.
        String type = event instanceof FirebaseEvents.Screen ? "screenview" : "event";
        // Non-screen events are named by their toString, e.g. "Share " followed by the link.
        String name = event instanceof FirebaseEvents.Screen
                ? ((FirebaseEvents.Screen) event).getScreenName() : event.toString();
        // v is the protocol version, tid the tracking id, cid the client id, t the hit type and cd
        // the screen name.
        Timber.d("GA measurement (%s): v=1&tid=%s&cid=%s&t=%s&cd=%s",
                isAdmin ? "admin" : "partner", gaId, clientId, type, name);
    }
}
