/*
 * Gives every EventRecorder method an empty body, so a recorder extends this class and overrides
 * only the session, lifecycle or event calls it needs. Calls it does not override do nothing. For
 * example, CounterRecorder overrides only onEvent.
 */
package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.EventRecorder;
import com.obdaro.android.mln.session.ReadableSessionInfo;

/**
 * A recorder that ignores everything; subclasses override what they handle.
 */
public abstract class BaseEventRecorder implements EventRecorder {

    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo info) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * onEvent receives every event kind; subclasses pick the ones they want with instanceof.
     */
    @Override
    public void onEvent(Event event) {
    }
}
