/*
 * Keeps one process-wide analytics session as a lock-guarded singleton and sends activity
 * callbacks and events to a list of recorders. buildInstance either restores the most recently
 * persisted session info or creates new info, then adds recorders according to remote settings and
 * picks a paywall implementation from a tester override. getNewInstance ends any previous session,
 * builds a fresh one and starts it; getExistingInstance builds a restored one once and only
 * attaches it. Each event moves the session end time forward. Pausing an activity queues a write
 * of the session info that runs on an RxJava io thread.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.debug.DebugUtils;
import com.obdaro.android.mln.session.chartbeat.ChartbeatAnalyticRecorder;
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder;
import com.obdaro.android.mln.session.doapp.analytics.CounterRecorder;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.firebase.FirebaseAnalyticsRecorder;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsRecorder;
import com.obdaro.android.mln.session.google.measurement.GoogleMeasurementRecorder;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastAnalyticsRecorder;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.PlayServicesUtils;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallService;
import com.google.common.base.Optional;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;

import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import timber.log.Timber;

import static com.obdaro.android.mln.session.sentry.SentryManager.isValidVersion;
import static com.obdaro.mlndata.content.util.StringUtils.testIntegerTruth;
import static com.google.common.base.Strings.isNullOrEmpty;

/**
 * This holds all of the information for a particular session.
 */
public class MLNSession implements MLNMetricCounter, ReadableSessionInfo, AdMetricCounter {
    /**
     * 600000 ms is ten minutes; isExpired compares the time since the last recorded end against a
     * length such as this one.
     */
    public static final long APP_TIMEOUT_LENGTH = 600000L;
    /**
     * Guards sInstance and sLifecycleListener. Java monitors are reentrant, so getNewInstance can
     * call buildInstance and end while already holding this lock.
     */
    private static final Object sCreationLock = new Object();
    /**
     * Static, so it outlives a single session. recordNextLaunchReason sets it, and
     * recordActivityCreated clears it only once an activity intent actually carries a launch
     * reason.
     */
    private static AtomicBoolean shouldRecordNextLaunch = new AtomicBoolean(false);
    /**
     * One listener is shared by all sessions. It is created lazily by start or attach and dropped
     * by end.
     */
    private static MLNSessionLifecycleListener sLifecycleListener;

    /**
     * Only written while sCreationLock is held, in getExistingInstance and getNewInstance.
     */
    private static MLNSession sInstance;

    private final String appName;
    private final String appVersion;
    private boolean mDebugMode = false;
    /**
     * Always the first entry in mRecorders; every counter getter below reads from it.
     */
    private CounterRecorder mCountingRecorder;
    private MLNEventFactory mEventFactory = null;
    private SessionPersistenceService sessionPersistenceService;
    /**
     * Recorders receive callbacks in the order they were added.
     */
    private List<EventRecorder> mRecorders;
    /**
     * Holds the session id, times and location; it is the object that queueStore serializes to
     * disk.
     */
    private SessionInfo mInfo;
    /**
     * Assigned in buildInstance on every path, so a built instance never returns null from
     * getPaywall.
     */
    private Paywall mPaywall;
    private Clock mClock;

    private MLNSession(
            Context context,
            String siteName,
            Clock clock,
            SessionInfo info
    ) {
        super();

        // A null clock falls back to the system default zone.
        mClock = clock == null ? Clock.systemDefaultZone() : clock;
        mInfo = info;
        // CopyOnWriteArrayList makes every dispatch loop iterate a snapshot, so adding or removing
        // a recorder during a callback cannot throw ConcurrentModificationException.
        mRecorders = new CopyOnWriteArrayList<>();
        mCountingRecorder = new CounterRecorder();
        // Added before any other recorder, so counts are updated before the analytics recorders
        // see the same callback.
        mRecorders.add(mCountingRecorder);

        appName = siteName;
        appVersion = BuildConfig.VERSION_NAME;
        mEventFactory = new MLNEventFactory(this);
        // Each session owns its own persistence stream; end completes it.
        sessionPersistenceService = new SessionPersistenceService();
    }

