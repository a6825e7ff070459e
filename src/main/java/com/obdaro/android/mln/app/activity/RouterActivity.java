/*
 * A short-lived activity that reads the extras of a launch intent, usually one made by the nested
 * IntentBuilder for a push notification, and decides what to open. It then passes a navigation
 * stack built by MlnUriIntents to launchIntents and ends onCreate with finish(). Each intent
 * carries a creation timestamp, and onSaveInstanceState keeps it so that a recreated router
 * ignores extras it has already acted on. A per-push launch code stored in Persistence also stops
 * the same push URI from being opened twice. After a typed, titled push is routed, its title
 * leaves the stored unread list, and the summary notification is cleared once that list is empty.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.push.MLNPushNotification;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnJumpUri;
import com.obdaro.mlndata.content.uri.MlnUri;

import java.util.List;

import org.threeten.bp.Instant;

import timber.log.Timber;

public class RouterActivity extends AppCompatActivity {
    public static final String TAG = RouterActivity.class.getSimpleName();
    /**
     * Each extra key is prefixed with the class's simple name. IntentBuilder writes these keys and
     * onCreate reads them, so both sides must change together. The click-action keys are nested
     * under EXTRA_LAUNCH_CLICK_ACTION, but that key is never put on its own.
     */
    private static final String EXTRA_PUSH_ID = TAG + ".EXTRA_PUSH_ID";
    private static final String EXTRA_OPEN_FROM_GROUP = TAG + ".EXTRA_OPEN_FROM_GROUP";
    private static final String EXTRA_LAUNCH_URI = TAG + ".EXTRA_LAUNCH_URI";
    private static final String EXTRA_INTENT_TIMESTAMP = TAG + ".EXTRA_INTENT_TIMESTAMP";
    private static final String EXTRA_LAUNCH_TITLE = TAG + ".EXTRA_LAUNCH_TITLE";
    private static final String EXTRA_LAUNCH_CROSS_SUBSCRIBE = TAG + ".EXTRA_LAUNCH_CROSS_SUBSCRIBE";
    private static final String EXTRA_LAUNCH_CLICK_ACTION = TAG + ".EXTRA_LAUNCH_CLICK_ACTION";
    private static final String EXTRA_CA_SCREEN_TYPE = EXTRA_LAUNCH_CLICK_ACTION + ".EXTRA_CA_SCREEN_TYPE";
    private static final String EXTRA_CA_URI = EXTRA_LAUNCH_CLICK_ACTION + ".EXTRA_CA_URI";
    private static final String EXTRA_RESET_APP_ID = TAG + ".EXTRA_RESET_APPID";
    private static final String EXTRA_QUIT_APP = TAG + ".EXTRA_QUIT_APP";
    private static final String EXTRA_LAUNCH_AUDIENCE = TAG + ".EXTRA_LAUNCH_AUDIENCE";
    private static final String EXTRA_OPEN_REASON = TAG + ".EXTRA_OPEN_REASON";
    private static final String EXTRA_PUSH_TYPE = TAG + ".EXTRA_PUSH_TYPE";
    private static final String SS_LAST_OPEN_LAUNCH_TIME = TAG + ".SS_LAST_OPEN_LAUNCH_TIME";

    /**
     * Holds the timestamp of the intent whose extras were acted on, or -1 if there was none. It is
     * written to the saved state for the duplicate check in onCreate.
     */
    private long lastOpenedLaunchTime = -1;

    /**
     * The clear-task flags from resumeApp(false) drop the existing task. onCreate then sees
     * EXTRA_QUIT_APP and finishes without routing anything.
     */
    public static Intent newQuitIntent(Context context) {
        final IntentBuilder intentBuilder = new IntentBuilder(MobileLocalNews.getClock().instant())
                .resumeApp(false);
        final Intent result = intentBuilder.createIntent(context);
        result.putExtra(EXTRA_QUIT_APP, true);
        Timber.d("Created quit app intent");
        return result;
    }

    /**
     * Returns null when the intent was not the final one of a routed stack, or when the built
     * reason was empty.
     */
    public static String getLaunchReason(Intent intent) {
        return intent.getStringExtra(EXTRA_OPEN_REASON);
    }

    /**
     * Calls MLNSession.recordNextLaunchReason on every routed launch that has a URI, even when the
     * reason is null.
     */
    private void addLaunchReason(Intent intent, String reason) {
        intent.putExtra(EXTRA_OPEN_REASON, reason);
        MLNSession.recordNextLaunchReason();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SS_LAST_OPEN_LAUNCH_TIME, lastOpenedLaunchTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.d("Received RouterActivity Intent");
        super.onCreate(savedInstanceState);
        long intentTimestamp = -1;
        MlnUri launchUri = null;
        String launchTitle = null;
        String launchCode = null;
        String launchAudience = null;
        String crossSubscribeId = null;
        ClickAction clickAction = null;
        ClickAction.ScreenType caScreenType = null;
        MlnUri caUri = null;
        boolean openFromGroupPush = false;
        boolean resetAppId = false;
        boolean quitApp = false;

        PushType pushType = null;

        final Intent ourIntent = getIntent();
        Bundle intentExtras = ourIntent.getExtras();
        if (intentExtras != null) {
            intentTimestamp = intentExtras.getLong(EXTRA_INTENT_TIMESTAMP, -1);
        }
        // Example: an intent stamped 1000 ms gets no saved state on its first onCreate, so the
        // restored time is -1 and lastOpenedLaunchTime becomes 1000. If the activity is recreated,
        // the restored 1000 matches the intent's 1000, so the extras are treated as absent and the
        // push URI is not opened again. The > -1 test keeps an unstamped intent (-1) from
        // matching.
        final long restoredSavedInstanceTime = savedInstanceState == null ? -1
                : savedInstanceState.getLong(SS_LAST_OPEN_LAUNCH_TIME, -1);

        if (restoredSavedInstanceTime > -1 && restoredSavedInstanceTime == intentTimestamp) {
            Timber.i("Throwing away Intent Extras because timestamp matches");
            intentExtras = null;
        } else {
            lastOpenedLaunchTime = intentTimestamp;
        }

        if (intentExtras != null) {
            final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
            quitApp = intentExtras.getBoolean(EXTRA_QUIT_APP, false);
            resetAppId = intentExtras.getBoolean(EXTRA_RESET_APP_ID, false);
            openFromGroupPush = intentExtras.getBoolean(EXTRA_OPEN_FROM_GROUP, false);
            launchTitle = ourIntent.getStringExtra(EXTRA_LAUNCH_TITLE);
            launchAudience = ourIntent.getStringExtra(EXTRA_LAUNCH_AUDIENCE);
            launchUri = (MlnUri) ourIntent.getSerializableExtra(EXTRA_LAUNCH_URI);
            launchCode = ourIntent.getStringExtra(EXTRA_PUSH_ID);
            final String lastLaunchCode = Persistence.getLastLaunchCode(preferences);
            pushType = (PushType) ourIntent.getSerializableExtra(EXTRA_PUSH_TYPE);
            crossSubscribeId = ourIntent.getStringExtra(EXTRA_LAUNCH_CROSS_SUBSCRIBE);
            caUri = (MlnUri) ourIntent.getSerializableExtra(EXTRA_CA_URI);
            caScreenType = (ClickAction.ScreenType) ourIntent.getSerializableExtra(EXTRA_CA_SCREEN_TYPE);
            // A ClickAction is rebuilt only when both parts are present, which mirrors
            // IntentBuilder writing both from one object.
            if (caUri != null && caScreenType != null) {
                clickAction = new ClickAction(caUri, caScreenType);
            } else {
                clickAction = null;
            }

            // There are three cases. A jump URI from a grouped push clears that type's unread
            // titles and is kept without any launch-code check. Any other URI is kept and its code
            // stored only if the code differs from the last one. Otherwise the URI is dropped:
            // with code "42-x" already stored, a second open of the same push yields null.
            if (launchUri instanceof MlnJumpUri && openFromGroupPush) {
                Persistence.clearUnreadPushTitles(preferences, pushType);
            } else if (launchUri != null && !lastLaunchCode.equals(launchCode)) {
                Persistence.setLastLaunchCode(preferences, launchCode);
            } else {
                launchUri = null;
            }
        }

        // Quit takes priority. Next, an intent with no URI and the brought-to-front flag leaves
        // the existing task as it is. Every other case is routed, even with a null URI.
        if (quitApp) {
            Timber.i("Finishing router without launching anything because we were told to quit.  Intent TS=%s", intentTimestamp);
        } else if (launchUri == null && isIntentResuming(ourIntent)) {
            Timber.i("Resuming application that is being brought back to the front");
        } else {
            checkResetAppId(resetAppId);
            doRouting(launchUri, crossSubscribeId, clickAction, launchTitle, launchAudience);

            // This bookkeeping runs only when both the push type and the title arrived in the
            // extras.
            if (pushType != null && launchTitle != null) {
                //Set data for bundled notification
                final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
                Persistence.removeUnreadPushTitle(preferences, pushType, launchTitle);

                List<String> remainingUnreadTitles = Persistence.getUnreadPushTitles(preferences, pushType);
                if (remainingUnreadTitles == null || remainingUnreadTitles.isEmpty()) {
                    MLNPushNotification.clearSummary(this, pushType);
                }
            }
        }

        // Reached in every branch, so the router does not stay on the back stack.
        finish();
    }

    /**
     * Writes only when a reset was asked for and the current id differs from BuildConfig.APP_ID.
     */
    private void checkResetAppId(boolean resetAppId) {
        if (resetAppId && !BuildConfig.APP_ID.equals(MobileLocalNews.getAppId())) {
            Timber.i("Resetting appId as requested");
            MobileLocalNews.getInstance(this).setAppId(BuildConfig.APP_ID);
        }
    }

    private void doRouting(MlnUri launchUri, String crossSubscribeId,
                           ClickAction clickAction, String launchTitle, String launchAudience) {
        // A click action is meaningless without a URI, so navStack then gets two nulls.
        ClickAction theClickAction = clickAction;
        if (launchUri == null) {
            theClickAction = null;
        }
        final List<Intent> intents = MlnUriIntents.navStack(this, theClickAction, launchUri);
        // Extras go on the last intent of the stack, which requires navStack to return at least
        // one intent whenever the URI is non-null.
        if (launchUri != null) {
            final Intent finalIntent = intents.get(intents.size() - 1);
            if (crossSubscribeId != null) {
                finalIntent.putExtra(CrossSubscribableActivity.EXTRA_CROSS_SUBSCRIBE_ID, crossSubscribeId);
            }
            final String launchReason;
            {
                // Example: audience "All" and title "Storm" give "All :: Storm". Audience alone
                // gives "All :: ", and neither gives "", which becomes null.
                final String audienceReason = (launchAudience != null ? launchAudience + " :: " : "");
                final String launchReasonTemp = audienceReason + (launchTitle != null ? launchTitle : "");
                launchReason = launchReasonTemp.length() == 0 ? null : launchReasonTemp;
            }
            // Stamped whenever a URI is routed, not only for pushes built with a push type.
            Persistence.setLastPushOpened(MobileLocalNews.getSharedPreferences(this),
                    MobileLocalNews.getClock().instant());

            addLaunchReason(finalIntent, launchReason);
        }
        Timber.i("Launching app with uri %s (reason=%s), stack=%s, crossSubscribe?=%s , to(clickAction=%s)", launchUri, launchTitle, intents, crossSubscribeId, theClickAction);
        MlnUriIntents.launchIntents(RouterActivity.this, intents);
    }

    private boolean isIntentResuming(Intent ourIntent) {
        // Tests a single bit of the launch flags. This is the only signal used to tell a resume
        // apart from a fresh launch.
        return (ourIntent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
    }

    /**
     * The creation time is fixed at construction and later serves as the duplicate-detection
     * stamp. The setters return this so calls can be chained, and fields left unset reach the
     * intent as null or false.
     */
    public static class IntentBuilder {
        private final long intentCreationTime;
        private MlnUri pushUri = null;
        private String pushTitle = null;
        private String pushAudience = null;
        private PushType pushType = null;
        private String crossSubId = null;
        private ClickAction clickAction = null;
        private String pushId = null;
        private boolean openFromGroupPush = false;
        private boolean resetAppId = false;
        private boolean resumeApp = false;

        public IntentBuilder(Instant intentCreationTime) {
            this.intentCreationTime = intentCreationTime.toEpochMilli();
        }

        public IntentBuilder setUri(MlnUri uri, String title, String audience, PushType pushType, String xSubId, ClickAction clickAction) {
            pushUri = uri;
            pushTitle = title;
            pushAudience = audience;
            this.pushType = pushType;
            crossSubId = xSubId;
            this.clickAction = clickAction;
            return this;
        }

        public IntentBuilder setPushId(MlnUri forUri, Long pushId) {
            // Builds the launch code "pushId-uri"; for example, 42 with a URI printing "x" gives
            // "42-x". Both arguments must be non-null because toString is called on them.
            this.pushId = pushId.toString() + "-" + forUri.toString();
            return this;
        }

        public IntentBuilder setOpenFromGroupPush(boolean openFromGroupPush) {
            this.openFromGroupPush = openFromGroupPush;
            return this;
        }

        public IntentBuilder resetAppId(boolean reset) {
            this.resetAppId = reset;
            return this;
        }

        public IntentBuilder resumeApp(boolean resumeApp) {
            this.resumeApp = resumeApp;
            return this;
        }

        public Intent createIntent(Context context) {
            final Intent intent = new Intent(context, RouterActivity.class);
            final int launchFlags;
            // With resumeApp false, the three flags start the router in a fresh task and clear the
            // old one. With true, only NEW_TASK is set, so the existing task is not cleared.
            if (!resumeApp) {
                Timber.d("createIntent -> will reset the app");
                launchFlags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK;
            } else {
                Timber.d("createIntent -> app will resume");
                launchFlags = Intent.FLAG_ACTIVITY_NEW_TASK;
            }
            intent.setFlags(launchFlags);

            Timber.d("createIntent -> Adding Push Uri to intent %s(%s) uri %s with cross subscribe %s",
                    pushTitle, pushType, pushUri, crossSubId);
            // Null values are still put, and onCreate reads them back as absent. The click action
            // is split into its URI and screen type, and onCreate joins them again.
            intent.putExtra(EXTRA_LAUNCH_URI, pushUri);
            intent.putExtra(EXTRA_LAUNCH_TITLE, pushTitle);
            if (pushAudience != null) {
                intent.putExtra(EXTRA_LAUNCH_AUDIENCE, pushAudience);
            }
            intent.putExtra(EXTRA_PUSH_TYPE, pushType);
            if (clickAction != null) {
                intent.putExtra(EXTRA_CA_URI, clickAction.getContentUri());
                intent.putExtra(EXTRA_CA_SCREEN_TYPE, clickAction.getScreenType());
            }
            intent.putExtra(EXTRA_LAUNCH_CROSS_SUBSCRIBE, crossSubId);
            intent.putExtra(EXTRA_PUSH_ID, pushId);

            // Always written, since onCreate compares it against the saved state to spot a
            // recreation.
            intent.putExtra(EXTRA_INTENT_TIMESTAMP, intentCreationTime);
            if (openFromGroupPush) {
                Timber.d("createIntent -> open from group");
                intent.putExtra(EXTRA_OPEN_FROM_GROUP, true);
            }

            if (resetAppId) {
                Timber.d("createIntent -> Will reset the app id");
                intent.putExtra(EXTRA_RESET_APP_ID, true);
            }

            return intent;
        }
    }
}
