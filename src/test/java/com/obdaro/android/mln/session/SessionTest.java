/*
 * Tests session tracking, analytics recorders and crash reporting under Robolectric. A captured
 * Timber tree collects log messages, which serve as evidence of analytics events and screen names.
 * Sessions are read both from the live MLNSession and from the most recent SessionInfo file.
 * launch() relaunches the app through AppDriver and waits until the stored session matches the
 * live one, so tests can restart the process and check what was restored. The crash test runs its
 * own HTTP receiver and a temporary app-data directory for the stub server, and restores the
 * default handler, Sentry and Timber in its finally block.
 */
package com.obdaro.android.mln.session;

import static com.obdaro.android.mln.session.sentry.SentryManager.isValidVersion;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Looper;

import com.obdaro.android.mln.AppDriver;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.session.sentry.SenTree;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.sentry.Sentry;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import rx.exceptions.CompositeException;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Session idle timeout in milliseconds, taken from MLNSession so the boundaries below follow
     * it.
     */
    private static final long IDLE = MLNSession.APP_TIMEOUT_LENGTH;
    private final MobileLocalNews app = (MobileLocalNews) RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, because log calls may come from other threads while the test reads the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Timber.Tree tree = new Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            log.add(message);
        }
    };

    @Before
    public void plant() {
        Timber.plant(tree);
    }

    @After
    public void uproot() {
        Timber.uproot(tree);
    }

    private MLNSession session() {
        return MLNSession.getExistingInstance(app);
    }

    private SessionInfo stored() {
        return SessionInfo.getExistingMostRecentSession(app, DataUtils.gson());
    }

    private boolean persisted() {
        SessionInfo info = stored();
        // True once the file's end time equals the live session's end time, that is, once the
        // latest end time has been written.
        return info != null && info.getEndDate().isEqual(session().getEndDate());
    }

    // a (re)start of the app's process; the session's latest end time reaches its file (persisted on pause)
    private String launch() throws Exception {
        // Fails unless the relaunched app writes its session within 5000 ms; returns the live
        // session's id.
        assertTrue(AppDriver.withServer().launchApp().until(this::persisted, 5000) != null && persisted());
        return session().getSessionId();
    }

    @Test
    public void startPersistsRestartRestoresIdleRenews() throws Exception {
        String first = launch();
        // A first session has no previous one.
        assertNull(session().getLastSession());
        // Relaunching soon after keeps the same session id.
        assertEquals(first, launch());

        SessionInfo idle = stored();
        // Moves the stored end time IDLE + 2000 ms into the past and writes it back, so the next
        // launch finds the session idle beyond the timeout and starts a new one.
        idle.updateEndTime(Clock.offset(Clock.systemDefaultZone(), Duration.ofMillis(-IDLE - 2000)));
        Files.write(idle.getSessionInfoFile(app).toPath(), DataUtils.gson().toJson(idle).getBytes());
        assertNotEquals(first, launch());
        MLNSession renewed = session();
        // The new session links to the old one by id and marks it closed.
        assertEquals(first, renewed.getLastSession().getSessionId());
        assertTrue(renewed.getLastSession().isClosed());

        Instant end = renewed.getEndDate().toInstant();
        // At exactly IDLE ms after the end the session is not expired; one millisecond later it
        // is, so the limit is inclusive.
        renewed.setClock(Clock.fixed(end.plusMillis(IDLE), ZoneOffset.UTC));
        assertFalse(renewed.isExpired(IDLE));
        renewed.setClock(Clock.fixed(end.plusMillis(IDLE + 1), ZoneOffset.UTC));
        assertTrue(renewed.isExpired(IDLE));
    }

    @Test
    public void pushOpenAndViewsReachFirebaseAndCounters() throws Exception {
        MlnNavUri uri = new MlnNavUri("news", null);
        // Builds the intent a push tap sends to the router: the news category, title Storm, push
        // id 1.
        Intent push = new RouterActivity.IntentBuilder(Instant.now())
                .setUri(uri, "Storm", null, null, null, null).setPushId(uri, 1L).createIntent(app);
        AppDriver driver = AppDriver.withServer().start(push);
        assertTrue(driver.top() instanceof ViewCategoryActivity);
        assertTrue(driver.back().top() instanceof HomeScreenActivity);
        // Exactly one app_open event is logged for the push launch.
        assertEquals(1, Collections.frequency(log, "Logging event app_open"));
        // Screen names are logged for the category (News / Local) and, after back, for home (Front
        // Page).
        assertTrue(log.containsAll(List.of("Setting screen name to News / Local",
                "Setting screen name to Front Page")));

        MLNSession s = session();
        // Counters after the push open: one category and one subcategory.
        assertEquals(List.of(1, 1), List.of(s.getCategoriesVisited(), s.getSubcategoriesVisited()));
        // Parses two categories: a, with subcategory local, and news, with subcategory x holding
        // item i.
        List<Category> two = ContentWarden.parse("{}", "{categories:[{id:a,subcategories:[{id:local}]},"
                + "{id:news,subcategories:[{id:x,items:[{id:i}]}]}]}", false).getCategories();
        for (Category c : two) {
            s.recordEvent(s.getEventFactory().createSubcategoryViewEvent(c, c.getSubcategories().get(0)));
        }
        s.recordEvent(s.getEventFactory().createArticleViewEvent(
                two.get(1).getSubcategories().get(0).getItems().get(0)));
        // Categories go from 1 to 2, since news was already counted and only a is new.
        // Subcategories go from 1 to 3, as both view events count. The single article view gives
        // 1.
        assertEquals(List.of(2, 3, 1),
                List.of(s.getCategoriesVisited(), s.getSubcategoriesVisited(), s.getArticlesViewed()));
    }

    @Test
    public void recordersFollowSettings() throws Exception {
        AppDriver.withServer();
        // Admin, partner and 360 analytics keys plus both account keys of the other service yield
        // GoogleAnalytics and ChartbeatAnalytic, while a client id alone adds no Comscore
        // recorder.
        assertEquals("[Counter, DebugEvent, FirebaseAnalytics, GoogleMeasurement, GoogleAnalytics, ChartbeatAnalytic]",
                recorders("{GOOGLE_ANALYTICS_NATIVE_ADMIN:a,GOOGLE_ANALYTICS_NATIVE_PARTNER:p,"
                        + "GOOGLE_ANALYTICS_PARTNER_IS_360:1,COMSCORE_CLIENT_ID:c,CHARTBEAT_ACCOUNT_ID:b,"
                        + "CHARTBEAT_DOMAIN:d}"));
        // This second set, with a secret beside the client id and only a domain for the other
        // service, adds ComscoreEvent and drops GoogleAnalytics and ChartbeatAnalytic; the first
        // four recorders appear in both sets.
        assertEquals("[Counter, DebugEvent, FirebaseAnalytics, GoogleMeasurement, ComscoreEvent]",
                recorders("{GOOGLE_ANALYTICS_NATIVE_PARTNER:p,COMSCORE_CLIENT_ID:c,COMSCORE_PUB_SEC:s,"
                        + "CHARTBEAT_DOMAIN:d,QUANTCAST_ID:q}"));
    }

    private String recorders(String settings) throws Exception {
        // Installs parsed content with the given settings and no categories, so a new session
        // builds its recorders from these settings.
        app.setAppContent(ContentWarden.parse(settings, "{categories:[]}", false));
        // Reads the private recorder list by reflection from a freshly created session; names keep
        // list order and lose their Recorder suffix.
        Field f = MLNSession.class.getDeclaredField("mRecorders");
        f.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (Object r : (List<?>) f.get(MLNSession.getNewInstance(app))) {
            names.add(r.getClass().getSimpleName().replace("Recorder", ""));
        }
        return names.toString();
    }

    @Test
    public void crashReachesTheConfiguredDsn() throws Exception {
        BlockingQueue<JsonObject> reports = new LinkedBlockingQueue<>();
        // Binds an ephemeral loopback port, which goes into the DSN below.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path matches project 7 in the DSN, and compression=false keeps the body plain JSON
        // for the parser.
        receiver.createContext("/api/7/store/", ex -> {
            JsonObject event = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), "UTF-8"))
                    .getAsJsonObject();
            // the crash handler's reports (log errors and Sentry's own default handler send no fingerprint)
            if (event.get("fingerprint") instanceof JsonArray) {
                reports.add(event);
            }
            // Replies 200 with no body (length -1) and closes the exchange.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        receiver.start();
        // app 3001's data under another id, whose settings also carry the DSN
        Path apps = Paths.get("stubs/server/data/apps"), dir = Files.createDirectories(apps.resolve("sentry-test"));
        Files.copy(apps.resolve("3001/content.json"), dir.resolve("content.json"));
        String dsn = "http://k:s@127.0.0.1:" + receiver.getAddress().getPort() + "/7?compression=false";
        Files.write(dir.resolve("settings.json"), new String(Files.readAllBytes(apps.resolve("3001/settings.json")),
                "UTF-8").replaceFirst("\\{", "{\"SENTRY_V2_DSN\": \"" + dsn + "\",").getBytes("UTF-8"));
        // Replaces the default handler so crashes passed on by the app's crash handler are
        // collected instead of ending the run; finally restores the saved one.
        Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            AppDriver driver = AppDriver.withServer();
            // Set before launch so the app loads the sentry-test data.
            app.setAppId("sentry-test");
            driver.launchApp();
            // This line must show up in a report's breadcrumbs.
            Timber.i("crash next");
            // Three crashes with one-frame stacks: a composite of an app frame and an android
            // frame, an android-frame exception caused by an app-frame one, and a bare
            // android-frame exception.
            List<RuntimeException> crashes = List.of(new CompositeException(crash(new IllegalStateException(),
                    "com.newscycle.A"), crash(new NullPointerException(), "android.B")), crash(new RuntimeException(
                    "caused", crash(new IllegalStateException(), "com.obdaro.C")), "android.D"),
                    crash(new RuntimeException("bare"), "android.E"));
            for (RuntimeException e : crashes) {
                Thread thread = new Thread(() -> {
                    throw e;
                });
                // Gives each thread the handler installed on the main looper's thread, then joins,
                // so the crashes are handled one by one in order.
                thread.setUncaughtExceptionHandler(Looper.getMainLooper().getThread().getUncaughtExceptionHandler());
                thread.start();
                thread.join();
            }
            Map<String, String> got = new HashMap<>();
            JsonObject report = null;
            // Takes three reports, waiting up to 20 s for each, keyed by message, with quotes
            // turned into single quotes for comparison.
            for (int i = 0; i < 3; i++) {
                report = reports.poll(20, TimeUnit.SECONDS);
                got.put(report.get("message").getAsString(),
                        (report.get("transaction") + " " + report.get("fingerprint")).replace('"', '\''));
            }
            // The composite uses A's IllegalStateException and frame. The caused crash keeps the
            // outer RuntimeException type with the cause's C frame. The bare crash has no
            // transaction and a fingerprint without a line number.
            assertEquals(Map.of(crashes.get(0).getMessage(), "'com.newscycle.A.run (F:7)' "
                            + "['IllegalStateException from com.newscycle.A.run (F:7)']",
                    "caused", "'com.obdaro.C.run (F:7)' ['RuntimeException from com.obdaro.C.run (F:7)']",
                    "bare", "null ['RuntimeException : android.E.run (F)']"), got);
            // Every crash must also be passed on to the default handler, in order.
            assertEquals(crashes, passedOn);
            // The last report's tags, extra and breadcrumbs must carry both app ids, the push
            // state and the logged line.
            String seen = report.get("tags") + " " + report.get("extra") + " " + report.get("breadcrumbs");
            for (String part : List.of("\"AppId\":\"2193\"", "\"DebugAppId\":\"sentry-test\"", "PushEnabled",
                    "crash next")) {
                assertTrue(part, seen.contains(part));
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(systemHandler);
            // Closes Sentry and removes any SenTree so later tests do not report to this stopped
            // receiver.
            Sentry.close();
            for (Timber.Tree t : Timber.forest()) {
                if (t instanceof SenTree) {
                    Timber.uproot(t);
                }
            }
            receiver.stop(0);
            // The empty name resolves to the directory itself, deleted last once its two files are
            // gone.
            for (String f : List.of("content.json", "settings.json", "")) {
                Files.delete(dir.resolve(f));
            }
        }
        String v = "v4.35.4.5";
        assertEquals(List.of(true, true, false, false, false, true), List.of(isValidVersion(null, v),
                isValidVersion("4.35.4.5", v), isValidVersion("4.35.4.6", v), isValidVersion("4.35", v),
                isValidVersion("1.0.0.0", null), isValidVersion("4.9.0.0", v)));
    }

    private static RuntimeException crash(RuntimeException e, String type) {
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement(type, "run", "F", 7)});
        return e;
    }
}