    private static MLNSession buildInstance(Context context, final boolean attemptToRestore) {
        synchronized (sCreationLock) {
            // The application context must be a MobileLocalNews, otherwise this cast throws
            // ClassCastException.
            MobileLocalNews app = (MobileLocalNews) context.getApplicationContext();
            Clock clock = Clock.systemDefaultZone();
            SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
            // Falls back to the build-time app name when the "name" setting is missing. This name
            // is reported to recorders and also names the paywall directory.
            final String siteName = settingRetriever.getSettingForKey("name").or(BuildConfig.APP_NAME);
            SessionInfo existingMostRecent = SessionInfo.getExistingMostRecentSession(context, DataUtils.gson());
            SessionInfo startingInfo;
            // Restores only when a persisted session exists and the caller asked for it. Otherwise
            // new info is created, and the previous session (possibly null) is passed along.
            if (existingMostRecent == null || !attemptToRestore) {
                startingInfo = SessionInfo.getNewSessionInfo(context, clock, existingMostRecent);
            } else {
                startingInfo = existingMostRecent;
            }
            MLNSession mlnSession = new MLNSession(app, siteName, clock, startingInfo);
            // Added to every session, right after the counting recorder.
            mlnSession.addRecorder(new DebugEventRecorder(clock));
            if (BuildConfig.USE_FIREBASE) {
                Optional<EventRecorder> optionalFirebaseRecorder = createFirebaseRecorder();
                if (optionalFirebaseRecorder.isPresent()) {
                    mlnSession.addRecorder(optionalFirebaseRecorder.get());
                }
            }

            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
            // One tracking id is shared as the cookie by both the admin and the partner tracker.
            final String adminCookie = Persistence.getAnalyticTrackingUUID(prefs);
            String adminGaId = settingRetriever.getSettingForKey("GOOGLE_ANALYTICS_NATIVE_ADMIN").orNull();
            if (isNullOrEmpty(adminGaId)) {
                Timber.d("Disabling Admin Google Analytics");
            } else {
                Timber.d("Enabling Admin Google Analytics");
                // The admin tracker always passes false as the first argument, so it always gets
                // the measurement-protocol recorder.
                Optional<EventRecorder> optionalEventRecorder = createGoogleAnalyticsRecorder(false, adminGaId, adminCookie, true);
                if (optionalEventRecorder.isPresent()) {
                    Timber.d("Attaching Admin Google Analytics");
                    mlnSession.addRecorder(optionalEventRecorder.get());
                } else {
                    Timber.d("Failed loading extension for Google Analytics");
                }
            }
            String gaId = settingRetriever.getSettingForKey("GOOGLE_ANALYTICS_NATIVE_PARTNER").orNull();
            if (isNullOrEmpty(gaId)) {
                Timber.d("Disabling Partner Google Analytics");
            } else {
                Timber.d("Enabling Partner Google Analytics");
                // A missing setting defaults to "0". The result of testIntegerTruth picks the
                // recorder class inside createGoogleAnalyticsRecorder.
                String is360TrackerString = settingRetriever.getSettingForKey("GOOGLE_ANALYTICS_PARTNER_IS_360").or("0");
                Optional<EventRecorder> optionalEventRecorder = createGoogleAnalyticsRecorder(testIntegerTruth(is360TrackerString), gaId, adminCookie, false);
                if (optionalEventRecorder.isPresent()) {
                    Timber.d("Attaching Partner Google Analytics");
                    mlnSession.addRecorder(optionalEventRecorder.get());
                } else {
                    Timber.d("Failed loading extension for Google Analytics");
                }
            }

            String comscoreClientId = settingRetriever.getSettingForKey("COMSCORE_CLIENT_ID").orNull();
            String comscorePubSec = settingRetriever.getSettingForKey("COMSCORE_PUB_SEC").orNull();
            // Both the client id and the publisher secret are required; if either is null or
            // empty, no recorder is added.
            if (isNullOrEmpty(comscoreClientId) || isNullOrEmpty(comscorePubSec)) {
                Timber.d("Disabling ComScore Analytics");
            } else {
                Optional<EventRecorder> comscoreOptional = createComscoreRecorder(comscoreClientId, comscorePubSec);
                if (comscoreOptional.isPresent()) {
                    mlnSession.addRecorder(comscoreOptional.get());
                    Timber.d("Attaching ComScore Analytics");
                } else {
                    Timber.d("Failed loading extension for ComScore Analytics");

                }
            }

            String chartbeatAccountId = settingRetriever.getSettingForKey("CHARTBEAT_ACCOUNT_ID").orNull();
            String chartbeatDomain = settingRetriever.getSettingForKey("CHARTBEAT_DOMAIN").orNull();
            // Both settings are required. This recorder is built directly rather than through an
            // Optional factory.
            if (isNullOrEmpty(chartbeatAccountId) || isNullOrEmpty(chartbeatDomain)) {
                Timber.d("Disabling Chartbeat Analytics because setting(s) are not present.");
            } else {
                mlnSession.addRecorder(new ChartbeatAnalyticRecorder(context.getApplicationContext(),
                        chartbeatAccountId, chartbeatDomain));
            }

            String quantCastID = settingRetriever.getSettingForKey("QUANTCAST_ID").orNull();
            // A null or empty id is handled inside the factory, which returns absent in that case
            // or when Play Services is unavailable.
            Optional<EventRecorder> optionalEventRecorder = createQuantcastRecorder(context, quantCastID);
            if (optionalEventRecorder.isPresent()) {
                Timber.d("Attaching Partner Quantcast Analytics");
                mlnSession.addRecorder(optionalEventRecorder.get());
            } else {
                Timber.d("Failed loading extension for Quantcast Analytics");
            }
            // set up the paywall
            String paywallDirectory = siteName.replaceAll("\\s+", "_").replaceAll("\\W", "");
            // The directory name is built from siteName by turning whitespace runs into
            // underscores and then stripping non-word characters. For example, "My Site!" becomes
            // "My_Site", and this line makes the folder "My_Site-paywall" under the app files
            // directory.
            File paywallFilesDir = new File(context.getFilesDir(), paywallDirectory + "-paywall");
            // The result of mkdirs is ignored; if the directory cannot be made, the paywall
            // services below receive it anyway.
            if (!paywallFilesDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                paywallFilesDir.mkdirs();
            }
            AdvancedSettingsFragment.PaywallOverride paywallOverride = AdvancedSettingsFragment
                    .getPaywallOverride(MobileLocalNews.getSharedPreferences(context));
            // The tester override wins: OFF gives a disabled service and DEBUG gives a debug
            // service. Any other value builds the real service from the settings config, wrapped
            // in FailSafePaywall.
            if (paywallOverride.equals(AdvancedSettingsFragment.PaywallOverride.OFF)) {
                mlnSession.mPaywall = PaywallService.createDisabledService(paywallFilesDir);
            } else if (paywallOverride.equals(AdvancedSettingsFragment.PaywallOverride.DEBUG)) {
                mlnSession.mPaywall = PaywallService.createDebugService(paywallFilesDir);
            } else {
                String paywallConfig = settingRetriever.getSettingForKey("PAYWALL_CONFIG_OBJECT").orNull();
                OkHttpClient client = app.buildHttpClient().build();
                // paywallConfig may be null here. Any construction exception is rethrown in
                // TEST_MODE builds; otherwise the session falls back to a disabled service in the
                // same directory.
                try {
                    PaywallService paywallService = new PaywallService(paywallConfig, paywallFilesDir, client);
                    mlnSession.mPaywall = new FailSafePaywall(paywallService);
                } catch (Exception ex) {
                    if (BuildConfig.TEST_MODE) {
                        throw ex;
                    }
                    Timber.e(ex, "Failed to construct paywall, using disabled ");
                    mlnSession.mPaywall = PaywallService.createDisabledService(paywallFilesDir);
                }

            }
            // Safe to dereference because every branch above assigned mPaywall.
            Timber.d("PAYWALL Enabled: " + mlnSession.mPaywall.getStatus().isPaywallEnabled());
            // Test builds always run in debug mode, which also makes sure a Timber DebugTree is
            // planted.
            if (BuildConfig.TEST_MODE) {
                mlnSession.setDebugMode(true);
            }
            return mlnSession;
        }
    }

