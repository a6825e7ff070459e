/*
 * Keeps process-wide app state in static fields. onCreate sets up logging, the shared network
 * client, a default theme tint and, when the build enables it, Firebase. The loading screen later
 * fills in the content warden, modules, article template, location and completion flag through the
 * instance setters. Screens read these through static getters, which return null (or the default
 * tint) until the matching setter has run. Values backed by preferences, such as the server URL,
 * app id and device UUID, are read from one private preferences file on each call, and
 * updateAppSettings builds its two requests from them.
 */
package com.obdaro.android.mln.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.ComplianceModule;
import com.obdaro.android.mln.app.injection.HomescreenModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Strings;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

import org.threeten.bp.Clock;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import rx.Observable;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The application: holds what the loading screen loaded (settings and content, modules, theme,
 * location) for every screen to read through the static getters.
 */
public class MobileLocalNews extends Application {
    public static final String SHARED_PREFS_NAME = "MLN_PREFERENCES";
    private static final String PREFS_APP_ID = "APP_ID";
    private static final String PREFS_UUID = "DEVICE_UUID";
    /**
     * Created once when the class loads, and Clock.systemDefaultZone fixes the zone in effect at
     * that moment, so a later change of the device zone is not reflected by this clock.
     */
    private static final Clock clock = Clock.systemDefaultZone();

    /**
     * Set at the start of onCreate. getAppId reads preferences through it, so getAppId must not be
     * called before the application is created.
     */
    private static MobileLocalNews instance;
    private static OkNetwork networkService;
    private static ContentWarden appContent;
    private static PushModule pushModule;
    private static WeatherModule weatherModule;
    private static AdModule adModule;
    private static HomescreenModule homescreenModule;
    private static ComplianceModule complianceModule;
    private static ArticleTemplate articleTemplate;
    private static AppThemeTinter appThemeTinter;
    @Nullable
    private static Location detectedLocation;
    /**
     * Volatile because the loading screen sets the flag and other threads may read it; nothing in
     * this class sets it back to false.
     */
    private static volatile boolean loadingComplete;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that any code run from the rest of onCreate can already use the static
        // accessors that go through instance.
        instance = this;
        if (BuildConfig.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        }
        DataUtils.init(BuildConfig.VERSION_NAME);
        networkService = new OkNetwork(buildHttpClient().build());
        appThemeTinter = new AppThemeTinter(ContextCompat.getColor(this, R.color.color_tint), BuildConfig.APP_TINT_INVERTED);
        // FirebaseApp.initializeApp fails if a default app already exists, so it runs only when
        // the build enables Firebase and no app has been set up yet in this process.
        if (BuildConfig.USE_FIREBASE && FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId(BuildConfig.PUSH_APP_ID)
                    .setApiKey(BuildConfig.PUSH_API_KEY)
                    .build());
        }
    }

    public static MobileLocalNews getInstance(Context context) {
        return (MobileLocalNews) context.getApplicationContext();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The server address: the tester preference if set, else the string resource; ends with '/'. */
    public static String getServerUrl(Context context) {
        String url = getSharedPreferences(context).getString(context.getString(R.string.PREFS_TESTER_SERVER_URL), null);
        if (Strings.isNullOrEmpty(url)) {
            url = context.getString(R.string.mln_server_url);
        }
        // Adds the slash only when it is missing, so 'host/api' and 'host/api/' both give
        // 'host/api/', and callers can append paths such as 'apps/' directly.
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getAppId() {
        // Falls back to the build's app id when no override has been saved; setAppId(null) removes
        // the override and restores this fallback.
        return getSharedPreferences(instance).getString(PREFS_APP_ID, BuildConfig.APP_ID);
    }

    public void setAppId(@Nullable String appId) {
        SharedPreferences.Editor editor = getSharedPreferences(this).edit();
        if (appId == null) {
            editor.remove(PREFS_APP_ID);
        } else {
            editor.putString(PREFS_APP_ID, appId);
        }
        editor.apply();
    }

    /** The install-wide id of this device, created on first use. */
    public static String getUUID(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        String uuid = prefs.getString(PREFS_UUID, null);
        // apply writes to disk in the background, but the in-memory preferences hold the new value
        // at once, so later calls in the same process return the same id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_UUID, uuid).apply();
        }
        return uuid;
    }

    public static Clock getClock() {
        return clock;
    }

    public static OkNetwork getNetworkService() {
        return networkService;
    }

    public OkHttpClient.Builder buildHttpClient() {
        // Returns the builder rather than a client so callers can add settings before building;
        // connects time out after 15 seconds and reads after 30.
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
    }

    /** Downloads the app's settings and content; emits one warden. */
    public Observable<ContentWarden> updateAppSettings() {
        final String base = getServerUrl(this) + "apps/" + getAppId() + "/";
        // The hidden-content flag is read when the Observable is built, not when it is subscribed,
        // so a change made in between is not seen by this request.
        final boolean showHidden = Persistence.shouldShowHiddenContent(getSharedPreferences(this));
        // zip emits once both downloads have produced a body, and it fails if either fails. With
        // app id 42 the requests go to 'apps/42/settings' and 'apps/42/content' under the server
        // URL.
        return Observable.zip(
                networkService.getUrl(base + "settings").compose(OkNetwork.AS_STRING),
                networkService.getUrl(base + "content").compose(OkNetwork.AS_STRING),
                new Func2<String, String, ContentWarden>() {
                    @Override
                    public ContentWarden call(String settings, String content) {
                        return ContentWarden.parse(settings, content, showHidden);
                    }
                }).subscribeOn(Schedulers.io());
    }

    public void setAppContent(ContentWarden warden) {
        // Both getSettingRetriever and getContentRetriever return this one warden, so both stay
        // null until the first call here; Sentry is configured again on every replacement.
        appContent = warden;
        MLNSession.configureSentry(this);
    }

    public static SettingRetriever getSettingRetriever() {
        return appContent;
    }

    public static ContentRetriever getContentRetriever() {
        return appContent;
    }

    public static boolean isLoadingComplete() {
        return loadingComplete;
    }

    public void setLoadingComplete() {
        loadingComplete = true;
    }

    @Nullable
    public static Location getDetectedLocation() {
        return detectedLocation;
    }

    public void setDetectedLocation(Location location) {
        detectedLocation = location;
    }

    public static AppThemeTinter getAppThemeTinter() {
        return appThemeTinter;
    }

    public void setAppThemeTint(AppThemeTinter tinter) {
        appThemeTinter = tinter;
    }

    public static ArticleTemplate getArticleTemplate() {
        return articleTemplate;
    }

    public void setArticleTemplate(ArticleTemplate template) {
        articleTemplate = template;
    }

    public static WeatherModule getWeatherModule() {
        return weatherModule;
    }

    public void setWeatherModule(WeatherModule module) {
        weatherModule = module;
    }

    public static PushModule getPushModule() {
        return pushModule;
    }

    public void setPushModule(PushModule module) {
        pushModule = module;
    }

    public static AdModule getAdModule() {
        return adModule;
    }

    public void setAdModule(AdModule module) {
        adModule = module;
    }

    public static HomescreenModule getHomescreenModule() {
        return homescreenModule;
    }

    public void setHomescreenModule(HomescreenModule module) {
        homescreenModule = module;
    }

    public static ComplianceModule getComplianceModule() {
        return complianceModule;
    }

    public void setComplianceModule(ComplianceModule module) {
        complianceModule = module;
    }

    public static String getPhoneModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        // For example, release 13 on SDK level 33 gives '13 (API 33)'.
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
