// Stand-in for the Chartbeat SDK (not available here): logs what it would track via Timber.
package com.obdaro.android.mln.session.chartbeat;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.firebase.FirebaseEvents;

import timber.log.Timber;

/**
 * Logs tracking calls through Timber under the account id. A resume is logged as the user
 * interacting, a pause as the user leaving the view, and a screen event as a page view on the
 * domain. Other lifecycle steps use BaseEventRecorder's empty methods.
 */
public class ChartbeatAnalyticRecorder extends BaseEventRecorder {
    private final String accountId;
    private final String domain;

    public ChartbeatAnalyticRecorder(Context appContext, String accountId, String domain) {
        this.accountId = accountId;
        this.domain = domain;
        Timber.d("Chartbeat: tracker for account %s on %s", accountId, domain);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("Chartbeat[%s]: user interacted", accountId);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d("Chartbeat[%s]: user left view", accountId);
    }

    @Override
    public void onEvent(Event event) {
        // Only FirebaseEvents.Screen events are tracked, so front page, subcategory and article
        // views are logged by screen name, while shares and paywall steps are ignored.
        if (event instanceof FirebaseEvents.Screen) {
            Timber.d("Chartbeat[%s]: track view %s on %s", accountId,
                    ((FirebaseEvents.Screen) event).getScreenName(), domain);
        }
    }
}