    private static Optional<EventRecorder> createQuantcastRecorder(Context context, String quantcastID) {
        // Checked before the id, so Play Services availability is queried even when no id is
        // configured.
        boolean canUseQuantcast = PlayServicesUtils.isGooglePlayServicesAvailable(context);
        if (!isNullOrEmpty(quantcastID) && canUseQuantcast) {
            return Optional.of((EventRecorder) new QuantcastAnalyticsRecorder(quantcastID));
        } else {
            return Optional.absent();
        }
    }

    private static Optional<EventRecorder> createFirebaseRecorder() {
        // Always returns a present Optional.
        return Optional.of((EventRecorder) new FirebaseAnalyticsRecorder());
    }

    private static Optional<EventRecorder> createComscoreRecorder(String comscoreClientId, String comscorePubSec) {
        // Always returns a present Optional; the two settings were already checked by the caller.
        return Optional.of((EventRecorder) new ComscoreEventRecorder(comscoreClientId, comscorePubSec));
    }

    /**
     * useGoogleAnalytics picks the recorder class. isAdmin only changes the log label here and is
     * passed through unchanged to the recorder.
     */
    private static Optional<EventRecorder> createGoogleAnalyticsRecorder(boolean useGoogleAnalytics, String gaId, String adminCookie, boolean isAdmin) {
        BaseEventRecorder baseEventRecorder;
        final String analyticsType = isAdmin ? "Admin" : "Partner";
        if (useGoogleAnalytics) {
            Timber.d("Using Google Analytics for %s GA recording.", analyticsType);
            baseEventRecorder = new GoogleAnalyticsRecorder(gaId, adminCookie, isAdmin);
        } else {
            Timber.d("Using Measurement Protocol for %s GA recording.", analyticsType);
            baseEventRecorder = new GoogleMeasurementRecorder(gaId, adminCookie, isAdmin);
        }
        return Optional.of((EventRecorder) baseEventRecorder);
    }

