package com.obdaro.android.mln.application;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;

import timber.log.Timber;

/**
 * Base of the screens that need the loaded app. An unloaded app, or a session idle for longer than
 * MLNSession.APP_TIMEOUT_LENGTH, sends the screen's intent through AppLoadingActivity; this
 * instance is then "expiring": it does no UI work and finishes when loading returns. A screen
 * opened from a push may carry a topic id the user is offered to subscribe to.
 */
public abstract class CrossSubscribableActivity extends AppCompatActivity {
    public static final String EXTRA_CROSS_SUBSCRIBE_ID = CrossSubscribableActivity.class.getSimpleName() + ".EXTRA_CROSS_SUBSCRIBE_ID";
    /**
     * Matched only in onActivityResult to tell loading's return apart.
     */
    private static final int RC_LOADING = 4201;
    private boolean expiring;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate, so subclasses can check isExpiring right after calling it.
        expiring = !MobileLocalNews.isLoadingComplete()
                || MLNSession.getExistingInstance(this).isExpired(MLNSession.APP_TIMEOUT_LENGTH);
        // An expiring screen restores no fragments: they need the loaded app, and its fresh copy comes back from loading.
        super.onCreate(expiring ? null : savedInstanceState);
        if (expiring) {
            Timber.i("%s: app not loaded or session expired, loading first", getClass().getSimpleName());
            // This screen's own intent goes to loading so that it can start a fresh copy once
            // loaded.
            startActivityForResult(AppLoadingActivity.newIntent(this, getIntent()), RC_LOADING);
        }
    }

    public boolean isExpiring() {
        return expiring;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_LOADING) {
            // AppLoadingActivity started a fresh copy of this screen, or the user backed out.
            if (resultCode == AppLoadingActivity.RC_USER_EXIT) {
                startActivity(RouterActivity.newQuitIntent(this));
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An expiring screen keeps the extra, so the fresh copy from loading can still offer it.
        if (!expiring) {
            offerCrossSubscription();
        }
    }

    private void offerCrossSubscription() {
        final String channelId = getIntent().getStringExtra(EXTRA_CROSS_SUBSCRIBE_ID);
        if (channelId == null) {
            return;
        }
        // Offered once per intent.
        getIntent().removeExtra(EXTRA_CROSS_SUBSCRIBE_ID);
        final PushModule pushModule = MobileLocalNews.getPushModule();
        if (pushModule == null || !PushModule.channelIsSubscribable(pushModule, channelId)) {
            return;
        }
        final ChannelManager<TopicChannel> topics = pushModule.getPushManager().topicManager;
        ChannelManager.UserSubscription<TopicChannel> sub = topics.getSubscription(channelId);
        // An unknown channel or one already subscribed gets no dialog.
        if (sub == null || sub.isSubscribed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.cross_subscribe_title)
                .setMessage(getString(R.string.cross_subscribe_message, sub.channel.getName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        topics.setSubscribed(channelId, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
