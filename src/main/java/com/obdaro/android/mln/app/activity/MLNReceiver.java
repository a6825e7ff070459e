/*
 * clearPushIntent and onReceive share the private action and extra keys, so only intents built by
 * clearPushIntent pass the check in onReceive. The unread titles are kept per PushType in the
 * app's shared preferences, through Persistence.
 */
package com.obdaro.android.mln.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.push.MLNPushNotification;

import java.util.List;

import timber.log.Timber;

/**
 * Receives the delete intent of a push notification: the dismissed title is no longer unread, and
 * the group summary goes once nothing unread is left (as RouterActivity does for an opened push).
 */
public class MLNReceiver extends BroadcastReceiver {
    private static final String TAG = MLNReceiver.class.getSimpleName();
    /**
     * The action and extra keys are prefixed with the class name so they do not collide with other
     * actions or extras.
     */
    private static final String ACTION_CLEAR_PUSH = TAG + ".ACTION_CLEAR_PUSH";
    private static final String EXTRA_PUSH_TYPE = TAG + ".EXTRA_PUSH_TYPE";
    private static final String EXTRA_TITLE = TAG + ".EXTRA_TITLE";

    /**
     * The intent is explicit to this receiver. When title is null, onReceive skips the removal and
     * only runs the summary check.
     */
    public static Intent clearPushIntent(Context context, PushType type, @Nullable String title) {
        return new Intent(context, MLNReceiver.class)
                .setAction(ACTION_CLEAR_PUSH)
                .putExtra(EXTRA_PUSH_TYPE, type)
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final PushType pushType = (PushType) intent.getSerializableExtra(EXTRA_PUSH_TYPE);
        // Any other action, or a missing type, is ignored, because the unread list is kept per
        // type.
        if (!ACTION_CLEAR_PUSH.equals(intent.getAction()) || pushType == null) {
            return;
        }
        final String title = intent.getStringExtra(EXTRA_TITLE);
        Timber.d("Push dismissed: %s (%s)", title, pushType);
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(context);
        if (title != null) {
            Persistence.removeUnreadPushTitle(preferences, pushType, title);
        }
        List<String> remaining = Persistence.getUnreadPushTitles(preferences, pushType);
        // A null list counts as empty, so the summary is also cleared when nothing was stored.
        if (remaining == null || remaining.isEmpty()) {
            MLNPushNotification.clearSummary(context, pushType);
        }
    }
}