    /**
     * Chooses a DSN in order. A non-empty build-time debug DSN wins. Otherwise the settings DSN
     * and minimum version are used, except in a test build running under a different app id, where
     * dsn stays null and setup is skipped.
     */
    public static void configureSentry(final Context context) {
        String dsn = null;
        String minVersion = null;
        if (!isNullOrEmpty(BuildConfig.DEBUG_SENTRY_DSN)) {
            Timber.i("Setting APP DSN to Debug override");
            dsn = BuildConfig.DEBUG_SENTRY_DSN;
        } else {
            if (!BuildConfig.TEST_MODE || BuildConfig.APP_ID.equals(MobileLocalNews.getAppId())) {
                Timber.i("Using DSN From settings");
                SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
                dsn = settingRetriever.getSettingForKey("SENTRY_V2_DSN").orNull();
                minVersion = settingRetriever.getSettingForKey("SENTRY_MIN_VERSION").orNull();
            } else {
                Timber.i("In test mode but not in the test app so we will only store events");
            }
        }

        // Normalizes the build version before the minimum-version check. For example, "2.3.1-DEV"
        // is lowercased to "2.3.1-dev" and then becomes "2.3.1".
        String moduleName = BuildConfig.VERSION_NAME.toLowerCase().replace("-dev", "");
        // minVersion may be null here, for instance when the debug DSN was used. isValidVersion
        // decides what that means.
        if (dsn != null && isValidVersion(minVersion, moduleName)) {
            DebugUtils.init(context);
            // Setup runs only while the stored client has no release set. The main looper thread
            // is passed along to the manager.
            if (Sentry.getStoredClient().getRelease() == null) {
                SentryManager.configureSentry(context, dsn, Looper.getMainLooper().getThread());
            }
        }
    }

