/*
 * Forwards every activity lifecycle callback except save-instance-state to the session that
 * MLNSession.getExistingInstance returns for that activity, and that session records it. The
 * constructor registers the listener, so an instance receives callbacks as soon as it is built and
 * keeps receiving them until removeCallbacks is called with the same application.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obdaro.android.mln.application.MobileLocalNews;

/**
 * Feeds every activity's lifecycle to the current session. MLNSession creates it when a session
 * starts or is attached, and removes it when the session ends.
 */
public class MLNSessionLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Registration happens here, so building a second instance without removing the first would
     * record each lifecycle step twice.
     */
    public MLNSessionLifecycleListener(MobileLocalNews app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    public void removeCallbacks(MobileLocalNews app) {
        app.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        MLNSession.getExistingInstance(activity).recordActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityStopped(activity);
    }

    /**
     * Nothing is recorded for saved instance state.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        MLNSession.getExistingInstance(activity).recordActivityDestroyed(activity);
    }
}
