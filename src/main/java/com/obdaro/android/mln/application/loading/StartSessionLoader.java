package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.SessionInfo;
import com.obdaro.android.tools.data.DataUtils;

import rx.Observable;
import timber.log.Timber;

/**
 * Starts the analytics session once the settings are loaded: the stored one (in memory, or
 * restored from its file) unless it has been idle past MLNSession.APP_TIMEOUT_LENGTH; otherwise,
 * or with none stored, a new one (ending the old), whose recorders see startSession.
 */
public class StartSessionLoader {
    private static final String TAG = StartSessionLoader.class.getSimpleName();

    public static Observable<LoadingResult> create(final Context activity) {
        // Recorders and the persister keep the context, so they get the application's.
        final Context context = activity.getApplicationContext();
        // The start time is taken when the loader is created, not when the callable runs, so the
        // reported time includes any wait before subscription.
        final long startMs = AppLoadingActivity.getElapsedMs();
        return Observable.fromCallable(() -> {
            // The existing instance is only asked for when a stored session exists; with none, the
            // null falls through to a new session.
            boolean stored = SessionInfo.getExistingMostRecentSession(context, DataUtils.gson()) != null;
            MLNSession session = stored ? MLNSession.getExistingInstance(context) : null;
            if (session == null || session.isExpired(MLNSession.APP_TIMEOUT_LENGTH)) {
                Timber.i("No stored session, or it expired: starting a new one");
                session = MLNSession.getNewInstance(context);
            }
            // Both a reused and a new session are queued for storing.
            session.queueStore(context);
            final String sessionId = session.getSessionId();
            // The session is in place already; applying only reports which one.
            return new LoadingResult(TAG, startMs, loadingActivity -> Timber.d("Using session %s", sessionId));
        });
    }
}
