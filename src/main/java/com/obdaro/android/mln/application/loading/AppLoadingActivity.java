/*
 * Runs the app's startup screen: it shows a splash, loads remote settings, then loads app modules
 * and configuration in two merged RxJava phases, and finally starts the referring intent, if one
 * was passed, and finishes with RESULT_OK. Control passes from onResume to startAppInitialization,
 * whose settings result starts startAppModuleLoaders, whose completion starts startConfigLoaders,
 * whose completion reaches setLoadingActivityComplete and launchApp. Every running step sits in
 * loadingSubscriptions alongside a watchdog timer, so a pause or any failure cancels them
 * together. A failure opens an error dialog showing the Timber log captured by BlackBoxTree and
 * offering a retry, and each error doubles the next watchdog timeout.
 */
package com.obdaro.android.mln.application.loading;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.ComplianceModule;
import com.obdaro.android.mln.app.injection.HomescreenModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.onboarding.utils.OutlineButton;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.location.ObservableLocationService;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.weather.data.CurrentWeatherState;
import com.obdaro.android.mln.weather.radar.RadarProvider;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Completable;
import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class AppLoadingActivity extends AppCompatActivity {
    public static final String TAG = AppLoadingActivity.class.getSimpleName();
    public static final String MLN_SETTING_LOCATION_PROVIDER = "MLN-SETTINGS";
    /**
     * Result code set when the user backs out with no fragment back stack, so the caller can tell
     * a user exit from a completed load, which returns RESULT_OK.
     */
    public static final int RC_USER_EXIT = 42;
    /**
     * Prefix for loading log lines, with elapsed milliseconds right-aligned in five columns, so
     * 1234 ms and "Done" give "[t+ 1234 ms] Done".
     */
    private static final String TS_FORMAT = "[t+%5d ms] %s";
    /**
     * Extra key under which newIntent stores the intent that launchApp starts once loading
     * succeeds.
     */
    private static final String EXTRA_REFERRING_INTENT = TAG + ".EXTRA_REFERRING_INTENT";
    /**
     * Base watchdog timeout in seconds; startWatchdog multiplies it by 2 raised to the error
     * count.
     */
    private static final int TIMEOUT_FACTOR = 60;
    /**
     * Static, so the elapsed time is shared by every instance and by the static deferred-loader
     * actions; startAppInitialization resets and restarts it on each attempt.
     */
    private static final Stopwatch loadingStopwatch = Stopwatch.createUnstarted();
    /**
     * Logs a deferred loader's completion message, stamped with the shared elapsed time.
     */
    private static final Action1<LoadingResult> DEFERRED_LOADER_ACTION = new Action1<LoadingResult>() {
        @Override
        public void call(LoadingResult result) {
            Timber.i("Deferred loading result > %s", result.getCompletionMessage(getElapsedMs()));
        }
    };
    /**
     * Logs a deferred-loader failure; unlike the main phases, it does not open the error dialog.
     */
    private static final Action1<Throwable> DEFERRED_LOADER_ERROR = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            Timber.e(throwable, "Failed to complete deferred loaders");
        }
    };

    /**
     * Window background layers that fadeSplashIcon fades out.
     */
    private Drawable splashIconDrawable;
    private Drawable splashShadowDrawable;
    @Nullable
    private Drawable sponsoredSplashDrawable;
    /**
     * Created on the first fadeSplashIcon call only, so a retry does not replay the fade.
     */
    private ValueAnimator splashFadeAnimator;
    private ProgressBar progressBarView;

    /**
     * Built lazily by showLoadingError and reset to null by dismissErrorDialog, so each dialog
     * after a dismissal is built fresh.
     */
    @Nullable
    private AppCompatDialog mErrorDialog = null;
    private Toolbar toolbar;
    /**
     * Created in onResume and released in onPause.
     */
    private CompositeSubscription initializationSubscriptions = null;
    /**
     * Holds the settings request and both loader phases of the current attempt. Clearing it
     * cancels the whole load, and it is null while no load runs, such as after a pause or an
     * error.
     */
    private CompositeSubscription loadingSubscriptions = null;
    /**
     * Posted one second after the splash fade starts, so the spinner appears only when loading is
     * still slow; startWatchdog and stopWatchdog remove it.
     */
    private final Runnable showSpinnerRunnable = new Runnable() {
        @Override
        public void run() {
            showProgressSpinner();
        }
    };
    /**
     * Planted in onCreate and uprooted in onDestroy; it collects the log text that the error
     * dialog and the support email show.
     */
    private BlackBoxTree blackBoxTree;
    /**
     * Non-null only while a timeout is armed.
     */
    private Subscription watchdogSubscription;
    private View appBarView;
    /**
     * Toggled by a long press on the dialog's debug frame; it lives on the activity, so it
     * survives dialog rebuilds.
     */
    private boolean showingDebugErrorText = false;
    /**
     * Failures since onCreate; a higher count raises the watchdog timeout, and from the third
     * failure the report button is shown.
     */
    private int appErrorCount;
    /**
     * Intent to start after loading, absent when none was passed.
     */
    private Optional<Intent> referIntentOptional;

    /**
     * Builds a launch intent with no follow-up target, so launchApp only finishes this activity.
     */
    public static Intent newIntent(Context ctx) {
        return newIntent(ctx, null);
    }

    /**
     * Stores the referring intent as a parcelable extra so that launchApp can start it once
     * loading completes.
     */
    public static Intent newIntent(Context ctx, @Nullable Intent referIntent) {
        Intent rtn = new Intent(ctx, AppLoadingActivity.class);
        if (referIntent != null) {
            rtn.putExtra(EXTRA_REFERRING_INTENT, referIntent);
        }
        return rtn;
    }


    /**
     * Reads the referring intent, starts capturing logs, and installs the splash layers as the
     * window background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        referIntentOptional = Optional.fromNullable((Intent) getIntent().getParcelableExtra(EXTRA_REFERRING_INTENT));
        appErrorCount = 0;
        // A fresh tree is planted on each creation; onDestroy uproots it, so trees do not pile up
        // in Timber.
        blackBoxTree = new BlackBoxTree();
        Timber.plant(blackBoxTree);
        setContentView(R.layout.loading_page);
        appBarView = findViewById(R.id.appbar);
        progressBarView = findViewById(R.id.progressSpinner);
        // mutate() gives this window its own drawable state, so the alpha changes in
        // fadeSplashIcon do not alter other users of the same resource; the build config chooses
        // between the sponsored and plain backgrounds.
        LayerDrawable windowLayers = (LayerDrawable) ContextCompat.getDrawable(this,
                BuildConfig.HAS_SPONSORED_SPLASH ?
                        R.drawable.app_open_sponsored_window_background :
                        R.drawable.app_open_window_background).mutate();
        splashShadowDrawable = windowLayers.findDrawableByLayerId(R.id.splashShadowLayer);
        splashIconDrawable = windowLayers.findDrawableByLayerId(R.id.splashIconLayer);
        // Null when the chosen layer list has no sponsored layer; fadeSplashIcon checks for that.
        sponsoredSplashDrawable = windowLayers.findDrawableByLayerId(R.id.splashSponsoredLayer);
        getWindow().setBackgroundDrawable(windowLayers);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the default title so the toolbar shows no text.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(null);
        }
    }

    /**
     * Drops any error dialog left over from before the screen was hidden; onResume then starts a
     * fresh load.
     */
    @Override
    protected void onStart() {
        super.onStart();
        dismissErrorDialog();
    }

    /**
     * Each resume restarts the whole load from the settings request, because onPause cancels any
     * load in progress.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initializationSubscriptions = new CompositeSubscription();
        startAppInitialization();
    }

    /**
     * Cancels every pending load step and the watchdog, so no loading callback runs while the
     * screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (initializationSubscriptions != null) {
            initializationSubscriptions.unsubscribe();
            initializationSubscriptions = null;
        }
        if (loadingSubscriptions != null) {
            // clear() cancels the subscriptions, and the null value marks that no load is running.
            loadingSubscriptions.clear();
            loadingSubscriptions = null;
        }
        stopWatchdog("Screen pause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blackBoxTree != null) {
            Timber.uproot(blackBoxTree);
            blackBoxTree = null;
        }
    }

    /**
     * Backing out with an empty fragment back stack marks the result RC_USER_EXIT before the
     * default handling runs.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            setResult(RC_USER_EXIT);
        }
        super.onBackPressed();
    }

    /**
     * Milliseconds since the current load attempt began, or -1 while the stopwatch is not running,
     * as before the first attempt.
     */
    public static long getElapsedMs() {
        if (loadingStopwatch != null && loadingStopwatch.isRunning()) {
            return loadingStopwatch.elapsed(TimeUnit.MILLISECONDS);
        } else {
            return -1;
        }
    }

    /**
     * Emits one location: the device fix when both location permissions are granted, otherwise a
     * default built from the DEFAULT_LATITUDE and DEFAULT_LONGITUDE settings, with build-config
     * coordinates filling in for absent values.
     */
    private Observable<Location> getLocation(SettingRetriever s) {
        Observable<Location> rtn = Observable.just(createDefaultLocation(
                s.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE),
                s.getSettingForKey("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE),
                MLN_SETTING_LOCATION_PROVIDER));

        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Timber.d("Attempting to detect location for app");
            // If the detection observable errors, onErrorResumeNext switches to the default
            // location, so a failed lookup does not fail the module phase.
            rtn = new ObservableLocationService(this).getLocation(5, TimeUnit.SECONDS)
                    .onErrorResumeNext(rtn);
        } else {
            Timber.d("Using default location because we don't have permission");
        }


        return rtn;
    }

    /**
     * Only logs the string resource with the current elapsed time; nothing on screen changes.
     */
    private void setLoadingText(int resId) {
        log(getElapsedMs(), getString(resId));
    }

    private void log(long ts, String message) {
        final String s = String.format(TS_FORMAT, ts, message);
        // Logged at INFO, so BlackBoxTree keeps it for the error dialog.
        Timber.i(s);
    }

    /**
     * Arms a timer that turns a stalled load into the loading-error dialog, cancelling any earlier
     * timer first so only one is ever pending.
     */
    private void startWatchdog() {
        stopWatchdog("Reset due to watchdog start");
        // Worked values: 60 s on a first attempt, 120 s after one error, and 240 s after two.
        final int timeout = (int) (Math.pow(2d, appErrorCount) * TIMEOUT_FACTOR);
        Timber.d("Setting watchdog with timeout of %d (error count is %d)", timeout, appErrorCount);

        // The timeout is delivered on the main thread because showLoadingError touches dialog
        // views.
        watchdogSubscription = Completable.timer(timeout, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        showLoadingError("Loading timeout", new TimeoutException("Failed to load app after " +
                                timeout + " seconds"));
                    }
                });
        // reset progress spinner
        progressBarView.removeCallbacks(showSpinnerRunnable);
        // The spinner stays hidden until the delayed runnable from fadeSplashIcon fires.
        hideProgressSpinner();
    }

    /**
     * Cancels and logs only when a timer is armed; the pending spinner runnable is removed in
     * every case.
     */
    private void stopWatchdog(String message) {
        if (watchdogSubscription != null) {
            watchdogSubscription.unsubscribe();
            watchdogSubscription = null;
            log(getElapsedMs(), String.format("Canceling app load watchdog (%s)", message));
        }
        progressBarView.removeCallbacks(showSpinnerRunnable);
    }

    /**
     * Fades the splash icon, shadow and sponsored layers out over 500 ms while fading the app bar
     * in, then schedules the spinner.
     */
    private void fadeSplashIcon() {
        if (splashFadeAnimator == null) {
            Timber.d("Fading splash icon");
            splashFadeAnimator = ValueAnimator.ofFloat(1f, 0f);
            splashFadeAnimator.setDuration(500);
            splashFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (Float) valueAnimator.getAnimatedValue();
                    // The value runs from 1 to 0; at 0.5 the layers get alpha 127 and the app bar
                    // 0.5, so the bar is fully opaque when the splash is gone.
                    int alpha = (int) (value * 255);
                    splashIconDrawable.setAlpha(alpha);
                    splashShadowDrawable.setAlpha(alpha);
                    if (sponsoredSplashDrawable != null) {
                        sponsoredSplashDrawable.setAlpha(alpha);
                    }
                    appBarView.setAlpha(1 - value);
                }
            });
            splashFadeAnimator.start();
        }

        Timber.d("Starting progress spinner timer");
        // Removing the callback first keeps at most one post pending; the spinner shows only if
        // nothing removes the runnable within one second.
        progressBarView.removeCallbacks(showSpinnerRunnable);
        progressBarView.postDelayed(showSpinnerRunnable, 1000);
    }

    private void hideProgressSpinner() {
        progressBarView.setVisibility(View.GONE);
    }

    private void showProgressSpinner() {
        Timber.d("Showing progressing spinner");
        progressBarView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the theme tinter from the server settings, the default tint color and the debug
     * overrides stored in preferences, applies it to this screen, and saves it app-wide.
     */
    private void setLocalAppTint(SettingRetriever settingRetriever) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        boolean isTintInverted = BuildConfig.APP_TINT_INVERTED;
        Boolean isTintEnabled = Persistence.getDebugTintOverride(prefs);
        String color = Persistence.getDebugColorOverride(prefs);
        AppThemeTinter appTint = AppThemeParser.fromSettings(settingRetriever, ContextCompat.getColor(this, R.color.color_tint), color, isTintInverted, isTintEnabled);
        appTint.tintActivity(this, toolbar);
        // The spinner's drawable is replaced by a tinted copy so that it matches the theme.
        progressBarView.setIndeterminateDrawable(appTint.tintDrawable(progressBarView.getIndeterminateDrawable()));
        MobileLocalNews.getInstance(this).setAppThemeTint(appTint);
    }

    /**
     * Begins a load attempt by cancelling any earlier one, re-arming the watchdog, clearing the
     * captured log and restarting the clock, so the error dialog shows only this attempt's log.
     */
    private void startAppInitialization() {
        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
        }
        startWatchdog();
        blackBoxTree.clear();
        loadingStopwatch.reset().start();
        log(getElapsedMs(), "Starting app initialization");
        loadingSubscriptions = new CompositeSubscription();
        final MobileLocalNews mln = MobileLocalNews.getInstance(this);
        // toSingle turns an empty or multi-item result into an error, which reaches onError and
        // the error dialog.
        Subscription settingsSubscription = mln.updateAppSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(new SingleSubscriber<ContentWarden>() {
                    @Override
                    public void onSuccess(ContentWarden settings) {
                        mln.setAppContent(settings);
                        setLocalAppTint(settings);
                        setLoadingText(R.string.settings_loaded);
                        fadeSplashIcon();
                        startAppModuleLoaders(settings);
                    }

                    @Override
                    public void onError(Throwable error) {
                        showLoadingError("startAppInitialization", error);
                    }
                });
        loadingSubscriptions.add(settingsSubscription);
    }

    /**
     * First loading phase: migrates the autoplay preference, then runs the location-and-weather,
     * push, ad, homescreen and compliance loaders at once. Results are applied on the main thread
     * as each arrives, in no fixed order, and the completion of all of them starts
     * startConfigLoaders.
     */
    private void startAppModuleLoaders(ContentWarden settings) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final SettingRetriever s = MobileLocalNews.getSettingRetriever();
        final MobileLocalNews mln = MobileLocalNews.getInstance(this);
        // One-time migration. An old boolean autoplay value becomes the enabled or disabled string
        // under the new key and the old entry is removed; with no old value, the new key is set to
        // enabled. Once written, the key exists, so later runs skip this block.
        if (!prefs.contains(getString(R.string.cnt_autoplay))) {
            String autoPlay;
            if (Persistence.autoPlayExists(prefs)) {
                Boolean auto = Persistence.getAutoPlay(prefs);
                Persistence.removeAutoPlay(prefs);
                autoPlay = auto ? getString(R.string.enabled_value) : getString(R.string.disabled_value);
            } else {
                autoPlay = getString(R.string.enabled_value);
            }
            prefs.edit().putString(getString(R.string.cnt_autoplay), autoPlay).apply();
        }
        ImmutableList.Builder<Observable<LoadingResult>> requestedLoaders = new ImmutableList.Builder<>();
        // The location is stored on MobileLocalNews before the weather loader is built from it, so
        // weather loading uses the detected or the default location.
        requestedLoaders.add(getLocation(s)

                        .doOnNext(new Action1<Location>() {
                            @Override
                            public void call(Location l) {
                                log(getElapsedMs(), "Received Location and setting on MobileLocalNews");
                                mln.setDetectedLocation(l);
                            }
                        })
                        .flatMap(new Func1<Location, Observable<LoadingResult>>() {
                            @Override
                            public Observable<LoadingResult> call(Location location) {
                                return WeatherModuleLoader.create(AppLoadingActivity.this, prefs, s, location);
                            }
                        })

        );
        requestedLoaders.add(PushModuleLoader.create(this, s, settings));
        requestedLoaders.add(AdModuleLoader.loader(this, s));
        requestedLoaders.add(HomescreenModule.Loader.load(s));
        // The compliance loader is told whether the CCPA notice has already been shown.
        requestedLoaders.add(ComplianceModule.Loader.load(s, Persistence.hasShownCcpa(prefs)));

        log(getElapsedMs(), "Starting app module loaders");
        // merge passes on the first error from any loader and cancels the rest, so one failed
        // loader fails the phase.
        Subscription appLoaderSubscriptions = Observable
                .merge(requestedLoaders.build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LoadingResult>() {
                    @Override
                    public void onCompleted() {
                        log(getElapsedMs(), "Finished app module loaders");
                        startConfigLoaders();
                    }

                    // If showing the dialog itself throws, the activity finishes rather than stay
                    // stuck on the splash.
                    @Override
                    public void onError(Throwable error) {
                        try {
                            showLoadingError("AppModuleLoaders", error);
                        } catch (Throwable secondException) {
                            Timber.e(secondException, "Failed to show loading error due");
                            finish();
                        }
                    }

                    // Each result applies itself to this activity, and its completion message is
                    // then logged.
                    @Override
                    public void onNext(LoadingResult loadingResult) {
                        loadingResult.applyResult(AppLoadingActivity.this);
                        logLoadingResult(loadingResult);
                    }
                });

        loadingSubscriptions.add(appLoaderSubscriptions);
    }

    /**
     * Builds a synthetic location from the given coordinates, or build-config defaults when they
     * are absent, with altitude, accuracy, bearing and speed zeroed and the current time as its
     * fix time.
     */
    private Location createDefaultLocation(Optional<Double> lat, Optional<Double> lng, String provider) {

        Location location = new Location(provider);
        location.setLatitude(lat.or(BuildConfig.DEFAULT_LATITUDE));
        location.setLongitude(lng.or(BuildConfig.DEFAULT_LONGITUDE));
        location.setAltitude(0.0);
        location.setAccuracy(0.0f);
        location.setBearing(0.0f);
        location.setSpeed(0.0f);
        location.setTime(System.currentTimeMillis());
        return location;

    }


    /**
     * Second phase, started only after the module loaders complete, because it reads the weather,
     * push and ad modules and the detected location from MobileLocalNews. It runs the session
     * start, article template, push registration, radar provider and ad request loaders together,
     * and loading finishes when all of them complete.
     */
    private void startConfigLoaders() {
        final OkNetwork ok = MobileLocalNews.getNetworkService();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final SettingRetriever s = MobileLocalNews.getSettingRetriever();
        ContentRetriever c = MobileLocalNews.getContentRetriever();
        WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        PushModule pushModule = MobileLocalNews.getPushModule();
        AdModule adModule = MobileLocalNews.getAdModule();
        final ImmutableList.Builder<Observable<LoadingResult>> requestedLoaders = new ImmutableList.Builder<>();
        requestedLoaders.add(StartSessionLoader.create(this));
        CurrentWeatherState currentState = weatherModule.getState();
        ChannelManager channelManager = pushModule.getPushManager().weatherManager;
        Optional<String> activeManagedChannelOptional = currentState.getUserActivatedChannelId();
        // When the user's chosen weather channel is not tracked by the push weather
        // ChannelManager, the weather state falls back to the resolved-location channel before the
        // loaders run.
        if (activeManagedChannelOptional.isPresent() && !channelManager.isTrackingChannel(activeManagedChannelOptional.get())) {
            Timber.w("Selected channel isn't in the ChannelManager, Setting current to be the resolved channel");
            currentState.activateResolvedLocationChannel();
        }
        requestedLoaders.add(ArticleTemplateLoader.loadArticle(ok, s, c));
        requestedLoaders.add(PushRegistoryLoader.create(this, prefs, s));
        requestedLoaders.add(RadarProvider.Loader.loadProvider(ok, s, weatherModule));
        requestedLoaders.add(AdRequestLoader.create(this, MobileLocalNews.getDetectedLocation(), adModule));
        List<Observable<LoadingResult>> actionLoaders = requestedLoaders.build();

        // The list is built from five fixed loaders, so this logs five; Locale.US keeps the digits
        // ASCII.
        log(getElapsedMs(), String.format(Locale.US, "Starting %d application loaders",
                actionLoaders.size()));


        // subscribeOn(io) subscribes to the loaders on an IO thread, while each result and the
        // terminal event are delivered on the main thread.
        Subscription mergedSubscription = Observable.merge(actionLoaders)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<LoadingResult>() {
                    @Override
                    public void onCompleted() {
                        setLoadingActivityComplete();
                    }

                    // A failing config loader cancels the others through merge and opens the
                    // dialog.
                    @Override
                    public void onError(Throwable throwable) {
                        showLoadingError("ConfigLoaders", throwable);
                    }


                    @Override
                    public void onNext(LoadingResult loadingResult) {
                        loadingResult.applyResult(AppLoadingActivity.this);
                        logLoadingResult(loadingResult);
                    }
                });


        loadingSubscriptions.add(mergedSubscription);
    }

    /**
     * The result builds its own completion message from the elapsed time, and the log line adds
     * its own timestamp prefix.
     */
    private void logLoadingResult(LoadingResult loadingResult) {
        String completeMessage = loadingResult.getCompletionMessage(getElapsedMs());
        log(getElapsedMs(), completeMessage);
    }

    /**
     * The watchdog stops before launch so the timer cannot open the error dialog afterwards;
     * loading is then marked complete app-wide.
     */
    private void setLoadingActivityComplete() {
        stopWatchdog("Loading complete");
        MobileLocalNews mln = MobileLocalNews.getInstance(this);
        mln.setLoadingComplete();
        launchApp();
    }

    /**
     * Records a session event, starts the referring intent if any, counts an app open, and returns
     * RESULT_OK. A single intent is started directly, a longer list goes to
     * MlnUriIntents.launchIntents, and with none the activity simply finishes.
     */
    private void launchApp() {
        MLNSession session = MLNSession.getExistingInstance(this);
        session.recordEvent(session.getEventFactory().createInternalEvent(
                AppLoadingActivity.class.getSimpleName(),
                "Loading complete, launching app"
        ));
        ImmutableList.Builder<Intent> intentBuilder = ImmutableList.builder();
        if (referIntentOptional.isPresent()) {
            intentBuilder.add(referIntentOptional.get());
        }
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);

        List<Intent> intents = intentBuilder.build();
        if (intents.size() == 1) {
            startActivity(intents.get(0));
        } else if (intents.size() > 1) {
            MlnUriIntents.launchIntents(this, intents);
        }
        Persistence.incrementAppOpenCount(prefs);
        setResult(Activity.RESULT_OK);
        finish();
        // Called after finish(), so the fade_in and no_fade_out animations apply to this exit.
        overridePendingTransition(R.anim.fade_in, R.anim.no_fade_out);
        hideProgressSpinner();
    }

    /**
     * Shared failure path for the settings request, both loader phases and the watchdog: it
     * cancels the load, stops the timer, counts the error, fills the dialog's debug text and shows
     * it.
     */
    private void showLoadingError(String action, Throwable throwable) {
        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
            loadingSubscriptions = null;
        }
        stopWatchdog("Loading Failed");
        // The count rises before setDebugTextState runs, so the third failure is the first to show
        // the report button, and the next watchdog timeout doubles.
        appErrorCount++;

        if (mErrorDialog == null) {
            mErrorDialog = createErrorDialog();
        }

        final TextView debugText = mErrorDialog.findViewById(R.id.debug_text);

        String throwableMessage = throwable.getMessage();
        // A throwable with no message is described by its toString() instead, e.g. its class name,
        // so the summary line never ends blank.
        String errorMessage = String.format("Action %s failed with message: %s\n\n",
                action,
                Strings.isNullOrEmpty(throwableMessage) ? throwable.toString() : throwableMessage);
        final StringBuilder fullMessage = new StringBuilder(errorMessage);
        fullMessage.append("Log: \n");
        // The log captured since this attempt started goes between the summary and the stack
        // trace.
        Iterable<String> logBlock = blackBoxTree.getTrace();
        for (String logMessage : logBlock) {
            fullMessage.append(logMessage).append("\n");
        }
        fullMessage.append("\n\nException: ")
                .append(" \n")
                .append(Throwables.getStackTraceAsString(throwable));
        debugText.setText(fullMessage.toString());

        // This sets the report button's visibility: shown while the long-press debug toggle is on,
        // else from the third error onward.
        setDebugTextState();

        // Hides the app-selection button each time the dialog is filled.
        setAppSelect();

        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            mErrorDialog.show();
        }
        Timber.e(throwable, "%s failed with the exception", action);
    }

    /**
     * Builds the dialog and wires its controls: retry, app selection, issue report and a
     * long-press debug toggle; cancelling the dialog finishes the activity.
     */
    private AppCompatDialog createErrorDialog() {
        AppCompatDialog errorDialog = new AppCompatDialog(this, R.style.AppTheme);
        errorDialog.setContentView(R.layout.loading_failed_dialog);
        errorDialog.setCancelable(true);
        final OutlineButton retryDialogButton = errorDialog.findViewById(R.id.retry_button);
        if (retryDialogButton != null) {
            retryDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Restarts loading, then dismisses; the dismissal nulls mErrorDialog, so the
                    // next failure builds a new dialog.
                    startAppInitialization();
                    dismissErrorDialog();
                }
            });
            retryDialogButton.setColor(ContextCompat.getColor(this, R.color.color_tint));
        }
        final OutlineButton selectAppButton = errorDialog.findViewById(R.id.select_app_button);
        if (selectAppButton != null) {
            selectAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the stored app id and hands over to the tester login screen,
                    // finishing this one.
                    Intent intent = TesterLoginActivity.newIntent(view.getContext().getApplicationContext());
                    MobileLocalNews.getInstance(view.getContext()).setAppId(null);
                    dismissErrorDialog();
                    startActivity(intent);
                    finish();
                }
            });
            selectAppButton.setColor(ContextCompat.getColor(this, R.color.color_tint));
        }

        // The dialog is cancelable, and cancelling it leaves the loading screen entirely.
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AppLoadingActivity.this.finish();
            }
        });
        final TextView debugText = errorDialog.findViewById(R.id.debug_text);
        final OutlineButton reportIssueButton = errorDialog.findViewById(R.id.report_issue_button);
        if (reportIssueButton != null) {
            reportIssueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Preconditions.checkNotNull(debugText, "Failed to find DebugText dialog, did the layout change?");
                    String emailAddress = "help@mail.example";
                    // The address comes from the SUPPORT_EMAIL setting; any exception while
                    // reading it, including Guava's Optional.get on an absent value, keeps the
                    // built-in default.
                    try {
                        SettingRetriever settings = MobileLocalNews.getSettingRetriever();
                        emailAddress = settings.getSettingForKey("SUPPORT_EMAIL").get();
                    } catch (Exception e) {
                        // keep the default address
                    }
                    // The email body is the debug text built by showLoadingError, log and stack
                    // trace included.
                    String message = (String) debugText.getText();
                    ShareCompat.IntentBuilder.from(AppLoadingActivity.this)
                            .addEmailTo(emailAddress)
                            .setType("message/rfc822")
                            .setSubject(getString(R.string.app_start_support_title, "Sample News", BuildConfig.VERSION_NAME))
                            .setText(message)
                            .startChooser();
                }
            });
            reportIssueButton.setColor(ContextCompat.getColor(this, R.color.color_tint));
        }
        // A long press toggles debug mode and returns true, which consumes the event.
        errorDialog.findViewById(R.id.debug_frame).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showingDebugErrorText = !showingDebugErrorText;
                setDebugTextState();
                return true;
            }
        });
        return errorDialog;
    }

    private void setAppSelect() {
        mErrorDialog.findViewById(R.id.select_app_button).setVisibility(View.GONE);
    }

    /**
     * In debug mode the wifi icon dims to 30% and the scrolling log and report button appear;
     * otherwise the icon is opaque and the log hidden.
     */
    private void setDebugTextState() {
        View wifiIcon = mErrorDialog.findViewById(R.id.wifi_icon);
        View debugText = mErrorDialog.findViewById(R.id.debug_text_scroller);
        View reportIssueButton = mErrorDialog.findViewById(R.id.report_issue_button);
        if (showingDebugErrorText) {
            wifiIcon.setAlpha(.3f);
            debugText.setVisibility(View.VISIBLE);
            reportIssueButton.setVisibility(View.VISIBLE);
        } else {
            wifiIcon.setAlpha(1f);
            debugText.setVisibility(View.GONE);
            reportIssueButton.setVisibility(appErrorCount >= 3 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Nulling the field makes a later failure create a new dialog with fresh listeners.
     */
    private void dismissErrorDialog() {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }

    /**
     * Stores the article template on the MobileLocalNews instance.
     */
    protected void primeArticleTemplate(ArticleTemplate articleTemplate) {
        MobileLocalNews.getInstance(this).setArticleTemplate(articleTemplate);
    }

    /**
     * Stores the loaded weather module on the MobileLocalNews instance; the other apply methods
     * below do the same for their modules.
     */
    public void applyWeatherModule(WeatherModule weatherModule) {
        MobileLocalNews.getInstance(this).setWeatherModule(weatherModule);
    }

    public void applyPushModule(PushModule pushModule) {
        MobileLocalNews.getInstance(this).setPushModule(pushModule);
    }

    public void applyAdModule(AdModule adModule) {
        MobileLocalNews.getInstance(this).setAdModule(adModule);
    }

    public void applyHomescreenModule(HomescreenModule homescreenModule) {
        MobileLocalNews.getInstance(this).setHomescreenModule(homescreenModule);
    }

    public void applyComplianceModule(ComplianceModule complianceModule) {
        MobileLocalNews.getInstance(this).setComplianceModule(complianceModule);
    }

    /**
     * In-memory Timber tree holding INFO and higher lines for the error dialog; the list is
     * synchronized because logging can happen on any thread, including the IO scheduler used by
     * the config phase.
     */
    private static class BlackBoxTree extends Timber.Tree {
        private static final String MSG_FORMAT = "[%6d] %s";
        private List<String> trace;

        public BlackBoxTree() {
            trace = Collections.synchronizedList(new ArrayList<String>(32));
        }

        public void clear() {
            trace.clear();
        }

        /**
         * Returns a snapshot copy, so the dialog iterates a fixed list while logging goes on.
         */
        public Iterable<String> getTrace() {
            return ImmutableList.copyOf(trace);
        }

        /**
         * Drops VERBOSE and DEBUG. Each entry is prefixed with the elapsed time in six columns,
         * e.g. "[  1234] message" or "[    -1] message" before the first attempt, and a throwable
         * adds a separator and its stack trace as two more entries.
         */
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (priority < Log.INFO) {
                return;
            }
            trace.add(String.format(Locale.getDefault(),
                    MSG_FORMAT,
                    getElapsedMs(),
                    message));
            if (t != null) {
                StringWriter stringWriter = new StringWriter();
                t.printStackTrace(new PrintWriter(stringWriter));
                trace.add("--------------- Exception --------------");
                trace.add(stringWriter.toString());
            }
        }
    }

}
