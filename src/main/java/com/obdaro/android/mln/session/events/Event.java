package com.obdaro.android.mln.session.events;

import org.threeten.bp.Instant;

/**
 * Something that happened in a session, at a point in time. Each kind also implements the
 * FirebaseEvents types it maps to.
 */
public abstract class Event {
    /**
     * Fixed at construction, so recorders see when the event happened, not when they handle it.
     */
    private final Instant time;

    protected Event(Instant time) {
        this.time = time;
    }

    public Instant getTime() {
        return time;
    }
}
