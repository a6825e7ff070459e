// Stand-in for the comScore SDK (not available here): logs what it would report via Timber.
package com.obdaro.android.mln.session.comscore;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;

import timber.log.Timber;

/**
 * Logs session start, attach and foreground changes through Timber, tagged with the client id.
 * Each activity's resume and pause are logged separately, so moving between two activities
 * produces an exit line followed by an enter line. Events and other lifecycle steps are ignored.
 */
public class ComscoreEventRecorder extends BaseEventRecorder {
    private final String clientId;

    public ComscoreEventRecorder(String clientId, String publisherSecret) {
        this.clientId = clientId;
    }

    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        Timber.d("comScore[%s]: start %s %s", clientId, appName, appVersion);
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
        Timber.d("comScore[%s]: attach %s %s", clientId, appName, appVersion);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("comScore[%s]: enter foreground", clientId);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d("comScore[%s]: exit foreground", clientId);
    }
}