    /**
     * Records the launch reason of the next created activity.
     */
    public static void recordNextLaunchReason() {
        shouldRecordNextLaunch.set(true);
    }

    /**
     * Builds at most once per process, with restore enabled, and attaches instead of starting:
     * recorders get attach rather than startSession, and the end time is not touched.
     */
    public static MLNSession getExistingInstance(Context context) {
        synchronized (sCreationLock) {
            if (sInstance == null) {
                sInstance = buildInstance(context, true);
                sInstance.attachToContext(context);
                Timber.d("Existing Instance: Restored session instance %s", sInstance.getSessionId());
            }
            return sInstance;
        }
    }

    /**
     * Unlike getExistingInstance, this always replaces the singleton. The old session is ended
     * first, so its recorders get endSession and its persistence stream is completed before the
     * new one starts.
     */
    public static MLNSession getNewInstance(Context context) {
        synchronized (sCreationLock) {
            if (sInstance != null) {
                Timber.d("Creating new session and called end session for %s", sInstance.getSessionId());
                sInstance.end(context);
            }
            sInstance = buildInstance(context, false);

            Timber.d("New Instance: Created all new instance %s", sInstance.getSessionId());
            // Start runs under the lock, so no other thread can obtain the new instance before its
            // recorders have received startSession.
            sInstance.start(context);
        }
        return sInstance;
    }

    public void addRecorder(EventRecorder eventRecorder) {
        mRecorders.add(eventRecorder);
    }

