package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.mln.content.data.PushMessage;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The pushes that arrive while the app runs, for the home screen's in-app alert.
 */
public interface PushNotificationInteractor {
    /** Each push received while subscribed, delivered on the main thread. */
    Observable<PushMessage> getAlerts();

    final class Impl implements PushNotificationInteractor {
        /**
         * Each getAlerts call wraps this stream again; the stream itself is never changed.
         */
        private final Observable<PushMessage> notifications;

        public Impl(final Observable<PushMessage> notifications) {
            this.notifications = notifications;
        }

        @Override
        public Observable<PushMessage> getAlerts() {
            // Pushes are handed over on the messaging service's thread.
            return notifications.observeOn(AndroidSchedulers.mainThread());
        }
    }
}
