package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.mln.session.MLNSession;

import rx.Observable;
import timber.log.Timber;

/**
 * Starts the analytics session once the settings are loaded: the current one (in memory, or
 * restored from its file) when it has not been idle past MLNSession.APP_TIMEOUT_LENGTH, otherwise
 * a new one, which ends the old one.
 */
public class StartSessionLoader {
    private static final String TAG = StartSessionLoader.class.getSimpleName();

    public static Observable<LoadingResult> create(final Context activity) {
        // Recorders and the persister keep the context, so they get the application's.
        final Context context = activity.getApplicationContext();
        final long startMs = AppLoadingActivity.getElapsedMs();
        return Observable.fromCallable(() -> {
            MLNSession session = MLNSession.getExistingInstance(context);
            if (session.isExpired(MLNSession.APP_TIMEOUT_LENGTH)) {
                Timber.i("Session %s expired, starting a new one", session.getSessionId());
                session = MLNSession.getNewInstance(context);
            }
            session.queueStore(context);
            final String sessionId = session.getSessionId();
            // The session is in place already; applying only reports which one.
            return new LoadingResult(TAG, startMs, loadingActivity -> Timber.d("Using session %s", sessionId));
        });
    }
}
