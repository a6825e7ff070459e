package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.events.Event;

/**
 * Receives a session's lifecycle and events, in the order MLNSession added the recorders.
 */
public interface EventRecorder {
    /**
     * A new session starts.
     */
    void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info);

    /**
     * A session restored from its file is picked up again; startSession is not called for it.
     */
    void attach(Context context, String appName, String appVersion);

    void endSession(Context context, ReadableSessionInfo info);

    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);

    void onEvent(Event event);
}