    /**
     * Refreshes the end time before notifying recorders, so they see a session whose end equals
     * its start moment.
     */
    public void start(Context context) {
        startLifecycleListener(context);
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.startSession(context, appName, appVersion, this);
            }
        }
    }

    public void attachToContext(Context context) {
        startLifecycleListener(context);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.attach(context, appName, appVersion);
            }
        }
    }

    /**
     * The order matters. Removing the listener first stops further lifecycle callbacks. Recorders
     * then see the final end time, and only then is the persistence stream completed. Writes
     * queued earlier still run, because completion is delivered after them on the same serialized
     * stream.
     */
    public void end(Context context) {
        endLifecycleListener(context);
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.endSession(context, this);
            }
        }
        sessionPersistenceService.end();
    }

    /**
     * Creates the shared listener only when none exists, so repeated start or attach calls do not
     * register it twice.
     */
    private void startLifecycleListener(Context context) {
        synchronized (sCreationLock) {
            if (null == sLifecycleListener) {
                sLifecycleListener = new MLNSessionLifecycleListener(MobileLocalNews.getInstance(context));
            }
        }
    }

    /**
     * Removes the callbacks from the application and clears the field, so the next start builds a
     * fresh listener.
     */
    private void endLifecycleListener(Context context) {
        synchronized (sCreationLock) {
            if (null != sLifecycleListener) {
                sLifecycleListener.removeCallbacks(MobileLocalNews.getInstance(context));
                sLifecycleListener = null;
            }
        }
    }

    @Override
    public int getArticlesViewed() {
        // Counters live in the counting recorder, not in mInfo, so a restored session's counts
        // start from that recorder's own state.
        return mCountingRecorder.getArticlesViewed();
    }

    @Override
    public int getBannerAdRotations() {
        return mCountingRecorder.getBannerAdRotations();
    }

    @Override
    public int getCategoriesVisited() {
        return mCountingRecorder.getCategoriesVisited();
    }

    public Clock getClock() {
        return mClock;
    }

    /**
     * Replaces the clock used by isExpired and later end-time updates; times already stored in
     * mInfo are kept.
     */
    void setClock(Clock clock) {
        mClock = clock;
    }

    @Override
    public Duration getDuration() {
        return mInfo.getDuration();
    }

    @Override
    public ZonedDateTime getEndDate() {
        return mInfo.getEndDate();
    }

    public MLNEventFactory getEventFactory() {
        return mEventFactory;
    }

    @Override
    public SessionInfo getLastSession() {
        return mInfo.getLastSession();
    }

    @Override
    public double getLatitude() {
        return mInfo.getLatitude();
    }

    @Override
    public double getLongitude() {
        return mInfo.getLongitude();
    }

    @Override
    public String getSessionId() {
        return mInfo.getSessionId();
    }

    @Override
    public ZonedDateTime getStartDate() {
        return mInfo.getStartDate();
    }

    @Override
    public int getSubcategoriesVisited() {
        return mCountingRecorder.getSubcategoriesVisited();
    }

    public boolean inDebugMode() {
        return mDebugMode;
    }

    @Override
    public boolean isClosed() {
        return mInfo.isClosed();
    }

    /**
     * Measures from the last recorded end time. For example, an end at 10:00:00 checked at
     * 10:10:01 gives 601000 ms, which is greater than 600000, so it is expired. Exactly 600000 ms,
     * or an end time in the future, returns false.
     */
    public boolean isExpired(long milliseconds) {
        ZonedDateTime now = ZonedDateTime.now(mClock);
        Duration duration = Duration.between(mInfo.getEndDate(), now);
        long dur = duration.toMillis();
        return dur > milliseconds;
    }

    public void queueStore(Context context) {
        // Passes the live mInfo reference, so the write serializes whatever state the object holds
        // when the io thread runs it.
        sessionPersistenceService.requestUpdate(context, DataUtils.gson(), mInfo);
    }

    public void recordActivityCreated(Activity activity) {
        // The flag stays set through activities whose intent has no reason and is cleared only
        // after a push-open event is recorded.
        if (shouldRecordNextLaunch.get()) {
            String reason = RouterActivity.getLaunchReason(activity.getIntent());
            if (!isNullOrEmpty(reason)) {
                // Goes through recordEvent, so the end time is updated and every recorder gets the
                // open event before its onActivityCreated callback.
                Event appOpenEvent = new MLNEventFactory(this)
                        .createPushAppOpenEvent(reason);
                recordEvent(appOpenEvent);
                shouldRecordNextLaunch.set(false);
            }
        }
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityCreated(activity);
            }
        }
    }

    public void recordActivityDestroyed(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityDestroyed(activity);
            }
        }
    }

    public void recordActivityPaused(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityPaused(activity);
            }
        }
        // Runs after every recorder has seen the pause, making pause the point where session info
        // is saved to disk.
        queueStore(activity);
    }

    public void recordActivityResumed(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityResumed(activity);
            }
        }
    }

    public void recordActivityStarted(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityStarted(activity);
            }
        }
    }

    public void recordActivityStopped(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityStopped(activity);
            }
        }
    }

    public void recordEvent(Event event) {
        // The end time always advances before dispatch, so isExpired measures idleness from the
        // most recent event.
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onEvent(event);
            }
        }
    }

    public void removeRecorder(EventRecorder eventRecorder) {
        // Removes the first entry equal to the argument; does nothing if none matches.
        mRecorders.remove(eventRecorder);
    }

    public void setDebugMode(final boolean debugMode) {
        this.mDebugMode = debugMode;
        if (debugMode) {
            // Scans the Timber forest so repeated calls never plant a second DebugTree. Passing
            // false only clears the flag and leaves any planted tree in place.
            Boolean foundDebugTree = false;
            for (Timber.Tree tree : Timber.forest()) {
                if (tree instanceof Timber.DebugTree) {
                    foundDebugTree = true;
                    break;
                }
            }
            if (!foundDebugTree) {
                Timber.plant(new Timber.DebugTree());
                Timber.i("Planted new DebugTree!");
            }
        }
    }

    public Paywall getPaywall() {
        return mPaywall;
    }

    private static class SessionPersistenceService {
        /**
         * Serialized so onNext calls from several threads are delivered one at a time.
         * observeOn(io) then runs each write off the caller's thread, in the order they were
         * queued.
         */
        private final Subject<SessionPersister, SessionPersister> updateBus;
        private final Subscription updateSubscription;
        private boolean ended = false;

        public SessionPersistenceService() {
            updateBus = new SerializedSubject<>(PublishSubject.<SessionPersister>create());
            updateSubscription = updateBus.observeOn(Schedulers.io()).subscribe(new Observer<SessionPersister>() {
                @Override
                public void onCompleted() {
                    Timber.i("Ending session persistence service");
                    // Set on the io thread after all earlier writes have finished.
                    ended = true;
                    updateSubscription.unsubscribe();
                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e, "Failed to propagate session update");
                }

                @Override
                public void onNext(SessionPersister sessionPersister) {
                    // Catches every Throwable so one failed write does not terminate the stream
                    // and block later updates.
                    try {
                        sessionPersister.run();
                    } catch (Throwable t) {
                        Timber.e(t, "Failed while attempting to run session persister %s", sessionPersister);
                    }
                }
            });
        }

        public void requestUpdate(Context context, Gson gson, SessionInfo info) {
            if (ended) {
                // A new Throwable is logged so the entry carries the caller's stack trace.
                Timber.e(new Throwable(), "skipping update request after persister has ended");
            }
            updateBus.onNext(new SessionPersister(context, gson, info));
        }

        public void end() {
            // Completes the stream only while ended is false; ended itself flips later, on the io
            // thread.
            if (!ended) {
                updateBus.onCompleted();
            }
        }

        private static class SessionPersister implements Runnable {

            /**
             * Weak references: if the context or Gson has been collected when run executes, the
             * write is skipped without logging.
             */
            private WeakReference<Context> wContext;
            private WeakReference<Gson> wGson;
            private SessionInfo mInfo;

            public SessionPersister(Context context, Gson gson, SessionInfo infoToStore) {
                super();
                // Keeps the application context rather than the argument, so a queued write does
                // not reference the activity that triggered it.
                wContext = new WeakReference<>(context.getApplicationContext());
                wGson = new WeakReference<>(gson);
                mInfo = infoToStore;
            }

            @Override
            public void run() {
                final Context context = wContext.get();
                final Gson gson = wGson.get();
                // All three must be present; otherwise nothing is written and nothing is logged.
                if (context != null && gson != null && mInfo != null) {
                    File sessionInfoFile = mInfo.getSessionInfoFile(context);
                    // Creates missing parent directories and an empty file first. Failures are
                    // logged only at debug level, and the open below then reports the problem.
                    if (!sessionInfoFile.exists()) {
                        try {
                            File dir = sessionInfoFile.getParentFile();
                            if (!dir.exists()) {
                                //noinspection ResultOfMethodCallIgnored
                                dir.mkdirs();
                            }
                            //noinspection ResultOfMethodCallIgnored
                            sessionInfoFile.createNewFile();
                        } catch (final IOException e1) {
                            Timber.d(e1, "Could not create session file!");
                        }
                    }
                    try (final FileOutputStream fos = new FileOutputStream(sessionInfoFile)) {
                        // FileOutputStream truncates an existing file, so each run replaces the
                        // whole session file. If creation above failed, this open fails too and
                        // the IOException is logged below; the stream is closed either way.
                        final String json = gson.toJson(mInfo);
                        // With no charset given, OutputStreamWriter uses the platform default
                        // encoding. Closing it also closes fos, and the later close calls and
                        // try-with-resources close it again.
                        final OutputStreamWriter out = new OutputStreamWriter(fos);
                        out.write(json);
                        out.flush();
                        out.close();
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        // A failed write is not retried; the next pause queues another full write.
                        Timber.e(e, "Failed to write out session");
                    }
                }
            }
        }
    }
}
